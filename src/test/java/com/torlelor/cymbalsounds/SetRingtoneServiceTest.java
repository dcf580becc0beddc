/*
 * Tests the ringtone service by running onHandleIntent directly with the intent the screen builds,
 * collecting its local broadcasts on the main looper. The first test sets each ringtone type in
 * turn. It checks, through the media store and RingtoneManager, that the asset was copied into the
 * matching public folder and made the default. The second test checks that a missing asset and
 * removed storage each end in an ERROR broadcast, without adding a media row or changing an
 * existing default.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String PREFIX = "com.torlelor.cymbalsounds.SetRingtoneService.";
    /**
     * Asset folder the cymbal files are read from, both by the service and by asset() here.
     */
    private static final String FOLDER = "Audio204982/playlist_0";
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the service with the intent Audio204982.setSound builds; returns its one broadcast. */
    private Intent setSound(String file, int type) {
        // Runs on the test thread and idles the main looper so the broadcast arrives. Exactly one
        // broadcast is required, and removing it leaves the list empty for the next call.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Cymbal", "", file, AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work has finished before the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /**
     * Reads the whole asset in 4 KB chunks so the copy can be compared byte for byte.
     */
    private byte[] asset(String name) throws Exception {
        InputStream in = context.getAssets().open(FOLDER + "/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachTypeMakesTheCopiedSoundItsDefault() throws Exception {
        // Storage must be mounted, or the service reports an error instead of copying.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] kinds = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        // Each type gets a different file, so a default still pointing at an earlier copy would be
        // caught.
        String[] files = {"crash_cymbal.ogg", "hi_hat.ogg", "ride_cymbal.ogg"};
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(files[i], types[i]).getAction());

            // Robolectric's media store checks the row as Android 10+ does.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            uris.add(uri);
            // The row must carry the flag for its type, the ogg MIME type and the copy's path in
            // DATA.
            Cursor row = context.getContentResolver().query(uri, new String[] {kinds[i],
                    Media.MIME_TYPE, Media.DATA}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals("audio/ogg", row.getString(1));
            File copy = new File(row.getString(2));
            row.close();
            // The copy goes into the public directory for its type, e.g. a ringtone into the
            // Ringtones directory.
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertArrayEquals(asset(files[i]), Files.readAllBytes(copy.toPath()));
        }
        // A later type leaves the earlier defaults as they were.
        for (int i = 0; i < 2; i++)
            assertEquals(uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
    }

    @Test
    public void missingAssetOrStorageGivesErrorAndKeepsTheDefault() {
        // An existing alarm default that both failures must leave untouched.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, before);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, this failure comes from the asset alone, and the error message
        // names the file.
        Intent missing = setSound("no_such_cymbal.ogg", RingtoneManager.TYPE_ALARM);
        // With storage removed, even an existing asset fails, with its own message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent noStorage = setSound("crash_cymbal.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", missing.getAction());
        assertTrue(missing.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("no_such_cymbal.ogg"));
        assertEquals(PREFIX + "ERROR", noStorage.getAction());
        assertEquals("No external storage", noStorage.getStringExtra(PREFIX + "ERROR_MESSAGE"));
        // Neither failure may leave a row in the external media table.
        Cursor rows = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
