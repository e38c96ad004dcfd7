/*
 * Scrolls the captured ScrollView to the vertical offset stored in the activity's
 * trackInfoScrollY, keeping x at 0.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable
{
    final Audio71044 audio;
    final ScrollView view;

    ScrollToPositionTask2(Audio71044 audio, ScrollView view)
    {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
