/*
 * A runnable that holds one AudioItem and its ShoutcastMetadata and, when run, passes both to
 * Audio68894.setTrackInfo.
 */
package com.garvalix.mp3.sansinternet;

final class StartPlaybackTask implements Runnable {
  final Audio68894 audio;
  final AudioItem item;
  final ShoutcastMetadata result;
  
  StartPlaybackTask(Audio68894 activity, AudioItem currentItem, ShoutcastMetadata metadata) {
    this.audio = activity;
    this.item = currentItem;
    this.result = metadata;
  }

  /**
   * Removes dialog 3, then shows dialog 2 with showingTrackInfo already true.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // setTrackInfo and the reset of trackInfoScrollY to 0 both happen before showDialog(2), so
    // they are already in place when that call runs.
    audio.setTrackInfo(item, result);
    audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
