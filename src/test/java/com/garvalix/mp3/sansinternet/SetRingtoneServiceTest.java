/*
 * Drives SetRingtoneService through Robolectric's IntentService controller with the three extras a
 * context menu sends. An in-memory provider is registered under MediaStore's authority to receive
 * what the service writes. For each ringtone type, the test checks that the last broadcast reports
 * success. The system default for that type must point to a media row whose file lies in the
 * matching public folder with the asset's length. Only that type's flag may be true. A missing
 * asset must give the error broadcast and leave the alarm default unset.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with the extras a screen's context menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Asset folder passed as the AUDIO_FOLDER extra; the test also opens track1.mp3 from it to
     * learn the expected size.
     */
    private static final String FOLDER = "Audio68725/playlist_488280_503402_68725";

    /** The device's media store: it keeps the rows it is given and says they are audio. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Returns the URI with id equal to the new list size, so ids start at 1: the first insert
         * gives id 1 and lives at rows.get(0).
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Nothing is read back through the resolver; the test inspects rows directly.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private MediaProvider media;

    @Before
    public void setUp() {
        // Resolver calls for MediaStore.AUTHORITY reach this instance, whose rows the test then
        // reads.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Starts the service once with an item for this file name and the given type, running
     * handleIntent synchronously. It returns the action of the latest broadcast, which must carry
     * CATEGORY_DEFAULT.
     */
    private String run(String file, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(file, "Track", "", TrackType.ASSET));
        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts accumulate over the test, so only the latest one is taken.
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void eachTypeDefaultsToTheCopiedTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The asset's descriptor length is the byte count the copied file must match.
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/track1.mp3");
        long size = track.getLength();
        track.close();
        // Index i pairs each type with its flag column and its public folder.
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET", run("track1.mp3", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[i]);
            // The id in the default URI maps to rows.get(id - 1); for example, id 2 is the second
            // inserted row.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertEquals(size, copy.length());
            // For type i only flag j == i may be true; the other two must be false.
            for (int j = 0; j < flags.length; j++)
                assertEquals(i == j, row.getAsBoolean(flags[j]));
        }
    }

    @Test
    public void aMissingFileGivesError() {
        assertEquals("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR", run("missing.mp3", RingtoneManager.TYPE_ALARM));
        // A null default shows the failed run set no alarm tone.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
    }
}
