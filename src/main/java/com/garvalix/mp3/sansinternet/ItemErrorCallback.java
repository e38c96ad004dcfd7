/*
 * Receives download results for one audio item. Loaded shoutcast metadata is passed to
 * showTrackInfo together with that item. Error statuses -3 and -1 store the failing url in
 * lastBadHtml, and any other status is ignored.
 */
package com.garvalix.mp3.sansinternet;

final class ItemErrorCallback implements DownloadListener {
    final Audio69060 activity;
    final AudioItem item;
    
    ItemErrorCallback(Audio69060 audio69060, AudioItem audioitem) {
        activity = audio69060;
        item = audioitem;
    }
	
	@Override
	public void onTrackLoaded(ShoutcastMetadata trackRequest) {
		activity.showTrackInfo(item, trackRequest);
	}
	
	@Override
	public void onError(String url, int status) {
		String message = "onError: " + status + " for: " + url;
		switch(status) {
			case -3:
			case -1:
			    activity.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
