package com.garvalix.mp3.sansinternet;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blank.
 */
final class TrackInfoRunnable2 implements Runnable {
    final Audio69060 activity;
    final AudioItem item;
    
    TrackInfoRunnable2(Audio69060 audio69060, AudioItem audioitem) {
        activity = audio69060;
        item = audioitem;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		activity.pendingTask = null;
		// Here clearTrackInfo runs before the fields are set and refreshed.
		activity.pendingItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		// Show the dialog
		activity.showDialog(2);
	}
}
