package com.garvalix.mp3.sansinternet;

final class TrackInfoListener implements TrackInfoListener2 {
    final Audio71653 activity;
    final AudioItem item;
    
    TrackInfoListener(Audio71653 audio71653, AudioItem audioitem) {
        activity = audio71653;
        item = audioitem;
    }
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Cancel the dialog
		activity.removeDialog(3);
				
		// Clear out the task
		Audio71653.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		
		// A null info still opens the dialog, with artist, album and year blank rather than null.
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
		activity.trackInfoSource = item.getSource();
		
		Audio71653.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		
		// Here clearTrackInfo runs after refreshTrackInfo and just before dialog 2 opens.
		Audio71653.clearTrackInfo(activity);
		activity.showDialog(2);
	}
}
