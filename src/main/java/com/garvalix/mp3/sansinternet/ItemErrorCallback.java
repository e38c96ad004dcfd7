package com.garvalix.mp3.sansinternet;

final class ItemErrorCallback implements DownloadListener {
    final Audio71628 activity;
    final AudioItem item;
    
    ItemErrorCallback(Audio71628 audio71628, AudioItem audioitem) {
        activity = audio71628;
        item = audioitem;
    }
	
	@Override
	public void onLoaded(ShoutcastMetadata trackRequest) {
		Audio71628.handleLoadResult(activity, item, trackRequest);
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
