/*
 * Receives the track-info result for one item and opens dialog 2 in place of dialog 3, clearing
 * trackInfoTask and pendingItem along the way.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoReadyListener implements TrackInfoListener2 {
  final Audio71481 audio;
  final AudioItem item;
  
  TrackInfoReadyListener(Audio71481 activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    // A null result leaves artist, album and year empty. The title and description always come
    // from the item, and shoutcast is always blank.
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
    this.audio.trackInfoDescription = this.item.getDescription();
    this.audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    audio.showDialog(2);
  }
}
