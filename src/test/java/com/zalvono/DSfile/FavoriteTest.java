/*
 * Drives the favourites feature through the main screen. Each test logs in, adds folders from the
 * SHARE page's item options, names them in the prompt, and then checks the titles on the FAVORITE
 * page. The static helpers hold the flow together. typeName fills and confirms the latest
 * AlertDialog. waitForList keeps letting time pass until a page's titles equal the expected list
 * in order. waitForMessage waits for a dialog that shows a text and then dismisses it. Every
 * prompt must be showing before typeName runs, and the tests switch the pager to FAVORITE before
 * they act on its rows.
 */
package com.zalvono.DSfile;

import static com.zalvono.DSfile.MainScreenTest.FAVORITE;
import static com.zalvono.DSfile.MainScreenTest.SHARE;
import static com.zalvono.DSfile.MainScreenTest.menu;
import static com.zalvono.DSfile.MainScreenTest.openItemMenu;
import static com.zalvono.DSfile.MainScreenTest.pager;
import static com.zalvono.DSfile.MainScreenTest.tapOption;
import static com.zalvono.DSfile.MainScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.zalvono.DSfile.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Favourites: add from a folder's options, list, open, rename, remove, clear broken ones. */
public class FavoriteTest extends AppTestBase {

    /**
     * A favourite added from inside a share goes through its whole life here: it is added, listed,
     * renamed and removed, and each step waits for the list to change.
     */
    @Test
    public void aFolderAddedAsFavouriteIsListedRenamedAndRemoved() throws Exception {
        // b.txt is written only so that home and home/docs exist on the server; docs then shows as
        // a row once home is opened.
        serverFile("home/docs/b.txt", "bee");
        MainActivity main = startAndLogIn();
        clickRowAndWait(main, SHARE, "home", "docs");

        tapOption(openItemMenu(main, SHARE, "docs"), R.string.add_favorite);
        typeName("Docs");
        // The prompt's name, not the folder's name, becomes the title on the FAVORITE page.
        waitForList(main, FAVORITE, Collections.singletonList("Docs"));

        // The favourite's option menu is opened only after its page is the current one.
        pager(main).setCurrentItem(FAVORITE);
        tapOption(openItemMenu(main, FAVORITE, "Docs"), R.string.rename);
        typeName("Papers");
        waitForList(main, FAVORITE, Collections.singletonList("Papers"));

        tapOption(openItemMenu(main, FAVORITE, "Papers"), R.string.fav_remove);
        // Removing the only favourite must leave an empty list, not a stale row.
        waitForList(main, FAVORITE, Collections.emptyList());
    }

    @Test
    public void aFavouriteOpensItsFolder() throws Exception {
        serverFile("home/docs/b.txt", "bee");
        MainActivity main = startAndLogIn();
        // A share's top folder can be made a favourite straight from the share list, without
        // opening it first.
        tapOption(openItemMenu(main, SHARE, "home"), R.string.add_favorite);
        typeName("Home");
        waitForList(main, FAVORITE, Collections.singletonList("Home"));

        pager(main).setCurrentItem(FAVORITE);
        // Opening the favourite counts as done once the folder's child docs is listed on the
        // FAVORITE page.
        clickRowAndWait(main, FAVORITE, "Home", "docs");
    }

    @Test
    public void clearingBrokenFavouritesKeepsTheValidOnes() throws Exception {
        serverFile("home/docs/b.txt", "bee");
        MainActivity main = startAndLogIn();
        // The photo row is on the share page as it opens; Photo becomes the first favourite.
        tapOption(openItemMenu(main, SHARE, "photo"), R.string.add_favorite);
        typeName("Photo");
        waitForList(main, FAVORITE, Collections.singletonList("Photo"));
        clickRowAndWait(main, SHARE, "home", "docs");
        tapOption(openItemMenu(main, SHARE, "docs"), R.string.add_favorite);
        typeName("Docs");
        // Titles keep the order in which the favourites were added, and waitForList compares that
        // order too.
        waitForList(main, FAVORITE, Arrays.asList("Photo", "Docs"));

        // The file is deleted before its folder because Files.delete refuses a directory that is
        // not empty.
        Files.delete(serverRoot.resolve("home/docs/b.txt"));
        Files.delete(serverRoot.resolve("home/docs"));
        pager(main).setCurrentItem(FAVORITE);
        // The refresh makes the page look at the folders again, so the deleted one can be marked.
        menu(main, R.id.menu_item_refresh);
        // The condition waits both for the row count to stay at 2 and for Docs's state image to
        // show; a broken favourite is marked, not dropped.
        waitUntil("the broken mark", () -> titles(main, FAVORITE).size() == 2
                && MainScreenTest.row(main, FAVORITE, "Docs").findViewById(R.id.ItemStateImage).getVisibility() == View.VISIBLE);
        assertTrue(MainScreenTest.row(main, FAVORITE, "Photo").findViewById(R.id.ItemStateImage).getVisibility() != View.VISIBLE);
        // Tapping a broken favourite reports error_no_path instead of opening it.
        MainScreenTest.clickRow(main, FAVORITE, "Docs");
        waitForMessage(app().getString(R.string.error_no_path));
        // The broken favourite's menu has no rename entry, so findText returns null.
        assertEquals(null, findText(openItemMenu(main, FAVORITE, "Docs"), app().getString(R.string.rename)));

        // Clearing invalid favourites drops only Docs; the still valid Photo stays.
        menu(main, R.id.menu_item_clear_invalid_favorite);
        waitForList(main, FAVORITE, Collections.singletonList("Photo"));
    }

    @Test
    public void clashesNameTheFolderAndTheFavouriteTheyClashWith() throws Exception {
        MainActivity main = startAndLogIn();
        tapOption(openItemMenu(main, SHARE, "home"), R.string.add_favorite);
        typeName("Home");
        waitForList(main, FAVORITE, Collections.singletonList("Home"));

        // Adding the same folder under another name is refused, and the message names the folder's
        // path and the favourite that already holds it.
        tapOption(openItemMenu(main, SHARE, "home"), R.string.add_favorite);
        typeName("Again");
        waitForMessage("The folder /home is already a favorite (Home).");
        // A different folder under a name that is already taken is refused with its own message.
        tapOption(openItemMenu(main, SHARE, "photo"), R.string.add_favorite);
        typeName("Home");
        waitForMessage("A favorite named Home already exists.");

        tapOption(openItemMenu(main, SHARE, "photo"), R.string.add_favorite);
        typeName("Photo");
        waitForList(main, FAVORITE, Arrays.asList("Home", "Photo"));
        pager(main).setCurrentItem(FAVORITE);
        // Renaming onto a taken name is refused in the same way, and assertList then shows both
        // titles unchanged.
        tapOption(openItemMenu(main, FAVORITE, "Photo"), R.string.rename);
        typeName("Home");
        waitForMessage("A favorite named Home already exists.");
        assertList(main, FAVORITE, "Home", "Photo");
    }

    // ---- helpers ------------------------------------------------------------------------------

    static void clickRowAndWait(MainActivity main, int page, String title, String inside) {
        // The click alone does not show when the folder has loaded, so the wait uses the page's
        // titles containing the child named by inside as the sign that it opened.
        MainScreenTest.clickRow(main, page, title);
        waitUntil("the folder " + title, () -> titles(main, page).contains(inside));
    }

    /** Types a name into the name prompt and taps its done button. */
    static void typeName(String name) {
        // The name prompt is taken to be the dialog shown most recently; the assertion fails with
        // "no name prompt" if that dialog is not an AlertDialog or is already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no name prompt", dialog instanceof AlertDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The work queued by the click runs before the caller starts waiting on its result.
        idle();
    }

    /** Waits for the list of a page, letting the app's delayed refresh run. */
    static void waitForList(MainActivity main, int page, java.util.List<String> expected) {
        // Each check first moves time on by 500 ms and then compares the titles, so a refresh the
        // app delays still runs; for example ["Photo", "Docs"] does not match ["Docs", "Photo"].
        waitUntil("the list " + expected, () -> {
            idleFor(500);
            return titles(main, page).equals(expected);
        });
    }

    /** Waits for a message dialog that shows the text, and closes it. */
    static void waitForMessage(String text) {
        // The condition passes only when the latest dialog is showing and some view in its window
        // holds the text.
        waitUntil("the message " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
        });
        // The dialog found by the wait is closed, and idle lets the dismissal finish, so the next
        // prompt becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /**
     * Unlike waitForList, this compares once with no waiting, so it suits a list that must already
     * have stayed the same.
     */
    static void assertList(MainActivity main, int page, String... expected) {
        assertEquals(Arrays.asList(expected), titles(main, page));
    }
}
