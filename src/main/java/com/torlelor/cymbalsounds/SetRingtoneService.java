/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and type from PREFIX-named extras and maps the type to a public folder and a
 * media store flag column. It then opens the asset, inserts a media store row, copies the bytes
 * into it, and only after that sets the default. Any IOException on the way turns the broadcast
 * into ERROR. onCreate must have set broadcaster first.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that makes a playlist's asset sound the device's default ringtone, notification or
 * alarm sound: it copies the asset into the public folder for that kind of sound, adds the copy to
 * the media store as that kind and sets it as the default for the type. It reports by local
 * broadcast: RINGTONE_SET, or ERROR with ERROR_MESSAGE, in which case no default has changed.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torlelor.cymbalsounds.SetRingtoneService.";
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm takes the ringtone folder and IS_RINGTONE, but
        // the raw value still goes to setActualDefaultRingtoneUri.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.Media.IS_ALARM;
        }

        // Success is the starting outcome and the catch replaces it, so exactly one broadcast goes
        // out for each intent that ends normally or by IOException.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Checked first, so unmounted storage fails before the asset or the media store is
            // touched.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new IOException("No external storage");
            // Opened first, so a missing asset fails before anything is added.
            InputStream in = getAssets().open(folder + "/" + audioItem.uri);
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.TITLE, audioItem.title);
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, audioItem.uri);
                // The MIME type comes from the name's extension, "ogg" for crash_cymbal.ogg; an
                // extension the map doesn't know gives null.
                values.put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(audioItem.uri)));
                values.put(kindColumn, true);
                // Since Android 10 the media store picks the file in the folder it is given;
                // before, it takes the path of a file in the public folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory);
                else
                    values.put(MediaStore.Audio.Media.DATA, new File(
                            Environment.getExternalStoragePublicDirectory(directory), audioItem.uri).getPath());
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means no row was added, and nothing has been written yet.
                if (uri == null)
                    throw new IOException("The media store did not take " + audioItem.uri);

                // The bytes go through the content resolver into the file behind the new row, 8 KB
                // at a time.
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
                // Reached only after the copy finished without throwing, so a failed copy never
                // changes the default.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            } finally {
                // Closes the asset on every path, after out has been closed.
                in.close();
            }
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // A receiver registered through LocalBroadcastManager must list CATEGORY_DEFAULT in its
        // filter, because every category of an intent has to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(result);
    }
}
