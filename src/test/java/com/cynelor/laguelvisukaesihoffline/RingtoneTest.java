/*
 * Checks the per-row context menu actions that copy a bundled track to shared storage, register it
 * in the media store and make it a default system sound. Each test opens the main screen in start
 * and sets the write-settings app op and the storage permission. It then picks a menu entry by its
 * visible title through entry and choose. Results are read back from host.media rows,
 * RingtoneManager defaults, dialogs and toasts.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio548325 activity;

    @Before
    public void start() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
    }

    /**
     * Whether the user lets the app change system settings.
     */
    private void writeSettings(int mode) {
        // Sets OP_WRITE_SETTINGS for this uid and package. With MODE_ALLOWED the defaults are
        // written at once; MODE_ERRORED makes the screen ask first.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Builds the row's context menu afresh and matches entries by title. It returns null when no
     * entry matches, which the phone-type test relies on.
     */
    private MenuItem entry(int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Host.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, String title) {
        activity.onContextItemSelected(entry(row, title));
        host.settle();
    }

    @Test
    public void aTrackBecomesTheNotificationAndAlarmSound() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as notification sound");
        // The copy is named after the asset file and placed in the public notifications folder.
        // Its media row holds that path, the track title and IS_NOTIFICATION. It is the first row
        // inserted, so the default notification URI ends in id 1.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "morning_bell.wav");
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), host.media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning Bell", host.media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(host.media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION)));

        // The second track goes to the alarms folder as the second row, so the alarm default's id
        // is 2.
        choose(1, "Set as alarm sound");
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "river_song.wav").exists());
        assertEquals("River Song", host.media.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(2, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void writeSettingsIsAskedForFirst() {
        // With the op errored, choosing the entry sets nothing yet and shows a dialog. Clicking
        // its positive button starts an activity for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as alarm sound");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
        host.settle();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed first and then that activity's result is delivered, which makes the
        // screen finish the pending alarm change.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aDeniedPermissionSetsNothing() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        choose(0, "Set as notification sound");
        // No storage permission is granted here, so the choice waits on a permission request.
        // Answering request code 2 with DENIED leaves the notification default unset.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStorageNothingIsWritten() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With external storage removed, a toast names the failure and no media row is inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: storage is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(host.media.rows.isEmpty());
    }

    @Test
    public void onlyAPhoneOffersTheRingtone() {
        assertTrue(entry(0, "Set as ringtone") != null);
        // Phone type NONE removes "Set as ringtone" from the menu, while "Set as alarm sound"
        // stays.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, "Set as ringtone"));
        assertFalse(entry(0, "Set as alarm sound") == null);
    }
}
