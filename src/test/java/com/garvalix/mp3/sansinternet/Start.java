package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.Consumer;

/**
 * The start: opens a screen through its launcher entry, lets the services it starts and binds
 * answer, and prints what the screen shows. The screen is chosen by name, Audio68725 by default:
 * {@code mvn -q test -Dtest=Start -Dscreen=Audio68750}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio68725");
        Application app = RuntimeEnvironment.getApplication();
        // MediaPlayer is a shadow here: with media info any data source plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // bindService creates the real service the intent names.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Intent entry = null;
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
                if (info.activityInfo.name.equals(app.getPackageName() + "." + screen))
                    entry = new Intent(launcher).setClassName(app, info.activityInfo.name);
            assertNotNull("No launcher entry for " + screen, entry);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.getComponent().getClassName()).asSubclass(Activity.class), entry).setup().get();
            runServices(intent -> { });
            assertTrue("No tracks shown", print(activity) > 0);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * Runs the services started (or bound) so far, and what they start in turn, until none is
     * left: an IntentService on this thread, any other service through its bound instance.
     */
    static void runServices(Consumer<Intent> ran) throws Exception {
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (FIND.equals(started.getAction()))
                continue;
            ran.accept(started);
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
            else
                service(started.getComponent()).onStartCommand(started, 0, 1);
        }
    }

    /** Action of the bind intent that service() uses only to reach a service's instance. */
    private static final String FIND = "com.garvalix.mp3.sansinternet.Start.FIND";

    /** The running instance of a service, reached by binding to it. */
    static Service service(ComponentName component) {
        Service[] found = new Service[1];
        RuntimeEnvironment.getApplication().bindService(new Intent(FIND).setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    /** Prints the title, the track rows and the now-playing text; returns the number of rows. */
    static int print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int rows = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < rows; i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("Track " + (i + 1) + ": " + text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        return rows;
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : view.getText();
    }
}
