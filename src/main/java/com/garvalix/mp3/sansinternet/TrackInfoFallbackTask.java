/*
 * Shows dialog 2 with track info built from the item alone. Title and description come from the
 * item, artist, album, year and shoutcast become empty, and the task and item references are
 * cleared first.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoFallbackTask implements Runnable {
  final Audio68894 audio;
  final AudioItem item;
  
  TrackInfoFallbackTask(Audio68894 activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
