/*
 * A download callback bound to one item. Success hands that item and the loaded metadata to
 * Audio71350.showTrackMetadataRequest, while errors -3 and -1 record the failing item name in
 * lastBadHtml.
 */
package com.garvalix.mp3.sansinternet;

final class ServiceTrackCallback implements DownloadListener {
  final Audio71350 audio;
  final AudioItem item;
  
  ServiceTrackCallback(Audio71350 activity, AudioItem currentItem) {
    this.audio = activity;
    this.item = currentItem;
  }

  @Override
  public final void onTrackLoaded(ShoutcastMetadata result) {
    this.audio.showTrackMetadataRequest(this.item, result);
  }

  @Override
  public final void onError(String itemName, int reason) {
    String error = "onError: " + reason + " for: " + itemName;
    // Other reasons leave lastBadHtml unchanged.
    switch (reason) {
      case -3:
      case -1:
        this.audio.lastBadHtml = itemName;
        break;
    }
  }
}
