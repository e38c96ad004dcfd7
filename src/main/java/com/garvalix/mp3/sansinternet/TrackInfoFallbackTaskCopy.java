package com.garvalix.mp3.sansinternet;

final class TrackInfoFallbackTaskCopy implements Runnable {
  final AudioActivityCopy audio;
  final AudioItem item;
  
  TrackInfoFallbackTaskCopy(AudioActivityCopy activity, AudioItem currentItem) {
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
    AudioActivityCopy.access$5000(audio);
    AudioActivityCopy.access$5300(audio);
    this.audio.infoTitle = item.getTitle();
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = item.getLocation();
    AudioActivityCopy.access$4600(audio);
    audio.infoDialogShowing = true;
    audio.showDialog(2);
  }
}
