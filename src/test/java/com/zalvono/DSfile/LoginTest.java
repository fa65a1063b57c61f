/*
 * Robolectric tests that start the app from its launcher and drive the login screen as a user
 * would: the privacy dialog, the typed form, a login handed over in the launch intent, the
 * saved-login list and offline mode. Each test uses the AppTestBase helpers to launch, wait and
 * follow to the next started activity. It then checks the result on the screen that opens and in
 * the AbsConnectionManager singleton, whose login state carries over between the steps of one
 * test.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.ProfileActivity;
import com.zalvono.DSfile.fragments.LocalPagerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The app's start and the login screen. */
public class LoginTest extends AppTestBase {

    @Test
    public void theLauncherOpensTheLoginScreenWithThePrivacyAgreement() {
        LoginActivity login = launchApp();

        assertNotNull(login.findViewById(R.id.et_ip_address));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The privacy agreement is recognised by its agree text anywhere in the latest dialog's
        // view tree.
        assertNotNull(findText(dialog.getWindow().getDecorView(), app().getString(R.string.gdpr_agree)));
    }

    @Test
    public void aLoginTypedIntoTheFormOpensTheMainScreen() {
        MainActivity main = startAndLogIn();

        assertTrue(AbsConnectionManager.getInstance().isLogin());
        assertEquals(ACCOUNT, AbsConnectionManager.getInstance().getAccount());
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }

    @Test
    public void aWrongPasswordShowsTheAppsLoginError() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, serverAddress(), ACCOUNT, "wrong");

        String expected = app().getString(R.string.login_error_account);
        // The server answers the login asynchronously, so the test polls until the newest dialog
        // is a showing AlertDialog that carries the account-error text.
        waitUntil("the login error", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && findText(dialog.getWindow().getDecorView(), expected) != null;
        });
        // No activity was started, so a failed login keeps the user on the login screen.
        assertEquals(null, nextStartedActivity(login));
    }

    @Test
    public void theLoginAnotherAppHandsOverLogsInByItself() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The three extras address, user and pass make the screen log in by itself once the
        // privacy agreement is accepted, with no typing.
        launch.putExtra("address", serverAddress());
        launch.putExtra("user", ACCOUNT);
        launch.putExtra("pass", PASSWORD);
        LoginActivity login = launchApp(launch);
        agreeToPrivacy();

        followTo(login, MainActivity.class);
        assertEquals(ACCOUNT, AbsConnectionManager.getInstance().getAccount());
    }

    @Test
    public void aSavedLoginPickedFromTheListFillsTheForm() {
        startAndLogIn();
        // The first login leaves a saved profile behind; the logged-in flag is cleared before the
        // login screen is launched again.
        AbsConnectionManager.getInstance().setIsLogin(false);

        LoginActivity login = launchApp();
        login.findViewById(R.id.ibtn_history).performClick();
        ProfileActivity profiles = followTo(login, ProfileActivity.class);
        ListView list = profiles.findViewById(R.id.profile_list);
        waitUntil("the saved login in the list", () -> findText(list, serverAddress()) != null);
        int row = list.getPositionForView(findText(list, serverAddress()));
        // getChildAt counts only the views on screen, so the adapter row is shifted by the first
        // visible position: row 4 with row 2 first on screen is child 2.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);

        assertTrue(profiles.isFinishing());
        // The profile screen's result is not delivered by itself here, so its code and intent are
        // handed to the login screen against the intent it started.
        shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivityForResult().intent,
                shadowOf(profiles).getResultCode(), shadowOf(profiles).getResultIntent());
        assertEquals(serverAddress(), ((android.widget.TextView) login.findViewById(R.id.et_ip_address)).getText().toString());
        assertEquals(ACCOUNT, ((android.widget.TextView) login.findViewById(R.id.et_account)).getText().toString());
    }

    @Test
    public void offlineModeOpensTheDeviceFiles() {
        // a device that keeps the app on legacy storage, where the user has granted storage access
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launchApp();
        agreeToPrivacy();
        login.findViewById(R.id.loginview_offline).performClick();

        MainActivity main = followTo(login, MainActivity.class);
        // The device files page is added to the fragment manager asynchronously, hence the wait.
        waitUntil("the device files page", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LocalPagerFragment));
        assertTrue(login.isFinishing());
    }
}
