/*
 * Exercises the app's DocumentsContract provider through the ContentResolver in the way the system
 * file picker calls it. Two logins are saved first, and each becomes a root titled with its
 * account. Document ids are the root's id plus a slash-separated server path, such as root +
 * "/home/a.txt". Every provider call runs through fromPicker on a worker thread, while the test
 * thread keeps polling so the app can still answer. The tests cover roots, listings, reading,
 * writing back, creating, and hiding the roots behind a passcode.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.widget.ListView;

import com.zalvono.DSfile.activities.LoginActivity;
import com.zalvono.DSfile.activities.MainActivity;
import com.zalvono.DSfile.activities.SettingActivity;
import com.zalvono.sylibx.passcode.PassCodeActivity;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The document provider: the server's accounts and files in the system file picker. */
public class DocumentProviderTest extends AppTestBase {
    /**
     * The authority every roots, children and document URI in these tests is built on.
     */
    private static final String AUTHORITY = "com.zalvono.DSfile.document_provider.documents";

    /**
     * From the app's first start: a typed login with auto-login on (so its password is kept), then
     * a login handed over by another app under the second account. Both are saved.
     */
    private MainActivity saveTwoLogins() {
        LoginActivity login = launchApp();
        agreeToPrivacy();
        // Auto-login is switched on before typing the credentials. Without it the password would
        // not be kept and the login would not be saved.
        login.findViewById(R.id.layout_auto_login).performClick();
        typeLogin(login, serverAddress(), ACCOUNT, PASSWORD);
        followTo(login, MainActivity.class);

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The extras carry the address and credentials the way another app would pass them. This
        // produces the second saved login, under the account "guest".
        launch.putExtra("address", serverAddress());
        launch.putExtra("user", "guest");
        launch.putExtra("pass", "guest");
        return followTo(launchApp(launch), MainActivity.class);
    }

    /** Calls the provider as the system does, off the main thread, while the main thread runs. */
    private static <T> T fromPicker(Callable<T> call) throws Exception {
        // When the call throws, task.get() rethrows that exception wrapped in an
        // ExecutionException, so a provider failure fails the test.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitUntil("the provider's answer", task::isDone);
        return task.get();
    }

    private static Cursor query(Uri uri) throws Exception {
        // The Bundle cast selects the ContentResolver.query overload that takes query arguments.
        // With a null projection, every column the provider offers is returned.
        return fromPicker(() -> app().getContentResolver().query(uri, null, (Bundle) null, null));
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        // Reads from the cursor's current position to its end and then closes it, so a cursor
        // passed in here cannot be used again.
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    /** The document id of the root titled with the account. */
    private static String rootOf(String account) throws Exception {
        Cursor roots = query(DocumentsContract.buildRootsUri(AUTHORITY));
        while (roots.moveToNext()) {
            // Roots are matched by their title, the account name, and the first match wins. If no
            // title matches, the loop ends and the AssertionError below is thrown.
            if (account.equals(roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)))) {
                return roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID));
            }
        }
        throw new AssertionError("no root for " + account);
    }

    private static List<String> childNames(String documentId) throws Exception {
        return column(query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, documentId)),
                Document.COLUMN_DISPLAY_NAME);
    }

    private static Uri document(String documentId) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    @Test
    public void theRootsAreTheSavedLogins() throws Exception {
        saveTwoLogins();

        // The expected order has the guest login before the typed account, even though the typed
        // account was saved first.
        assertEquals(List.of("guest", ACCOUNT),
                column(query(DocumentsContract.buildRootsUri(AUTHORITY)), Root.COLUMN_TITLE));
    }

    @Test
    public void aRootListsTheSharesAndAFolderItsFiles() throws Exception {
        serverFile("home/notes/a.txt", "alpha");
        serverFile("home/notes/b.txt", "beta");
        saveTwoLogins();
        String root = rootOf(ACCOUNT);

        // The share names at the root level come from the stub server. The two files written under
        // home/notes appear only one level deeper, under their folder's id.
        assertEquals(List.of("home", "photo", "public"), childNames(root));
        assertEquals(List.of("a.txt", "b.txt"), childNames(root + "/home/notes"));
    }

    @Test
    public void openingADocumentGivesTheServersBytes() throws Exception {
        serverFile("home/a.txt", "alpha");
        saveTwoLogins();
        Uri uri = document(rootOf(ACCOUNT) + "/home/a.txt");

        byte[] read = fromPicker(() -> {
            try (InputStream in = app().getContentResolver().openInputStream(uri)) {
                return in.readAllBytes();
            }
        });
        assertEquals("alpha", new String(read, StandardCharsets.UTF_8));
    }

    @Test
    public void aDocumentWrittenAndClosedIsUploaded() throws Exception {
        serverFile("home/a.txt", "alpha");
        saveTwoLogins();
        Uri uri = document(rootOf(ACCOUNT) + "/home/a.txt");

        // Opening with mode "w" runs on the worker thread. The stream itself is written on the
        // test thread, and closing the descriptor afterwards is what finishes the write.
        ParcelFileDescriptor fd = fromPicker(() -> app().getContentResolver().openFileDescriptor(uri, "w"));
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write("omega".getBytes(StandardCharsets.UTF_8));
        }
        fd.close();

        waitUntil("the upload", () -> {
            try {
                // An IOException while the file is being replaced counts as not finished yet, so
                // polling continues.
                return "omega".equals(Files.readString(serverRoot.resolve("home/a.txt")));
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void aDocumentOpenedForReadWriteAndClosedUnchangedKeepsItsContent() throws Exception {
        Path file = serverFile("home/a.txt", "alpha");
        // The file key records the server file's identity before the document is opened. Comparing
        // it later tells a re-uploaded file apart from the untouched original even when the bytes
        // are identical.
        Object original = Files.readAttributes(file, BasicFileAttributes.class).fileKey();
        saveTwoLogins();
        Uri uri = document(rootOf(ACCOUNT) + "/home/a.txt");

        // The descriptor is opened for read and write and closed at once, without writing
        // anything.
        fromPicker(() -> app().getContentResolver().openFileDescriptor(uri, "rw")).close();

        // the upload puts a new file in place
        waitUntil("the upload", () -> {
            try {
                return !original.equals(Files.readAttributes(file, BasicFileAttributes.class).fileKey());
            } catch (IOException e) {
                return false;
            }
        });
        // The replaced file still holds "alpha", so a read-write open that writes nothing uploads
        // the same content back.
        assertEquals("alpha", Files.readString(file));
    }

    @Test
    public void aDocumentCreatedInARootIsFound() throws Exception {
        saveTwoLogins();
        String root = rootOf(ACCOUNT);

        // createDocument returns the URI of the new document, and that URI is queried directly
        // below.
        Uri created = fromPicker(() -> DocumentsContract.createDocument(app().getContentResolver(),
                document(root), "text/plain", "new.txt"));

        assertEquals(List.of("new.txt"), column(query(created), Document.COLUMN_DISPLAY_NAME));
    }

    @Test
    public void aPasscodeHidesTheRoots() throws Exception {
        MainActivity main = saveTwoLogins();
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // The first drawer entry leads to the settings screen.
        drawer.performItemClick(null, 0, 0);
        SettingActivity settings = followTo(main, SettingActivity.class);
        clickPreference(settings, app().getString(R.string.pref_passcode_lock));
        PassCodeActivity setUp = followTo(settings, PassCodeActivity.class);
        // The same code is entered twice, once to set it and once to confirm it. The screen then
        // finishes, which is checked on the next line.
        for (int i = 0; i < 2; i++) {
            setText(setUp, R.id.passcode_input, "1234");
            setUp.findViewById(R.id.passcode_ok).performClick();
        }
        assertTrue(setUp.isFinishing());

        // Once a passcode is set, the roots query returns no rows, even though both logins are
        // still saved.
        assertEquals(0, query(DocumentsContract.buildRootsUri(AUTHORITY)).getCount());
    }
}
