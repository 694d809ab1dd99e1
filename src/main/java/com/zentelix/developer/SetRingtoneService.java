/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras and opens the source. It then adds a media-store row flagged for
 * that type, copies the bytes into it and makes it the default for the type. From Android Q the
 * row's own output stream is written; below Q the file is written straight into the public folder
 * whose path the row records. Any IOException or RuntimeException inside the try replaces the
 * success intent with the error one, and either intent goes out through LocalBroadcastManager to
 * in-process receivers.
 */
package com.zentelix.developer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): copies the asset under AUDIO_FOLDER, or the remote file, into the matching public folder,
 * adds it to the media store and makes it the default. Broadcasts RINGTONE_SET, or ERROR with
 * the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zentelix.developer.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra counts as a ringtone, which also picks the Ringtones
        // folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // The folder only prefixes asset paths: with folder "tones" and url "bell.mp3" an asset
        // opens as "tones/bell.mp3", while a remote item is opened from item.url alone.
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        // try-with-resources closes the source stream on success and on every error path.
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream()) {
            // Alarm and notification get their own folders; any other type value falls to
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types exactly one flag is true, so the file is listed
            // only for that sound; IS_MUSIC is false for all.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                // Below Q the public folder is created if needed, and the file's absolute path
                // goes into DATA, the column by which the older media store finds the file.
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                publicFolder.mkdirs();
                File file = new File(publicFolder, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // A null row or stream means the media store did not take the file; throwing sends it
            // to the ERROR broadcast with the item's title in the message.
            if (uri == null || out == null) {
                throw new IOException(getString(R.string.unable_to_add_to_media_store, item.title));
            }
            // The inner try closes the output before the default is set, so the file is complete
            // when the ringtone manager points at it.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[16384];
                // The loop copies 16 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Setting a default needs the app's permission to write system settings; a
            // SecurityException here is a RuntimeException and so becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The message is e.toString(), the exception's class name followed by its message.
            result = new Intent(PREFIX + "ERROR").putExtra("com.zentelix.developer.extra.ERROR_MESSAGE", e.toString());
        }
        // Success and error intents alike get the category and the type, so a receiver knows which
        // sound the result is about.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
