/*
 * Drives the login screen against a stub server whose certificate is not yet trusted, and checks
 * the three answers to the trust question. The neutral answer opens the certificate list without
 * logging in, the positive one trusts the certificate and logs in, and the negative one leaves the
 * login screen with nothing trusted. The first test also deletes the trust from the list and
 * checks that a refresh asks again.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Settings;

/** Certificate trust prompts and the certificate list. */
public class CertificateTest extends AppTestBase {

    @Override
    protected void configureServer(Settings settings) {
        // Every test in this class runs with the stub server's HTTPS port setting at 0.
        settings.httpsPort = 0;
    }

    @Test
    public void theQuestionOpensTheTrustedListWhereADeletedTrustBringsTheQuestionBack() {
        LoginActivity login = typeHttpsLogin();
        clickDialogButton(waitForQuestion(), Dialog.BUTTON_NEUTRAL);
        // The intent is kept so the same certificate list can be opened later, after the positive
        // answer has stored a trust.
        Intent fromQuestion = nextStartedActivity(login);
        assertEquals(CertificateManageActivity.class.getName(), fromQuestion.getComponent().getClassName());
        assertFalse(AbsConnectionManager.getInstance().isLogin());

        login.findViewById(R.id.loginview_login).performClick();
        clickDialogButton(waitForQuestion(), Dialog.BUTTON_POSITIVE);
        MainActivity main = followTo(login, MainActivity.class);
        CertificateManageActivity manage = startActivity(fromQuestion);
        ListView list = manage.findViewById(R.id.certmanage_list);
        // Exactly one entry, the certificate trusted by the positive answer just above.
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the entry opens a confirmation dialog. Its positive button removes the trust,
        // which leaves the list empty.
        list.performItemClick(null, 0, 0);
        idle();
        clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());

        manage.finish();
        // The refresh reconnects without a stored trust, so the question has to come up again.
        MainScreenTest.menu(main, R.id.menu_item_refresh);
        assertNotNull(waitForQuestion());
    }

    @Test
    public void refusingTheCertificateKeepsTheLoginScreen() {
        LoginActivity login = typeHttpsLogin();
        clickDialogButton(waitForQuestion(), Dialog.BUTTON_NEGATIVE);
        assertFalse(AbsConnectionManager.getInstance().isLogin());
        assertNull(nextStartedActivity(login));
        // Opening the list fresh after refusing shows zero entries, so the negative answer stored
        // nothing.
        assertEquals(0, startActivity(new Intent(app(), CertificateManageActivity.class))
                .<ListView>findViewById(R.id.certmanage_list).getAdapter().getCount());
    }

    /** Waits for the question to trust the server's certificate to show. */
    private static Dialog waitForQuestion() {
        // Polls until the newest dialog is both showing and holds the prompt text. This prevents
        // an older dialog from being mistaken for the question.
        waitUntil("the question to trust the certificate", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && findText(dialog.getWindow().getDecorView(), "Untrusted certificate") != null;
        });
        return ShadowDialog.getLatestDialog();
    }
}
