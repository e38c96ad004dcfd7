package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio68750 started from its launcher entry, driven as a user drives it, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio68750Test {

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio68750> controller;
    private Audio68750 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Audio68750_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder(audio));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder(cache));
        controller = Robolectric.buildActivity(Audio68750.class).setup();
        screen = controller.get();
        runServices();
    }

    /** Hands each intent started so far to the service it names, until none is left. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String rowTitle(int position) {
        ListView list = screen.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        assertEquals(4, screen.getListAdapter().getCount());
        assertEquals("Track 1", rowTitle(0));
        assertEquals("Track 4", rowTitle(3));
    }
}
