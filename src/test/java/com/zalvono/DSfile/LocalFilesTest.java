/*
 * Covers the offline, on-device side of the app: the local page that browses shared storage under
 * DSfile, file jobs there, home-screen shortcuts, and files another app shares in through
 * ACTION_SEND_MULTIPLE. useDeviceStorage mounts legacy external storage, grants read and write
 * access, stores the root in storage and registers free space with ShadowStatFs. deviceFile calls
 * it when storage is still null, so a test can start by writing files. Shared files come from the
 * nested OtherAppProvider, which serves a temporary folder that shareIntent puts in a static field
 * before it registers the provider. Screens are reached by launching the app, agreeing to privacy,
 * tapping offline, and following the activities started next.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.fragments.LocalFileBrowserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The device's files and files other apps share into the app. */
public class LocalFilesTest extends AppTestBase {
    /**
     * Set when the offline login or a share leads into the main screen; localPage() and row() read
     * through it.
     */
    private MainActivity main;
    /**
     * The external storage root, null until useDeviceStorage runs; read, row paths and deviceFile
     * all resolve against it.
     */
    private File storage;

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void theLocalPageListsTheDeviceFolderAndOpensAndSharesAFileAsContentUris() throws Exception {
        // The first deviceFile call also sets up storage; note.txt sits in trip so the default
        // DSfile folder has a subfolder to open.
        deviceFile("DSfile/trip/note.txt", "notes");
        // Without an app that handles ACTION_VIEW for text/plain, opening the file would have
        // nothing to start.
        installApp("viewer", Intent.ACTION_VIEW, "text/plain");
        openLocalPage();
        settle("the folder made on the device", () -> row("trip") != null);
        row("trip").performClick();
        settle("the folder's file", () -> row("note.txt") != null);

        row("note.txt").performClick();
        // Opening a file starts ACTION_VIEW, and its data must be the app's content URI for the
        // file, not a file path.
        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        assertContentUriOf("DSfile/trip/note.txt", view.getData());

        itemOption(localPage(), "note.txt", R.string.sharing_share);
        // Sharing wraps an ACTION_SEND in a chooser, so the check is made on the intent inside the
        // chooser.
        Intent send = waitForStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertContentUriOf("DSfile/trip/note.txt", send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void createRenameAndDeleteOnTheDevice() throws Exception {
        deviceFile("DSfile/old.txt", "text");
        openLocalPage();
        settle("the device file", () -> row("old.txt") != null);

        // On the local page the add menu goes straight to the name prompt, with no choice list as
        // on the server side.
        shadowOf(main).clickMenuItem(R.id.menu_item_add);
        typeIntoInputDialog("made");
        settle("the new folder in the list", () -> row("made") != null);
        assertTrue(new File(storage, "DSfile/made").isDirectory());

        itemOption(localPage(), "old.txt", R.string.rename);
        typeIntoInputDialog("new.txt");
        settle("the new name in the list", () -> row("new.txt") != null && row("old.txt") == null);
        // The renamed file keeps its contents.
        assertEquals("text", read("DSfile/new.txt"));

        itemOption(localPage(), "made", R.string.delete);
        // Deleting asks for confirmation first; the positive button confirms it.
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle("the folder gone", () -> row("made") == null && !new File(storage, "DSfile/made").exists());
    }

    /**
     * Copying keeps the source and reports one transferred file; moving removes the source from
     * the disk and from the list.
     */
    @Test
    public void copyAndMoveIntoAnotherDeviceFolder() throws Exception {
        deviceFile("DSfile/a.txt", "alpha");
        deviceFile("DSfile/b.txt", "beta");
        // dest is made on disk directly, before the page opens, so it is already listed when the
        // picker shows the folder.
        new File(storage, "DSfile/dest").mkdirs();
        openLocalPage();
        settle("the device files", () -> row("a.txt") != null && row("b.txt") != null);

        itemOption(localPage(), "a.txt", R.string.copy);
        // The picker is given only dest; the path is taken from the folder where the picker
        // starts.
        pickFolders(main, "dest");
        settle("the copy", () -> "alpha".equals(readOrNull("DSfile/dest/a.txt")));
        assertEquals("alpha", read("DSfile/a.txt"));
        // The toast must report a count of exactly 1.
        assertTransferred(1);

        itemOption(localPage(), "b.txt", R.string.move);
        pickFolders(main, "dest");
        settle("the moved file", () -> "beta".equals(readOrNull("DSfile/dest/b.txt")));
        settle("the source gone from the list", () -> row("b.txt") == null);
        assertFalse(new File(storage, "DSfile/b.txt").exists());
    }

    /**
     * Each file gets its own pinned shortcut, so two files give two shortcuts rather than one
     * replaced by the next.
     */
    @Test
    public void eachDeviceFileGetsAHomeScreenShortcutOfItsOwn() throws Exception {
        deviceFile("DSfile/a.txt", "alpha");
        deviceFile("DSfile/b.txt", "beta");
        openLocalPage();
        settle("the device files", () -> row("a.txt") != null && row("b.txt") != null);

        itemOption(localPage(), "a.txt", R.string.homescreen_shortcut);
        itemOption(localPage(), "b.txt", R.string.homescreen_shortcut);
        assertEquals(2, app().getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    }

    /**
     * Two files shared by another app while logged in are uploaded into the server folder chosen
     * in the picker.
     */
    @Test
    public void twoSharedFilesUploadToTheChosenServerFolder() throws Exception {
        // existing.txt only makes sure home exists on the server for the picker to open.
        serverFile("home/existing.txt", "x");
        // Storage is set up before login because the share flow reads the device side too.
        useDeviceStorage();
        main = startAndLogIn();
        MainActivity share = startActivity(shareIntent("one.txt", "first", "two.txt", "second"));
        SelectionActivity picker = followTo(share, SelectionActivity.class);
        clickRow(picker, app().getString(R.string.remote));
        clickRow(picker, "home");
        // Done is pressed only once the picker's browser is in /home, so the uploads go there.
        settle("the picker in home", () -> currentPath(browser(picker)).equals("/home"));
        done(picker, share);

        settle("both uploads on the server", () -> "first".equals(readServer("home/one.txt"))
                && "second".equals(readServer("home/two.txt")));
    }

    /**
     * Offline, the same two shared files are copied into a device folder instead.
     */
    @Test
    public void twoSharedFilesCopyToTheChosenDeviceFolderOnTheLocalChoice() throws Exception {
        useDeviceStorage();
        // inbox sits at the storage root, not under DSfile, and is reached through the internal
        // storage row.
        new File(storage, "inbox").mkdirs();
        shareOfflineIntoDeviceFolder("inbox", "one.txt", "first", "two.txt", "second");

        settle("both copies in the device folder", () -> "first".equals(readOrNull("inbox/one.txt"))
                && "second".equals(readOrNull("inbox/two.txt")));
    }

    // ---- rules and error paths ----------------------------------------------------------------

    @Test
    public void aLocalCopyOntoAnExistingNameAsksAndRenameKeepsBoth() throws Exception {
        // The source and the file in dest share a name, so the copy must ask about the conflict.
        deviceFile("DSfile/a.txt", "new");
        deviceFile("DSfile/dest/a.txt", "old");
        openLocalPage();
        settle("the device file", () -> row("a.txt") != null);

        itemOption(localPage(), "a.txt", R.string.copy);
        pickFolders(main, "dest");
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.overwrite)) != null);
        clickInPopup(app().getString(R.string.rename));

        // Two entries in dest mean the renamed copy sits beside the original; the new name itself
        // is not checked.
        settle("the renamed copy", () -> {
            String[] names = new File(storage, "DSfile/dest").list();
            return names != null && names.length == 2;
        });
        assertEquals("old", read("DSfile/dest/a.txt"));
    }

    /**
     * deviceFile runs first and so sets up storage, which shareOfflineIntoDeviceFolder does not do
     * on its own.
     */
    @Test
    public void aSharedFileOntoAnExistingNameAsksAndOverwriteReplacesIt() throws Exception {
        deviceFile("inbox/one.txt", "old");
        shareOfflineIntoDeviceFolder("inbox", "one.txt", "first", "two.txt", "second");
        settle("the conflict sheet", () -> findInPopups(app().getString(R.string.overwrite)) != null);
        clickInPopup(app().getString(R.string.overwrite));

        // Only one.txt clashed; two.txt must be copied as usual in the same run.
        settle("the file replaced and the other copied", () -> "first".equals(readOrNull("inbox/one.txt"))
                && "second".equals(readOrNull("inbox/two.txt")));
    }

    @Test
    public void aCopyLargerThanTheFreeSpaceIsRefusedWithAnError() throws Exception {
        deviceFile("DSfile/a.txt", "alpha");
        new File(storage, "DSfile/dest").mkdirs();
        // 100000 blocks in total with 0 free and 0 available, so any copy is larger than the free
        // space.
        ShadowStatFs.registerStats(storage, 100_000, 0, 0); // the device is full
        openLocalPage();
        settle("the device file", () -> row("a.txt") != null);

        itemOption(localPage(), "a.txt", R.string.copy);
        pickFolders(main, "dest");
        // A lack of space is reported with the error_privilege_not_enough text.
        settle("the error", () -> findInPopups(app().getString(R.string.error_privilege_not_enough)) != null);
        assertFalse(new File(storage, "DSfile/dest/a.txt").exists());
    }

    /**
     * Both refusals leave the disk unchanged and keep the name prompt open for another try.
     */
    @Test
    public void renamingOntoAnExistingNameOrCreatingAnInvalidNameIsRefused() throws Exception {
        deviceFile("DSfile/a.txt", "a");
        deviceFile("DSfile/b.txt", "b");
        openLocalPage();
        settle("the device files", () -> row("a.txt") != null);

        itemOption(localPage(), "a.txt", R.string.rename);
        typeIntoInputDialog("b.txt");
        assertEquals("a", read("DSfile/a.txt"));
        assertEquals("b", read("DSfile/b.txt"));
        // The prompt stays open after the refusal, so it is still the latest dialog and still
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // It is closed here so that the next prompt becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        shadowOf(main).clickMenuItem(R.id.menu_item_add);
        typeIntoInputDialog("bad:name");
        // "bad:name" holds ':', which the local page refuses as well.
        assertFalse(new File(storage, "DSfile/bad:name").exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * If storage is mounted but no permission was granted, choosing offline must ask for access
     * rather than open the main screen.
     */
    @Test
    public void offlineModeWithoutStorageAccessAsksForItFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unlike useDeviceStorage, no permissions are granted here.
        ShadowEnvironment.setIsExternalStorageLegacy(true); // legacy storage, permission not granted
        LoginActivity login = launchApp();
        agreeToPrivacy();
        login.findViewById(R.id.loginview_offline).performClick();
        idle();
        boolean asked = false;
        Intent intent;
        // Every activity started from the login is drained; the test passes if any of them is the
        // permission request, and it fails at once if one is MainActivity.
        while ((intent = nextStartedActivity(login)) != null) {
            // An intent with no component, such as an implicit one, gives an empty name instead of
            // a NullPointerException.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            asked |= name.equals("com.zalvono.sylibx.synofile.PermissionRequestActivity");
            assertFalse(name.equals(MainActivity.class.getName()));
        }
        assertTrue("the app asks for storage access", asked);
    }

    /**
     * Offline with no login, choosing the server in the share picker sends the user to the login
     * screen and carries the shared files along.
     */
    @Test
    public void sharingToTheServerWithoutALoginOpensTheLoginFirst() throws Exception {
        useDeviceStorage();
        LoginActivity login = launchApp();
        agreeToPrivacy();
        login.findViewById(R.id.loginview_offline).performClick();
        main = followTo(login, MainActivity.class);

        MainActivity share = startActivity(shareIntent("one.txt", "first", "two.txt", "second"));
        SelectionActivity picker = followTo(share, SelectionActivity.class);
        clickRow(picker, app().getString(R.string.remote));
        // Choosing remote while offline finishes the picker at once, with no server folder to
        // browse.
        assertTrue(picker.isFinishing());
        // The picker's result is handed to share by hand, since the test environment does not
        // deliver activity results on its own.
        shadowOf(share).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        LoginActivity again = followTo(share, LoginActivity.class);
        // The login is started with ignore_login set to 2 and with both shared URIs under
        // shared_intent.
        assertEquals(2, again.getIntent().getIntExtra("ignore_login", 0));
        ArrayList<Uri> shared = again.getIntent().getParcelableArrayListExtra("shared_intent");
        assertEquals(2, shared.size());
    }

    // ---- the device ---------------------------------------------------------------------------

    /** A device with mounted shared storage (legacy mode) where the user granted storage access. */
    private void useDeviceStorage() {
        // Legacy mode with READ and WRITE_EXTERNAL_STORAGE granted lets the app use plain file
        // paths on shared storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        // 100000 blocks in total with 50000 free and 50000 available: enough room for the small
        // copies in these tests.
        ShadowStatFs.registerStats(storage, 100_000, 50_000, 50_000); // room for the copies
    }

    private void deviceFile(String path, String content) throws Exception {
        // This lets tests write device files before opening any screen, without setting up storage
        // first.
        if (storage == null) {
            useDeviceStorage();
        }
        File file = new File(storage, path);
        // Parent folders are created so that nested paths such as DSfile/trip/note.txt can be
        // written in a single call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a device file as UTF-8, with the path relative to storage; a missing file throws.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A failed read gives null, so settle conditions retry instead of failing.
     */
    private String readOrNull(String path) {
        try {
            return read(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads from serverRoot instead of storage, and also gives null on any failure so the upload
     * wait can retry.
     */
    private String readServer(String path) {
        try {
            return new String(Files.readAllBytes(serverRoot.resolve(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A content URI of the app's file provider for the device file (external-path root). */
    private static void assertContentUriOf(String path, Uri uri) {
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalvono.dsfile.fileprovider", uri.getAuthority());
        // The path is the storage-relative path under /external/; for example,
        // DSfile/trip/note.txt must be /external/DSfile/trip/note.txt.
        assertEquals("/external/" + path, uri.getPath());
    }

    /** Another app on the device that handles the action for the type. */
    private static void installApp(String name, String action, String type) throws Exception {
        // The other app is registered under com.example.<name>, with the activity Main in that
        // package.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action, type);
        // An implicit startActivity only resolves to activities whose filter has CATEGORY_DEFAULT,
        // so the viewer would not be found without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Files another app shares (name, content, name, content ...) through its own provider. */
    private Intent shareIntent(String... namesAndContents) throws Exception {
        // Each call writes into a new temporary folder, so files from an earlier share do not leak
        // in.
        File dir = Files.createTempDirectory("other-app").toFile();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            uris.add(Uri.parse("content://" + OtherAppProvider.AUTHORITY + "/" + namesAndContents[i]));
        }
        // The folder must be set before the provider is registered, because the provider reads
        // only this static field.
        OtherAppProvider.dir = dir;
        Robolectric.setupContentProvider(OtherAppProvider.class, OtherAppProvider.AUTHORITY);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The grant flag gives the receiving app read access to the other app's URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Naming the package makes the intent go to this app, not to some other app that handles
        // it.
        intent.setPackage(app().getPackageName());
        return intent;
    }

    /** The other app's file provider: names and contents of the files it shares. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Must match the authority in the URIs that shareIntent builds, or the app's queries would
         * not reach this provider.
         */
        static final String AUTHORITY = "com.example.other.files";
        /**
         * Static so that shareIntent can give the provider its folder before the provider is
         * registered.
         */
        static File dir;

        /**
         * Nothing needs setting up, so the provider reports itself ready at once.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the projection and selection, and always returns one row with the display name
         * and size of the file named by the URI's last segment; for example, one.txt holding
         * "first" gives ("one.txt", 5).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        /**
         * Opens the file read-only whatever mode is asked for; a missing name throws
         * FileNotFoundException.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every shared file is reported as text/plain, the same type the share intent declares.
         */
        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        /**
         * The provider only serves reads, so insert adds nothing and returns null.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Nothing is deleted, and 0 rows are reported.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        /**
         * Nothing is updated, and 0 rows are reported.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the screens --------------------------------------------------------------------------

    /** From the app's start, offline: the main screen opens on the device's files. */
    private void openLocalPage() {
        // Offline login needs no server, so the main screen opens on the device's files after the
        // privacy step.
        LoginActivity login = launchApp();
        agreeToPrivacy();
        login.findViewById(R.id.loginview_offline).performClick();
        main = followTo(login, MainActivity.class);
        // The wait passes once the local page exists and shows storage/DSfile, the default folder,
        // as an absolute path.
        settle("the local page in the default folder", () -> localPage() != null
                && currentPath(localPage()).equals(new File(storage, "DSfile").getAbsolutePath()));
    }

    /** Offline, another app shares the files into this one; the user picks the device folder. */
    private void shareOfflineIntoDeviceFolder(String folder, String... namesAndContents) throws Exception {
        // Uses the same offline start as openLocalPage, and then a second MainActivity receives
        // the shared files.
        LoginActivity login = launchApp();
        agreeToPrivacy();
        login.findViewById(R.id.loginview_offline).performClick();
        main = followTo(login, MainActivity.class);

        MainActivity share = startActivity(shareIntent(namesAndContents));
        SelectionActivity picker = followTo(share, SelectionActivity.class);
        // The device folder is reached in three taps: the local files entry, internal storage, and
        // then the folder.
        clickRow(picker, app().getString(R.string.local_files_title));
        clickRow(picker, app().getString(R.string.sylib_storage_internal));
        clickRow(picker, folder);
        done(picker, share);
    }

    /** The browser of the LOCAL page (not the pinned page, a subclass). */
    private LocalFileBrowserFragment localPage() {
        // find compares classes exactly, so the pinned page, a subclass of
        // LocalFileBrowserFragment, never matches.
        return (LocalFileBrowserFragment) find(main.getSupportFragmentManager(), LocalFileBrowserFragment.class);
    }

    /**
     * Searches depth-first through the fragment tree and returns the first fragment of exactly
     * this class that is visible and marked visible to the user; it returns null if none is.
     */
    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (f.getClass() == type && f.isVisible() && f.getUserVisibleHint()) {
                return f;
            }
            // Only added fragments are searched further, since asking an unattached fragment for
            // its child manager throws IllegalStateException.
            if (f.isAdded()) {
                Fragment found = find(f.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the local page only, and returns null when no row shows the title.
     */
    private View row(String title) {
        return row(localPage(), title);
    }

    /** Taps the row of the picker's current folder, once it shows. */
    private static void clickRow(FragmentActivity picker, String title) {
        // The picker loads its folder asynchronously, so the tap waits until the row shows in its
        // browser.
        settle("the picker's row " + title, () -> row(browser(picker), title) != null);
        row(browser(picker), title).performClick();
        idle();
    }

    private static void assertTransferred(int count) {
        // The placeholder [__COUNTER__] is replaced by the count, so 1 gives the message with "1"
        // in it; the latest toast must match it exactly.
        String expected = app().getString(R.string.file_transfer_completely).replace("[__COUNTER__]", String.valueOf(count));
        settle("the transfer toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
