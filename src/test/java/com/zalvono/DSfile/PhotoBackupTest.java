/*
 * Robolectric tests of photo backup in which the test plays the device. A SQLite-backed media
 * store provider holds image and video rows that point at files the test writes, and the backup
 * uploads them to the test server's photo share, whose folder on disk the tests list. enableBackup
 * walks the user's path through the drawer, the backup login and the setup screen. The tests then
 * add media, send the app to the background and back, or change the network, power, server or
 * password, and wait on the server's folder or on the status page's texts. Backup state lives in
 * static fields across tests in one JVM, so the @After method resets it through reflection, and
 * await stops services that have stopped themselves.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.photobackup.PBInitializeActivity;
import com.zalvono.DSfile.photobackup.PBLoginActivity;
import com.zalvono.syphotobackup.core.MediaPathHelper;
import com.zalvono.syphotobackup.core.BackupForegroundService;
import com.zalvono.syphotobackup.core.PBService;
import com.zalvono.syphotobackup.core.PBServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Photo backup: the test plays the device, whose media store holds pictures. */
public class PhotoBackupTest extends TransferTestBase {

    /**
     * Seconds used for the next media row's added and modified dates (its taken date is the same
     * value in milliseconds). Each putMedia moves it 60 seconds on, and tests step it back to make
     * two items share a second or to date one earlier.
     */
    private long nextAdded = 1_700_000_000L;
    /**
     * When set, enableBackup picks a custom source on the setup screen, the DCIM folder only.
     */
    private boolean customSource;
    /**
     * The state enableBackup puts on the setup screen's Wi-Fi-only checkbox.
     */
    private boolean wifiOnly;

    /**
     * The host's part: the device's media store (images and videos over one SQLite database, rows
     * pointing at files on storage).
     */
    @Before
    public void device() throws ReflectiveOperationException {
        // The provider is registered under the media authority, so the app's queries of
        // MediaStore's external image and video URIs reach MediaStoreHost.
        Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
        grantStorageAndNotifications();
        // Media permissions of every API level, notifications and media location are granted
        // before any test starts.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * One JVM plays many devices: what the backup keeps for the process (its settings object over
     * the first test's preferences, its databases, queue and status) is emptied, as a new process
     * would have none of it.
     */
    @After
    public void freshBackupProcess() throws Exception {
        // Waiting for the run to end first keeps a running service from writing into the stores
        // while they are emptied.
        waitForRunEnd();
        WorkManager.getInstance(app()).cancelAllWork();
        // The PBConfig preferences are held in static fields over the first test's context;
        // clearing them gives the next test default settings.
        for (String name : new String[] {"mPref", "mPrefBackupFolder"}) {
            ((android.content.SharedPreferences) staticValue(com.zalvono.DSfile.photobackup.PBConfig.class, name))
                    .edit().clear().commit();
        }
        ((SQLiteDatabase) staticValue(com.zalvono.DSfile.photobackup.BackupRecordsUtil.class, "mDB")).delete("MD5LIST", null, null);
        // Room refuses to clear its tables on the main thread, which the test runs on, so the two
        // Room databases are cleared on a helper thread that is joined before going on.
        Thread rooms = new Thread(() -> {
            for (Class<?> helper : Arrays.asList(com.zalvono.syphotobackup.db.BackupQueueDbHelper.class,
                    com.zalvono.syphotobackup.core.impl.db.BackupRecordDbHelper.class)) {
                // dbInstance$delegate is the Kotlin lazy property holding each helper's database,
                // and getValue creates the database if no test touched it yet.
                try {
                    ((androidx.room.RoomDatabase) ((kotlin.Lazy<?>) staticValue(helper, "dbInstance$delegate")).getValue()).clearAllTables();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        rooms.start();
        rooms.join();
        ((List<?>) staticValue(com.zalvono.syphotobackup.core.PBTaskManager.class, "jobQueue")).clear();
        // The job queue and its next-task index are reset together, so the next test's tasks start
        // at index 0.
        setStatic(com.zalvono.syphotobackup.core.PBTaskManager.class, "indexOfNextTask", 0);
        setStatic(PBServiceManager.class, "isAutoRetryActivated", false);
        setStatic(com.zalvono.DSfile.AbsConnectionManager.class, "sPBInstance", null);
        // The service manager's status goes back to STOP with error code -1, and every running and
        // paused flag is turned off.
        PBServiceManager.setStatus(com.zalvono.syphotobackup.util.ServiceStatus.STOP);
        PBServiceManager.setErrorCode(-1);
        PBServiceManager.setPaused(false);
        PBServiceManager.setBackupScannerRunning(false);
        PBServiceManager.setPBServiceRunning(false);
        PBServiceManager.setForegroundServiceRunning(false);
    }

    /**
     * Reads a static field by name, private or not; a missing name throws NoSuchFieldException.
     */
    private static Object staticValue(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void enablingBackupUploadsThePicturesOnceAndThenOnlyNewOnes() throws IOException {
        byte[] first = putPicture("DCIM/Camera", "IMG_1.jpg");
        byte[] second = putPicture("DCIM/Camera", "IMG_2.jpg");
        MainActivity main = enableBackup();

        await("two pictures on the server", () -> uploaded().size() == 2);
        // Each picture's bytes are unique, so comparing contents in sorted file order shows which
        // picture each upload is.
        assertEquals(Arrays.asList(new String(first), new String(second)), contents(uploaded()));

        waitForRunEnd();
        // Returning from the background makes the app scan again; the count staying at 2 shows
        // that already backed-up pictures are skipped.
        toBackgroundAndBack();
        waitForRunEnd();
        assertEquals(2, uploaded().size());

        byte[] third = putPicture("DCIM/Camera", "IMG_3.jpg");
        toBackgroundAndBack();
        await("the new picture on the server", () -> uploaded().size() == 3);
        assertTrue(contents(uploaded()).contains(new String(third)));
    }

    @Test
    public void theStatusPageCountsTheQueueAndItsPhotoOnlySwitchLeavesVideosOut() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        putPicture("DCIM/Camera", "IMG_2.jpg");
        // Holding uploads on the server keeps both pictures queued, so the page's count of 2 left
        // can be observed.
        serverSettings.holdUploadsAndCopies = true;
        MainActivity main = enableBackup();
        // str_remain_photo_count has a {0} placeholder for the number, filled here with 2.
        String twoLeft = app().getString(R.string.str_remain_photo_count).replace("{0}", "2");
        await("the count of files left", () -> twoLeft.equals(text(main, R.id.tv_progress)));
        serverSettings.holdUploadsAndCopies = false;
        waitForRunEnd();
        await("the page to show the backup done", () ->
                app().getString(R.string.instant_upload_completed).equals(text(main, R.id.tv_upload_status)));
        assertEquals(2, uploaded().size());

        // Turns on photo only; of the video and the third picture added next, only the picture is
        // uploaded, so the count goes from 2 to 3.
        main.findViewById(R.id.upload_only_photo).performClick();
        putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "VID_1.mp4", "video/mp4");
        byte[] picture = putPicture("DCIM/Camera", "IMG_3.jpg");
        toBackgroundAndBack();
        waitForRunEnd();
        assertEquals(3, uploaded().size());
        assertTrue(contents(uploaded()).contains(new String(picture)));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null when the view is missing or hidden, so a condition such as
        // expected.equals(text(...)) stays false until the view is shown with that text.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    @Test
    public void freeingUpSpaceDeletesTheBackedUpPicturesFromTheDevice() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        MainActivity main = enableBackup();
        await("the picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();
        // The picture's file as putMedia wrote it, kept to check that freeing space deletes it.
        File onDevice = new File(MediaPathHelper.Companion.getExternalStorageRoot() + "DCIM/Camera", "IMG_1.jpg");

        main.findViewById(R.id.btn_release_space).performClick();
        com.zalvono.DSfile.photobackup.PBReleaseSpaceActivity release =
                followTo(main, com.zalvono.DSfile.photobackup.PBReleaseSpaceActivity.class);
        // The test waits for the release button to enable, which marks the backed-up item as
        // counted.
        await("the backed-up item counted", () -> release.findViewById(R.id.btn_release_space).isEnabled());
        release.findViewById(R.id.btn_release_space).performClick();
        await("the page to find nothing left", () -> app().getString(R.string.pb_release_space_none)
                .equals(text(release, R.id.tv_release_space_summary)));
        // Deleting through MediaStoreHost removes both the row and the file, while the server copy
        // stays.
        assertTrue(!onDevice.exists());
        try (Cursor rows = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(1, uploaded().size());
    }

    @Test
    public void aNewMediaFolderRaisesTheNotificationAndAddUploadsItIntoASubfolder() throws Exception {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        // With a custom source only DCIM is backed up, so a picture in another folder is a new
        // media folder to the app.
        customSource = true;
        MainActivity main = enableBackup();
        await("the camera picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();

        byte[] shot = putPicture("Pictures/Screenshots", "SHOT_1.png");
        toBackgroundAndBack();
        android.app.NotificationManager manager = app().getSystemService(android.app.NotificationManager.class);
        android.app.Notification[] found = new android.app.Notification[1];
        await("the new folder notification", () -> {
            for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
                // The new-folder notification is told apart by its two actions; the second one,
                // titled str_yes, adds the folder.
                if (n.actions != null && n.actions.length == 2) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        waitForRunEnd();
        // Until the folder is added its picture is not uploaded, so the photo share still holds
        // one file.
        assertEquals(1, uploaded().size());
        android.app.Notification.Action add = found[0].actions[1];
        assertEquals(app().getString(R.string.str_yes), add.title.toString());
        add.actionIntent.send();
        // The added folder's pictures go into a subfolder named after that folder,
        // photo/Screenshots.
        await("the folder's picture in its subfolder", () -> Files.exists(serverRoot.resolve("photo/Screenshots")) &&
                uploaded("photo/Screenshots").size() == 1);
        assertEquals(new String(shot), contents(uploaded("photo/Screenshots")).get(0));
    }

    @Test
    public void aStoppedServerPutsTheBackupIntoReconnectingAndThenTheConnectionError() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        MainActivity main = enableBackup();
        await("the picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();
        // Every text the connection status shows is recorded, so the order of connecting and then
        // failed can be checked afterwards.
        List<String> shown = new ArrayList<>();
        ((TextView) main.findViewById(R.id.tv_connect_status)).addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(android.text.Editable s) {
                shown.add(s.toString());
            }
        });

        server.stop();
        putPicture("DCIM/Camera", "IMG_2.jpg");
        toBackgroundAndBack();
        String failed = app().getString(R.string.upload_status_connection_failed);
        await("the connection error", () -> failed.equals(text(main, R.id.tv_connect_status)));
        String connecting = app().getString(R.string.str_photo_backup_status_connecting);
        // shown.toString() is the failure message; connecting must appear, and it must come before
        // the last connection-failed text.
        assertTrue(shown.toString(), shown.indexOf(connecting) >= 0 && shown.indexOf(connecting) < shown.lastIndexOf(failed));
        assertEquals(1, uploaded().size());
    }

    @Test
    public void aChangedPasswordEndsInTheLoginErrorAndReLoggingInWithTheNewOneResumesTheBackup() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        MainActivity main = enableBackup();
        await("the picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();

        // Changing the account's password in the server settings makes the backup's next login
        // fail without a restart.
        serverSettings.accounts.get(ACCOUNT).password = "changed";
        byte[] next = putPicture("DCIM/Camera", "IMG_2.jpg");
        toBackgroundAndBack();
        String wrongAccount = app().getString(R.string.error_incorrect_account);
        await("the login error", () -> wrongAccount.equals(text(main, R.id.tv_connect_status)));
        assertEquals(1, uploaded().size());

        // Tapping the connection status opens a dialog asking for the password again; its positive
        // button logs in with the new one.
        main.findViewById(R.id.connection_view_group).performClick();
        idle();
        androidx.appcompat.app.AlertDialog relogin = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) relogin.findViewById(R.id.et_album_password)).setText("changed");
        clickDialogButton(relogin, android.content.DialogInterface.BUTTON_POSITIVE);
        await("the new picture on the server", () -> uploaded().size() == 2);
        assertTrue(contents(uploaded()).contains(new String(next)));
    }

    @Test
    public void withWifiOnlyTheBackupWaitsOnMobileDataAndUploadsOnceOnWifi() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        wifiOnly = true;
        MainActivity main = enableBackup(); // the device is on mobile data
        String waiting = app().getString(R.string.str_photo_backup_suspend_for_wifi_only);
        await("the wait for Wi-Fi", () -> waiting.equals(text(main, R.id.tv_connect_status)));
        waitForRunEnd();
        assertEquals(0, uploaded().size());

        // Switching to Wi-Fi sets both the legacy active network info and the capabilities of the
        // active network. The Wi-Fi state broadcast then tells the app to look again.
        android.net.ConnectivityManager connectivity = app().getSystemService(android.net.ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        app().sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
        await("the picture on the server", () -> uploaded().size() == 1);
    }

    @Test
    public void withoutOriginalNamesTwoPicturesOfTheSameSecondGetTheDateNameAndTheSecondIsRenamed() throws IOException {
        MainActivity main = enableBackup();
        waitForRunEnd();
        main.findViewById(R.id.keep_orig_name).performClick();

        byte[] first = putPicture("DCIM/Camera", "A.jpg");
        // putMedia moved the time 60 seconds on after A.jpg; stepping back 60 gives B.jpg the same
        // added and taken time, so both get the same date name and the second gets _1.
        nextAdded -= 60; // taken in the same second
        byte[] second = putPicture("DCIM/Camera", "B.jpg");
        toBackgroundAndBack();
        await("both pictures on the server", () -> uploaded().size() == 2);
        List<String> names = uploaded().stream().map(f -> f.getFileName().toString()).collect(Collectors.toList());
        String stem = names.get(0).replace(".jpg", "");
        // Sorted names put stem.jpg before stem_1.jpg because . sorts before _, and the stem must
        // start with IMG_.
        assertTrue(names.toString(), stem.startsWith("IMG_") && names.get(1).equals(stem + "_1.jpg"));
        assertEquals(new java.util.HashSet<>(Arrays.asList(new String(first), new String(second))),
                new java.util.HashSet<>(contents(uploaded())));
    }

    @Test
    public void pluggingInThePowerStartsTheScheduledBackupWorkThatUploadsANewPicture() throws IOException {
        putPicture("DCIM/Camera", "IMG_1.jpg");
        enableBackup();
        await("the picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();

        byte[] next = putPicture("DCIM/Camera", "IMG_2.jpg");
        // The power-connected broadcast alone starts the scheduled backup work; the app is not
        // brought back to the foreground.
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        await("the new picture on the server", () -> uploaded().size() == 2);
        assertTrue(contents(uploaded()).contains(new String(next)));
    }

    @Test
    public void anOlderPictureInMy_PicsIsUploadedAfterTheNewerOneInMyXPics() throws IOException {
        putPicture("DCIM/MyXPics", "IMG_1.jpg");
        enableBackup();
        await("the picture on the server", () -> uploaded().size() == 1);
        waitForRunEnd();

        // After IMG_1 the time stood 60 seconds on, so minus 600 dates IMG_2 540 seconds before
        // IMG_1. It is older than the picture already backed up, yet it must still be uploaded.
        nextAdded -= 600; // taken before the picture already backed up
        byte[] older = putPicture("DCIM/My_Pics", "IMG_2.jpg");
        toBackgroundAndBack();
        await("the older picture on the server", () -> uploaded().size() == 2);
        assertTrue(contents(uploaded()).contains(new String(older)));
    }

    @Test
    public void aPictureWithoutATakenTimeTakesItsModifiedTimeAsLocalTimeLikeTheOthers() throws IOException {
        File picture = new File(MediaPathHelper.Companion.getExternalStorageRoot() + "DCIM", "IMG_1.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] {1}); // no EXIF
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is changed for the comparison and restored in finally, so later tests
        // see the original zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+08:00"));
        try {
            Uri uri = Uri.fromFile(picture);
            // The two calls differ only in the taken time, nextAdded in milliseconds against 0.
            // Equal results show that a file without EXIF takes its modified time, read as local
            // time in GMT+08:00.
            assertEquals(com.zalvono.syphotobackup.util.MediaTimeUtils.INSTANCE
                            .getFileATMTime(app(), uri, nextAdded, nextAdded * 1000, nextAdded, true, true).getTakenTime(),
                    com.zalvono.syphotobackup.util.MediaTimeUtils.INSTANCE
                            .getFileATMTime(app(), uri, nextAdded, 0, nextAdded, true, true).getTakenTime());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // ---- the user's way ---------------------------------------------------------------------------

    /** From the app's start: the drawer's photo backup page, its login and setup with /photo. */
    private MainActivity enableBackup() {
        MainActivity main = startAndLogIn();
        // The instant upload row is found by its text among the drawer adapter's views; the last
        // matching row wins, and row stays -1 if none matches.
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        int row = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (findText(drawer.getAdapter().getView(i, null, drawer), app().getString(R.string.instant_upload)) != null) {
                row = i;
            }
        }
        drawer.performItemClick(null, row, row);
        idle();
        waitUntil("the enable button", () -> findText(main.getWindow().getDecorView(),
                app().getString(R.string.str_enable_photo_backup)) != null);
        clickText(main.getWindow().getDecorView(), app().getString(R.string.str_enable_photo_backup));
        idle();
        PBLoginActivity login = followTo(main, PBLoginActivity.class);
        setText(login, R.id.et_ip_address, serverAddress());
        setText(login, R.id.et_account, ACCOUNT);
        setText(login, R.id.et_password, PASSWORD);
        login.findViewById(R.id.btn_done).performClick();
        PBInitializeActivity init = followTo(login, PBInitializeActivity.class);
        // The wait ends once any restore choice is checked, which happens after the setup screen
        // has loaded; upload all is then picked.
        waitUntil("the restore choice", () -> ((android.widget.RadioGroup) init.findViewById(R.id.rg_recover_settings))
                .getCheckedRadioButtonId() != -1);
        init.findViewById(R.id.rb_upload_all).performClick();
        ((CheckBox) init.findViewById(R.id.upload_only_wifi)).setChecked(wifiOnly);
        if (customSource) {
            init.findViewById(R.id.btn_change_src).performClick();
            idle();
            androidx.appcompat.app.AlertDialog sources = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Item 2 of the source dialog opens the folder chooser, whose first row is DCIM.
            sources.getListView().performItemClick(null, 2, 2);
            idle();
            com.zalvono.DSfile.photobackup.PBChooseSourceActivity chooser =
                    followTo(init, com.zalvono.DSfile.photobackup.PBChooseSourceActivity.class);
            androidx.recyclerview.widget.RecyclerView folders = chooser.findViewById(android.R.id.list);
            waitUntil("the folder list", () -> folders.getChildCount() > 0);
            folders.getChildAt(0).findViewById(R.id.checkbox).performClick(); // the DCIM row
            chooser.findViewById(R.id.btn_done).performClick();
            // Results are not delivered between activities here, so each screen's result is handed
            // to the screen that started it. The same is done for the chooser, the destination
            // picker and the setup screen.
            shadowOf(init).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            idleFor(500);
        }
        init.findViewById(R.id.btn_change_dest).performClick();
        SelectionActivity picker = followTo(init, SelectionActivity.class);
        Intent request = picker.getIntent();
        waitUntil("the share list", () -> findText(picker.getWindow().getDecorView(), "photo") != null);
        clickRow(picker, "photo");
        waitUntil("the picker's done button", () -> picker.findViewById(R.id.btn_done).isShown());
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(init).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The destination must read /photo before done, since uploaded() lists the photo folder.
        assertEquals("/photo", ((TextView) init.findViewById(R.id.tv_dest_folder)).getText().toString());
        init.findViewById(R.id.btn_done).performClick();
        idle();
        // The setup screen's result goes to the backup login screen with its code alone and no
        // data.
        shadowOf(login).receiveResult(init.getIntent(), shadowOf(init).getResultCode(), null);
        closeFinished();
        toBackgroundAndBack();
        return main;
    }

    /**
     * Waits until the backup's services have ended. The system's part: a service that stopped
     * itself with its latest start is destroyed (the host's binding shadow leaves that to us).
     */
    private static void waitForRunEnd() {
        // running returns the live instance of a service class or null, so both services must be
        // null.
        await("the backup run to end", () -> ShadowServiceBinding.running(PBService.class) == null
                && ShadowServiceBinding.running(BackupForegroundService.class) == null);
    }

    /**
     * waitUntil, with the system's part: a backup service that stopped itself with its latest
     * start is destroyed at once (the host's binding shadow leaves that to the test).
     */
    private static void await(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            for (Class<? extends android.app.Service> type : Arrays.asList(PBService.class, BackupForegroundService.class)) {
                android.app.Service service = ShadowServiceBinding.running(type);
                // Only a service that called stopSelf is stopped, through stopService, so its
                // destruction runs as the system would run it.
                if (service != null && shadowOf(service).isStoppedBySelf()) {
                    app().stopService(new Intent(app(), type));
                }
            }
            return condition.getAsBoolean();
        });
    }

    // ---- the device -------------------------------------------------------------------------------

    /** Writes a picture to the device's storage and lists it in the media store. */
    private byte[] putPicture(String folder, String name) throws IOException {
        return putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder, name, "image/jpeg");
    }

    private byte[] putMedia(Uri collection, String folder, String name, String type) throws IOException {
        // The content names the file and its time, so no two items written by a test share bytes.
        byte[] bytes = ("media " + name + " " + nextAdded).getBytes();
        File file = new File(MediaPathHelper.Companion.getExternalStorageRoot() + folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // RELATIVE_PATH ends with a slash, as MediaStore writes it.
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.VOLUME_NAME, "external_primary");
        row.put(MediaStore.MediaColumns.DATE_ADDED, nextAdded);
        // DATE_ADDED and DATE_MODIFIED are in seconds and DATE_TAKEN is in milliseconds, hence the
        // factor of 1000.
        row.put(MediaStore.MediaColumns.DATE_TAKEN, nextAdded * 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, nextAdded);
        row.put(MediaStore.MediaColumns.SIZE, bytes.length);
        row.put(MediaStore.MediaColumns.MIME_TYPE, type);
        nextAdded += 60;
        // The row is inserted after the file exists, so a query that opens it finds the bytes.
        app().getContentResolver().insert(collection, row);
        return bytes;
    }

    /** The files in the stand-in's /photo share, by name. */
    private List<Path> uploaded() {
        return uploaded("photo");
    }

    private List<Path> uploaded(String folder) {
        // A folder not yet on the server gives an IOException and so an empty list, which lets
        // conditions poll before the first upload.
        try (Stream<Path> files = Files.list(serverRoot.resolve(folder))) {
            // Only regular files are listed, so subfolders such as Screenshots don't count, and
            // sorting by path fixes the order.
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> contents(List<Path> files) throws IOException {
        List<String> contents = new ArrayList<>();
        for (Path file : files) {
            // Bytes are decoded with the default charset; putMedia's contents are plain ASCII.
            contents.add(new String(Files.readAllBytes(file)));
        }
        return contents;
    }

    /**
     * The device's media store: content://media/external/{images,video}/media[/id] over a SQLite
     * database of rows whose _data names the file on storage; opening a row opens that file and
     * deleting it deletes the file too.
     */
    public static class MediaStoreHost extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                // The columns carry the MediaStore names the app queries, with is_pending and
                // is_trashed defaulting to 0 for rows the test inserts without them.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " relative_path TEXT, _display_name TEXT, volume_name TEXT, date_added INTEGER,"
                        + " datetaken INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT,"
                        + " is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)");
            }
            return true;
        }

        private static String table(Uri uri) {
            List<String> parts = uri.getPathSegments();
            return parts.size() >= 3 && "video".equals(parts.get(1)) ? "video" : "images";
        }

        private static String where(Uri uri, String selection) {
            List<String> parts = uri.getPathSegments();
            if (parts.size() < 4) {
                return selection;
            }
            // A fourth segment is the row id, ANDed onto any selection: media/5 with selection x
            // gives (x) AND _id = 5.
            String byId = "_id = " + Long.parseLong(parts.get(3));
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(uri), null, values);
            // notifyChange tells content observers registered on the collection uri about the new
            // row.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<String> files = new ArrayList<>();
            // The file paths are read before the rows are deleted, since afterwards nothing names
            // them.
            try (Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null)) {
                while (c.moveToNext()) {
                    files.add(c.getString(0));
                }
            }
            int count = db.delete(table(uri), where(uri, selection), selectionArgs);
            for (String file : files) {
                new File(file).delete();
            }
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update(table(uri), values, where(uri, selection), selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                // The file opens read-only whatever mode is asked for, and a uri matching no row
                // throws FileNotFoundException.
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }
}
