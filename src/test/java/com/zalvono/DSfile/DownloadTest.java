/*
 * Runs end-to-end tests of the ways a server file leaves the app. It covers opening a file in a
 * viewer, downloading a file or folder to a chosen device folder, resuming downloads, sharing a
 * copy, and pinning a home-screen shortcut. Each test places files on the stub server, logs in,
 * and browses to the folder. It then acts on a row and waits until the app's intents, files or
 * shortcuts carry the server's bytes. Stub server settings shape the answers: a cut after some
 * bytes forces a resume, and a long delay holds a download open.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.sylibx.sydownloadmanager.services.DownloadForegroundService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Open in another app, download to the device, share a copy, home-screen shortcut. */
public class DownloadTest extends TransferTestBase {
    private static final String CONTENT = "hello from the server";

    @Test
    public void tappingAFileHandsTheViewerAContentUriWithTheServersBytes() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        // A receiver is registered for ACTION_VIEW, so the viewer intent resolves and can be
        // captured.
        installReceiver(Intent.ACTION_VIEW);
        MainActivity main = logInAndBrowse("public", "docs");

        waitForText(main, "a.txt");
        clickRow(main, "a.txt");

        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.zalvono.dsfile.fileprovider", view.getData().getAuthority());
        // The viewer is granted read access to the content URI for this one intent only.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(CONTENT, read(view.getData()));
    }

    @Test
    public void downloadingAFileWritesTheServersBytesIntoTheChosenFolderAndTellsTheMediaScanner() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        MainActivity main = logInAndBrowse("public", "docs");

        chooseOption(main, "a.txt", main.getString(R.string.download));
        // The folder offered by the picker is the destination, and the downloaded file keeps its
        // server name there.
        String folder = pickOfferedFolder(main);

        File file = new File(folder, "a.txt");
        // The media scanner check makes sure the app reports the finished file, not just writes
        // it.
        waitWhileTimePasses("the downloaded file, scanned", () -> CONTENT.equals(readFile(file))
                && ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void downloadingAFolderBringsItsFilesAndSubfolders() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        serverFile("public/docs/sub/b.txt", "second");
        MainActivity main = logInAndBrowse("public");

        chooseOption(main, "docs", main.getString(R.string.download));
        String folder = pickOfferedFolder(main);

        // The folder itself is created under the destination, and its subfolder's layout is kept
        // beneath it.
        waitWhileTimePasses("the folder's files", () -> CONTENT.equals(readFile(new File(folder, "docs/a.txt")))
                && "second".equals(readFile(new File(folder, "docs/sub/b.txt"))));
    }

    @Test
    public void anInterruptedDownloadResumesFromItsPartialFile() throws Exception {
        // whole answers break off after 5 bytes; only a Range request gets the rest
        server.settings().cutFullDownloadsAfter = 5;
        serverFile("public/docs/a.txt", CONTENT);
        MainActivity main = logInAndBrowse("public", "docs");

        chooseOption(main, "a.txt", main.getString(R.string.download));
        String folder = pickOfferedFolder(main);
        File partial = new File(folder, "a.txt.sydownload");
        // With the cut at 5 bytes, the first attempt leaves the first five characters of CONTENT,
        // "hello", in the ".sydownload" file.
        waitWhileTimePasses("the partial file", () -> "hello".equals(readFile(partial)));

        // Starting the same download again into the same folder is what makes the app send a Range
        // request from the partial file's length.
        chooseOption(main, "a.txt", main.getString(R.string.download));
        pickOfferedFolder(main);

        File file = new File(folder, "a.txt");
        waitWhileTimePasses("the resumed file", () -> CONTENT.equals(readFile(file)));
        // The partial file is removed once the complete file is in place.
        assertFalse(partial.exists());
    }

    @Test
    public void downloadsPausedAtTheForegroundTimeOutResumeWhenTheAppComesBack() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        // The long server delay keeps the download in progress while the foreground service
        // timeout is simulated.
        server.settings().delayDownloadsMillis = 600_000; // the answer waits until the test lets it go
        MainActivity main = logInAndBrowse("public", "docs");
        chooseOption(main, "a.txt", main.getString(R.string.download));
        String folder = pickOfferedFolder(main);
        waitWhileTimePasses("the download to start", () -> new File(folder, "a.txt.sydownload").exists());

        // Calls onTimeout on the running download service with start id 0 and the data-sync type,
        // as the system does when that service type's time limit runs out.
        ShadowServiceBinding.running(DownloadForegroundService.class)
                .onTimeout(0, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        String title = main.getString(R.string.fgs_timeout_notification_title);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitWhileTimePasses("the paused notice", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // The delay is lifted only after the paused notice shows, so the resumed download can then
        // finish quickly.
        server.settings().delayDownloadsMillis = 0;

        // The download does not resume until the app leaves the foreground and returns.
        toBackgroundAndBack();

        File file = new File(folder, "a.txt");
        waitWhileTimePasses("the resumed download", () -> CONTENT.equals(readFile(file)));
    }

    @Test
    public void sharingACopyHandsTheShareTargetTheServersBytes() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        installReceiver(Intent.ACTION_SEND);
        MainActivity main = logInAndBrowse("public", "docs");

        chooseOption(main, "a.txt", main.getString(R.string.sharing_share));

        Intent send = waitForStarted(main, Intent.ACTION_SEND);
        // The shared copy travels as the EXTRA_STREAM URI on the same file provider, not as the
        // intent's data.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalvono.dsfile.fileprovider", stream.getAuthority());
        assertEquals(CONTENT, read(stream));
    }

    @Test
    public void eachFilesShortcutRequestCarriesItsOpenIntent() throws Exception {
        serverFile("public/docs/a.txt", CONTENT);
        serverFile("public/docs/b.txt", "bee");
        MainActivity main = logInAndBrowse("public", "docs");

        waitForText(main, "b.txt");
        for (String name : new String[] {"b.txt", "a.txt"}) {
            row(main, name).performLongClick();
            // The main looper is run so the menu opened by the long click is in place before its
            // shortcut item is chosen.
            idle();
            chooseMenuItem(main, R.id.menu_item_shortcut);
        }

        // The pinned shortcuts are copied into a new list so they can be sorted, and sorting by
        // label makes the check independent of the order in which they were pinned.
        List<ShortcutInfo> pinned = new java.util.ArrayList<>(
                app().getSystemService(ShortcutManager.class).getPinnedShortcuts());
        assertEquals(2, pinned.size());
        pinned.sort(java.util.Comparator.comparing(info -> info.getShortLabel().toString()));
        assertEquals("a.txt", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The shortcut's data is opened with java.net.URL, so the same address must return the
        // server's bytes outside the app as well.
        try (InputStream in = new URL(intent.getData().toString()).openStream()) {
            assertEquals(CONTENT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
