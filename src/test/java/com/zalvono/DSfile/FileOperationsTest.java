/*
 * Runs file jobs on the server through the main screen. Each test opens the share home with
 * openHome, starts a job from the add menu or from an item's option sheet, answers the dialogs or
 * forms, and then polls with settle until the files under serverRoot and the list's rows show the
 * result. The field main holds the current MainActivity: openHome sets it, and the rotation test
 * replaces it with the recreated activity, so list() and row() always look in the live screen.
 * Conflicts, name rules and failures on the server are checked by the text in popups and by
 * reading the files back, so a refused job must leave the disk as it was.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.fragments.ResourceListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Operations on the server's files through the task service. */
public class FileOperationsTest extends AppTestBase {
    /**
     * Set by openHome and replaced after each recreate; list() and row() read through it, so it
     * must be set before either is used.
     */
    private MainActivity main;

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void newFolderIsCreatedOnTheServerAndListed() throws Exception {
        // Creating a server folder takes three steps: the add menu, the new_folder entry in the
        // list it opens, and then the name prompt.
        openHome();
        shadowOf(main).clickMenuItem(R.id.menu_item_add);
        chooseListItem(app().getString(R.string.new_folder));
        typeIntoInputDialog("reports");

        // The server is checked first and the list second, because the row can only appear once
        // the folder exists.
        settle("the new folder on the server", () -> Files.isDirectory(serverRoot.resolve("home/reports")));
        settle("the new folder in the list", () -> row("reports") != null);
    }

    /**
     * A rename must move the file on the server and update the list, with nothing left under the
     * old name.
     */
    @Test
    public void renameChangesTheNameOnTheServerAndInTheList() throws Exception {
        serverFile("home/old.txt", "text");
        openHome();
        itemOption(list(), "old.txt", R.string.rename);
        typeIntoInputDialog("new.txt");

        settle("the renamed file", () -> Files.exists(serverRoot.resolve("home/new.txt")));
        // Checked only after new.txt exists, so a rename that copied instead of moving would fail
        // here.
        assertFalse(Files.exists(serverRoot.resolve("home/old.txt")));
        settle("the new name in the list", () -> row("new.txt") != null && row("old.txt") == null);
    }

    /**
     * Deleting a folder that has a file inside, after confirming, removes the whole folder but
     * leaves its sibling file in place.
     */
    @Test
    public void deleteAfterConfirmationRemovesTheItem() throws Exception {
        serverFile("home/gone.txt", "text");
        serverFile("home/docs/inner.txt", "text");
        openHome();
        itemOption(list(), "docs", R.string.delete);
        // The delete option opens a confirmation; nothing is deleted until its positive button is
        // pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        settle("the folder deleted on the server", () -> !Files.exists(serverRoot.resolve("home/docs")));
        settle("the folder gone from the list", () -> row("docs") == null);
        // gone.txt is the untouched sibling; it must still be listed after the refresh that
        // dropped docs.
        settle("the other file still listed", () -> row("gone.txt") != null);
    }

    /**
     * A copy with no conflict keeps the source, while a move onto an existing name asks first and
     * overwrites when told to.
     */
    @Test
    public void copyIntoAnotherFolderAndMoveWithOverwrite() throws Exception {
        serverFile("home/a.txt", "new");
        serverFile("home/docs/a.txt", "old");
        serverFile("home/b.txt", "bee");
        openHome();

        // Copy b.txt into docs: no conflict.
        itemOption(list(), "b.txt", R.string.copy);
        // The destination is picked by path segments from the share root: home, then docs.
        pickFolders(main, "home", "docs");
        settle("the copy", () -> Files.exists(serverRoot.resolve("home/docs/b.txt")));
        assertTrue(Files.exists(serverRoot.resolve("home/b.txt")));

        // Move a.txt into docs: the conflict sheet asks, overwrite is chosen.
        itemOption(list(), "a.txt", R.string.move);
        pickFolders(main, "home", "docs");
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.overwrite)) != null);
        // The conflict sheet for this move offers overwrite but no rename.
        assertNull(findInPopups(app().getString(R.string.rename)));
        clickInPopup(app().getString(R.string.overwrite));
        settle("the move with overwrite", () -> !Files.exists(serverRoot.resolve("home/a.txt")));
        // docs/a.txt now holds "new", the moved file's contents, instead of its old "old".
        assertEquals("new", read("home/docs/a.txt"));
        settle("the moved file gone from the list", () -> row("a.txt") == null);
    }

    /**
     * Skipping a conflict leaves both the source and the target unchanged.
     */
    @Test
    public void copyConflictSkippedLeavesTheTargetAsItWas() throws Exception {
        serverFile("home/a.txt", "new");
        serverFile("home/docs/a.txt", "old");
        openHome();

        itemOption(list(), "a.txt", R.string.copy);
        pickFolders(main, "home", "docs");
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.ignore)) != null);
        clickInPopup(app().getString(R.string.ignore));
        // The wait is on the task list, not on the files, since a skipped copy changes nothing
        // that can be seen on disk.
        settle("the skipped copy to finish", () -> remoteTasksFinished());
        assertEquals("old", read("home/docs/a.txt"));
        assertEquals("new", read("home/a.txt"));
    }


    /**
     * A file from the device is sent to the server and appears there with its contents and in the
     * list.
     */
    @Test
    public void uploadedFileArrivesWithItsContents() throws Exception {
        localFile("up.txt", "uploaded");
        openHome();
        uploadThroughPicker(main, "up.txt");

        settle("the uploaded file", () -> Files.exists(serverRoot.resolve("home/up.txt")));
        // readOrNull turns a failed read into null, so the condition retries until the contents
        // match.
        settle("its contents", () -> "uploaded".equals(readOrNull("home/up.txt")));
        settle("the uploaded file in the list", () -> row("up.txt") != null);
    }

    /**
     * Compressing a.txt offers a.zip beside it in the same folder.
     */
    @Test
    public void compressMakesAZipNextToTheItem() throws Exception {
        serverFile("home/a.txt", "alpha");
        openHome();
        itemOption(list(), "a.txt", R.string.archive_add);
        View form = dialogFragmentView(com.zalvono.DSfile.fragments.CompressFragment.class);
        // The form's default archive name is the file's name without its extension: a.txt gives
        // "a".
        assertEquals("a", ((TextView) form.findViewById(R.id.editText_archive_name)).getText().toString());
        form.findViewById(R.id.btn_done).performClick();

        settle("the archive on the server", () -> Files.exists(serverRoot.resolve("home/a.zip")));
        settle("the archive in the list", () -> row("a.zip") != null);
    }

    /**
     * Opening the compress or extract form and then recreating the activity must still rebuild the
     * main screen back at the share list.
     */
    @Test
    public void aRotationWithAnArchiveFormOpenRebuildsTheMainScreen() throws Exception {
        serverFile("home/a.txt", "alpha");
        serverFile("home/b.zip", "zip");
        openHome();
        itemOption(list(), "a.txt", R.string.archive_add);
        dialogFragmentView(com.zalvono.DSfile.fragments.CompressFragment.class);
        // main must take the new activity, or list() and row() would look in the destroyed one.
        main = recreate(main);
        settle("the shares", () -> row("home") != null);

        // The share is opened again to reach b.zip, because after the rebuild the list shows the
        // shares.
        row("home").performClick();
        settle("the share's listing", () -> row("b.zip") != null);
        // b.zip is not a real archive; the form is only opened, never submitted.
        itemOption(list(), "b.zip", R.string.archive_extract);
        dialogFragmentView(com.zalvono.DSfile.fragments.ExtractFragment.class);
        main = recreate(main);
        settle("the shares", () -> row("home") != null);
    }

    @Test
    public void extractHereUnpacksTheArchive() throws Exception {
        // A real zip with one entry, inside.txt holding "packed", is built on the server; home is
        // created first because nothing else has made it yet.
        Path zip = serverRoot.resolve("home/pack.zip");
        Files.createDirectories(zip.getParent());
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("inside.txt"));
            out.write("packed".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        openHome();
        itemOption(list(), "pack.zip", R.string.archive_extract);
        View form = dialogFragmentView(com.zalvono.DSfile.fragments.ExtractFragment.class);
        // The extract form's destination defaults to the archive's own folder, /home.
        assertEquals("/home", ((TextView) form.findViewById(R.id.textView_dest_folder_content)).getText().toString());
        form.findViewById(R.id.btn_done).performClick();

        // The app always asks for a subfolder named after the archive (create_subfolder).
        settle("the extracted file", () -> "packed".equals(readOrNull("home/pack/inside.txt")));
        settle("the extracted folder in the list", () -> row("pack") != null);
    }

    /**
     * An archive made with a password through the app's own form is refused when extracting with a
     * different one.
     */
    @Test
    public void aWrongExtractPasswordIsReported() throws Exception {
        serverFile("home/secret.txt", "hidden");
        openHome();
        // The archive is made with a password through the compress form.
        itemOption(list(), "secret.txt", R.string.archive_add);
        View form = dialogFragmentView(com.zalvono.DSfile.fragments.CompressFragment.class);
        ((android.widget.CompoundButton) form.findViewById(R.id.toggle_is_password)).setChecked(true);
        ((TextView) form.findViewById(R.id.password_first)).setText("right");
        ((TextView) form.findViewById(R.id.password_second)).setText("right");
        form.findViewById(R.id.btn_done).performClick();
        settle("the archive in the list", () -> row("secret.zip") != null);

        itemOption(list(), "secret.zip", R.string.archive_extract);
        View extract = dialogFragmentView(com.zalvono.DSfile.fragments.ExtractFragment.class);
        ((TextView) extract.findViewById(R.id.password)).setText("wrong");
        extract.findViewById(R.id.btn_done).performClick();

        // The app's error_password text, not the server's message, is what the popup must show.
        String expected = app().getString(R.string.error_password);
        settle("the wrong password dialog", () -> findInPopups(expected) != null);
    }

    /**
     * The properties dialog shows values worked out on the server: the file's MD5, its owner and
     * its name.
     */
    @Test
    public void propertiesShowTheServersValues() throws Exception {
        Path file = serverFile("home/info.txt", "some text");
        openHome();
        settle("the file's row", () -> row("info.txt") != null);
        View row = row("info.txt");
        row.findViewById(R.id.ItemMenu).performClick();
        idle();
        // The option sheet draws in its own window, so each window root is searched, and the first
        // visible header_accessory is taken as the info button.
        View info = null;
        for (View root : windowRoots()) {
            View found = root.findViewById(R.id.header_accessory);
            if (found != null && found.getVisibility() == View.VISIBLE) {
                info = found;
                break;
            }
        }
        assertNotNull("no info button in the option sheet", info);
        info.performClick();
        idle();

        // The MD5 of the text written to the file, so it must equal what the server reports for
        // that file.
        String md5 = md5("some text");
        // The owner comes from the file system under serverRoot, the same one the server reads.
        String owner = Files.getOwner(file).getName();
        View dialog = dialogFragmentView(com.zalvono.DSfile.fragments.ResourcePropertyFragment.class);
        settle("the MD5 and the owner in the properties",
                () -> texts(dialog).contains(md5) && texts(dialog).contains(owner));
        // Passing the collected texts as the message shows what the dialog held if the name is
        // missing.
        assertTrue(texts(dialog).toString(), texts(dialog).contains("info.txt"));
    }

    // ---- rules the jobs rest on ---------------------------------------------------------------

    @Test
    public void aFolderNameWithAReservedCharacterIsRefused() throws Exception {
        openHome();
        shadowOf(main).clickMenuItem(R.id.menu_item_add);
        chooseListItem(app().getString(R.string.new_folder));
        // ':' is one of the reserved characters, so the app refuses the name before any job is
        // sent.
        typeIntoInputDialog("a:b");

        String expected = app().getString(R.string.error_reserved_name);
        settle("the name error", () -> findInPopups(expected) != null);
        // Nothing else was written into home, so a count of 0 shows that no folder was made under
        // any name.
        try (java.util.stream.Stream<Path> files = Files.list(serverRoot.resolve("home"))) {
            assertEquals(0, files.count());
        }
    }

    /**
     * Renaming onto a name already in the list is refused, and both files keep their contents.
     */
    @Test
    public void renamingToANameInTheListIsRefused() throws Exception {
        serverFile("home/one.txt", "1");
        serverFile("home/two.txt", "2");
        openHome();
        itemOption(list(), "one.txt", R.string.rename);
        typeIntoInputDialog("two.txt");

        String expected = app().getString(R.string.error_rename_same_name);
        settle("the same-name error", () -> findInPopups(expected) != null);
        assertEquals("1", read("home/one.txt"));
        assertEquals("2", read("home/two.txt"));
    }

    /**
     * An upload onto an existing name offers rename, overwrite and ignore; rename keeps both
     * files.
     */
    @Test
    public void anUploadConflictChosenAsRenameKeepsBothFiles() throws Exception {
        serverFile("home/up.txt", "old");
        localFile("up.txt", "new");
        openHome();
        uploadThroughPicker(main, "up.txt");

        settle("the upload conflict sheet", () -> findInPopups(app().getString(R.string.rename)) != null);
        assertNotNull(findInPopups(app().getString(R.string.overwrite)));
        assertNotNull(findInPopups(app().getString(R.string.ignore)));
        clickInPopup(app().getString(R.string.rename));

        // Renaming up.txt gives up-1.txt: the suffix goes before the extension.
        settle("the renamed upload", () -> "new".equals(readOrNull("home/up-1.txt")));
        assertEquals("old", read("home/up.txt"));
    }

    /**
     * Moving a folder into its own subfolder makes the server's task fail; the failure is polled
     * and shown with the app's own text.
     */
    @Test
    public void aFailedServerTaskIsPolledAndShownWithTheAppsText() throws Exception {
        serverFile("home/docs/sub/x.txt", "x");
        openHome();
        // Moving a folder into its own subfolder: the server's task ends with an error.
        itemOption(list(), "docs", R.string.move);
        pickFolders(main, "home", "docs", "sub");

        // The server's error is shown as error_privilege_not_enough, and the test relies on that
        // mapping.
        String expected = app().getString(R.string.error_privilege_not_enough);
        settle("the mapped error", () -> findInPopups(expected) != null);
        // The failed move must leave the tree as it was.
        assertTrue(Files.exists(serverRoot.resolve("home/docs/sub/x.txt")));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private String readOrNull(String path) {
        // Any failure, for example a file that does not exist yet, reads as null so settle
        // conditions can simply retry.
        try {
            return read(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives the lowercase hex MD5 of the text's UTF-8 bytes: 16 bytes become 32 characters.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x on a byte pads to two digits and prints negative bytes unsigned, so 0x0a gives
            // "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The view of the dialog fragment of this class that the list opened. */
    private View dialogFragmentView(Class<? extends Fragment> type) {
        // A one-element array lets the lambda hand the found fragment out, since a lambda cannot
        // assign a local variable.
        Fragment[] found = new Fragment[1];
        settle(type.getSimpleName(), () -> {
            for (Fragment f : list().getChildFragmentManager().getFragments()) {
                // A fragment whose view is still null does not count yet, so the caller gets a
                // view it can search.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        // This is reached only after settle's condition has stored a fragment in found[0].
        return found[0].getView();
    }

    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }

    /**
     * Reads the whole server file as UTF-8; a missing file throws, which readOrNull turns into
     * null.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(serverRoot.resolve(path)), StandardCharsets.UTF_8);
    }

    private boolean remoteTasksFinished() {
        BackgroundTaskService service = BackgroundTaskService.getInstance();
        // An empty task list gives false, so a wait cannot pass before the skipped task is
        // registered. After that it is true only once no task is still PROCESSING.
        return service != null && !service.getRemoteTaskList().isEmpty()
                && service.getRemoteTaskList().stream().allMatch(t -> t.getTaskStatus() != com.zalvono.DSfile.item.transfer.TransferItem.TaskStatus.PROCESSING);
    }

    /** Logs in and opens the share "home" in the main list. */
    private void openHome() {
        // Logging in again replaces main with a fresh activity for the test.
        main = startAndLogIn();
        settle("the shares", () -> row("home") != null);
        row("home").performClick();
        // The listing counts as opened once the list's path starts with /home.
        settle("the share's listing", () -> currentPath(list()).startsWith("/home"));
        // The extra 1.5 seconds let delayed refreshes run before settleListing, so later row
        // lookups see a stable list.
        idleFor(1500);
        settleListing(list());
    }

    /** The fragment browsing the server on the main screen. */
    private ResourceListFragment list() {
        // The fragment is looked up on every call, so after a recreate the new activity's list is
        // found.
        return find(main.getSupportFragmentManager());
    }

    /** The row of the main list showing the item's title. */
    private View row(String title) {
        // Returns null when no row shows the title, which the settle conditions use to test that a
        // row is gone.
        return row(list(), title);
    }







}
