/*
 * Makes the current-time view blink. Each run shows or hides it according to the shared
 * blinkVisible flag, then flips that flag for the next run.
 */
package com.garvalix.mp3.sansinternet;

import android.view.View;

final class BlinkVisibilityTask2 implements Runnable
{
    final Audio71203 audio;

    BlinkVisibilityTask2(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // While timeCurrent is null nothing happens, and the flag is not flipped either.
        if (audio.timeCurrent != null) {
            if (audio.blinkVisible) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
