package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionRunnableB implements Runnable {
        final Audio71653 activity;
        final ScrollView scrollView;
        
        ScrollToPositionRunnableB(Audio71653 audio71653, ScrollView scrollview) {
            activity = audio71653;
            scrollView = scrollview;
        }
		
        @Override
        public void run() {
            // Restores the saved vertical offset of the track info view. x is always reset to 0.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
	}
