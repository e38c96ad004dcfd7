package com.garvalix.mp3.sansinternet;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blank.
 */
final class TrackInfoRunnableB implements Runnable {
    final Audio68750 activity;
    final AudioItem item;
    
    TrackInfoRunnableB(Audio68750 audio68750, AudioItem audioitem) {
        activity = audio68750;
        item = audioitem;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		Audio68750.clearInfoTask(activity);
		// Here clearCurrentItem runs before the fields are set and refreshed.
		Audio68750.clearCurrentItem(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoLabel = "";
		activity.trackInfoDescription = item.getDescription();
		
		Audio68750.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		
		// Show the dialog
		activity.showDialog(2);
	}
}
