package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Settings;

/** Certificate trust prompts and the certificate list (job 9). */
public class CertificateTest extends AppTestBase {

    @Override
    protected void configureServer(Settings settings) {
        settings.httpsPort = 0;
    }

    @Test
    public void anHttpsLoginAsksToTrustTheCertificateAndTheListShowsAndDeletesIt() {
        startAndLogInOverHttps();
        assertTrue(AbsConnectionManager.getInstance().isLogin());

        CertificateManageActivity manage = startActivity(new Intent(app(), CertificateManageActivity.class));
        ListView list = manage.findViewById(R.id.certmanage_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void refusingTheCertificateKeepsTheLoginScreen() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        Dialog privacy = ShadowDialog.getLatestDialog();
        ((CheckBox) login.findViewById(R.id.cb_https)).setChecked(true);
        typeLogin(login, "127.0.0.1:" + server.httpsPort(), ACCOUNT, PASSWORD);
        waitUntil("the question to trust the certificate", () -> ShadowDialog.getLatestDialog() != privacy);

        clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertFalse(AbsConnectionManager.getInstance().isLogin());
        assertNull(nextStartedActivity(login));
        assertEquals(0, startActivity(new Intent(app(), CertificateManageActivity.class))
                .<ListView>findViewById(R.id.certmanage_list).getAdapter().getCount());
    }
}
