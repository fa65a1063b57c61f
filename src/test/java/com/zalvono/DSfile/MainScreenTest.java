/*
 * Robolectric tests of the main screen after a login to the test server: the navigation drawer,
 * browsing shares in the pager's pages, sorting, view mode, filtering, refresh, a USB share's
 * eject, and a failed listing with retry. Server content is arranged through serverFile and
 * serverSettings before or during a test. The helpers reach the pager's page fragments through
 * reflection, force a layout of their RecyclerView and read the row titles, so most checks go by
 * the titles shown. Most helpers end with idle() so that work queued on the main looper runs
 * before the next step.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SettingActivity;
import com.zalvono.DSfile.fragments.BackgroundTaskFragment;
import com.zalvono.DSfile.fragments.ResourcePagerFragment;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Settings;

/** The main screen, its drawer and browsing the server's shares. */
public class MainScreenTest extends AppTestBase {
    /**
     * Positions of the pages in the content fragment's ViewPager, as passed to page, recycler,
     * titles and setCurrentItem.
     */
    static final int FAVORITE = 0;
    static final int SHARE = 1;
    static final int REMOTE = 2;

    @Test
    public void theDrawerListsTheAccountAndItsPagesAndOpensTheTasks() {
        MainActivity main = startAndLogIn();
        ListView drawer = (ListView) drawerList(main);

        List<String> rows = texts(drawer);
        assertEquals(Arrays.asList(ACCOUNT, serverAddress(), app().getString(R.string.offline_files),
                app().getString(R.string.remote), app().getString(R.string.tasks),
                app().getString(R.string.instant_upload)), rows);
        assertTrue(fragmentIn(main) instanceof ResourcePagerFragment);

        // The click positions count drawer rows, not the texts listed above: position 3 opens the
        // tasks page and position 0 opens the settings screen.
        clickDrawerRow(drawer, 3);
        waitUntil("the tasks page", () -> fragmentIn(main) instanceof BackgroundTaskFragment);

        clickDrawerRow(drawer, 0);
        followTo(main, SettingActivity.class);
    }

    @Test
    public void theSharesOpenAFolderAndItsSubfolderAndBackGoesUp() throws Exception {
        // serverFile writes into the server's storage before login, so home lists the docs folder
        // and a.txt, with the folder shown first.
        serverFile("home/a.txt", "hello");
        serverFile("home/docs/b.txt", "bee");
        MainActivity main = startAndLogIn();

        assertEquals(Arrays.asList("home", "photo", "public"), titles(main, SHARE));
        clickRow(main, SHARE, "home");
        waitUntil("the folder", () -> titles(main, SHARE).equals(Arrays.asList("docs", "a.txt")));
        clickRow(main, SHARE, "docs");
        waitUntil("the subfolder", () -> titles(main, SHARE).equals(Arrays.asList("b.txt")));

        main.onBackPressed();
        waitUntil("the folder again", () -> titles(main, SHARE).equals(Arrays.asList("docs", "a.txt")));
    }

    @Test
    public void theNotificationActionReopensTheTasksPage() {
        MainActivity main = startAndLogIn();
        // onNewIntent is invoked through reflection, as a notification action would deliver it to
        // the running activity; select_page 3 picks the same page as the drawer's position 3.
        android.content.Intent intent = new android.content.Intent("com.zalvono.dsfile.MAIN").putExtra("select_page", 3);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, intent));
        waitUntil("the tasks page", () -> fragmentIn(main) instanceof BackgroundTaskFragment);
    }

    @Test
    public void aFolderThatFailsToListOffersRetry() throws Exception {
        serverFile("home/a.txt", "hello");
        MainActivity main = startAndLogIn();
        // Deleting home after the shares are listed makes the later click on it fail to list. That
        // brings up the retry view and a dialog, which is dismissed so the retry text can be
        // tapped.
        Files.delete(serverRoot.resolve("home/a.txt"));
        Files.delete(serverRoot.resolve("home"));
        clickRow(main, SHARE, "home");
        waitUntil("the retry view", () -> page(main, SHARE) != null && page(main, SHARE).getView() != null
                && page(main, SHARE).getView().findViewById(R.id.retry_text) != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        serverFile("home/b.txt", "back");
        page(main, SHARE).getView().findViewById(R.id.retry_text).performClick();
        waitUntil("the folder", () -> titles(main, SHARE).equals(Arrays.asList("b.txt")));
    }

    @Test
    public void theRemotePageListsTheMountedFolders() throws Exception {
        // The virtual folder is added to the settings and the server restarted before logging in;
        // with it the pager shows a third page titled remote_folder.
        serverSettings.virtualFolders.add(new Settings.VirtualFolder("/public/remote", "cifs", "//files/docs"));
        restartServer();
        MainActivity main = startAndLogIn();

        assertEquals(3, pager(main).getAdapter().getCount());
        assertEquals(app().getString(R.string.remote_folder), pager(main).getAdapter().getPageTitle(REMOTE));
        pager(main).setCurrentItem(REMOTE);
        waitUntil("the mounted folder", () -> titles(main, REMOTE).equals(Arrays.asList("remote")));
    }

    @Test
    public void sortByNameSizeAndTimeBothWays() throws Exception {
        // Sizes and times are chosen so that each order differs: a.txt is 8 bytes and oldest,
        // b.txt 2 bytes and newest, c.txt 1 byte and in between. So size descending gives a, b, c
        // and time ascending gives a, c, b.
        serverFile("home/b.txt", "bb").toFile().setLastModified(3_000_000_000L);
        serverFile("home/a.txt", "aaaaaaaa").toFile().setLastModified(1_000_000_000L);
        serverFile("home/c.txt", "c").toFile().setLastModified(2_000_000_000L);
        MainActivity main = startAndLogIn();
        clickRow(main, SHARE, "home");
        waitUntil("the folder", () -> titles(main, SHARE).size() == 3);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), titles(main, SHARE));

        sortBy(main, R.id.sort_size, R.id.sort_desc, "a.txt", "b.txt", "c.txt");
        sortBy(main, R.id.sort_size, R.id.sort_asc, "c.txt", "b.txt", "a.txt");
        sortBy(main, R.id.sort_mtime, R.id.sort_asc, "a.txt", "c.txt", "b.txt");
        sortBy(main, R.id.sort_mtime, R.id.sort_desc, "b.txt", "c.txt", "a.txt");
        sortBy(main, R.id.sort_name, R.id.sort_desc, "c.txt", "b.txt", "a.txt");
        sortBy(main, R.id.sort_name, R.id.sort_asc, "a.txt", "b.txt", "c.txt");
    }

    @Test
    public void theViewModeSwitchesBetweenListAndGrid() {
        MainActivity main = startAndLogIn();
        RecyclerView list = recycler(main, SHARE);
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));

        menu(main, R.id.menu_item_mode);
        waitUntil("the grid", () -> recycler(main, SHARE).getLayoutManager() instanceof GridLayoutManager);
        // The chosen mode persists in the DSFILE_PREFERENCE preferences under view_mode, with 1
        // for the grid.
        assertEquals(1, app().getSharedPreferences("DSFILE_PREFERENCE", 0).getInt("view_mode", 0));

        menu(main, R.id.menu_item_mode);
        waitUntil("the list", () -> !(recycler(main, SHARE).getLayoutManager() instanceof GridLayoutManager));
    }

    @Test
    public void theFilterShowsOnlyMatchingNames() {
        MainActivity main = startAndLogIn();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_filter).getActionView();

        // The filter ignores case: HO matches home and photo but not public, and an empty query
        // brings back all three shares.
        search.setQuery("HO", false);
        waitUntil("the filtered list", () -> titles(main, SHARE).equals(Arrays.asList("home", "photo")));
        search.setQuery("", false);
        waitUntil("the whole list", () -> titles(main, SHARE).size() == 3);
    }

    @Test
    public void refreshShowsWhatChangedOnTheServer() throws Exception {
        serverFile("home/a.txt", "hello");
        MainActivity main = startAndLogIn();
        clickRow(main, SHARE, "home");
        waitUntil("the folder", () -> titles(main, SHARE).equals(Arrays.asList("a.txt")));

        serverFile("home/new.txt", "new");
        // Refresh must reload from the server: the old row disappears and the new file appears.
        Files.delete(serverRoot.resolve("home/a.txt"));
        menu(main, R.id.menu_item_refresh);
        waitUntil("the changed folder", () -> titles(main, SHARE).equals(Arrays.asList("new.txt")));
    }

    @Test
    public void aUsbShareAttachedAfterLoginOffersEjectAfterGoingBackAndDisappearsAfterIt() throws Exception {
        MainActivity main = startAndLogIn();
        Files.createDirectories(serverRoot.resolve("usbshare"));
        // The USB device is added to the running server's settings without a restart, so it shows
        // up once refresh lists the shares again.
        serverSettings.usb.add(new Settings.UsbDevice("usb1", "Stick", "usbshare"));
        menu(main, R.id.menu_item_refresh);
        waitUntil("the usb share", () -> titles(main, SHARE).contains("usbshare"));
        clickRow(main, SHARE, "home");
        waitUntil("the folder", () -> !titles(main, SHARE).contains("usbshare"));
        main.onBackPressed();
        waitUntil("the shares again", () -> titles(main, SHARE).contains("usbshare"));

        // The eject option appears in the USB share's option sheet and not in an ordinary share's.
        View sheet = openItemMenu(main, SHARE, "usbshare");
        assertNotNull(findText(sheet, app().getString(R.string.eject)));
        assertEquals(null, findText(openItemMenu(main, SHARE, "home"), app().getString(R.string.eject)));

        tapOption(openItemMenu(main, SHARE, "usbshare"), R.string.eject);
        waitUntil("the share gone", () -> titles(main, SHARE).equals(Arrays.asList("home", "photo", "public")));
    }

    // ---- helpers ------------------------------------------------------------------------------

    static Fragment fragmentIn(MainActivity main) {
        // The fragment now in the content frame: the resource pager, the tasks page or another
        // page chosen in the drawer.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static View drawerList(MainActivity main) {
        // The drawer's list is the root view of the navigation drawer fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    static void clickDrawerRow(ListView drawer, int position) {
        // idle lets the click's fragment change or activity start run before the caller checks it.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
    }

    static ViewPager pager(MainActivity main) {
        return fragmentIn(main).getView().findViewById(R.id.pager);
    }

    /** The fragment of a pager page, or null while the pager has none there. */
    static Fragment page(MainActivity main, int position) {
        try {
            // The adapter keeps its page fragments in the private mFragments list, indexed by
            // position; a position past its end has no fragment yet.
            java.lang.reflect.Field field = androidx.fragment.app.FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
            field.setAccessible(true);
            List<?> pages = (List<?>) field.get(pager(main).getAdapter());
            return position < pages.size() ? (Fragment) pages.get(position) : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static RecyclerView recycler(MainActivity main, int position) {
        Fragment page = page(main, position);
        // Returns null while the page or its view is absent, which lets titles wait for it.
        if (page == null || page.getView() == null) {
            return null;
        }
        // The list is nested: it is the content_itemView inside the page's ResourceList_Main
        // container.
        return page.getView().findViewById(R.id.ResourceList_Main).findViewById(R.id.content_itemView);
    }

    /** The titles of the rows a page's list shows, waiting for the list to be there. */
    static List<String> titles(MainActivity main, int position) {
        waitUntil("the list of page " + position, () -> recycler(main, position) != null);
        RecyclerView list = recycler(main, position);
        // Robolectric does not lay out views by itself; a fixed 1080 by 5000 measure and layout
        // make the RecyclerView bind as many rows as fit, and the tests' short listings stay
        // within that.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return rows(list).stream()
                .map(row -> ((android.widget.TextView) row.findViewById(R.id.ItemTitle)).getText().toString())
                .collect(Collectors.toList());
    }

    static List<View> rows(RecyclerView list) {
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only children holding an ItemTitle count as rows, so other views in the list are
            // skipped.
            if (row.findViewById(R.id.ItemTitle) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    static View row(MainActivity main, int position, String title) {
        // The row may appear only after a reload, so the helper waits until its title is listed
        // before searching.
        waitUntil("the row " + title, () -> titles(main, position).contains(title));
        for (View row : rows(recycler(main, position))) {
            if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.ItemTitle)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void clickRow(MainActivity main, int position, String title) {
        // The click goes to the row's resource_item view, not to the row itself.
        row(main, position, title).findViewById(R.id.resource_item).performClick();
        idle();
    }

    /** Taps a row's menu button; returns the option sheet it opened. */
    static View openItemMenu(MainActivity main, int position, String title) {
        row(main, position, title).findViewById(R.id.ItemMenu).performClick();
        idle();
        // The option sheet is a PopupWindow, found as the latest one Robolectric recorded for the
        // application.
        android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull("no option sheet", popup);
        return popup.getContentView();
    }

    /** Taps an option of an option sheet (the row around its text takes the tap). */
    static void tapOption(View sheet, int text) {
        View view = findText(sheet, app().getString(text));
        assertNotNull("no option " + app().getString(text), view);
        // The option's text view has no listener of its own; the walk climbs to the nearest
        // ancestor that has one, which is the row around the text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Picks an item of the options menu that the screen shows. */
    static void menu(MainActivity main, int id) {
        // Idling first lets the toolbar's menu be built or updated for the current page before the
        // item is looked up.
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(id);
        assertTrue("no menu item " + main.getResources().getResourceEntryName(id),
                item != null && item.isVisible() && item.isEnabled());
        // Runs the item as a tap would.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    void sortBy(MainActivity main, int type, int order, String... expected) {
        menu(main, R.id.menu_item_sort_option);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Both the key and the direction buttons are checked before the done button applies them.
        View root = dialog.getWindow().getDecorView();
        ((android.widget.RadioButton) root.findViewById(type)).setChecked(true);
        ((android.widget.RadioButton) root.findViewById(order)).setChecked(true);
        root.findViewById(R.id.btn_done).performClick();
        idle();
        // The new order reaches the list asynchronously, so the expected titles are polled.
        waitUntil("the order " + Arrays.toString(expected),
                () -> titles(main, SHARE).equals(Arrays.asList(expected)));
    }

    /** Starts the stand-in again with the settings the test changed (on a new port). */
    void restartServer() throws java.io.IOException {
        // The old server is stopped first; start reads serverSettings again and serves on a new
        // port, so any login must come after this.
        server.stop();
        server = stubserver.StorageServer.start(serverSettings);
    }
}
