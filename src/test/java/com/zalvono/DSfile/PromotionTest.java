/*
 * Robolectric tests of the companion app's promotion: a notification raised by an alarm, the
 * promotion dialog opened through Promotion.ACTION_SHOW_PROMOTION, its try it now and not now
 * buttons, and the single-page variant on the pinned files tab. configureServer lists the
 * companion's API on the stub server so a manager login meets the conditions named in the class
 * comment. Results are read through Robolectric shadows: scheduled alarms, posted notifications,
 * started activities, the latest dialog and logged analytics events. A promotion that stays away
 * is shown by the latest dialog still being the same object after reopening.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.promotion.Promotion;
import com.zalvono.DSfile.util.UDCHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Settings;

/**
 * The companion app's promotion, against a server that meets its conditions: system
 * version 7.1, the companion's API listed, logged in as a manager.
 */
public class PromotionTest extends AppTestBase {
    /**
     * Package name of the companion app, used in the store URI and as the launch target when it is
     * installed.
     */
    private static final String COMPANION = "com.zalvono.dsdrive";

    @Override
    protected void configureServer(Settings settings) {
        // Adds the companion's API to the APIs the stub server reports, one of the promotion's
        // conditions.
        settings.extraApis.add(WebApiConnectionManager.SYNO_SYNOLOGYDRIVE_FILES);
    }

    /** The notification the app posted with the given text, or null. */
    private static Notification notificationSaying(String text) {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        for (Notification n : all) {
            // Notification text may be a spanned CharSequence, so it is compared with
            // contentEquals rather than equals; the first match is returned.
            CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && text.contentEquals(shown)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void theAlarmsNotificationOpensThePromotionAndTryItNowOpensTheStore() throws Exception {
        MainActivity main = startAndLogIn();

        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no promotion alarm", alarm);
        // The promotion alarm must lie more than 23 hours ahead, that is, over now plus 82,800,000
        // ms.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600 * 1000L);
        // Firing the alarm runs its pending intent at once, which posts the promotion notification
        // checked next.
        alarms.fireAlarm(alarm);
        idle();
        Notification notification = notificationSaying(app().getString(R.string.drive_promotion_notification_message));
        assertNotNull("no promotion notification", notification);

        // Sending the notification's content intent routes back into MainActivity, which shows the
        // promotion dialog.
        notification.contentIntent.send();
        MainActivity promoted = followTo(main, MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.pager);
        // The full promotion has 4 pages, the first with promotion_title_1.
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(findText(pager, app().getString(R.string.promotion_title_1)));

        clickText(dialog.getWindow().getDecorView(), app().getString(R.string.promotion_try_it_now));
        Intent store = nextStartedActivity(promoted);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Without the companion installed, try it now targets the Play Store package with a market
        // URI for the companion.
        assertEquals(Uri.parse("market://details?id=" + COMPANION), store.getData());
        assertEquals("com.android.vending", store.getPackage());
    }

    /** The promotion as the notification's tap opens it. */
    private MainActivity openPromotion(MainActivity main) {
        // Starts MainActivity with the same action the notification's tap carries, so the dialog
        // can be opened without the alarm.
        Intent tap = new Intent(app(), MainActivity.class).setAction(Promotion.ACTION_SHOW_PROMOTION);
        return startActivity(tap);
    }

    @Test
    public void withTheCompanionInstalledTryItNowOpensIt() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION;
        // Installing the package and giving it a launcher activity make the companion look
        // installed and launchable.
        shadowOf(app().getPackageManager()).installPackage(companion);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(COMPANION);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = COMPANION;
        info.activityInfo.name = COMPANION + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);

        MainActivity promoted = openPromotion(startAndLogIn());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.promotion_try_it_now));

        Intent started = nextStartedActivity(promoted);
        // With the companion present, try it now starts its launcher activity instead of the
        // store.
        assertEquals(new ComponentName(COMPANION, COMPANION + ".Main"), started.getComponent());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void notNowRecordsTheSkipOfThePageShownAndThePromotionStaysAway() {
        LoginActivity login = launchApp();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.gdpr_udc_checkbox)).setChecked(true);
        agreeToPrivacy();
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        MainActivity main = followTo(login, MainActivity.class);
        // Events already logged by login and startup are counted so that only the skip is
        // measured.
        int before = FirebaseAnalytics.getInstance(app()).getLoggedEvents().size();

        openPromotion(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewPager) dialog.findViewById(R.id.pager)).setCurrentItem(2);
        clickText(dialog.getWindow().getDecorView(), app().getString(R.string.promotion_not_now));

        assertFalse(dialog.isShowing());
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app()).getLoggedEvents();
        FirebaseAnalytics.Event skip = events.get(events.size() - 1);
        // Not now must log exactly one new event, the skip.
        assertEquals(before + 1, events.size());
        assertEquals(UDCHelper.UDCEvent.DRIVE_PROMOTION, skip.getName());
        assertEquals("3_Skip", skip.getParams().getString("action"));
        openPromotion(main);
        // Reopening the promotion after not now shows no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** Opens the device's files, then their pinned-files tab. */
    private MainActivity openPinnedFiles(MainActivity main) {
        // The select_page extra set to MODE_LOCAL opens the device's files; tab index 1 is the
        // pinned files tab.
        MainActivity local = startActivity(new Intent(app(), MainActivity.class).putExtra("select_page", MainActivity.MODE_LOCAL));
        idle();
        ViewPager tabs = local.findViewById(R.id.pager);
        tabs.setCurrentItem(1);
        idle();
        return local;
    }

    @Test
    public void thePinnedFilesTabShowsItsSinglePagePromotionOnlyOnce() {
        MainActivity main = startAndLogIn();
        openPinnedFiles(main);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The pinned-files variant has a single page, so its page indicator is hidden.
        assertEquals(1, ((ViewPager) dialog.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.indicator).getVisibility());
        clickText(dialog.getWindow().getDecorView(), app().getString(R.string.promotion_not_now));
        openPinnedFiles(main);
        // A second visit to the tab after not now brings no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterTryItNowTheSinglePagePromotionsStayAway() {
        MainActivity main = startAndLogIn();
        openPromotion(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.getWindow().getDecorView(), app().getString(R.string.promotion_try_it_now));

        openPinnedFiles(main);
        // Try it now on the full promotion also keeps the pinned tab's single-page promotion from
        // showing.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aUserWhoIsNoManagerGetsNoPromotionNotification() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, serverAddress(), "guest", "guest");
        followTo(login, MainActivity.class);

        // A guest account is not a manager, so no promotion alarm is scheduled and no notification
        // can follow.
        assertNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}
