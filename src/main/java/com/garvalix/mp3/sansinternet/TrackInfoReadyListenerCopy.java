/*
 * Handles the track info arriving for one AudioItem: dialog 3 is removed, the info fields are
 * filled, trackInfoTask and gettingTrackInfoItem are cleared and dialog 2 is shown.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoReadyListenerCopy implements TrackInfoListener2 {
  final Audio68894 audio;
  final AudioItem item;
  
  TrackInfoReadyListenerCopy(Audio68894 activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    audio.trackInfoTask = null;
    this.audio.trackInfoTitle = item.getTitle();
    // Without a TrackInfo, the artist, album and year fields become empty strings. Shoutcast is
    // blank in both cases.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.getArtist();
      this.audio.trackInfoAlbum = trackInfo.getAlbum();
      this.audio.trackInfoYear = trackInfo.getYear();
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = item.getDescription();
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.gettingTrackInfoItem = null;
    audio.showDialog(2);
  }
}
