/*
 * Exercises the tasks page and the transfer notifications end to end: each test sets the test
 * server's settings, drives uploads, server copies or downloads from the main screen, opens the
 * tasks page through the drawer and checks rows by their title text. The helpers row, icon and
 * progress read the live list through taskList, which gives null until every row is laid out, so
 * they answer null, 0 or -1 while the page loads. The field main is the current main screen and is
 * replaced whenever a test finishes it and starts a new one, so it must be set before any page
 * helper runs.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.fragments.BackgroundTaskFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The tasks page and the transfer engine's notifications. */
public class TasksTest extends TransferTestBase {
    /**
     * Set by openHome, logInAndBrowse or startActivity; tasksPage reads its fragment manager, so
     * every lookup fails before it is set.
     */
    private MainActivity main;

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void aFailedUploadShowsItsErrorIsRetriedShowsItsProgressEndsAndIsCleared() throws Exception {
        // The summary below must count 0 done and 1 failed, so the single upload is expected to
        // end failed here and succeed only on the retry.
        server.settings().failUploads = 1;
        localFile("up.txt", "uploaded");
        openHome();
        uploadThroughPicker(main, "up.txt");
        waitForSummary("0", "1");

        openTasks();
        // icon compares the resource id the status drawable was made from; the 0 it returns while
        // the list loads never matches, so the condition holds only once the row shows the error
        // drawable.
        settle("the failed upload", () -> icon("up.txt") == R.drawable.status2_error);
        longPressRow("up.txt");
        // The long press opens a list of actions; choosing the detail entry shows a dialog whose
        // view must contain the error_io text.
        chooseListItem(app().getString(R.string.detail));
        assertNotNull("the server's error in the details", findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.error_io)));
        // Set before the retry so the retried upload stays running long enough for the next
        // condition to see it; it is cleared again once that state is seen.
        server.settings().holdUploadsAndCopies = true;
        longPressRow("up.txt");
        chooseListItem(app().getString(R.string.retry));
        // The server holds the sent file: the row shows the transfer running, its bar full.
        settle("the running upload", () -> icon("up.txt") == R.drawable.status2_process && progress("up.txt") == 100);
        server.settings().holdUploadsAndCopies = false;
        // progress returns -1 for a hidden bar, so this holds only when the row shows done and no
        // bar at all.
        settle("the finished upload", () -> icon("up.txt") == R.drawable.status2_done && progress("up.txt") < 0);
        assertEquals("uploaded", serverText("home/up.txt"));

        // The delete menu item offers the clearing choices; clear_finish is expected to drop only
        // the finished rows.
        shadowOf(main).clickMenuItem(R.id.menu_item_delete);
        chooseListItem(app().getString(R.string.clear_finish));
        // taskList() != null is needed because row also returns null while the list is being
        // rebuilt, which would let the check pass too early.
        settle("the finished upload cleared", () -> taskList() != null && row("up.txt") == null);
    }

    @Test
    public void serverCopiesShowWhileRunningOneIsCancelledTheOtherEndsAndIsCleared() throws Exception {
        // Each source is 256 * 1024 = 262144 bytes, so a quarter is 65536 bytes when the copies
        // stop.
        serverFile("home/a.bin", "a".repeat(256 * 1024));
        serverFile("home/b.bin", "b".repeat(256 * 1024));
        serverFile("home/docs/keep.txt", "k");
        // Set before either copy starts so both are held on the server.
        server.settings().holdUploadsAndCopies = true;
        openHome();
        copyInto("a.bin", "docs");
        copyInto("b.bin", "docs");

        openTasks();
        // Each copy waits on the server after its first quarter.
        settle("both copies running", () -> progress("Copy a.bin") == 25 && progress("Copy b.bin") == 25);
        assertEquals(R.drawable.status2_process, icon("Copy a.bin"));

        // Clearing a running task asks for confirmation; the positive button cancels it, and b.bin
        // must then be absent on the server.
        longPressRow("Copy b.bin");
        chooseListItem(app().getString(R.string.clear));
        clickDialogButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        settle("the cancelled copy gone", () -> row("Copy b.bin") == null);

        server.settings().holdUploadsAndCopies = false;
        settle("the copy done", () -> icon("Copy a.bin") == R.drawable.status2_done);
        // 262144 bytes, the full source size, shows the released copy completed.
        assertEquals(256 * 1024, Files.size(serverRoot.resolve("home/docs/a.bin")));
        assertFalse(Files.exists(serverRoot.resolve("home/docs/b.bin")));

        shadowOf(main).clickMenuItem(R.id.menu_item_delete);
        chooseListItem(app().getString(R.string.clear_finish));
        settle("the finished copy cleared", () -> taskList() != null && row("Copy a.bin") == null);
        // Forty rounds of idleFor(200) with a short sleep let the page refresh from the server
        // again, so the final check proves the cleared copy does not come back.
        for (int i = 0; i < 40; i++) { // the page's next polls of the server's tasks
            idleFor(200);
            Thread.sleep(20);
        }
        settle("the list", () -> taskList() != null);
        assertNull(row("Copy a.bin"));
    }

    @Test
    public void aDownloadRunsEndsAndOpensFromTheTasksPage() throws Exception {
        serverFile("public/docs/a.txt", "downloaded");
        // A chooser wrapping an ACTION_VIEW intent is expected later, so something to handle that
        // action is installed first.
        installReceiver(Intent.ACTION_VIEW);
        // The 1500 ms delay keeps the download running long enough for the running icon to be seen
        // before the done icon.
        server.settings().delayDownloadsMillis = 1500;
        main = logInAndBrowse("public", "docs");
        chooseOption(main, "a.txt", app().getString(R.string.download));
        // The folder returned is where the downloaded file must land; it is read back below.
        String folder = pickOfferedFolder(main);

        openTasks();
        settle("the running download", () -> icon("Download a.txt") == R.drawable.status2_process);
        settle("the finished download", () -> icon("Download a.txt") == R.drawable.status2_done);
        assertEquals("downloaded", readFile(new File(folder, "a.txt")));

        ListView list = taskList();
        int position = list.getPositionForView(row("Download a.txt"));
        // A plain item click with the row's own position and item id, as a tap on the finished row
        // would give, unlike the long presses used elsewhere.
        list.performItemClick(row("Download a.txt"), position, list.getItemIdAtPosition(position));
        Intent chooser = waitForStarted(main, Intent.ACTION_CHOOSER);
        // The chooser carries the view intent in EXTRA_INTENT; its data must read back as the
        // downloaded text.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("downloaded", read(view.getData()));
    }

    @Test
    public void aDownloadTheServerCutsOffEndsShownAsFailed() throws Exception {
        serverFile("public/docs/a.txt", "downloaded");
        // With the delay the row must first show running, then end with the error icon.
        server.settings().cutFullDownloadsAfter = 5;
        server.settings().delayDownloadsMillis = 1500;
        main = logInAndBrowse("public", "docs");
        chooseOption(main, "a.txt", app().getString(R.string.download));
        pickOfferedFolder(main);

        openTasks();
        settle("the running download", () -> icon("Download a.txt") == R.drawable.status2_process);
        settle("the failed download", () -> icon("Download a.txt") == R.drawable.status2_error);
    }

    @Test
    public void theNotificationsShowTheUploadThenCountTheEndsAndOpenTheTasksPage() throws Exception {
        // Two files with one failure, so the summary later must count 1 done and 1 failed.
        server.settings().failUploads = 1;
        server.settings().holdUploadsAndCopies = true;
        localFile("one.txt", "1");
        localFile("two.txt", "2");
        openHome();
        uploadThroughPicker(main, "one.txt", "two.txt");

        BackgroundTaskService service = ShadowServiceBinding.running(BackgroundTaskService.class);
        // The placeholder is stripped from uploading_filename and only the prefix compared, so the
        // condition holds whichever of the two files is being uploaded.
        settle("the ongoing notification", () -> shadowOf(service).getLastForegroundNotification() != null
                && !shadowOf(service).isForegroundStopped()
                && title(shadowOf(service).getLastForegroundNotification()).startsWith(
                        app().getString(R.string.uploading_filename).replace("[__FILE__]", "")));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The ongoing flag is tested as a bit, since other flags may be set alongside it.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        server.settings().holdUploadsAndCopies = false;

        Notification summary = waitForSummary("1", "1");
        // Once the summary shows, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent tap = opensTheTasks(ongoing);
        // filterEquals compares action, data, type, class and categories but not extras;
        // opensTheTasks has already checked the select_page extra on each.
        assertTrue(tap.filterEquals(opensTheTasks(summary)));

        // The user has left the app and taps the summary.
        main.finish();
        closeFinished();
        main = startActivity(tap);
        // Either row suffices, since the condition only proves the page opened from the tap lists
        // the transfers.
        settle("the tasks page from the notification", () -> tasksPage() != null && taskList() != null
                && (row("one.txt") != null || row("two.txt") != null));
    }

    @Test
    public void theTransferListSurvivesARestartOfTheService() throws Exception {
        localFile("up.txt", "uploaded");
        openHome();
        uploadThroughPicker(main, "up.txt");
        // A failed count of "0" makes waitForSummary expect no text line at all, so any failure
        // shown would keep the condition false.
        waitForSummary("1", "0");

        // The screen that binds the new service has it load the stored list.
        restartServiceAndOpenTasks();
        settle("the stored upload on the tasks page", () -> icon("up.txt") == R.drawable.status2_done);
    }

    // ---- rules the jobs rest on ---------------------------------------------------------------

    @Test
    public void clearAllStopsTheServersRunningTaskAndForgetsTheStoredTransfers() throws Exception {
        serverFile("home/a.bin", "a".repeat(256 * 1024));
        serverFile("home/docs/keep.txt", "k");
        localFile("up.txt", "uploaded");
        openHome();
        uploadThroughPicker(main, "up.txt");
        waitForSummary("1", "0");
        server.settings().holdUploadsAndCopies = true;
        // The upload has already finished; the copy started now is held, so the clear hits one
        // finished and one running task.
        copyInto("a.bin", "docs");

        openTasks();
        // Both tasks present: the copy held at its first quarter and the upload done.
        settle("both tasks", () -> progress("Copy a.bin") == 25 && icon("up.txt") == R.drawable.status2_done);
        shadowOf(main).clickMenuItem(R.id.menu_item_delete);
        chooseListItem(app().getString(R.string.clear_all));
        clickDialogButton(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        settle("the page emptied", () -> taskList() != null && row("Copy a.bin") == null && row("up.txt") == null);
        // Releasing the hold after clearing and waiting 300 ms: a.bin must still be absent, so the
        // server's copy was stopped, not only hidden.
        server.settings().holdUploadsAndCopies = false;
        Thread.sleep(300);
        assertFalse(Files.exists(serverRoot.resolve("home/docs/a.bin")));

        // A new service finds no stored transfer either.
        restartServiceAndOpenTasks();
        // The restarted service loaded nothing for the cleared upload.
        assertNull(row("up.txt"));
    }

    @Test
    public void theBackgroundTransferHintComesWithEachUploadUntilDontRemind() throws Exception {
        localFile("one.txt", "1");
        localFile("two.txt", "2");
        localFile("three.txt", "3");
        openHome();
        uploadThroughPicker(main, "one.txt");
        // The hint appears with the first upload; the positive button dismisses it and keeps the
        // reminder on.
        settle("the hint", () -> hints().size() == 1);
        clickDialogButton(hints().get(0), AlertDialog.BUTTON_POSITIVE);
        waitForSummary("1", "0");

        uploadThroughPicker(main, "two.txt");
        settle("the hint again", () -> hints().size() == 2);
        clickDialogButton(hints().get(1), AlertDialog.BUTTON_NEGATIVE); // do not remind
        settle("the second file", () -> Files.exists(serverRoot.resolve("home/two.txt")));

        uploadThroughPicker(main, "three.txt");
        settle("the third file", () -> Files.exists(serverRoot.resolve("home/three.txt")));
        idle();
        // Still 2 after the third upload: no hint came once "do not remind" was chosen.
        assertEquals(2, hints().size());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The dialogs shown so far that carry the background transfer hint. */
    private static java.util.List<android.app.Dialog> hints() {
        // Scans every dialog shown so far, not only the latest, so dismissed hints still count;
        // that lets the count go 1, 2 and stay 2.
        String hint = app().getString(R.string.background_task_hint);
        java.util.List<android.app.Dialog> found = new java.util.ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (findText(d.getWindow().getDecorView(), hint) != null) {
                found.add(d);
            }
        }
        return found;
    }

    /** From the app's start to the share "home" (notifications allowed). */
    private void openHome() {
        // Granted before the start so no permission request interrupts the flow.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        main = startAndLogIn();
        waitForText(main, "home");
        clickRow(main, "home");
        // The condition holds once the browsing fragment's path starts with "/home"; the idle and
        // settleListing that follow let the listing fill in.
        settle("the share's listing", () -> currentPath(browser(main.getSupportFragmentManager())).startsWith("/home"));
        idleFor(1500);
        settleListing(browser(main.getSupportFragmentManager()));
    }

    /** The visible browsing fragment (server or device files). */
    private static com.zalvono.DSfile.app.AbsResourceFragment browser(FragmentManager fm) {
        // Depth first through the child fragment managers of added fragments; the first visible
        // AbsResourceFragment wins, null when none is found.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof com.zalvono.DSfile.app.AbsResourceFragment && f.isVisible()) {
                return (com.zalvono.DSfile.app.AbsResourceFragment) f;
            }
            if (f.isAdded()) {
                com.zalvono.DSfile.app.AbsResourceFragment found = browser(f.getChildFragmentManager());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The file's option sheet, copy, then the destination picker: the share, the folder, done. */
    private void copyInto(String name, String folder) {
        chooseOption(main, name, app().getString(R.string.copy));
        pickFolders(main, "home", folder);
    }

    /** Drawer, "Tasks". */
    private void openTasks() {
        // The drawer fragment's root view is used as the list; only rows that have a child view
        // are checked, and the last match is kept.
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View child = drawer.getChildAt(i);
            if (child != null && findText(child, app().getString(R.string.tasks)) != null) {
                position = i;
            }
        }
        assertTrue("no Tasks in the drawer", position >= 0);
        // The position is passed as the item id too.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle("the tasks page", () -> tasksPage() != null && taskList() != null);
    }

    private BackgroundTaskFragment tasksPage() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only a resumed BackgroundTaskFragment counts, so a page still being replaced or shown is
        // not read.
        return f instanceof BackgroundTaskFragment && f.isResumed() ? (BackgroundTaskFragment) f : null;
    }

    /** The tasks page's list, or null while it loads or lays out its rows. */
    private ListView taskList() {
        BackgroundTaskFragment page = tasksPage();
        if (page == null) {
            return null;
        }
        Fragment f = page.getChildFragmentManager().findFragmentById(R.id.BGTaskPage_Main);
        ListView list = f != null && f.getView() != null ? findList(f.getView()) : null;
        // only once every row of it is laid out
        return list != null && !list.isLayoutRequested() && list.getAdapter() != null
                && list.getChildCount() == list.getAdapter().getCount() ? list : null;
    }

    private static ListView findList(View view) {
        // Depth first; the first ListView found is returned, null if there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The task row whose title contains the text, or null. */
    private View row(String text) {
        // Matching uses contains, so the first row whose title includes the text is returned, e.g.
        // "Copy a.bin" for a copy row.
        ListView list = taskList();
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.ItemTitle);
            if (title != null && title.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The drawable the row's status icon was made from, or 0. */
    private int icon(String text) {
        View row = row(text);
        if (row == null) {
            return 0;
        }
        ImageView icon = row.findViewById(R.id.ItemTitleImage);
        // A row without a drawable yields 0, the same value as a missing row.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The row's progress in percent, or -1 when it shows none. */
    private int progress(String text) {
        View row = row(text);
        if (row == null) {
            return -1;
        }
        android.widget.ProgressBar bar = row.findViewById(R.id.ItemProgress);
        // A hidden bar gives -1 whatever progress it holds.
        return bar.getVisibility() == View.VISIBLE ? bar.getProgress() : -1;
    }

    private void longPressRow(String text) {
        View row = row(text);
        assertNotNull("no task row " + text, row);
        ListView list = taskList();
        int position = list.getPositionForView(row);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        assertNotNull(listener);
        // The listener is called directly with the row's position and id, then idle lets the
        // action dialog show.
        listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static String title(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        // A missing title becomes "" so the startsWith and equals checks never meet null.
        return title == null ? "" : title.toString();
    }

    /** Waits for the summary notification with these counts of done and failed transfers. */
    private static Notification waitForSummary(String done, String failed) {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        String title = app().getString(R.string.file_transfer_completely).replace("[__COUNTER__]", done);
        // No expected text when nothing failed; Objects.equals then requires the summary to show
        // no text either.
        String text = "0".equals(failed) ? null
                : app().getString(R.string.file_transfer_failed).replace("[__COUNTER__]", failed);
        // A one-element array carries the notification out of the lambda so the caller gets the
        // one that matched.
        Notification[] found = new Notification[1];
        settle("the summary \"" + title + "\", \"" + text + "\"", () -> {
            // The summary is looked up under notification id 2081.
            found[0] = shadowOf(manager).getNotification(2081);
            CharSequence shown = found[0] == null ? null : found[0].extras.getCharSequence(Notification.EXTRA_TEXT);
            return found[0] != null && title.equals(title(found[0]))
                    && java.util.Objects.equals(text, shown == null ? null : shown.toString());
        });
        return found[0];
    }

    /** The intent the notification's tap starts: the main screen's tasks page. */
    private static Intent opensTheTasks(Notification notification) {
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap must start the activity with this action and select_page set to MODE_TASK.
        assertEquals("com.zalvono.dsfile.MAIN", intent.getAction());
        assertEquals(MainActivity.MODE_TASK, intent.getIntExtra("select_page", -1));
        return intent;
    }

    /** The system ended the service; the app is opened again and its tasks page shown. */
    private void restartServiceAndOpenTasks() {
        main.finish();
        closeFinished();
        // Stopping the service stands for the system ending it; the null instance check proves it
        // is gone before the new screen binds a new one.
        app().stopService(new Intent(app(), BackgroundTaskService.class));
        assertNull(BackgroundTaskService.getInstance());
        main = startActivity(new Intent(app(), MainActivity.class));
        waitForText(main, "home");
        openTasks();
    }

    private String serverText(String path) throws Exception {
        // The server file is read back as UTF-8 text.
        return new String(Files.readAllBytes(serverRoot.resolve(path)), StandardCharsets.UTF_8);
    }
}
