/*
 * Handles a track-info result. It closes dialog 3, clears pendingTask and pendingItem, and fills
 * the activity's track-info fields from the item and the result. Every field is set before
 * showDialog(2) opens the info dialog.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoListener implements TrackInfoListener2 {
    final Audio69060 activity;
    final AudioItem item;
    
    TrackInfoListener(Audio69060 audio69060, AudioItem audioitem) {
        activity = audio69060;
        item = audioitem;
    }
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		activity.pendingTask = null;
		activity.trackInfoTitle = item.getTitle();
		
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// item.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		// Resets the offset that ScrollToPositionRunnable4 restores, so the dialog starts at the
		// top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
