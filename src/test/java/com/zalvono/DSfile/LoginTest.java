package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app's start and the login screen (jobs 2 to 5). */
public class LoginTest extends AppTestBase {

    @Test
    public void theLauncherOpensTheLoginScreenWithThePrivacyAgreement() {
        LoginActivity login = launchApp();

        assertNotNull(login.findViewById(R.id.et_ip_address));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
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
        waitUntil("the login error", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && findText(dialog.getWindow().getDecorView(), expected) != null;
        });
        assertEquals(null, nextStartedActivity(login));
    }

    @Test
    public void theLoginAnotherAppHandsOverLogsInByItself() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch.putExtra("address", serverAddress());
        launch.putExtra("user", ACCOUNT);
        launch.putExtra("pass", PASSWORD);
        LoginActivity login = launchApp(launch);
        agreeToPrivacy();

        followTo(login, MainActivity.class);
        assertEquals(ACCOUNT, AbsConnectionManager.getInstance().getAccount());
    }
}
