/*
 * Listens to a load for one item: loaded metadata is passed to the activity with that item, and
 * error codes -1 and -3 store the failing url in lastBadHtml.
 */
package com.garvalix.mp3.sansinternet;

final class PlaybackListener implements DownloadListener {
   final Audio68725 activity;
   final AudioItem item;

   PlaybackListener(Audio68725 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(ShoutcastMetadata metadata) {
      // The item is the one fixed at construction, not one taken from the callback.
      this.activity.postTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      StringBuilder prefix = (new StringBuilder()).append("onError: ");
      StringBuilder withCode = prefix.append(code).append(" for: ");
      // Example: code -3 for url u gives "onError: -3 for: u".
      String message = withCode.append(url).toString();
      // Only codes -1 and -3 record lastBadHtml, the latest such url overwriting any earlier; other
      // codes are ignored.
      switch(code) {
      case -1:
      case -3:
         this.activity.lastBadHtml = url;
      // Codes -1 and -3 fall through into this empty default, so it adds nothing.
      default:
      }
   }
}
