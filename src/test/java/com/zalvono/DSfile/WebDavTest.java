/*
 * Runs the app end to end through its activities against a server that has the Web API switched
 * off and WebDAV on a bound port, using the base class's helpers to launch, tap and wait. logIn
 * and openHome bring the app to the main screen and store it in main, which list, row and shows
 * then read, so a test must call one of them before those helpers. File effects are checked in the
 * server's folder through read, and the server's task state through serverTasks over HTTP. Tests
 * are split between jobs a user does and the rules and branches those jobs depend on.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.fragments.BackgroundTaskFragment;
import com.zalvono.DSfile.fragments.ResourceListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Settings;

/** WebDAV mode against a server that answers only WebDAV: login, browsing, file operations, download, share and the tasks page. */
public class WebDavTest extends TransferTestBase {
    /**
     * Set by logIn or openHome; the view helpers below find the current screen through it.
     */
    private MainActivity main;

    @Override
    protected void configureServer(Settings settings) {
        // With the Web API off the login has to end up over WebDAV; port 0 asks for any free port,
        // which the tests read back through server.webdavHttpPort().
        settings.webApiEnabled = false;
        settings.webdavHttpPort = 0;
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void aServerAnsweringOnlyWebDavIsLoggedInOverWebDav() {
        main = logIn();

        // The connection singleton must be the WebDAV manager and report no Web API, showing the
        // login went over WebDAV.
        assertTrue(AbsConnectionManager.getInstance() instanceof WebDavConnectionManager);
        assertFalse(AbsConnectionManager.getInstance().isHaveWebApi());
        assertEquals(ACCOUNT, AbsConnectionManager.getInstance().getAccount());
        // The public share's name appearing shows the share list has loaded.
        waitForText(main, "public");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResourceListFragment);
    }

    @Test
    public void browseOpensAShareAndItsFolder() throws Exception {
        serverFile("home/a.txt", "a");
        serverFile("home/docs/b.txt", "bee");
        openHome();
        // Both entries must be shown before the folder is clicked.
        settle("the share's files", () -> row("a.txt") != null && row("docs") != null);
        row("docs").performClick();
        // a.txt vanishing shows the list was replaced by the subfolder's, not added to.
        settle("the subfolder", () -> row("b.txt") != null && row("a.txt") == null);
    }

    @Test
    public void createUploadCopyMoveRenameDelete() throws Exception {
        serverFile("home/a.txt", "new");
        serverFile("home/b.txt", "bee");
        serverFile("home/docs/a.txt", "old");
        localFile("up.txt", "uploaded");
        openHome();

        // 26: a new folder (MKCOL)
        shadowOf(main).clickMenuItem(R.id.menu_item_add);
        chooseListItem(app().getString(R.string.new_folder));
        typeIntoInputDialog("reports");
        // Waits for both the directory on the server and its row, so the list refresh is covered
        // as well.
        settle("the new folder", () -> Files.isDirectory(serverRoot.resolve("home/reports")) && row("reports") != null);

        // 27: an upload (PUT)
        uploadThroughPicker(main, "up.txt");
        settle("the uploaded file", () -> "uploaded".equals(read("home/up.txt")) && row("up.txt") != null);

        // 28: a copy without a clash, then a move onto a clash, overwritten
        itemOption(list(), "b.txt", R.string.copy);
        pickFolders(main, "home", "docs");
        settle("the copy", () -> "bee".equals(read("home/docs/b.txt")));
        // The copy leaves its source in place, unlike the move that follows.
        assertEquals("bee", read("home/b.txt"));
        itemOption(list(), "a.txt", R.string.move);
        pickFolders(main, "home", "docs");
        // docs already holds an a.txt with "old", so the move raises the conflict sheet.
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.overwrite)) != null);
        clickInPopup(app().getString(R.string.overwrite));
        // Overwrite puts the moved content in docs and leaves nothing at the source.
        settle("the move with overwrite", () -> "new".equals(read("home/docs/a.txt")) && read("home/a.txt") == null);
        settle("the moved file gone from the list", () -> row("a.txt") == null);

        // 29: a rename (MOVE within the folder)
        itemOption(list(), "b.txt", R.string.rename);
        typeIntoInputDialog("c.txt");
        settle("the renamed file", () -> "bee".equals(read("home/c.txt")) && read("home/b.txt") == null);
        settle("the new name in the list", () -> row("c.txt") != null && row("b.txt") == null);

        // 30: a delete (DELETE)
        itemOption(list(), "up.txt", R.string.delete);
        // The delete asks for confirmation; the positive button confirms it.
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle("the deleted file", () -> read("home/up.txt") == null && row("up.txt") == null);
    }

    @Test
    public void downloadThroughTheDownloadManagerGetsTheServersBytes() throws Exception {
        serverFile("home/a.txt", "hello over webdav");
        openHome();
        chooseOption(main, "a.txt", main.getString(R.string.download));
        // The local folder the download lands in, as offered by the picker.
        String folder = pickOfferedFolder(main);

        File file = new File(folder, "a.txt");
        // Read again and again until the local file holds exactly the server's text.
        waitWhileTimePasses("the downloaded file", () -> "hello over webdav".equals(readFile(file)));
    }

    @Test
    public void shareMailsTheItemsLink() throws Exception {
        // The space in the name checks encoding: the link must carry a%20b.txt.
        serverFile("home/a b.txt", "a");
        openHome();
        itemOption(list(), "a b.txt", R.string.sharing_shared_link);

        // The share opens a chooser wrapping an ACTION_SEND intent; its text must contain the
        // WebDAV link built from the server's port and the encoded path.
        Intent chooser = waitForStarted(main, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = "http://127.0.0.1:" + server.webdavHttpPort() + "/home/a%20b.txt";
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void theTasksPageShowsTheServersWebDavTasksCancelsAndClearsThem() throws Exception {
        serverFile("home/b.txt", "bee");
        serverFile("home/gone.txt", "x");
        serverFile("home/docs/x.txt", "x");
        openHome();
        // A copy and a delete are run first so the tasks page has one task of each kind.
        itemOption(list(), "b.txt", R.string.copy);
        pickFolders(main, "home", "docs");
        settle("the copy", () -> "bee".equals(read("home/docs/b.txt")));
        itemOption(list(), "gone.txt", R.string.delete);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle("the delete", () -> read("home/gone.txt") == null);

        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer entry at position 3 opens the tasks page.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle();
        // The copy shows by its target path, the delete by its file name.
        settle("the server's tasks", () -> shows("/home/docs/b.txt") && shows("gone.txt"));

        // a long press on the delete task, then Clear: the server drops that task (action=cancel)
        View task = findText(main.getWindow().getDecorView(), texts(main.getWindow().getDecorView()).stream()
                .filter(t -> t.contains("gone.txt")).findFirst().get());
        // Climbs from the text view to the row that is a direct child of the tasks ListView,
        // because the listener needs that row and its position.
        while (!(task.getParent() instanceof ListView)) {
            task = (View) task.getParent();
        }
        ListView tasks = (ListView) task.getParent();
        int position = tasks.getPositionForView(task);
        // Calling the list's long-click listener with the row's position and id acts as the long
        // press.
        tasks.getOnItemLongClickListener().onItemLongClick(tasks, task, position, tasks.getItemIdAtPosition(position));
        idle();
        chooseListItem(app().getString(R.string.clear));
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle("the delete task gone on the server", () -> !serverTasks().contains("gone.txt"));
        // Only the delete task went; the copy task is still listed.
        assertTrue(serverTasks().contains("b.txt"));

        // clear finished (action=clear)
        shadowOf(main).clickMenuItem(R.id.menu_item_delete);
        chooseListItem(app().getString(R.string.clear_finish));
        settle("the copy task cleared", () -> !shows("/home/docs/b.txt"));
        // After clearing finished tasks the server's task list is an empty JSON array.
        assertEquals("[]", serverTasks());
    }

    // ---- rules and branches the jobs rest on --------------------------------------------------

    @Test
    public void anOldServerGetsTheEndOfLifeDialogInsteadOfTheMainScreen() {
        // A server reporting major version 5 makes the WebDAV login end in the end-of-life dialog.
        serverSettings.version.major = 5;
        grantStorageAndNotifications();
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, "127.0.0.1:" + server.webdavHttpPort(), ACCOUNT, PASSWORD);

        String title = app().getString(R.string.str_login_error_webdav_eol_title);
        waitUntil("the end-of-life dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the dialog is confirmed the app is not logged in and no next screen has started.
        assertFalse(AbsConnectionManager.getInstance().isLogin());
        assertNull(nextStartedActivity(login));
    }

    @Test
    public void aWrongPasswordOverWebDavShowsTheAccountError() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, "127.0.0.1:" + server.webdavHttpPort(), ACCOUNT, "wrong");

        String expected = app().getString(R.string.login_error_account);
        waitUntil("the login error", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), expected) != null);
        // The error keeps the user on the login screen.
        assertNull(nextStartedActivity(login));
    }

    @Test
    public void aCopyOntoAClashThatIsSkippedLeavesTheTarget() throws Exception {
        serverFile("home/a.txt", "new");
        serverFile("home/docs/a.txt", "old");
        openHome();
        itemOption(list(), "a.txt", R.string.copy);
        pickFolders(main, "home", "docs");
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.ignore)) != null);
        assertNull("the batch's sheet offers no rename", findInPopups(app().getString(R.string.rename)));
        clickInPopup(app().getString(R.string.ignore));

        // The server records the skipped copy as a task whose response field is 412.
        settle("the server's skipped copy", () -> serverTasks().contains("\"response\":\"412\""));
        // Skipping leaves the target's old content and the source untouched.
        assertEquals("old", read("home/docs/a.txt"));
        assertEquals("new", read("home/a.txt"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** From the app's start: the address typed is the WebDAV port, where the Web API fails. */
    private MainActivity logIn() {
        // Storage and notification permissions are granted before launch, and the privacy prompt
        // is agreed to before the address is typed.
        grantStorageAndNotifications();
        LoginActivity login = launchApp();
        agreeToPrivacy();
        typeLogin(login, "127.0.0.1:" + server.webdavHttpPort(), ACCOUNT, PASSWORD);
        // Follows what the login screen starts until the main screen appears.
        return followTo(login, MainActivity.class);
    }

    private void openHome() {
        main = logIn();
        // Waits for the shares, opens home, then waits until the list's path is under /home.
        settle("the shares", () -> row("home") != null);
        row("home").performClick();
        settle("the share's listing", () -> currentPath(list()).startsWith("/home"));
        // A fixed 1.5 seconds of idle time passes before settleListing waits on the listing.
        idleFor(1500);
        settleListing(list());
    }

    private boolean shows(String text) {
        // Any visible text containing the given text counts, so part of a path matches.
        return texts(main.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The stand-in's WebDAV task list of the account, as queryWebdav.cgi answers it. */
    private String serverTasks() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + server.webdavHttpPort() + "/~DSFile/queryWebdav.cgi").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Basic auth with the test account; the form body asks for action=query, and the raw
            // response body is returned as is.
            c.setRequestProperty("Authorization", okhttp3.Credentials.basic(ACCOUNT, PASSWORD));
            c.getOutputStream().write("action=query".getBytes(StandardCharsets.UTF_8));
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // An I/O failure becomes unchecked so the method can sit inside settle's lambdas.
            throw new IllegalStateException(e);
        }
    }

    private String read(String path) {
        try {
            // Reads a file under the server root; any exception, a missing file included, gives
            // null, which the tests use to check a file is gone.
            return new String(Files.readAllBytes(serverRoot.resolve(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private ResourceListFragment list() {
        // Looked up again on every call, so it follows the fragment currently shown.
        return find(main.getSupportFragmentManager());
    }

    private View row(String title) {
        // The row with that title in the current list; the tests treat null as not shown.
        return row(list(), title);
    }
}
