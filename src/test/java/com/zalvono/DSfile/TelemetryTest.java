/*
 * Checks, through Robolectric, how the app's telemetry follows the user's privacy choices. It
 * covers the agreement dialog that holds back the login and the document provider, analytics login
 * events with and without consent or Play services, caught exceptions reaching Crashlytics, and a
 * remote configuration value reaching the HTTP client. Each test launches the app, answers the
 * dialog, and logs in against the test server through the AppTestBase helpers. Analytics events
 * are counted from the list size taken before each test, so events logged earlier in the process
 * are ignored. Remote values set for a run are emptied after every test.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalvono.DSfile.activities.AnalyticsSettingsActivity;
import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The privacy agreement, analytics events, crash reports and remote configuration,
 * from the app's first start; the analytics tests run on a device with Play services.
 */
public class TelemetryTest extends AppTestBase {
    /**
     * Authority of the app's own document provider, which childrenListed queries directly without
     * any screen.
     */
    private static final String DOCUMENTS = "com.zalvono.DSfile.document_provider.documents";
    /**
     * Authority RefusingProvider is registered under; the shared URI in
     * aCaughtErrorReachesTheCrashReporter points into it.
     */
    private static final String OTHER_APP_FILES = "com.example.otherapp.files";

    /**
     * Size of the logged-event list when the test began; events() and the no-Play-services
     * assertions only look past this index.
     */
    private int eventsBefore;

    @Before
    public void countEvents() {
        eventsBefore = FirebaseAnalytics.getInstance(app()).getLoggedEvents().size();
    }

    @After
    public void clearRemoteValues() {
        // Remote values set for a run stay until replaced, so without this the time-out of 12
        // would carry into later tests.
        FirebaseRemoteConfig.setRemoteValuesForRun(Collections.emptyMap());
    }

    /** Agrees to the privacy dialog, with or without sharing usage data. */
    private static void agree(boolean shareUsageData) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The checkbox must be set before agreeing, because agreeToPrivacy closes the dialog with
        // whatever choice it then shows.
        CheckBox udc = dialog.findViewById(R.id.gdpr_udc_checkbox);
        udc.setChecked(shareUsageData);
        agreeToPrivacy();
    }

    private List<FirebaseAnalytics.Event> events(String name) {
        List<FirebaseAnalytics.Event> found = new ArrayList<>();
        List<FirebaseAnalytics.Event> all = FirebaseAnalytics.getInstance(app()).getLoggedEvents();
        // Only events after the baseline are matched: with 3 events before the test and 2 logged
        // during it, indices 3 and 4 are checked by name.
        for (FirebaseAnalytics.Event e : all.subList(eventsBefore, all.size())) {
            if (e.getName().equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    /** The rows the document provider lists for a folder, or -1 when it refuses with an error. */
    private static int childrenListed(String documentId) {
        Uri children = DocumentsContract.buildChildDocumentsUri(DOCUMENTS, documentId);
        try (Cursor cursor = app().getContentResolver().query(children, null, null, null)) {
            // A refusal arrives as EXTRA_ERROR in the cursor's extras, and -1 keeps it apart from
            // an empty folder, which gives 0.
            boolean refused = cursor.getExtras().containsKey(DocumentsContract.EXTRA_ERROR);
            return refused ? -1 : cursor.getCount();
        }
    }

    @Test
    public void theAgreementHoldsTheLoginAndTheDocumentProviderBackUntilTheUserAgrees() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The login fields come as launch extras, so the app could move on alone unless the
        // agreement holds it.
        launch.putExtra("address", serverAddress());
        launch.putExtra("user", ACCOUNT);
        launch.putExtra("pass", PASSWORD);
        LoginActivity login = launchApp(launch);
        // A fixed document id; the test only compares the provider's answer for it before and
        // after agreeing.
        String someFolder = "0123456789012345678901234567890123456789012345678901234567890123/home";

        // Twenty idle rounds give queued work every chance to move past login by itself, which
        // must not happen while the dialog is up.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStartedActivity(login));
        assertEquals(-1, childrenListed(someFolder));

        // Once agreed, the login reaches MainActivity and the same folder lists without error,
        // with no rows.
        agreeToPrivacy();
        followTo(login, MainActivity.class);
        assertEquals(0, childrenListed(someFolder));
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void withConsentALoginRecordsItsEvent() {
        LoginActivity login = launchApp();
        // With ShadowPlayServices active, agreeing to share usage data turns on analytics and
        // Crashlytics collection.
        agree(true);
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);

        List<FirebaseAnalytics.Event> logins = events(UDCHelper.UDCEvent.LOGIN);
        assertEquals(1, logins.size());
        // Exactly one login event, carrying the login type and the connection's DSM version; a
        // login through serverAddress() records no QC_TYPE event.
        assertEquals("http_non-QC_webapi", logins.get(0).getParams().getString("login_type"));
        assertEquals(AbsConnectionManager.getInstance().getDSMVersion(), logins.get(0).getParams().getString("dsm_version"));
        assertTrue(events(UDCHelper.UDCEvent.QC_TYPE).isEmpty());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void withConsentWithdrawnALoginRecordsNoEvent() {
        LoginActivity login = launchApp();
        agree(true);
        Activity analytics = startActivity(new Intent(app(), AnalyticsSettingsActivity.class));
        CompoundButton enable = analytics.findViewById(R.id.switch_enable);
        // After consent the settings switch starts on; turning it off shows the disable message
        // and stops crash collection at once.
        assertTrue(enable.isChecked());
        enable.performClick();
        idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app().getString(R.string.message_disable_firebase)));
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);
        // The switch stays off after the login, and the login logs no event.
        assertFalse(enable.isChecked());
        assertTrue(events(UDCHelper.UDCEvent.LOGIN).isEmpty());
    }

    // A device without Play services (Robolectric's own) collects nothing, whatever the
    // user agreed to
    @Test
    public void withoutPlayServicesConsentRecordsNothing() {
        LoginActivity login = launchApp();
        agree(true);
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);

        // Without Play services the event list has not grown at all, even though the user agreed
        // to share.
        assertEquals(eventsBefore, FirebaseAnalytics.getInstance(app()).getLoggedEvents().size());
        Activity analytics = startActivity(new Intent(app(), AnalyticsSettingsActivity.class));
        assertFalse(((CompoundButton) analytics.findViewById(R.id.switch_enable)).isChecked());
    }

    // Without Play services the switch turned on is refused, and a login records nothing
    @Test
    public void withoutPlayServicesTheSwitchTurnedOnStillRecordsNothing() {
        LoginActivity login = launchApp();
        agree(true);
        Activity analytics = startActivity(new Intent(app(), AnalyticsSettingsActivity.class));
        CompoundButton enable = analytics.findViewById(R.id.switch_enable);
        // Here the switch starts off despite consent, and clicking it shows the disable message
        // instead of turning collection on.
        assertFalse(enable.isChecked());
        enable.performClick();
        idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app().getString(R.string.message_disable_firebase)));

        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);
        assertEquals(eventsBefore, FirebaseAnalytics.getInstance(app()).getLoggedEvents().size());
    }

    /** Another app's files that refuse the app a look at their names. */
    public static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query throws SecurityException, so the app's first look at the shared file fails.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            throw new SecurityException("no access to " + uri);
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aCaughtErrorReachesTheCrashReporter() {
        // Registered before the app starts, so the shared URI resolves to this provider.
        Robolectric.setupContentProvider(RefusingProvider.class, OTHER_APP_FILES);
        MainActivity main = startAndLogIn();
        int before = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + OTHER_APP_FILES + "/notes.txt"));
        // Sharing a stream to MainActivity makes it ask for a folder; answering with /home sends
        // the app on to read the refused file.
        MainActivity sharedTo = startActivity(share);
        Intent pick = shadowOf(sharedTo).getNextStartedActivityForResult().intent;
        shadowOf(sharedTo).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("browse_path", "/home"));

        waitUntil("a crash report", () -> FirebaseCrashlytics.getInstance().getRecordedExceptions().size() > before);
        // The new report sits at index before; its cause, not the report itself, must be the
        // SecurityException.
        Throwable reported = FirebaseCrashlytics.getInstance().getRecordedExceptions().get(before);
        assertTrue(reported.getCause() instanceof SecurityException);
    }

    @Test
    public void aRemoteValueChangesTheHolePunchTimeOut() {
        // Set before launch; the time-out still reads 0 after agreeing and becomes 12 only after a
        // login is typed.
        FirebaseRemoteConfig.setRemoteValuesForRun(Map.of("custom_hole_punch_timeout", 12));
        LoginActivity login = launchApp();
        agreeToPrivacy();
        assertEquals(0, SyHttpClient.getHolePunchTimeout());

        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        waitUntil("the remote time-out", () -> SyHttpClient.getHolePunchTimeout() == 12);
    }
}
