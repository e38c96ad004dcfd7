package com.garvalix.mp3.sansinternet;

/**
 * Shows dialog 2 with only the item's title and source. The other fields are blank.
 */
final class TrackInfoRunnableB implements Runnable {
    final Audio71653 activity;
    final AudioItem item;
    
    TrackInfoRunnableB(Audio71653 audio71653, AudioItem audioitem) {
        activity = audio71653;
        item = audioitem;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		Audio71653.clearTrackInfoTask(activity);
		// Here clearTrackInfo runs before the fields are set and refreshed.
		Audio71653.clearTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoSource = item.getSource();
		
		Audio71653.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		
		// Show the dialog
		activity.showDialog(2);
	}
}
