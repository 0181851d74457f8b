/*
 * Each intent runs on the IntentService worker. It picks a public folder from the ringtone type,
 * copies the track there from the app's assets or from a file path, inserts a media-store row
 * flagged for that type, and points the system default for the type at the new row. Any failure
 * along the way, an I/O error or a runtime exception, sends ERROR instead of RINGTONE_SET. Each
 * intent gets exactly one of the two through LocalBroadcastManager.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, registers the copy in the media store as that kind, and sets it
 * through RingtoneManager. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cynelor.laguelvisukaesihoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the copy becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Alarm and notification types get their own public folders. Every other type,
            // including the ringtone default, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the source's file name, so setting the same track again writes over
            // the earlier copy.
            File copy = new File(Environment.getExternalStoragePublicDirectory(directory),
                    new File(item.uri).getName());
            copy.getParentFile().mkdirs();
            // Asset paths are relative to folder when it is non-empty: folder "Audio548325" with
            // uri "river_song.wav" opens "Audio548325/river_song.wav".
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Only the flag that matches type is true, so the row counts as exactly one kind of
            // sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            // A null row uri becomes an IOException so that it reaches the same ERROR answer.
            if (uri == null) {
                throw new IOException("The media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            answer = new Intent(PREFIX + "ERROR");
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent with a category
        // matches only filters that include it.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
