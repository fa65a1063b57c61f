package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SearchActivity;
import com.zalvono.DSfile.fragments.ResourceListFragment;
import com.zalvono.DSfile.fragments.SearchImageResultFragment;
import com.zalvono.DSfile.fragments.SearchOptionsFragment;
import com.zalvono.DSfile.fragments.SearchResultFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** Search on the server from a folder's search menu and the option rules it rests on. */
public class SearchTest extends AppTestBase {
    private MainActivity main;
    private SearchActivity search;

    // ---- job ----------------------------------------------------------------------------------

    @Test
    public void searchByNameAndByOptionsThenOpenRenameDeleteAndLeave() throws Exception {
        serverFile("home/report.txt", "r");
        serverFile("home/docs/old-report.md", "o");
        serverFile("home/report.png", "not really a picture");
        serverFile("home/notes.txt", "n");
        serverFile("home/big.bin", mb(1.5));
        serverFile("home/docs/small.bin", "s");
        serverFile("home/huge.bin", mb(3));
        serverFile("home/big.txt", mb(1.5));
        serverFile("photo/report-elsewhere.txt", "e");
        openHome();

        // Advanced search in the options that open with the screen: extension bin, 1 to 2 MB.
        openSearch();
        View options = optionsView();
        chooseFileType(options, app().getString(R.string.extension));
        typeIntoInputText("bin");
        ((EditText) options.findViewById(R.id.search_size_from_content)).setText("1");
        ((EditText) options.findViewById(R.id.search_size_to_content)).setText("2");
        options.findViewById(R.id.btn_done).performClick();
        assertEquals(set("big.bin"), finishedResults());

        // Leaving the screen stops the server's task.
        String taskId = results().getArguments().getString("task_id");
        assertTrue(taskKnown(taskId));
        leaveSearch();
        settle("the task stopped on the server", () -> !taskKnown(taskId));

        // Name search from the search box (the options are cancelled).
        openSearch();
        optionsView().findViewById(R.id.btn_cancel).performClick();
        idle();
        searchBox().setQuery("report", true);
        assertEquals(set("old-report.md", "report.png", "report.txt"), finishedResults());

        // A picture result opens in the search's picture screen; back returns to the results.
        row(results(), "report.png").performClick();
        settle("the picture screen", () -> visible(SearchImageResultFragment.class));
        search.onBackPressed();
        settle("the results again", () -> row(results(), "report.txt") != null);

        // Rename one result and delete another, on the server.
        itemOption(results(), "report.txt", R.string.rename);
        typeIntoInputDialog("summary.txt");
        settle("the rename on the server", () -> Files.exists(serverRoot.resolve("home/summary.txt")));
        assertFalse(Files.exists(serverRoot.resolve("home/report.txt")));
        settle("the new name in the results", () -> row(results(), "summary.txt") != null);
        itemOption(results(), "old-report.md", R.string.delete);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle("the delete on the server", () -> !Files.exists(serverRoot.resolve("home/docs/old-report.md")));
        assertTrue(Files.exists(serverRoot.resolve("home/report.png")));
    }

    @Test
    public void aRotationOnAResultsPictureStartsAgainFromTheFormAndBackLeaves() throws Exception {
        serverFile("home/report.png", "not really a picture");
        openHome();
        openSearch();
        optionsView().findViewById(R.id.btn_cancel).performClick();
        idle();
        searchBox().setQuery("report", true);
        finishedResults();
        row(results(), "report.png").performClick();
        settle("the picture screen", () -> visible(SearchImageResultFragment.class));

        search = recreate(search);
        optionsView();
        assertNull(results());
        leaveSearch();
    }

    // ---- option rules the search rests on ---------------------------------------------------

    @Test
    public void optionsThatCannotMakeASearchShowWhyAndStayOpen() throws Exception {
        serverFile("home/a.txt", "a");
        openHome();
        openSearch();
        View options = optionsView();
        String invalid = app().getString(R.string.some_settings_invalid) + "\n\"";

        // No condition at all.
        refused(options, app().getString(R.string.search_least_one));

        // Sizes the wrong way round.
        ((EditText) options.findViewById(R.id.search_size_from_content)).setText("5");
        ((EditText) options.findViewById(R.id.search_size_to_content)).setText("2");
        refused(options, invalid + app().getString(R.string.size) + "\"");
        ((EditText) options.findViewById(R.id.search_size_from_content)).setText("");
        ((EditText) options.findViewById(R.id.search_size_to_content)).setText("");

        // The extension type with no extension typed.
        chooseFileType(options, app().getString(R.string.extension));
        typeIntoInputText("");
        refused(options, invalid + app().getString(R.string.extension) + "\"");
        chooseFileType(options, app().getString(R.string.extension));
        typeIntoInputText("txt");

        // An owner chosen with no name given.
        String owner = app().getResources().getStringArray(R.array.search_owner_group)[1];
        ((android.widget.Spinner) options.findViewById(R.id.search_owner_spinner)).setSelection(1);
        idle();
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        refused(options, invalid + owner + "\"");
        ((android.widget.Spinner) options.findViewById(R.id.search_owner_spinner)).setSelection(0);
        idle();

        // Valid options, but the server can't be reached.
        server.stop();
        options.findViewById(R.id.btn_done).performClick();
        String failed = app().getString(R.string.error_error_system);
        settle("the error", () -> findInPopups(failed) != null);
        assertNull(results());
        assertNotNull(optionsView());
    }

    @Test
    public void fileTypesSearchFoldersFilesOrAGroupOfExtensions() throws Exception {
        serverFile("home/pics/a.jpg", "a");
        serverFile("home/b.PNG", "b");
        serverFile("home/docs/c.heic", "c");
        serverFile("home/d.txt", "d");
        serverFile("home/e.mp4", "e");
        openHome();
        String[] types = app().getResources().getStringArray(R.array.search_type);

        assertEquals(set("docs", "pics"), searchWith(o -> chooseFileType(o, types[1])));
        assertEquals(set("a.jpg", "b.PNG", "c.heic", "d.txt", "e.mp4"), searchWith(o -> chooseFileType(o, types[2])));
        assertEquals(set("a.jpg", "b.PNG", "c.heic"), searchWith(o -> chooseFileType(o, types[3])));
    }

    @Test
    public void locationAllSharedFoldersSearchesEveryShare() throws Exception {
        serverFile("home/note1.txt", "1");
        serverFile("photo/note2.txt", "2");
        serverFile("public/deep/note3.txt", "3");
        openHome();

        assertEquals(set("note1.txt"), searchWith(o -> keyword(o, "note")));
        assertEquals(set("note1.txt", "note2.txt", "note3.txt"), searchWith(o -> {
            keyword(o, "note");
            o.findViewById(R.id.search_location_image).performClick();
            idle();
            chooseListItem(app().getResources().getStringArray(R.array.search_location)[1]);
        }));
        assertEquals(set("note3.txt"), searchWith(o -> {
            keyword(o, "note");
            o.findViewById(R.id.search_location_image).performClick();
            idle();
            chooseListItem(app().getResources().getStringArray(R.array.search_location)[2]);
            pickFolders(search, "public", "deep");
            assertEquals("/public/deep", ((TextView) o.findViewById(R.id.search_location_content)).getText().toString());
        }));
    }

    @Test
    public void aFromDateAfterTheToDateIsRefused() throws Exception {
        openHome();
        openSearch();
        View options = optionsView();
        TextView from = options.findViewById(R.id.search_date_from_content);
        String today = from.getText().toString();
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DATE, 1);
        String refusedText = app().getString(R.string.error_date_invalid_from_to);

        // In the picker, while the "to" date (today) is on.
        ((android.widget.CheckBox) options.findViewById(R.id.search_date_to_checkBox)).setChecked(true);
        ((android.widget.CheckBox) options.findViewById(R.id.search_date_from_checkBox)).setChecked(true);
        pickFromDate(options, tomorrow);
        assertNotNull(findInPopups(refusedText));
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(today, from.getText().toString());

        // Picked while "to" was off, then "to" turned on: refused on done.
        ((android.widget.CheckBox) options.findViewById(R.id.search_date_to_checkBox)).setChecked(false);
        pickFromDate(options, tomorrow);
        assertFalse(today.equals(from.getText().toString()));
        ((android.widget.CheckBox) options.findViewById(R.id.search_date_to_checkBox)).setChecked(true);
        refused(options, refusedText);
    }

    @Test
    public void dateTypesFilterOnTheirOwnTimeAndTheToDayIsIncluded() throws Exception {
        long old = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
        java.nio.file.Path changed = serverFile("home/changed.txt", "c");
        java.nio.file.Path read = serverFile("home/read.txt", "r");
        Files.setAttribute(changed, "lastAccessTime", java.nio.file.attribute.FileTime.fromMillis(old));
        Files.setLastModifiedTime(read, java.nio.file.attribute.FileTime.fromMillis(old));
        openHome();
        String[] dateTypes = app().getResources().getStringArray(R.array.search_date_type);

        // From today to today (the options' first date type).
        assertEquals(set("changed.txt"), searchWith(o -> {
            ((android.widget.CheckBox) o.findViewById(R.id.search_date_from_checkBox)).setChecked(true);
            ((android.widget.CheckBox) o.findViewById(R.id.search_date_to_checkBox)).setChecked(true);
        }));
        assertEquals(set("read.txt"), searchWith(o -> {
            o.findViewById(R.id.search_date_type_image).performClick();
            idle();
            chooseListItem(dateTypes[2]);
            ((android.widget.CheckBox) o.findViewById(R.id.search_date_from_checkBox)).setChecked(true);
        }));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static String mb(double megabytes) {
        char[] c = new char[(int) (megabytes * 1024 * 1024)];
        Arrays.fill(c, 'x');
        return new String(c);
    }

    /** Logs in and opens the share "home" on the main screen. */
    private void openHome() {
        main = startAndLogIn();
        settle("the shares", () -> row(list(main), "home") != null);
        row(list(main), "home").performClick();
        settle("the share's listing", () -> currentPath(list(main)).startsWith("/home"));
        idleFor(1500);
        settleListing(list(main));
    }

    /** Taps the folder's search menu and follows to the search screen. */
    private void openSearch() {
        shadowOf(main).clickMenuItem(R.id.menu_item_search);
        search = followTo(main, SearchActivity.class);
        idle();
    }

    /** Back from the search screen, which closes it. */
    private void leaveSearch() {
        search.onBackPressed();
        idle();
        assertTrue(search.isFinishing());
        closeFinished();
    }

    /** Whether the server still knows the search task (asked through the app's connection). */
    private static boolean taskKnown(String taskId) {
        try {
            ((WebApiConnectionManager) AbsConnectionManager.getInstance()).listSearchResult(taskId, 0, 1);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Waits until the server reports the search finished and the list shows it; its titles. */
    private TreeSet<String> finishedResults() {
        settle("the search to finish", () -> results() != null && results().GetSearchResult() != null
                && results().GetSearchResult().isFinished()
                && resultTitles().size() == results().GetSearchResult().getResourceItems().size());
        return resultTitles();
    }

    private static TreeSet<String> set(String... titles) {
        return new TreeSet<>(Arrays.asList(titles));
    }

    private boolean visible(Class<? extends Fragment> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    private SearchView searchBox() {
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();
    }

    /** A search from a new search screen with the options set up; its results, then back. */
    private TreeSet<String> searchWith(java.util.function.Consumer<View> setUp) {
        openSearch();
        View options = optionsView();
        setUp.accept(options);
        options.findViewById(R.id.btn_done).performClick();
        TreeSet<String> titles = finishedResults();
        leaveSearch();
        return titles;
    }

    private void pickFromDate(View options, java.util.Calendar date) {
        options.findViewById(R.id.search_date_from_image).performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH),
                date.get(java.util.Calendar.DAY_OF_MONTH));
        clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void keyword(View options, String text) {
        ((EditText) options.findViewById(R.id.search_keyword)).setText(text);
    }

    /** Done on the options shows the message; no search starts and the options stay. */
    private void refused(View options, String message) {
        options.findViewById(R.id.btn_done).performClick();
        idle();
        assertNotNull("no message " + message, findInPopups(message));
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(results());
        assertTrue(optionsView().isShown());
    }

    /** The view of the search options dialog. */
    private View optionsView() {
        Fragment[] found = new Fragment[1];
        settle("the search options", () -> {
            for (Fragment f : search.getSupportFragmentManager().getFragments()) {
                if (f instanceof SearchOptionsFragment && f.getView() != null && f.isAdded()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return found[0].getView();
    }

    private void chooseFileType(View options, String label) {
        options.findViewById(R.id.search_file_type_image).performClick();
        idle();
        chooseListItem(label);
    }

    /** Types into the input_text dialog the options screen opens and confirms. */
    private void typeIntoInputText(String text) {
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SearchResultFragment results() {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchResultFragment && f.isAdded()) {
                return (SearchResultFragment) f;
            }
        }
        return null;
    }

    /** The titles the result list shows. */
    private TreeSet<String> resultTitles() {
        TreeSet<String> titles = new TreeSet<>();
        SearchResultFragment results = results();
        if (results != null && results.getView() != null) {
            View list = results.getView().findViewById(R.id.ResourceList_Main);
            if (list != null) {
                collectTitles(list, titles);
            }
        }
        return titles;
    }

    private static void collectTitles(View view, TreeSet<String> titles) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.ItemTitle) {
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static ResourceListFragment list(androidx.fragment.app.FragmentActivity activity) {
        return find(activity.getSupportFragmentManager());
    }







}
