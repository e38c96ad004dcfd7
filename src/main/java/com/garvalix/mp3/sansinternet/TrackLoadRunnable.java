package com.garvalix.mp3.sansinternet;

/**
 * Closes dialog 3, then shows dialog 2 for the loaded shoutcast metadata.
 */
final class TrackLoadRunnable implements Runnable {
    final Audio71653 activity;
    final AudioItem item;
    final ShoutcastMetadata request;
    
    TrackLoadRunnable(Audio71653 audio71653, AudioItem audioitem, ShoutcastMetadata shoutcastmetadata) {
        activity = audio71653;
        item = audioitem;
        request = shoutcastmetadata;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Set the shoutcast metadata object
		Audio71653.showTrackInfo(activity, item, request);
				
		Audio71653.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		// The title is set from the item's url last, after dialog 2 is requested.
		Audio71653.setTrackTitle(activity, item.getUrl());
	}
}
