package com.garvalix.mp3.sansinternet;

final class ItemErrorListener implements DownloadListener {
    final Audio71653 activity;
    final AudioItem item;
    
    ItemErrorListener(Audio71653 audio71653, AudioItem audioitem) {
        activity = audio71653;
        item = audioitem;
    }
	
	@Override
	public void onLoaded(ShoutcastMetadata trackRequest) {
		Audio71653.handleLoadResult(activity, item, trackRequest);
	}
	
	@Override
	public void onError(String url, int status) {
		String message = "onError: " + status + " for: " + url;
		// Only statuses -3 and -1 record the failing url in lastBadHtml. Every other status is
		// ignored.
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
