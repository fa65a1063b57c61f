/*
 * Robolectric tests that pin a server file from its item menu, then use the pinned page, reached
 * from the drawer's offline files entry, to list, update, open, inspect and delete the offline
 * copy. The pinFile helper writes the server file, logs in, confirms the pin dialog and waits
 * until the copy under the pin folder holds the written text. Each test then passes the activity
 * pinFile returns to openPinnedPage. Results are checked on the file found by pinnedCopy and in
 * the singleton PinFileModel list.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

/** Pinned files and their page. */
public class PinnedFilesTest extends TransferTestBase {

    /** Pins public/docs/a.txt from its item menu and waits for the offline copy. */
    private MainActivity pinFile(String content) throws Exception {
        serverFile("public/docs/a.txt", content);
        MainActivity main = logInAndBrowse("public", "docs");
        chooseOption(main, "a.txt", main.getString(R.string.pin));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the copy on disk reads exactly the given content, so callers get a finished
        // pin and not just a started one.
        waitWhileTimePasses("the pinned copy", () -> content.equals(readFile(pinnedCopy())));
        return main;
    }

    /**
     * Walks the pin folder recursively and returns the first file named a.txt at any depth, so the
     * tests need not know how pinned files are laid out; any exception from the walk, such as a
     * missing folder, gives null, which the delete test relies on.
     */
    private static File pinnedCopy() {
        try (Stream<Path> walk = Files.walk(new File(FileUtil.getPinFolder()).toPath())) {
            return walk.filter(p -> p.getFileName().toString().equals("a.txt")).map(Path::toFile)
                    .findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Drawer, "Offline files", then the pinned page. */
    private static void openPinnedPage(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        clickRow(main, main.getString(R.string.offline_files));
        // The pager exists only once the offline files screen has been built, so it is awaited
        // before the page is switched.
        waitUntil("the pager", () -> main.findViewById(R.id.pager) != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
    }

    @Test
    public void aPinnedFileIsListedAndFetchedAgainAfterItChangesOnTheServer() throws Exception {
        MainActivity main = pinFile("first");
        openPinnedPage(main);
        waitForText(main, "a.txt");

        Path onServer = serverFile("public/docs/a.txt", "second version");
        // Moving the server file's modification time one hour (3,600,000 ms) ahead makes it newer
        // than the pinned copy, so update now has a newer version to fetch.
        Files.setLastModifiedTime(onServer, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
        chooseOption(main, "a.txt", main.getString(R.string.update_now));

        waitWhileTimePasses("the newer copy", () -> "second version".equals(readFile(pinnedCopy())));
    }

    @Test
    public void updatingAPinnedFileToAVersionOfTheSameSizeLeavesTheOfflineCopyWhole() throws Exception {
        MainActivity main = pinFile("first");
        openPinnedPage(main);
        waitForText(main, "a.txt");
        PinFileItem pinned = PinFileModel.getInstance().getList().stream()
                .filter(p -> p.getServerPath().endsWith("a.txt")).findFirst().get();
        // The update time taken before the update lets the wait below end on either outcome: a
        // changed time or a SYNC_FAILED status.
        long pinnedAt = pinned.getLastUpdate();

        // "fresh" and "first" are both 5 characters, so the server version has the same size as
        // the pinned one.
        Path onServer = serverFile("public/docs/a.txt", "fresh");
        Files.setLastModifiedTime(onServer, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
        chooseOption(main, "a.txt", main.getString(R.string.update_now));

        waitWhileTimePasses("the update to end", () -> pinned.getLastUpdate() != pinnedAt
                || pinned.getPinStatus() == PinFileItem.PinStatus.SYNC_FAILED);
        // Whether the update succeeded or failed, the offline copy must still be 5 bytes long, not
        // truncated or left partly written.
        assertEquals("first".length(), pinnedCopy().length());
    }

    @Test
    public void aRotationWithAPinnedFilesPropertiesOpenKeepsTheApp() throws Exception {
        MainActivity main = pinFile("pinned text");
        openPinnedPage(main);
        row(main, "a.txt").findViewById(R.id.ItemMenu).performClick();
        idle();
        // The header accessory in the row's popup menu opens the properties window, found below by
        // its content_location view.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.header_accessory).performClick();
        waitUntil("the properties", () -> windowRoots().stream()
                .anyMatch(root -> root.findViewById(R.id.content_location) != null));

        // Recreating the activity stands in for a rotation while the properties are showing; the
        // test passes if the new activity builds its drawer.
        MainActivity again = recreate(main);
        waitUntil("the main screen", () -> again.findViewById(R.id.drawer_layout) != null);
    }

    @Test
    public void thePinnedPageOpensAndDeletesTheOfflineCopy() throws Exception {
        // Registers a handler for ACTION_VIEW so that opening the file has an activity to resolve
        // to.
        installReceiver(Intent.ACTION_VIEW);
        MainActivity main = pinFile("pinned text");
        openPinnedPage(main);

        chooseOption(main, "a.txt", main.getString(R.string.open));
        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        // The viewed URI must read back as the pinned text, so open hands over the offline copy's
        // contents.
        assertEquals("pinned text", read(view.getData()));

        chooseOption(main, "a.txt", main.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWhileTimePasses("the row to go", () -> findText(main.getWindow().getDecorView(), "a.txt") == null);
        // Deleting removes both the file in the pin folder and the model's entry for it.
        assertNull(pinnedCopy());
        assertFalse(PinFileModel.getInstance().getList().stream().anyMatch(p -> p.getServerPath().endsWith("a.txt")));
    }
}
