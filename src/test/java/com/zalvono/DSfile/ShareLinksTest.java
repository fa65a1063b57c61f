/*
 * Robolectric tests for share links, run against the stub server through the app's own screens.
 * Files are written to the server's root; links are made either from a file's options in the main
 * list, or directly through WebApiConnectionManager before ShareLinksActivity is opened via the
 * drawer and Settings. Tests fill in the link dialogs, then check the results by fetching link
 * URLs over HTTP and by listing links through the connection manager. The field main holds the
 * logged-in MainActivity and must be set before list(), row() or openShareLinks(int) run.
 * settleQuickly is the polling loop the tests use for asynchronous work.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SettingActivity;
import com.zalvono.DSfile.activities.ShareLinksActivity;
import com.zalvono.DSfile.fragments.ResourceListFragment;
import com.zalvono.DSfile.fragments.ShareFragmentDSM6;
import com.zalvono.DSfile.fragments.ShowShareLinksFragment;
import com.zalvono.DSfile.item.resource.ShareLinkItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Share links: made from a file's options and sent, managed from Settings. */
public class ShareLinksTest extends AppTestBase {
    /**
     * Set by openHome, openShareLinks(String...) or the test itself; read by the helpers that
     * reach the drawer or the file list.
     */
    private MainActivity main;

    /** The app refuses links that name 127.0.0.1 (QuickConnect relays); the server names itself. */
    @Override
    protected void configureServer(stubserver.Settings settings) {
        settings.shareLinkHost = "localhost";
        // Tests whose method names begin with "older" get the Sharing API capped at version 1. The
        // app then shows the older ShareFragment form, which those tests look for.
        if (name.getMethodName().startsWith("older")) {
            settings.apiMaxVersions.put("SYNO.FileStation.Sharing", 1);
        }
    }

    /**
     * Supplies the running test's method name that configureServer checks.
     */
    @org.junit.Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();

    @Test
    public void linkWithPasswordAndEndDateIsServedAndSent() throws Exception {
        serverFile("home/a.txt", "alpha");
        openHome();
        // The file's option opens the link form as a dialog fragment of the list fragment.
        itemOption(list(), "a.txt", R.string.sharing_shared_link);

        View form = dialogView(list().getChildFragmentManager(), ShareFragmentDSM6.class);
        ((CompoundButton) form.findViewById(R.id.toggle_is_password)).setChecked(true);
        ((TextView) form.findViewById(R.id.password_first)).setText("pw");
        ((TextView) form.findViewById(R.id.password_second)).setText("pw");
        ((CompoundButton) form.findViewById(R.id.toggle_stop_date)).setChecked(true);
        form.findViewById(R.id.btn_done).performClick();

        View shown = dialogView(list().getChildFragmentManager(), ShowShareLinksFragment.class);
        String text = ((TextView) shown.findViewById(R.id.share_links)).getText().toString();
        // The URL runs from the first "http" to the next line break, so the shown text must have a
        // break after it.
        String url = text.substring(text.indexOf("http"), text.indexOf('\n', text.indexOf("http")));
        // Without the password the server answers 401; with ?password=pw it serves the file's
        // content.
        assertEquals(401, fetch(url)[0]);
        assertEquals("alpha", fetch(url + "?password=pw")[1]);
        ShareLinkItem link = onlyLink();
        assertTrue(link.isHasPassword());
        // An expiry counts as set when it is neither null nor "0".
        assertTrue(link.getDateExpired(), link.getDateExpired() != null && !"0".equals(link.getDateExpired()));

        shown.findViewById(R.id.btn_done).performClick();
        // Done on the links dialog starts a chooser whose nested ACTION_SEND text must contain the
        // URL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    @Test
    public void listShowsLinksAndATappedOneIsEdited() throws Exception {
        serverFile("home/a.txt", "alpha");
        ShareLinksActivity links = openShareLinks("/home/a.txt");
        assertTrue(texts(links.getWindow().getDecorView()).contains("a.txt"));

        // Tapping a row opens the same form used to create links, filled for editing.
        clickRow(links, 0);
        View form = dialogView(links.getSupportFragmentManager(), ShareFragmentDSM6.class);
        ((CompoundButton) form.findViewById(R.id.toggle_is_password)).setChecked(true);
        ((TextView) form.findViewById(R.id.password_first)).setText("new");
        ((TextView) form.findViewById(R.id.password_second)).setText("new");
        form.findViewById(R.id.btn_done).performClick();

        String url = onlyLink().getUrl();
        // The edit reaches the server asynchronously, so fetching with the new password is polled
        // until it serves the file.
        settleQuickly("the new password on the stand-in", () -> "alpha".equals(quietFetch(url + "?password=new")));
    }

    @Test
    public void deleteAndClearInvalidRemoveLinksOnTheServer() throws Exception {
        serverFile("home/a.txt", "alpha");
        serverFile("home/b.txt", "beta");
        serverFile("home/c.txt", "gamma");
        ShareLinksActivity links = openShareLinks("/home/a.txt", "/home/b.txt", "/home/c.txt");

        // Delete a.txt (first row) through the edit mode.
        ListView list = links.findViewById(R.id.listview);
        // A long press starts the list's edit mode with row 0 marked, which the delete action then
        // removes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        clickActionModeItem(links, R.id.menu_item_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Listing order follows the server, so the remaining paths are compared as an ordered
        // list.
        settleQuickly("a.txt's link deleted", () -> paths().equals(Arrays.asList("/home/b.txt", "/home/c.txt")));

        // b.txt goes away on the server, so its link turns broken and is cleared.
        Files.delete(serverRoot.resolve("home/b.txt"));
        shadowOf(links).clickMenuItem(R.id.menu_item_clear_invalid_links);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleQuickly("the broken link cleared", () -> paths().equals(Arrays.asList("/home/c.txt")));
    }

    // ---- rules and branches -------------------------------------------------------------------

    @Test
    public void olderServersGetTheOlderFormAndItsLinkOpensWithThePassword() throws Exception {
        serverFile("home/a.txt", "alpha");
        openHome();
        itemOption(list(), "a.txt", R.string.sharing_shared_link);

        View form = dialogView(list().getChildFragmentManager(), com.zalvono.DSfile.fragments.ShareFragment.class);
        ((CompoundButton) form.findViewById(R.id.toggle_is_password)).setChecked(true);
        ((TextView) form.findViewById(R.id.password_first)).setText("old");
        ((TextView) form.findViewById(R.id.password_second)).setText("old");
        ((CompoundButton) form.findViewById(R.id.toggle_is_period)).setChecked(true);
        form.findViewById(R.id.btn_done).performClick();

        View shown = dialogView(list().getChildFragmentManager(), ShowShareLinksFragment.class);
        String text = ((TextView) shown.findViewById(R.id.share_links)).getText().toString();
        String url = text.substring(text.indexOf("http"), text.indexOf('\n', text.indexOf("http")));
        assertEquals(401, fetch(url)[0]);
        assertEquals("alpha", fetch(url + "?password=old")[1]);
        // The expiry must be set, i.e. not "0".
        List<ShareLinkItem> all = cm().listShareLinks(1);
        assertTrue(all.get(0).getDateExpired(), !"0".equals(all.get(0).getDateExpired()));
    }

    @Test
    public void olderServersGetTheExpiryDatePickedInTheForm() throws Exception {
        serverFile("home/a.txt", "alpha");
        openHome();
        itemOption(list(), "a.txt", R.string.sharing_shared_link);

        View form = dialogView(list().getChildFragmentManager(), com.zalvono.DSfile.fragments.ShareFragment.class);
        ((CompoundButton) form.findViewById(R.id.toggle_is_period)).setChecked(true);
        form.findViewById(R.id.image_select_stop).performClick();
        idle();
        // DatePicker months are zero-based, hence getMonthValue() - 1; for example, March has
        // month value 3 and is passed as 2.
        LocalDate stop = LocalDate.now().plusDays(10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(stop.getYear(), stop.getMonthValue() - 1, stop.getDayOfMonth());
        clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.btn_done).performClick();

        // Waiting for the links dialog makes sure the link exists before it is listed.
        dialogView(list().getChildFragmentManager(), ShowShareLinksFragment.class);
        // The picked date must come back as ISO yyyy-MM-dd, the form LocalDate.toString produces.
        assertEquals(stop.toString(), cm().listShareLinks(1).get(0).getDateExpired());
    }

    @Test
    public void mismatchedPasswordsAreRefusedAndNoLinkIsMade() throws Exception {
        serverFile("home/a.txt", "alpha");
        openHome();
        itemOption(list(), "a.txt", R.string.sharing_shared_link);
        View form = dialogView(list().getChildFragmentManager(), ShareFragmentDSM6.class);
        ((CompoundButton) form.findViewById(R.id.toggle_is_password)).setChecked(true);
        ((TextView) form.findViewById(R.id.password_first)).setText("one");
        ((TextView) form.findViewById(R.id.password_second)).setText("two");
        form.findViewById(R.id.btn_done).performClick();

        String error = app().getString(R.string.error_repassword);
        // The mismatch shows an error popup, and paths() proves no link reached the server.
        settleQuickly("the mismatch error", () -> findInPopups(error) != null);
        assertTrue(paths().isEmpty());
    }

    @Test
    public void editWithThePasswordSwitchedOffOpensTheLink() throws Exception {
        serverFile("home/a.txt", "alpha");
        main = startAndLogIn();
        // The link is made directly with a password, so the edit form must open with the password
        // switch already on.
        cm().createShareLinkV3(Arrays.asList("/home/a.txt"), "secret", "", "");
        ShareLinksActivity links = openShareLinks(1);
        String url = onlyLink().getUrl();
        assertEquals(401, fetch(url)[0]);

        clickRow(links, 0);
        View form = dialogView(links.getSupportFragmentManager(), ShareFragmentDSM6.class);
        CompoundButton password = form.findViewById(R.id.toggle_is_password);
        assertTrue(password.isChecked());
        password.setChecked(false);
        form.findViewById(R.id.btn_done).performClick();

        // Switching the password off and saving must make the link serve the file without one.
        settleQuickly("the link open without a password", () -> "alpha".equals(quietFetch(url)));
        assertFalse(onlyLink().isHasPassword());
    }

    @Test
    public void markedLinksAreSentButABrokenOneIsNeitherSentNorEdited() throws Exception {
        serverFile("home/a.txt", "alpha");
        serverFile("home/b.txt", "beta");
        serverFile("home/c.txt", "gamma");
        main = startAndLogIn();
        cm().createShareLinkV3(Arrays.asList("/home/a.txt", "/home/b.txt", "/home/c.txt"), "", "", "");
        // Deleting c.txt after making its link leaves the third row a broken link.
        Files.delete(serverRoot.resolve("home/c.txt"));
        ShareLinksActivity links = openShareLinks(3);

        // Tapping a broken row shows an error instead of opening the edit form.
        clickRow(links, 2);
        String error = app().getString(R.string.edit_broken_link);
        settleQuickly("the broken-link error", () -> findInPopups(error) != null);
        assertTrue(links.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ShareFragmentDSM6));
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        ListView list = links.findViewById(R.id.listview);
        // The long press enters edit mode with row 0 marked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        // Marking the broken row disables the share action; unmarking it and marking row 1 enables
        // it again.
        clickRow(links, 2);
        assertFalse(actionItem(links, R.id.menu_item_share).isEnabled());
        clickRow(links, 2);
        clickRow(links, 1);
        assertTrue(actionItem(links, R.id.menu_item_share).isEnabled());
        clickActionModeItem(links, R.id.menu_item_share);

        View shown = dialogView(links.getSupportFragmentManager(), ShowShareLinksFragment.class);
        shown.findViewById(R.id.btn_done).performClick();
        Intent chooser = shadowOf(links).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        List<ShareLinkItem> all = cm().listShareLinks(3);
        // Each sent entry is "name:" followed by a line break and the URL. The indexes assume the
        // server lists a, b, c in creation order.
        assertTrue(text, text.contains("a.txt:\n" + all.get(0).getUrl()) && text.contains("b.txt:\n" + all.get(1).getUrl()));
        assertFalse(text, text.contains("c.txt"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private WebApiConnectionManager cm() {
        // Link listing and creation exist on WebApiConnectionManager, so the shared instance is
        // cast to it.
        return (WebApiConnectionManager) AbsConnectionManager.getInstance();
    }

    /** The links the server holds, read through the app's own connection manager. */
    private List<String> paths() {
        List<String> out = new ArrayList<>();
        try {
            for (ShareLinkItem i : cm().listShareLinks(3)) {
                out.add(i.getPath());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /**
     * Asserts that exactly one link exists and returns it.
     */
    private ShareLinkItem onlyLink() throws Exception {
        List<ShareLinkItem> all = cm().listShareLinks(3);
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Logs in, makes one link for all paths in a single call, and waits until the list shows that
     * many rows.
     */
    private ShareLinksActivity openShareLinks(String... paths) throws Exception {
        main = startAndLogIn();
        cm().createShareLinkV3(Arrays.asList(paths), "", "", "");
        return openShareLinks(paths.length);
    }

    /** From the main screen: Settings, then "Shared links", until the list holds the count. */
    private ShareLinksActivity openShareLinks(int count) {
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, 0, 0);
        SettingActivity settings = followTo(main, SettingActivity.class);
        clickPreference(settings, app().getString(R.string.sharing_shared_links));
        ShareLinksActivity links = followTo(settings, ShareLinksActivity.class);
        ListView list = links.findViewById(R.id.listview);
        // The list must have an adapter with the expected count and be visible, since it may be
        // hidden until loading ends.
        settleQuickly("the links listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getVisibility() == View.VISIBLE);
        // The ListView creates no child views until it is laid out; getChildAt in clickRow and in
        // the long presses needs them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return links;
    }

    /**
     * Passes the row view, position and adapter id as a real tap would, then idles so the reaction
     * has run.
     */
    private static void clickRow(ShareLinksActivity links, int position) {
        ListView list = links.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The action mode's item view, after a layout pass (invalidating the mode rebuilds them). */
    private static View actionItem(Activity activity, int id) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        View item = activity.findViewById(id);
        assertNotNull("no action mode item", item);
        return item;
    }

    private static void clickActionModeItem(Activity activity, int id) {
        actionItem(activity, id).performClick();
        idle();
    }

    /**
     * Returns the status code and body. For codes of 400 and above the body comes from the error
     * stream, which can be null and then gives "". HttpURLConnection throws when getInputStream is
     * used for such codes.
     */
    private static Object[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        return new Object[] {code, body};
    }

    /**
     * Returns the body only for 200 and null for any other code or failure, so it can be polled
     * inside a condition.
     */
    private static String quietFetch(String url) {
        try {
            Object[] r = fetch(url);
            return (Integer) r[0] == 200 ? (String) r[1] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls the manager's fragments for the first one of the type whose view exists and returns
     * that view. The one-element array lets the lambda hand back the fragment, since it cannot
     * assign a local variable.
     */
    private View dialogView(FragmentManager fm, Class<? extends DialogFragment> type) {
        Fragment[] found = new Fragment[1];
        settleQuickly(type.getSimpleName(), () -> {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return found[0].getView();
    }

    /**
     * Logs in, opens the home share and waits for a.txt, so each test that calls it must first
     * create home/a.txt on the server.
     */
    private void openHome() {
        main = startAndLogIn();
        settleQuickly("the shares", () -> row("home") != null);
        row("home").performClick();
        settleQuickly("the share's listing", () -> row("a.txt") != null);
    }

    private ResourceListFragment list() {
        return find(main.getSupportFragmentManager());
    }

    private View row(String title) {
        return row(list(), title);
    }

    /**
     * Checks the condition, fails after 20000 ms of wall-clock time, and otherwise advances the
     * main looper by 50 ms so due and delayed tasks run. It then sleeps 20 ms so server and worker
     * threads can progress. If the condition holds at the first check, only the final idle runs.
     */
    private static void settleQuickly(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
