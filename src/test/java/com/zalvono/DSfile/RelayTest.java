package com.zalvono.DSfile;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.sylibx.syhttp3.relay.RelayManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RelayServer;
import stubserver.RelaySettings;

/** A login typed with a relay ID, through the relay stand-in on loopback. */
public class RelayTest extends AppTestBase {
    private RelayServer relay;

    @Before
    public void startRelay() throws Exception {
        relay = RelayServer.start(RelaySettings.defaults());
        relay.put("mystorage", "dsm", "http://127.0.0.1:" + server.httpPort());
        System.setProperty(RelayManager.RELAY_ADDRESS_PROPERTY, relay.address());
    }

    @After
    public void stopRelay() {
        relay.stop();
        System.clearProperty(RelayManager.RELAY_ADDRESS_PROPERTY);
    }

    private static String realUrl() {
        return RelayUtil.getRelayRecord(RelayRecordKey.getInstance("mystorage", false)).getRealURL().toString();
    }

    @Test
    public void aLoginWithAKnownIdOpensTheMainScreenAndFollowsANewAddress() throws Exception {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, "mystorage", ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);
        assertTrue(AbsConnectionManager.getInstance().isLogin());
        assertEquals("http://127.0.0.1:" + server.httpPort(), realUrl());
        String sid = AbsConnectionManager.getInstance().getSessionIdFromCookie();
        assertFalse(sid.isEmpty());

        relay.put("mystorage", "dsm", "http://localhost:" + server.httpPort());
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Robolectric does not run JobScheduler work: run the enqueued work as the system would
        ConnectivityService svc = org.robolectric.Robolectric.buildService(ConnectivityService.class).create().get();
        java.lang.reflect.Method m = com.zalvono.sylibx.syhttp3.relay.RelayService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(svc, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the new address", () -> realUrl().equals("http://localhost:" + server.httpPort()));
        System.out.println("moved to " + realUrl());
        assertEquals(sid, AbsConnectionManager.getInstance().getSessionIdFromCookie());
        WebApiConnectionManager cm = (WebApiConnectionManager) AbsConnectionManager.getInstance();
        assertEquals(3, cm.parseResourceItems(cm.listPathFolders("/", 0, 1000, "name", "asc")).getResourceItems().size());
    }

    @Test
    public void anUnknownIdShowsTheAppsError() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, "nosuchid", ACCOUNT, PASSWORD);
        String expected = app().getString(R.string.error_connect_fail_relay_qc_id_fail);
        waitUntil("the relay error", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && findText(dialog.getWindow().getDecorView(), expected) != null;
        });
    }
}
