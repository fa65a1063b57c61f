/*
 * Drives the Web API connection manager against a local storage server on loopback, started fresh
 * for each test over a temporary folder tree. setUp builds the tree before any server exists. Each
 * test calls startServer, which can lower the API versions the server offers, and then newManager
 * and login. tearDown stops whatever server mServer still holds and deletes the tree
 * deepest-first. Every check goes through the manager's own calls (login, listings, capability
 * checks, makeDir, the cookie session), so results come back as RemoteList values or as the app's
 * exceptions.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.sylib.data.SynoURL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.Settings;
import stubserver.StorageServer;

/**
 * The Web API connection manager, made as the app makes it, against the storage server's
 * stand-in (stubs/server) on loopback: login, listing, the login error, and the rules the calls
 * rest on (version negotiation, v1 escaping, error mapping, the cookie session).
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiConnectionManagerTest {

    /**
     * Folder name holding a comma and a backslash; the escaping test lists it and expects its
     * child's href back unchanged at list versions 1 and 2.
     */
    private static final String ODD_FOLDER = "a,b\\c";

    /**
     * Temporary root the server serves; made anew in setUp and deleted in tearDown, so no files
     * carry over between tests.
     */
    private Path mRoot;
    /**
     * Server of the running test, null until startServer; tests that stop their last server
     * themselves set it back to null so tearDown skips it.
     */
    private StorageServer mServer;

    @Before
    public void setUp() throws Exception {
        mRoot = Files.createTempDirectory("stubserver-root");
        Files.createDirectories(mRoot.resolve("home/docs"));
        Files.write(mRoot.resolve("home/docs/notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        Files.write(mRoot.resolve("home/docs/todo.txt"), "todo".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(mRoot.resolve("home").resolve(ODD_FOLDER));
        Files.write(mRoot.resolve("home").resolve(ODD_FOLDER).resolve("inside.txt"), "x".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws IOException {
        if (mServer != null) {
            mServer.stop();
        }
        // Files.walk yields each folder before its contents; reverse order puts every child ahead
        // of its parent, so each directory is already empty when its delete runs.
        try (Stream<Path> walk = Files.walk(mRoot)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Default settings on the temp root; a non-null map raises or lowers the highest version the
     * server advertises per API name, e.g. {"SYNO.FileStation.List": 1} forces version-1 listing.
     */
    private void startServer(Map<String, Integer> apiMaxVersions) throws IOException {
        Settings settings = Settings.defaults(mRoot);
        if (apiMaxVersions != null) {
            settings.apiMaxVersions.putAll(apiMaxVersions);
        }
        mServer = StorageServer.start(settings);
    }

    private LoginData loginData(String account, String password) {
        // Both the URL and the typed address carry the port the server actually bound, over plain
        // HTTP.
        String address = "127.0.0.1:" + mServer.httpPort();
        LoginData data = new LoginData();
        data.setUrl(SynoURL.composeValidURL(address, false, 5000, 5001).getURL());
        data.setUserInputAddress(address);
        data.setIsHttps(false);
        data.setAccount(account);
        data.setPassword(password);
        return data;
    }

    private static WebApiConnectionManager newManager() {
        // Made by the same factory the app uses; the cast relies on WEB_API yielding the
        // WebApiConnectionManager subtype.
        return (WebApiConnectionManager) AbsConnectionManager.createNewInstance(AbsConnectionManager.WEB_API);
    }

    /** A new process: the cache manager, and the listings it keeps in memory, start anew. */
    private static void newProcess() throws ReflectiveOperationException {
        // Clearing the static singleton by reflection makes the next CacheManager use start with
        // nothing in memory.
        TransferTestBase.staticField(CacheManager.class, "sInstance").set(null, null);
    }

    /**
     * Keeps list order, so comparing against a List also checks the sort.
     */
    private static List<String> hrefs(RemoteList list) {
        List<String> hrefs = new ArrayList<>();
        for (ResourceItem item : list.getResourceItems()) {
            hrefs.add(item.getHref());
        }
        return hrefs;
    }

    @Test
    public void logsInAndListsTheSharesAndAFolder() throws Exception {
        startServer(null);
        WebApiConnectionManager cm = newManager();

        cm.login(loginData("admin", "admin"));

        assertTrue(cm.isLogin());
        // Shares from / sorted by name ascending; exactly these three, in this order.
        List<String> shares = hrefs(cm.parseResourceItems(cm.listPathFolders("/", 0, 1000, "name", "asc")));
        assertEquals(List.of("/home", "/photo", "/public"), shares);

        // FORCE_MODE takes the listing from the server; the total must equal the two files, and
        // the title is the bare file name, not the path.
        RemoteList docs = cm.listPathItems(CacheFileManager.EnumMode.FORCE_MODE, "/home/docs", 0, 1000,
                RemoteFileSortType.NAME, FileSortOrder.ASC);
        assertEquals(List.of("/home/docs/notes.txt", "/home/docs/todo.txt"), hrefs(docs));
        assertEquals(2, docs.getTotal());
        assertEquals("notes.txt", docs.getResourceItems().get(0).getTitle());
    }

    @Test
    public void aRefreshedListingIsWhatTheCacheGivesAfterTheProcessEnds() throws Exception {
        startServer(null);
        // Reset before the first listing too, so nothing left in memory by an earlier test is what
        // the cache returns.
        newProcess();
        WebApiConnectionManager cm = newManager();
        cm.login(loginData("admin", "admin"));
        cm.listPathItems(CacheFileManager.EnumMode.FORCE_MODE, "/home/docs", 0, 1000,
                RemoteFileSortType.NAME, FileSortOrder.ASC);
        // The file is added between two forced listings; the cache must later give the second one,
        // where new.txt sorts first by name.
        Files.write(mRoot.resolve("home/docs/new.txt"), "new".getBytes(StandardCharsets.UTF_8));
        cm.listPathItems(CacheFileManager.EnumMode.FORCE_MODE, "/home/docs", 0, 1000,
                RemoteFileSortType.NAME, FileSortOrder.ASC);

        // The listings kept in memory go with the process; the cache files stay.
        newProcess();
        // CACHE_MODE reads only what was stored, so seeing new.txt shows the refreshed listing
        // replaced the first one.
        RemoteList cached = cm.listPathItems(CacheFileManager.EnumMode.CACHE_MODE, "/home/docs", 0, 1000,
                RemoteFileSortType.NAME, FileSortOrder.ASC);
        assertEquals(List.of("/home/docs/new.txt", "/home/docs/notes.txt", "/home/docs/todo.txt"), hrefs(cached));
    }

    @Test
    public void aWrongPasswordEndsInTheAppsLoginError() throws Exception {
        startServer(null);
        WebApiConnectionManager cm = newManager();

        // fail() runs only if login returns; its AssertionError is not a WebApiLoginException, so
        // the catch does not swallow it.
        try {
            cm.login(loginData("admin", "wrong"));
            fail("login with a wrong password succeeded");
        } catch (WebApiLoginException e) {
            assertEquals(WebApiLoginException.WEBAPI_AUTH_ERR_ACC_PASS_ERR, e.getErrorCode());
            assertEquals(App.getContext().getString(R.string.login_error_account), e.getErrorString(false, true));
        }
        // A rejected login leaves the manager logged out.
        assertFalse(cm.isLogin());
    }

    @Test
    public void theHighestVersionBothSidesSpeakIsUsed() throws Exception {
        startServer(null);
        WebApiConnectionManager cm = newManager();
        cm.login(loginData("admin", "admin"));
        // Auth up to 7 on the server, the client speaks up to 6; sharing 3; download 2; upload 3;
        // thumbnails 2.
        assertTrue(cm.canSupportTrustDevice());
        assertTrue(cm.supportNewShare());
        assertFalse(cm.supportDownloadLink());
        assertTrue(cm.isSupportUploadRename());
        assertTrue(cm.getThumbUrl("/home/docs/a.jpg", Thumbnail.THUMB_SMALL).contains("&version=2&"));
        // Stopped here because the next startServer replaces mServer, and tearDown stops only the
        // last one.
        mServer.stop();

        // Each override lowers that API's highest version on the server; a new manager logs in
        // again so its capabilities come from this server.
        startServer(Map.of("SYNO.API.Auth", 5, "SYNO.FileStation.Sharing", 2,
                "SYNO.FileStation.Download", 1, "SYNO.FileStation.Upload", 2, "SYNO.FileStation.Thumb", 4));
        cm = newManager();
        cm.login(loginData("admin", "admin"));
        // Auth 5 (no trusted devices); no client version of sharing at or below 2, so version 1;
        // thumbnails: the client's highest (3), not the server's 4.
        assertFalse(cm.canSupportTrustDevice());
        assertFalse(cm.supportNewShare());
        assertTrue(cm.supportDownloadLink());
        assertFalse(cm.isSupportUploadRename());
        assertTrue(cm.getThumbUrl("/home/docs/a.jpg", Thumbnail.THUMB_SMALL).contains("&version=3&"));
    }

    @Test
    public void aPathWithCommaAndBackslashIsEscapedAtVersionOneOnly() throws Exception {
        String odd = "/home/" + ODD_FOLDER;
        // Each pass starts a server whose list API goes up to that version; both passes must
        // return the same href for the odd folder's file.
        for (int listVersion : new int[]{1, 2}) {
            startServer(Map.of("SYNO.FileStation.List", listVersion));
            WebApiConnectionManager cm = newManager();
            cm.login(loginData("admin", "admin"));

            RemoteList list = cm.parseResourceItems(cm.listPathFolders(odd, 0, 1000, "name", "asc"));

            assertEquals("version " + listVersion, List.of(odd + "/inside.txt"), hrefs(list));
            mServer.stop();
            // Nulling it keeps tearDown from stopping a server the loop already stopped.
            mServer = null;
        }
    }

    @Test
    public void serverErrorsMapToTheAppsErrorCodes() throws Exception {
        startServer(null);
        WebApiConnectionManager cm = newManager();
        cm.login(loginData("admin", "admin"));

        try {
            // A missing folder must raise FileStationWebApiException whose status code maps to
            // not-found and whose text is the app's no-path string.
            cm.parseResourceItems(cm.listPathFolders("/home/missing", 0, 1000, "name", "asc"));
            fail("listing a missing folder succeeded");
        } catch (FileStationWebApiException e) {
            assertEquals(WebApiErrorCode.WEBFMERR_NOT_FOUND, WebApiErrorCode.getStatusCodeMap().get(e.getStatusCode()));
            assertEquals(App.getContext().getString(R.string.error_no_path), e.getErrorString());
        }

        // A create-folder failure (1100) is reported by its detailed error.
        try {
            cm.makeDir("/home/missing", "new");
            fail("creating a folder in a missing folder succeeded");
        } catch (FileStationWebApiException e) {
            // Compared through getErrorCode, not through the mapped status code the other two
            // cases use.
            assertEquals(WebApiErrorCode.WEBFMERR_NOT_FOUND.getStatusCode(), e.getErrorCode());
        }
        try {
            cm.makeDir("/home", "docs");
            fail("creating an existing folder succeeded");
        } catch (FileStationWebApiException e) {
            // docs already exists under /home from setUp, so the clash maps to file-exists.
            assertEquals(WebApiErrorCode.WEBFMERR_FILE_EXISTS, WebApiErrorCode.getStatusCodeMap().get(e.getStatusCode()));
        }
    }

    @Test
    public void theCookieSessionIsKeptForTheNextStartAndEndedByLogout() throws Exception {
        startServer(null);
        WebApiConnectionManager first = newManager();
        first.login(loginData("admin", "admin"));
        // Session id from the cookie after a password login; it must be non-empty for a later
        // manager to reuse it.
        String sid = first.getSessionIdFromCookie();
        assertFalse(sid.isEmpty());

        // A new manager (as after a restart) with a wrong password still gets in: the stored
        // session is checked first and is valid, so no password is sent.
        WebApiConnectionManager second = newManager();
        second.login(loginData("admin", "wrong"), true);
        // The same id shows the stored session was reused rather than a new one opened.
        assertEquals(sid, second.getSessionIdFromCookie());
        // A listing works under the reused session: the three shares at /.
        assertEquals(3, second.parseResourceItems(second.listPathFolders("/", 0, 1000, "name", "asc")).getTotal());

        // logout ends the session on the server, so the next manager cannot reuse it.
        second.logout();

        WebApiConnectionManager third = newManager();
        try {
            // With the stored session no longer valid, the wrong password is what gets checked and
            // rejected.
            third.login(loginData("admin", "wrong"), true);
            fail("the session survived logout");
        } catch (WebApiLoginException e) {
            assertEquals(WebApiLoginException.WEBAPI_AUTH_ERR_ACC_PASS_ERR, e.getErrorCode());
        }
        // Whatever cookie the failed login leaves is not the old session.
        assertNotEquals(sid, third.getSessionIdFromCookie());
    }
}
