package com.garvalix.mp3.sansinternet;

final class TrackInfoFallbackTask implements Runnable {
  final AudioActivity audio;
  final AudioItem item;
  
  TrackInfoFallbackTask(AudioActivity activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  /**
   * Gives the same result as a lookup that found nothing: title and location come from the item,
   * and every other field is empty.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    AudioActivity.access$5000(audio);
    AudioActivity.access$5300(audio);
    this.audio.infoTitle = this.item.getTitle();
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.getLocation();
    AudioActivity.access$4600(audio);
    audio.infoDialogShowing = true;
    audio.showDialog(2);
  }
}
