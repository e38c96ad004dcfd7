package com.garvalix.mp3.sansinternet;

/**
 * Shows dialog 2 with only the item's title and source. The other fields are blank.
 */
final class TrackInfoRunnable2 implements Runnable {
    final Audio71628 activity;
    final AudioItem item;
    
    TrackInfoRunnable2(Audio71628 audio71628, AudioItem audioitem) {
        activity = audio71628;
        item = audioitem;
    }
	
	@Override
	public void run() {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		Audio71628.clearTrackInfoTask(activity);
		// Here clearTrackInfo runs before the fields are set and refreshed.
		Audio71628.clearTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoSource = item.getSource();
		
		Audio71628.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		
		// Show the dialog
		activity.showDialog(2);
	}
}
