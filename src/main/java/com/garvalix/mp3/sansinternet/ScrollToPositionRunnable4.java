/*
 * Scrolls the track-info view vertically to the saved trackInfoScrollY. The value is read when the
 * runnable runs, not when it is built.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
    final Audio69060 activity;
    final ScrollView scrollView;
    
    ScrollToPositionRunnable4(Audio69060 audio69060, ScrollView scrollview) {
        activity = audio69060;
        scrollView = scrollview;
    }
	
	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
