/*
 * Scrolls the track-info view to trackInfoScrollY with a horizontal offset of 0. The value is read
 * at run time, so the latest saved offset wins.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnableB implements Runnable {
        final Audio68750 activity;
        final ScrollView scrollView;
        
        ScrollToPositionRunnableB(Audio68750 audio68750, ScrollView scrollview) {
            activity = audio68750;
            scrollView = scrollview;
        }
		
        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
	}
