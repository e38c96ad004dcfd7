package com.garvalix.mp3.sansinternet;

final class TrackInfoReadyListener implements TrackInfoListener2 {
  final AudioActivity audio;
  final AudioItem item;
  
  TrackInfoReadyListener(AudioActivity activity, AudioItem currentItem) {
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
    AudioActivity.access$5000(this.audio);
    this.audio.infoTitle = this.item.getTitle();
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
    this.audio.infoLocation = this.item.getLocation();
    AudioActivity.access$4600(this.audio);
    audio.infoDialogShowing = true;
    AudioActivity.access$5300(this.audio);
    audio.showDialog(2);
  }
}
