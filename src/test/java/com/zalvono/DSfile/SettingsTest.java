/*
 * Robolectric tests that drive the settings screen and check what each choice does to the app and
 * to the stub server: logout, the HTTP port option, the passcode lock, analytics, the about rows,
 * the hidden app-log screens, notification permission prompts, saving the address, clearing the
 * cache, shared links and HEIC thumbnails. Most tests log in, open SettingActivity from the drawer
 * through openSettings, and click preferences found by title with findPreference. They then answer
 * the dialog or screen that follows and assert on shared app state such as PreferenceHelper,
 * AbsConnectionManager or the content resolver. The @Before hook clears the permission library's
 * static instance before each test.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.database.Cursor;
import android.preference.TwoStatePreference;
import android.provider.DocumentsContract;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Switch;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvono.DSfile.activities.AnalyticsSettingsActivity;
import com.zalvono.DSfile.activities.ShareLinksActivity;
import com.zalvono.DSfile.util.CacheUtils;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvono.DSfile.activities.EmptyGuardActivity;
import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SettingActivity;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.applog.ui.activity.AppLogMainActivity;
import com.zalvono.sylibx.applog.ui.fragment.AppLogListFragment;
import com.zalvono.sylibx.applog.ui.fragment.AppLogViewContentFragment;
import com.zalvono.sylibx.passcode.PassCodeActivity;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Settings;

/** Settings, logout, passcode, analytics, about, app log and permission prompts. */
public class SettingsTest extends AppTestBase {

    /**
     * Applies to every test in this class; theHeicChoiceDecidesWhetherSmallThumbnailsAreFetched
     * relies on the thumbnail API version raised here.
     */
    @Override
    protected void configureServer(Settings settings) {
        settings.httpsPort = 0;
        // Thumbnail API 3: the server converts HEIC pictures.
        settings.apiMaxVersions.put("SYNO.FileStation.Thumb", 3);
    }

    /**
     * Each test is a new start of the app's process: the permission library's static state (a
     * request left open by an earlier test, whose prompt screen nobody answered) goes.
     */
    @Before
    public void freshPermissionLibrary() throws ReflectiveOperationException {
        // Dexter keeps its singleton in a private static field named instance, so setAccessible is
        // needed to reach it. A static field takes null as its target object, and the value
        // written is also null.
        java.lang.reflect.Field instance = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the drawer's account item, which opens the settings. */
    private SettingActivity openSettings(MainActivity main) {
        // The drawer fragment's list takes the id of its <fragment> tag.
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // Position 0 is the account row; no row view is passed, only the position.
        drawer.performItemClick(null, 0, 0);
        return followTo(main, SettingActivity.class);
    }

    /**
     * Walks the rows the PreferenceActivity's list adapter holds now and returns the first
     * Preference whose title matches. contentEquals is used because getTitle returns a
     * CharSequence. It returns null when no listed row has the title, which the tests use to
     * assert that a row is hidden.
     */
    private static Preference findPreference(PreferenceActivity settings, String title) {
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                return (Preference) item;
            }
        }
        return null;
    }

    @Test
    public void logoutEndsTheServersSessionAndReturnsToTheLoginScreen() {
        MainActivity main = startAndLogIn();
        // The session id is read before logging out, so the server can still be checked for it
        // once the app has dropped it.
        String sid = AbsConnectionManager.getInstance().getSessionIdFromCookie();
        assertTrue(server.hasSession(sid));
        SettingActivity settings = openSettings(main);
        // Saving the address is offered only while logged out.
        assertNull(findPreference(settings, app().getString(R.string.login_settings_save_ip_account)));

        // Logout asks for confirmation first; the positive button on the latest dialog confirms
        // it.
        clickPreference(settings, app().getString(R.string.logout_title));
        clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);

        // The app passes through EmptyGuardActivity before the login screen, so both hops are
        // followed in order.
        Activity guard = followTo(settings, EmptyGuardActivity.class);
        followTo(guard, LoginActivity.class);
        // The server's logout may arrive after the screens change, so it is polled rather than
        // asserted at once.
        waitUntil("the server's logout", () -> !server.hasSession(sid));
        assertFalse(AbsConnectionManager.getInstance().isLogin());
    }

    @Test
    public void theHttpPortSettingRewritesTheStreamLinks() {
        MainActivity main = startAndLogInOverHttps();
        SettingActivity settings = openSettings(main);

        // The first click turns the option on, which adds the port row clicked next; the
        // out-of-range test shows the row gone once the option is off.
        clickPreference(settings, app().getString(R.string.http_port_title));
        clickPreference(settings, app().getString(R.string.http_port_dialog_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.http_port)).setText(String.valueOf(server.httpPort()));
        clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);

        String link = AbsConnectionManager.getInstance().getItemUrl("/public/a.mp4");
        assertTrue(link, link.startsWith("http://127.0.0.1:" + server.httpPort() + "/"));
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedForOnReturnAndAWrongOneRefused() {
        MainActivity main = startAndLogIn();
        SettingActivity settings = openSettings(main);

        clickPreference(settings, app().getString(R.string.pref_passcode_lock));
        PassCodeActivity setUp = followTo(settings, PassCodeActivity.class);
        // Setting a passcode takes two entries of the same code, a first entry and a confirmation;
        // the setup screen finishes after the second.
        enterPasscode(setUp, "1234");
        enterPasscode(setUp, "1234");
        assertTrue(setUp.isFinishing());

        Activity back = toBackgroundAndBack();
        // Coming back from the background shows the lock screen on top of whichever activity
        // resumed.
        PassCodeActivity lock = followTo(back, PassCodeActivity.class);
        enterPasscode(lock, "0000");
        // A wrong code leaves the lock screen open; only the code set above finishes it.
        assertFalse(lock.isFinishing());
        enterPasscode(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void theAnalyticsSwitchTurnsCollectionOnAndOff() {
        SettingActivity settings = openSettings(startAndLogIn());
        clickPreference(settings, app().getString(R.string.analytics_setting));
        AnalyticsSettingsActivity analytics = followTo(settings, AnalyticsSettingsActivity.class);
        Switch enable = analytics.findViewById(R.id.switch_enable);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app());

        // Each switch change must move the app's own flag (UDCHelper) and Firebase's collection
        // flag together.
        enable.setChecked(true);
        assertTrue(UDCHelper.isEnabled());
        assertTrue(firebase.isAnalyticsCollectionEnabled());
        enable.setChecked(false);
        assertFalse(UDCHelper.isEnabled());
        assertFalse(firebase.isAnalyticsCollectionEnabled());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyStatement() {
        SettingActivity settings = openSettings(startAndLogIn());

        // The version row's summary must match Utils.getVersionName().
        assertEquals(Utils.getVersionName(),
                findPreference(settings, app().getString(R.string.pref_version)).getSummary());
        clickPreference(settings, app().getString(R.string.privacy_statement));
        // The privacy row starts an ACTION_VIEW intent for the global privacy URL rather than a
        // screen of the app.
        Intent view = nextStartedActivity(settings);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app().getString(R.string.privacy_url_global)), view.getData());
    }

    @Test
    public void fiveTapsOnTheVersionOpenTheLogScreensAndAMergedLogIsShared() throws Exception {
        SettingActivity settings = openSettings(startAndLogIn());
        // Five taps on the version row unlock the app-log screens.
        for (int i = 0; i < 5; i++) {
            clickPreference(settings, app().getString(R.string.pref_version));
        }
        AppLogMainActivity log = followTo(settings, AppLogMainActivity.class);

        RecyclerView rows = log.findViewById(R.id.recyclerView);
        ((Switch) rows.getChildAt(0).findViewById(R.id.switch_enable)).setChecked(true);
        SynoLog.i("SettingsTest", "a line for the merge");
        // Writing to the log file may lag behind the call, so any listed file is read until one
        // holds the line. An IOException during a read counts as not yet.
        waitUntil("the line in the log file", () -> SyLog.INSTANCE.listLogFileNames(false).stream().anyMatch(name -> {
            try {
                return java.nio.file.Files.readString(SyLog.INSTANCE.getLogFile(name).toPath()).contains("a line for the merge");
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        View logs = findText(rows, app().getString(R.string.applog_str_logs));
        // The "Logs" text view itself takes no clicks, so the loop climbs to the nearest clickable
        // ancestor, the view that holds the listener.
        while (!logs.isClickable()) {
            logs = (View) logs.getParent();
        }
        logs.performClick();
        idle();
        View files = fragmentView(log, AppLogListFragment.class);
        ((Toolbar) files.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        RecyclerView fileRows = files.findViewById(R.id.recyclerView);
        // Rows are bound asynchronously, so the test waits until at least one row exists and its
        // checkbox shows the selection.
        waitUntil("the log files selected", () -> fileRows.getChildCount() > 0
                && ((android.widget.CheckBox) fileRows.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        files.findViewById(R.id.btn_view_log).performClick();
        idle();
        View share = fragmentView(log, AppLogViewContentFragment.class).findViewById(R.id.btn_share);
        // The share button stays disabled until the merged log has been built.
        waitUntil("the merged log", share::isEnabled);
        share.performClick();

        Intent chooser = nextStartedActivity(log);
        // The started intent is a chooser; the real ACTION_SEND is nested in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri merged = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The merged file is served through the log library's FileProvider authority, which is
        // derived from the app's package name.
        assertEquals(app().getPackageName() + ".sylibx.applog.fileprovider", merged.getAuthority());
        // Reading through the content resolver proves the shared URI opens and holds the merged
        // text, not just that a URI was sent.
        try (java.io.InputStream in = app().getContentResolver().openInputStream(merged)) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(text, text.contains("a line for the merge"));
        }
    }

    /**
     * Returns the view of the first fragment of the given type held by the activity's support
     * fragment manager. That view can be null if the fragment has not created it yet. The method
     * throws an AssertionError when no fragment of the type is attached.
     */
    private static View fragmentView(AppLogMainActivity log, Class<? extends androidx.fragment.app.Fragment> type) {
        for (androidx.fragment.app.Fragment fragment : log.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theMainScreenAsksForTheNotificationPermission() {
        MainActivity main = startAndLogIn();

        // Reaching the main screen after login must open the permission library's prompt activity
        // by itself. The first permission in the request must be POST_NOTIFICATIONS.
        DexterActivity prompt = followTo(main, DexterActivity.class);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playingAudioWithNotificationsRefusedForGoodShowsTheHintToTheAppsSettings() {
        MainActivity main = startAndLogIn();
        DexterActivity first = followTo(main, DexterActivity.class);
        // The first refusal happens on the startup prompt.
        answerPermission(first, false);

        main.playAudio("/public/song.mp3");
        // Playing audio asks again. After this second refusal the hint dialog is the latest
        // dialog, and its positive button leads to the app's system details page.
        answerPermission(followTo(main, DexterActivity.class), false);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertNotNull(findText(hint.getWindow().getDecorView(),
                app().getString(R.string.msg_notification_permission_request)));
        clickDialogButton(hint, Dialog.BUTTON_POSITIVE);
        Intent details = nextStartedActivity(main);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // The details page is opened for this app through a package: URI.
        assertEquals("package:" + app().getPackageName(), details.getDataString());
    }

    @Test
    public void savingTheAddressIsOfferedLoggedOutAndShowsTheAutoLoginRow() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        View autoLogin = login.findViewById(R.id.layout_auto_login);
        // The starting value is read first, so the test holds whichever way the preference was
        // left. Example: saved false, one click makes it true, and the auto-login row must then be
        // VISIBLE.
        boolean saved = PreferenceHelper.isSaveIPAccount();
        // Logged out, settings open from the login screen's own button, not from the drawer.
        login.findViewById(R.id.loginview_setting).performClick();
        SettingActivity settings = followTo(login, SettingActivity.class);

        clickPreference(settings, app().getString(R.string.login_settings_save_ip_account));
        assertEquals(!saved, PreferenceHelper.isSaveIPAccount());
        settings.finish();
        // Back on the login screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        assertEquals(saved ? View.GONE : View.VISIBLE, autoLogin.getVisibility());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndIsOffOnceEmpty() throws Exception {
        MainActivity main = startAndLogIn();
        java.io.File cached = new java.io.File(app().getCacheDir(), "thumb.jpg");
        // A 4096-byte file makes the cache non-empty, so the clear-cache row starts enabled.
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        SettingActivity settings = openSettings(main);
        String title = app().getString(R.string.clear_cache);
        assertTrue(findPreference(settings, title).isEnabled());

        clickPreference(settings, title);
        assertFalse(cached.exists());
        assertEquals(0, CacheUtils.getCacheSize(app()));
        settings.finish();
        // A new settings screen is opened so the check sees the row's state built for an empty
        // cache.
        assertFalse(findPreference(openSettings(main), title).isEnabled());
    }

    @Test
    public void sharedLinksOpensTheSharedLinksScreen() {
        SettingActivity settings = openSettings(startAndLogIn());

        clickPreference(settings, app().getString(R.string.sharing_shared_links));
        followTo(settings, ShareLinksActivity.class);
    }

    @Test
    public void theHeicChoiceDecidesWhetherSmallThumbnailsAreFetched() {
        SettingActivity settings = openSettings(startAndLogIn());
        AbsConnectionManager cm = AbsConnectionManager.getInstance();
        // The summary shown after a choice is the entry of this array at the chosen position.
        String[] titles = app().getResources().getStringArray(R.array.heic_config_titles);
        // The device is put on mobile data first, so the later choice triggers the data-use
        // notice.
        onMobileData();

        chooseHeic(settings, 0);
        assertEquals(titles[0], findPreference(settings, app().getString(R.string.str_preview_heic_thumb)).getSummary());
        // With choice 0 no small-thumbnail URL is built for a HEIC file; getThumbUrl returns an
        // empty string.
        assertEquals("", cm.getThumbUrl("/public/a.heic", Thumbnail.THUMB_SMALL));
        // Over mobile data too: a notice about data use, and small thumbnails are fetched.
        chooseHeic(settings, 2);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(findText(notice.getWindow().getDecorView(), app().getString(R.string.mobile_data_prefetch_desc)));
        assertEquals(2, PreferenceHelper.getHeicConvert());
        // With choice 2 the stored value is 2 and small thumbnails of HEIC files get an http URL.
        assertTrue(cm.getThumbUrl("/public/a.heic", Thumbnail.THUMB_SMALL).startsWith("http://"));
    }

    /** The host's part: the device is online over mobile data. */
    private static void onMobileData() {
        // The capabilities are attached to the manager's active network, the network the app's
        // connectivity check reads.
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /**
     * Clicking the row opens an AlertDialog list. performItemClick picks the entry at the
     * position, and idle lets the main looper apply the choice before the caller asserts.
     */
    private void chooseHeic(SettingActivity settings, int position) {
        clickPreference(settings, app().getString(R.string.str_preview_heic_thumb));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void anHttpPortOutOfRangeIsRefusedAndTurningTheOptionOffRestoresHttpsLinks() {
        MainActivity main = startAndLogInOverHttps();
        SettingActivity settings = openSettings(main);
        String portTitle = app().getString(R.string.http_port_dialog_title);
        clickPreference(settings, app().getString(R.string.http_port_title));
        // The stored port is recorded so the test can check that a refused or default entry leaves
        // it unchanged.
        int before = PreferenceHelper.getOverHttpPort();

        clickPreference(settings, portTitle);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.http_port);
        // 70000 is above the largest TCP port, 65535, so the dialog must refuse it.
        field.setText("70000");
        clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
        // A refused value keeps the dialog open, shows the error, and puts the stored port back in
        // the field.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.http_port_error).getVisibility());
        assertEquals(String.valueOf(before), field.getText().toString());
        // The default button only fills the field.
        field.setText("");
        clickDialogButton(dialog, Dialog.BUTTON_NEUTRAL);
        // The neutral button writes the default port into the field but saves nothing until the
        // dialog is confirmed.
        assertEquals("5000", field.getText().toString());
        assertEquals(before, PreferenceHelper.getOverHttpPort());
        clickDialogButton(dialog, Dialog.BUTTON_NEGATIVE);

        // Clicking the option again turns it off, which removes the port row.
        clickPreference(settings, app().getString(R.string.http_port_title));
        assertNull(findPreference(settings, portTitle));
        String link = AbsConnectionManager.getInstance().getItemUrl("/public/a.mp4");
        // With the option off, item links return to https and the server's HTTPS port.
        assertTrue(link, link.startsWith("https://127.0.0.1:" + server.httpsPort() + "/"));
    }

    @Test
    public void thePasscodeHidesTheDocumentRootsAndTurningItOffAsksForIt() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        ((android.widget.CheckBox) login.findViewById(R.id.cb_auto_login)).setChecked(true);
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        SettingActivity settings = openSettings(followTo(login, MainActivity.class));
        Uri roots = DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents");
        // The root appears asynchronously after login, so its count is polled.
        waitUntil("the saved login's document root", () -> rootCount(roots) == 1);

        String lock = app().getString(R.string.pref_passcode_lock);
        clickPreference(settings, lock);
        PassCodeActivity setUp = followTo(settings, PassCodeActivity.class);
        enterPasscode(setUp, "1234");
        enterPasscode(setUp, "1234");
        // Setting a passcode must notify observers of the roots URI and leave the provider listing
        // no roots.
        assertTrue(shadowOf(app().getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> roots.equals(n.uri)));
        assertEquals(0, rootCount(roots));
        assertTrue(((TwoStatePreference) findPreference(settings, lock)).isChecked());

        clickPreference(settings, lock);
        // Turning the lock off opens the passcode screen, and the switch stays on until the right
        // code is entered.
        PassCodeActivity off = followTo(settings, PassCodeActivity.class);
        enterPasscode(off, "4321");
        assertTrue(((TwoStatePreference) findPreference(settings, lock)).isChecked());
        enterPasscode(off, "1234");
        assertFalse(((TwoStatePreference) findPreference(settings, lock)).isChecked());
        // Once the lock is off, the saved login's root is listed again.
        assertEquals(1, rootCount(roots));
    }

    /**
     * Queries the roots URI through the content resolver and returns its row count. The cursor is
     * closed by try-with-resources.
     */
    private static int rootCount(Uri roots) {
        try (Cursor cursor = app().getContentResolver().query(roots, null, (android.os.Bundle) null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Types the code, taps OK and idles the main looper, so the screen's reaction has run before
     * the caller asserts.
     */
    private static void enterPasscode(PassCodeActivity screen, String code) {
        setText(screen, R.id.passcode_input, code);
        screen.findViewById(R.id.passcode_ok).performClick();
        idle();
    }
}
