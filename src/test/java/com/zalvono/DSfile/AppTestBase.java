package com.zalvono.DSfile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.fragments.ResourceListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.Settings;
import stubserver.StorageServer;

/**
 * Runs the app from its start (the application from the manifest, then the launcher activity)
 * against the storage server's stand-in, started in-process on free loopback ports over a folder
 * that the test fills. The test plays the user: it agrees to the privacy dialog, types into the
 * login form and taps, and follows the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ACCOUNT = "admin";
    protected static final String PASSWORD = "admin";

    protected Path serverRoot;
    protected Settings serverSettings;
    protected StorageServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /**
     * The host's part at the process start: the app runs in its default process, named after its
     * package, and the start-up provider that the manifest declares is created (Robolectric creates
     * providers only when they are asked for), which starts WorkManager. One JVM plays many
     * devices, so the FileProvider roots of an earlier test's files are dropped, as a new process
     * has none.
     */
    @Before
    public void startProcess() {
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getPackageName());
        Robolectric.buildContentProvider(androidx.startup.InitializationProvider.class)
                .create(app.getPackageName() + ".androidx-startup");
    }

    /**
     * The host's part for uncaught exceptions: on a device the runtime ends the app's process. Here
     * the app's crash logger has no handler to pass them on to and would end the JVM, so a crash on
     * the app's threads is kept instead and fails the test at its end.
     */
    @Before
    public void catchCrashes() {
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    private static volatile Throwable crash;

    @Before
    public void startServer() throws IOException {
        serverRoot = Files.createTempDirectory("stubserver-root");
        serverSettings = Settings.defaults(serverRoot);
        serverSettings.httpsPort = -1;
        serverSettings.webdavHttpPort = -1;
        serverSettings.webdavHttpsPort = -1;
        configureServer(serverSettings);
        server = StorageServer.start(serverSettings);
    }

    /** Changes the stand-in's settings before it starts. */
    protected void configureServer(Settings settings) {
    }

    @After
    public void stopServer() throws IOException {
        // the app's background tasks of this test end here, not in the next test's main looper
        awaitBackgroundTasks();
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignore) {
                // already finished
            }
        }
        // so do the requests that screens send as they close (a search's stop), before the server goes
        awaitBackgroundTasks();
        if (server != null) {
            server.stop();
        }
        // the next test is a new process: its start-up provider starts WorkManager again
        try {
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            java.lang.reflect.Field initializer = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            initializer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try (Stream<Path> walk = Files.walk(serverRoot)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        assertNull("the app crashed", crash);
    }

    private static void awaitBackgroundTasks() {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10000;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        } while (pool.getActiveCount() > 0 && System.currentTimeMillis() < deadline);
        idle();
    }

    /** Writes a file into the stand-in's folder; the first path part is the share. */
    protected Path serverFile(String path, String content) throws IOException {
        Path file = serverRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String serverAddress() {
        return "127.0.0.1:" + server.httpPort();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and the main thread run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts an activity as the system would for the intent: resolved, created and resumed. */
    protected <T extends Activity> T startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("nothing handles " + intent, info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked to start, from any of its activities or the application. */
    protected Intent nextStartedActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of the given class and starts it. */
    protected <T extends Activity> T followTo(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil("the app to start " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = nextStartedActivity(from)) != null) {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
                if (name.equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return startActivity(found[0]);
    }

    /** The app's start: the launcher activity, which hands over to the login screen. */
    protected LoginActivity launchApp() {
        return launchApp(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected LoginActivity launchApp(Intent launcherIntent) {
        Activity launcher = startActivity(launcherIntent);
        return followTo(launcher, LoginActivity.class);
    }

    /** Agrees to the privacy dialog that a first start shows. */
    protected static void agreeToPrivacy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no privacy dialog", dialog);
        clickText(dialog.getWindow().getDecorView(), app().getString(R.string.gdpr_agree));
        idle();
    }

    /** Types an address, account and password into the login form and taps the login button. */
    protected static void typeLogin(LoginActivity login, String address, String account, String password) {
        setText(login, R.id.et_ip_address, address);
        setText(login, R.id.et_account, account);
        setText(login, R.id.et_password, password);
        login.findViewById(R.id.loginview_login).performClick();
    }

    /** From the app's first start: agree, log in to the stand-in and open the main screen. */
    protected MainActivity startAndLogIn() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        return followTo(login, MainActivity.class);
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * From the app's first start: agree, log in to the stand-in's HTTPS port, trust its
     * self-signed certificate when asked and open the main screen (needs httpsPort >= 0).
     */
    protected MainActivity startAndLogInOverHttps() {
        LoginActivity login = typeHttpsLogin();
        Dialog privacy = ShadowDialog.getLatestDialog();
        waitUntil("the question to trust the certificate", () -> ShadowDialog.getLatestDialog() != privacy
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        return followTo(login, MainActivity.class);
    }

    /** From the app's first start: agree and log in to the stand-in's HTTPS port (needs httpsPort >= 0). */
    protected LoginActivity typeHttpsLogin() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        ((android.widget.CheckBox) login.findViewById(R.id.cb_https)).setChecked(true);
        typeLogin(login, "127.0.0.1:" + server.httpsPort(), ACCOUNT, PASSWORD);
        return login;
    }

    /** The user's answer to the system's permission question that the prompt asked (Dexter's screen). */
    protected static void answerPermission(Activity prompt, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Taps a button of an alert dialog (platform or AppCompat). */
    protected static void clickDialogButton(Dialog dialog, int which) {
        assertNotNull("no dialog", dialog);
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        assertNotNull("no dialog button " + which, button);
        button.performClick();
        idle();
    }

    /**
     * The app goes to the background (its live activities are paused and stopped) and comes
     * back: the screen on top restarts and resumes. Returns that screen.
     */
    protected Activity toBackgroundAndBack() {
        ActivityController<?> top = null;
        for (ActivityController<?> controller : controllers) {
            Activity activity = controller.get();
            if (activity.isDestroyed()) {
                continue;
            }
            if (!activity.isFinishing()) {
                top = controller;
            }
            try {
                controller.pause();
            } catch (RuntimeException ignore) {
                // already paused
            }
            try {
                controller.stop();
            } catch (RuntimeException ignore) {
                // already stopped
            }
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
        assertNotNull("no live screen", top);
        top.restart().resume();
        idle();
        return top.get();
    }

    /** The screen is destroyed and built again from its saved state, as on a rotation. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new IllegalStateException("not a started screen: " + activity);
    }

    /** The activities that finished are paused, stopped and destroyed, as the system does. */
    protected void closeFinished() {
        for (ActivityController<?> controller : controllers) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Clicks the first visible view under root that shows the text. */
    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows \"" + text + "\"", view);
        view.performClick();
    }

    protected static View findText(View root, String text) {
        return findVisible(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** The first view under root, outside parts that are not visible, that matches. */
    protected static View findVisible(View root, java.util.function.Predicate<View> matches) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVisible(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Types into the app's one-line input dialog and confirms it. */
    protected static void typeIntoInputDialog(String text) {
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The root views of the windows shown, the latest first (popups included). */
    @SuppressWarnings("unchecked")
    protected static List<View> windowRoots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>((List<View>) views.get(instance));
            java.util.Collections.reverse(roots);
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view showing the text in the shown windows, the latest window first. */
    protected static View findInPopups(String text) {
        for (View root : windowRoots()) {
            if (root.isAttachedToWindow()) {
                View found = findText(root, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the nearest clickable view around the text in the shown windows. */
    protected static void clickInPopup(String text) {
        View view = findInPopups(text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The folder a browsing fragment shows. */
    protected static String currentPath(androidx.fragment.app.Fragment fragment) {
        try {
            java.lang.reflect.Field field = com.zalvono.DSfile.app.AbsResourceFragment.class.getDeclaredField("mCurrentPath");
            field.setAccessible(true);
            return fragment == null ? "" : (String) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Like waitUntil, but lets the clock run so delayed refreshes, polls and retries happen. */
    protected static void settle(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            idleFor(200);
            return condition.getAsBoolean();
        });
    }

    /** Waits for the app to start an activity with the action, skipping others it starts. */
    protected Intent waitForStarted(Activity from, String action) {
        Intent[] found = new Intent[1];
        waitUntil("an intent " + action, () -> {
            Intent intent;
            while ((intent = nextStartedActivity(from)) != null) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The visible server list (ResourceListFragment), searched through the child fragment managers. */
    protected static ResourceListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ResourceListFragment && f.isVisible()) {
                return (ResourceListFragment) f;
            }
            if (f.isAdded()) {
                ResourceListFragment found = find(f.getChildFragmentManager());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The folder browser (server or device) an activity such as the picker shows on top. */
    protected static Fragment browser(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof com.zalvono.DSfile.app.AbsResourceFragment && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /** The row of the browsing fragment's list whose R.id.ItemTitle shows the title, or null. */
    protected static View row(Fragment fragment, String title) {
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        View list = fragment.getView().findViewById(R.id.ResourceList_Main);
        View found = list == null ? null : findTitle(list, title);
        if (found == null) {
            return null;
        }
        View row = found;
        while (row.getParent() instanceof View && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The first visible R.id.ItemTitle under root that shows the title. */
    protected static View findTitle(View root, String title) {
        return findVisible(root, view -> view.getId() == R.id.ItemTitle
                && title.contentEquals(((TextView) view).getText()));
    }

    /** Opens the option sheet of the list's row with the title and taps the option. */
    protected static void itemOption(Fragment list, String title, int option) {
        View row = row(list, title);
        assertNotNull("no row " + title, row);
        row.findViewById(R.id.ItemMenu).performClick();
        idle();
        clickInPopup(app().getString(option));
        idle();
    }

    /** Taps the item that shows the text in the list of the latest (AppCompat) alert dialog. */
    protected static void chooseListItem(String text) {
        ListView listView = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (text.contentEquals((CharSequence) listView.getAdapter().getItem(i))) {
                listView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no list item " + text);
    }

    /** Hands the finished activity's result back to the screen that asked for it. */
    protected static void returnResult(Activity finished, Activity to) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Taps the picker's done button and hands its result back to the screen that asked for it. */
    protected static void done(Activity picker, Activity to) {
        browser(picker).getView().findViewById(R.id.btn_done).performClick();
        idle();
        returnResult(picker, to);
    }

    /** Follows the folder picker the app opened, opens the folders one by one, taps done, returns. */
    protected void pickFolders(Activity from, String... folders) {
        SelectionActivity picker = followTo(from, SelectionActivity.class);
        for (String folder : folders) {
            settle("the picker's folder " + folder, () -> row(browser(picker), folder) != null);
            row(browser(picker), folder).performClick();
            // server folders over WebDAV end with a slash
            settle("the picker in " + folder, () -> currentPath(browser(picker)).endsWith("/" + folder)
                    || currentPath(browser(picker)).endsWith("/" + folder + "/"));
        }
        // done only once the last folder's listing has arrived: the app writes it to the listing
        // cache, which the copy's clash check reads
        settleListing(browser(picker));
        done(picker, from);
    }

    /** Waits until the browsing fragment shows its folder's listing instead of the loading screen. */
    protected static void settleListing(Fragment browser) {
        settle("the listing", () -> !(browser.getChildFragmentManager().findFragmentById(R.id.ResourceList_Main)
                instanceof com.zalvono.DSfile.fragments.LoadingFragment));
    }

    /** A file on the device, in the folder the upload picker opens (mounted storage, access granted). */
    protected static void localFile(String name, String content) throws IOException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File dir = android.os.Environment.getExternalStorageDirectory();
        dir.mkdirs();
        Files.write(new java.io.File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Add, upload file: marks the device files in the picker and taps done. */
    protected void uploadThroughPicker(Activity from, String... names) {
        shadowOf(from).clickMenuItem(R.id.menu_item_add);
        chooseListItem(app().getString(R.string.upload_file));
        SelectionActivity picker = followTo(from, SelectionActivity.class);
        for (String name : names) {
            settle("the device file in the picker", () -> row(browser(picker), name) != null);
            row(browser(picker), name).performClick(); // a file is marked by tapping its row
            idle();
        }
        done(picker, from);
    }

    /** Taps the preference row (not a category) that shows the title. */
    protected static void clickPreference(PreferenceActivity settings, String title) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && !(item instanceof PreferenceCategory)
                    && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference \"" + title + "\"");
    }
}
