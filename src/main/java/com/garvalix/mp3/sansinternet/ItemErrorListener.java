/*
 * Receives download results for one audio item. Loaded shoutcast metadata is passed to
 * deliverTrackInfo together with that item. Error statuses -3 and -1 store the failing url in
 * lastBadHtml, and any other status is ignored.
 */
package com.garvalix.mp3.sansinternet;

final class ItemErrorListener implements DownloadListener {
    final Audio68750 activity;
    final AudioItem item;
    
    ItemErrorListener(Audio68750 audio68750, AudioItem audioitem) {
        activity = audio68750;
        item = audioitem;
    }
	
	@Override
	public void onTrackLoaded(ShoutcastMetadata trackRequest) {
		Audio68750.deliverTrackInfo(activity, item, trackRequest);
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
