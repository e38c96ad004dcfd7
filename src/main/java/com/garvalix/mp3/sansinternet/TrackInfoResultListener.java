/*
 * Handles a track-info result. It closes dialog 3, clears the task through clearInfoTask, fills
 * the track-info fields from the item and the result, resets the scroll, and opens dialog 2.
 */
package com.garvalix.mp3.sansinternet;

final class TrackInfoResultListener implements TrackInfoListener2 {
    final Audio68750 activity;
    final AudioItem item;
    
    TrackInfoResultListener(Audio68750 audio68750, AudioItem audioitem) {
        activity = audio68750;
        item = audioitem;
    }
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		Audio68750.clearInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		
		// A null result blanks artist, album and year rather than keeping stale values.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The label field is always blank on this path, because it is filled only from shoutcast
		// metadata elsewhere.
		activity.trackInfoLabel = "";
		activity.trackInfoDescription = item.getDescription();
		
		// Resets the offset that ScrollToPositionRunnableB restores.
		Audio68750.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		
		// Here clearCurrentItem runs after resetTrackInfoScroll and just before dialog 2 opens.
		Audio68750.clearCurrentItem(activity);
		activity.showDialog(2);
	}
}
