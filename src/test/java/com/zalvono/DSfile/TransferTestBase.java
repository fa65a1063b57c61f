package com.zalvono.DSfile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SelectionActivity;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * What the download and pinned-file tests share: the user's way through lists, item menus and the
 * folder picker, and the other apps (viewer, share target) that receive what the app hands over.
 */
public abstract class TransferTestBase extends AppTestBase {

    /**
     * One JVM plays many devices: what the app and its libraries keep for the process (the
     * download manager, its cookies, the pin model) is dropped, as a new process would have none
     * of it.
     */
    @org.junit.Before
    public void freshProcess() throws ReflectiveOperationException {
        // the download manager, its cookie store and the pin model live for the process
        staticField(com.zalvono.sylibx.sydownloadmanager.services.DownloadManager.class, "sInstance").set(null, null);
        staticField(com.zalvono.sylibx.sydownloadmanager.net.CookieManager.class, "instance").set(null, null);
        staticField(com.zalvono.DSfile.models.PinFileModel.class, "mInstance").set(null, null);
    }

    /**
     * The process ends after each test, its @After steps included: the local broadcasts go with
     * their receivers (the test's services, never destroyed, would hear the next test's downloads),
     * and the next App.onCreate registers the time-out receiver again, as once a process.
     */
    @org.junit.Rule
    public final org.junit.rules.TestRule processEnds = (base, description) -> new org.junit.runners.model.Statement() {
        @Override
        public void evaluate() throws Throwable {
            try {
                base.evaluate();
            } finally {
                staticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance").set(null, null);
                staticField(com.zalvono.DSfile.util.DownloadTimeoutHelper.class, "initialized").set(null, false);
            }
        }
    };

    static java.lang.reflect.Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The user allows notifications and access to all files, as the system settings would. */
    protected static void grantStorageAndNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's shared storage is mounted and has free space
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000);
        // the device's shared storage volume, which the all-files access applies to
        ShadowEnvironment.addExternalDir("emulated");
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Installs another app with an activity that takes the action for any type. */
    protected static void installReceiver(String action) {
        ComponentName component = new ComponentName("com.example.other", "com.example.other.Receiver");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** From the app's start to the main screen, then into the folders named, one after another. */
    protected MainActivity logInAndBrowse(String... folders) {
        grantStorageAndNotifications();
        MainActivity main = startAndLogIn();
        for (String folder : folders) {
            waitForText(main, folder);
            clickRow(main, folder);
        }
        return main;
    }

    protected static void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on screen", () -> findText(activity.getWindow().getDecorView(), text) != null);
    }

    /** The list row that shows the text. */
    protected static View row(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)
                && !(view.getParent() instanceof AdapterView)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        assertNotNull("no row shows " + text, view);
        return view;
    }

    protected static void clickRow(Activity activity, String text) {
        View row = row(activity, text);
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        idle();
    }

    /** Taps the menu button of the row and then the option with the label in the sheet. */
    protected static void chooseOption(Activity activity, String rowText, String option) {
        waitForText(activity, rowText);
        row(activity, rowText).findViewById(R.id.ItemMenu).performClick();
        idle();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull("no option sheet", popup);
        clickWithAncestor(popup.getContentView(), option);
        idle();
    }

    /** Clicks the view showing the text, or its nearest ancestor that listens for clicks. */
    protected static void clickWithAncestor(View root, String text) {
        View view = findText(root, text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Chooses a menu item of the action mode or toolbar shown in the activity. */
    protected static void chooseMenuItem(Activity activity, int id) {
        ActionMenuView menuView = (ActionMenuView) findVisible(activity.getWindow().getDecorView(),
                view -> view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null
                        && view.isShown());
        assertNotNull("no menu holds item " + activity.getResources().getResourceEntryName(id), menuView);
        menuView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Like waitUntil, while the device's clock moves on with real time, so that work the app
     * schedules for later (status polling, retries) comes due.
     */
    protected static void waitWhileTimePasses(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    /** In the folder picker the app opened, keeps the folder it offers; returns that folder. */
    protected String pickOfferedFolder(MainActivity main) {
        SelectionActivity picker = followTo(main, SelectionActivity.class);
        Intent request = picker.getIntent();
        // the picker lists the top level first (where done is disabled and does nothing), then
        // opens the offered folder level by level
        waitUntil("the picker's done button", () -> picker.findViewById(R.id.btn_done) != null
                && picker.findViewById(R.id.btn_done).isShown() && picker.findViewById(R.id.btn_done).isEnabled());
        picker.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertNotNull("the picker gave no folder", result);
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), result);
        idle();
        return result.getStringExtra("browse_path");
    }

    protected static String read(Uri uri) throws IOException {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertNotNull("cannot open " + uri, in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    protected static String readFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
