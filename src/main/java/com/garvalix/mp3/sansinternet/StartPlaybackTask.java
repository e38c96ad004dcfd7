package com.garvalix.mp3.sansinternet;

final class StartPlaybackTask implements Runnable {
  final AudioActivityCopy audio;
  final AudioItem item;
  final ShoutcastMetadata result;
  
  StartPlaybackTask(AudioActivityCopy activity, AudioItem currentItem, ShoutcastMetadata metadata) {
    this.audio = activity;
    this.item = currentItem;
    this.result = metadata;
  }

  /**
   * Removes dialog 3, then shows dialog 2 with infoDialogShowing already true. The item's name is
   * passed on last.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    AudioActivityCopy.access$3200(audio, item, result);
    AudioActivityCopy.access$4600(audio);
    this.audio.infoDialogShowing = true;
    this.audio.showDialog(2);
    AudioActivityCopy.access$4100(audio, item.getName());
  }
}
