package com.garvalix.mp3.sansinternet;

final class TrackInfoReadyListenerCopy implements TrackInfoListener2 {
  final AudioActivityCopy audio;
  final AudioItem item;
  
  TrackInfoReadyListenerCopy(AudioActivityCopy activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  /**
   * Closes dialog 3, fills the info fields from the item and trackInfo, then shows dialog 2. A
   * null trackInfo leaves artist, album and year empty.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    AudioActivityCopy.access$5000(audio);
    this.audio.infoTitle = item.getTitle();
    if (trackInfo != null) {
      this.audio.infoArtist = trackInfo.getArtist();
      this.audio.infoAlbum = trackInfo.getAlbum();
      this.audio.infoYear = trackInfo.getYear();
    } else {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoLocation = item.getLocation();
    AudioActivityCopy.access$4600(audio);
    audio.infoDialogShowing = true;
    AudioActivityCopy.access$5300(audio);
    audio.showDialog(2);
  }
}
