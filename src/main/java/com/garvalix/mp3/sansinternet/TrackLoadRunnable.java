/*
 * Closes dialog 3 and lets fillTrackInfo populate the track-info fields from the item and its
 * shoutcast metadata. It then resets the saved scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.garvalix.mp3.sansinternet;

final class TrackLoadRunnable implements Runnable {
    final Audio68750 activity;
    final AudioItem item;
    final ShoutcastMetadata request;
    
    TrackLoadRunnable(Audio68750 audio68750, AudioItem audioitem, ShoutcastMetadata shoutcastmetadata) {
        activity = audio68750;
        item = audioitem;
        request = shoutcastmetadata;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
		
		// Set the shoutcast metadata object
		Audio68750.fillTrackInfo(activity, item, request);
				
		Audio68750.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
