/*
 * Drives the app's viewers end to end through Robolectric. Tapping a video hands its HTTP stream
 * link and matching subtitle links to an installed external player. An HTML file loads in a
 * WebView, pictures open in a paging gallery, and audio plays through PlaybackService with a
 * notification whose buttons control it. Files are put on the test server, the MIME table is
 * filled, and the user logs in and browses down through TransferTestBase. Each link the app
 * produces is checked by fetching it and comparing its text.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.app.NotificationManager;
import android.os.Parcelable;
import android.webkit.WebView;

import com.zalvono.DSfile.activities.MainActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The viewers: gallery, HTML view, audio player and video streaming. */
public class ViewersTest extends TransferTestBase {

    @Test
    public void aVideoHandsItsStreamLinkAndSubtitlesToTheExternalPlayer() throws Exception {
        serverFile("public/v/movie.mp4", "video bytes");
        serverFile("public/v/movie.srt", "subtitles");
        // other.txt sits beside the video but is no subtitle, so only movie.srt must be attached.
        serverFile("public/v/other.txt", "other");
        knownTypes();
        installPlayer();
        MainActivity main = logInAndBrowse("public", "v");

        waitForText(main, "movie.mp4");
        clickRow(main, "movie.mp4");

        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        assertEquals("video bytes", fetch(view.getData()));
        // subs.name carries the subtitle names and subs the matching URIs, and each URI must serve
        // that subtitle's bytes.
        assertArrayEquals(new String[] {"movie.srt"}, view.getStringArrayExtra("subs.name"));
        Parcelable[] subs = view.getParcelableArrayExtra("subs");
        assertEquals(1, subs.length);
        assertEquals("subtitles", fetch((Uri) subs[0]));
    }

    @Test
    public void onlySubtitleFilesNamedAfterTheVideoGoAlong() throws Exception {
        // A language-tagged .srt and an upper-case .ASS qualify; movie.txt has no subtitle
        // extension and other.srt belongs to another name, so exactly two go along.
        serverFile("public/v/movie.mp4", "video bytes");
        serverFile("public/v/movie.en.srt", "english");
        serverFile("public/v/movie.ASS", "styled");
        serverFile("public/v/movie.txt", "notes");
        serverFile("public/v/other.srt", "other film");
        knownTypes();
        installPlayer();
        MainActivity main = logInAndBrowse("public", "v");

        waitForText(main, "movie.mp4");
        clickRow(main, "movie.mp4");

        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        // Compared as sets, so the order the app lists subtitles in does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("movie.en.srt", "movie.ASS")),
                new java.util.HashSet<>(java.util.Arrays.asList(view.getStringArrayExtra("subs.name"))));
        java.util.Set<String> served = new java.util.HashSet<>();
        for (Parcelable uri : view.getParcelableArrayExtra("subs")) {
            served.add(fetch((Uri) uri));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("english", "styled")), served);
    }

    @Override
    protected void configureServer(stubserver.Settings settings) {
        // Gives every test in this class the HTTPS setting the login in
        // overHttpsAVideoWarnsFirstAndDoNotShowAgainIsKept relies on.
        settings.httpsPort = 0;
    }

    @Test
    public void overHttpsAVideoWarnsFirstAndDoNotShowAgainIsKept() throws Exception {
        serverFile("public/v/movie.mp4", "video bytes");
        knownTypes();
        installPlayer();
        grantStorageAndNotifications();
        MainActivity main = startAndLogInOverHttps();
        waitForText(main, "public");
        clickRow(main, "public");
        waitForText(main, "v");
        clickRow(main, "v");
        waitForText(main, "movie.mp4");
        // The dialog from before the tap is kept so the wait below only accepts a newly shown one.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();

        clickRow(main, "movie.mp4");
        waitUntil("the warning", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) warning.findViewById(R.id.check_no_show)).setChecked(true);
        // Ticking do-not-show and then declining must start no viewer at all.
        clickDialogButton(warning, android.app.Dialog.BUTTON_NEGATIVE);
        assertEquals(null, startedView(main));

        clickRow(main, "movie.mp4");
        Intent view = waitForStarted(main, Intent.ACTION_VIEW);
        // The second tap shows no new dialog, since the latest is still the warning, and the
        // player gets an https link.
        assertEquals(warning, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals("https", view.getData().getScheme());
    }

    /** The next ACTION_VIEW the app started, or null. */
    private Intent startedView(android.app.Activity from) {
        Intent intent;
        // Consumes started intents until an ACTION_VIEW, skipping other launches; if none is
        // found, the queue is left drained.
        while ((intent = nextStartedActivity(from)) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void anHtmlFileShowsInTheWebViewFromItsLink() throws Exception {
        serverFile("public/docs/page.html", "<html><body>hi</body></html>");
        MainActivity main = logInAndBrowse("public", "docs");

        waitForText(main, "page.html");
        clickRow(main, "page.html");

        // One-element array so the lambda can keep the WebView it finds for use after the wait.
        WebView[] web = new WebView[1];
        waitUntil("the web view", () -> (web[0] = (WebView) findVisible(main.getWindow().getDecorView(),
                view -> view instanceof WebView && view.isShown())) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null);
        // The URL the WebView loaded must itself serve the page's bytes unchanged.
        assertEquals("<html><body>hi</body></html>", fetch(Uri.parse(shadowOf(web[0]).getLastLoadedUrl())));
    }

    @Test
    public void tappingAPictureOpensTheGalleryOnItAndSwipingLoadsTheNext() throws Exception {
        picture("public/pics/a.jpg", java.awt.Color.RED);
        picture("public/pics/b.jpg", java.awt.Color.GREEN);
        picture("public/pics/c.jpg", java.awt.Color.BLUE);
        // The text file must not join the gallery, so its adapter is expected to hold exactly 3
        // pages.
        serverFile("public/pics/notes.txt", "not a picture");
        knownTypes();
        MainActivity main = logInAndBrowse("public", "pics");

        waitForText(main, "a.jpg");
        clickRow(main, "a.jpg");

        androidx.viewpager.widget.ViewPager[] pager = new androidx.viewpager.widget.ViewPager[1];
        waitUntil("the gallery", () -> (pager[0] = main.findViewById(R.id.view_pager)) != null
                && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 3);
        assertEquals(0, pager[0].getCurrentItem());
        waitUntil("the tapped picture", () -> shownPicture(pager[0], 0) != null);

        // Setting the current item plays the swipe; the next page's picture must then finish
        // loading.
        pager[0].setCurrentItem(1);
        waitUntil("the next picture", () -> shownPicture(pager[0], 1) != null);
        assertEquals(1, pager[0].getCurrentItem());
    }

    @Test
    public void anAudioFilePlaysThroughThePlaybackServiceWithItsNotification() throws Exception {
        playSong();

        // Time must pass for the player to prepare; exactly one data source served the song's
        // bytes.
        waitWhileTimePasses("the song to play", () -> states.contains(PlaybackService.NOTIFY_IS_PLAYING));
        assertEquals(1, played.size());
        assertEquals("song.mp3", String.valueOf(playerNotification().tickerText));
    }

    @Test
    public void theNotificationsButtonsPauseAndStopThePlayer() throws Exception {
        playSong();
        waitWhileTimePasses("the song to play", () -> states.contains(PlaybackService.NOTIFY_IS_PLAYING));
        // While playing, the notification's play button shows the pause image; tapping it must
        // swap in the play image.
        waitWhileTimePasses("the pause button", () -> playButtonImage() == R.drawable.player_btn_pause);

        tapInNotification(R.id.PlayerPanel_PlayButton);
        waitWhileTimePasses("the play button", () -> playButtonImage() == R.drawable.player_btn_play);

        // Stop ends playback with the complete broadcast and removes the notification.
        tapInNotification(R.id.PlayerPanel_StopButton);
        waitWhileTimePasses("the end of playback", () -> states.contains(PlaybackService.NOTIFY_PLAYBACK_COMPLETE));
        assertEquals(null, playerNotification());
    }

    @Test
    public void aStreamThatFailsToOpenIsTriedFiveTimesThenReportedAndItsNotificationGoes() throws Exception {
        // A preparation delay of -1 keeps every player in PREPARING, so the test itself fails each
        // attempt.
        preparing = -1;
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Collects every MediaPlayer the app creates, retries included; the copy-on-write list
        // lets the loop below iterate while players are added.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        playSong();

        int[] failures = new int[1];
        // Each pass reports an I/O error for each player still preparing; five failures are
        // expected before NOTIFY_PLAY_FAILED arrives.
        waitWhileTimePasses("the failure", () -> {
            for (org.robolectric.shadows.ShadowMediaPlayer player : players) {
                if (player.getState() == org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING) {
                    failures[0]++;
                    // the device's player cannot read the stream
                    player.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                            android.media.MediaPlayer.MEDIA_ERROR_IO);
                }
            }
            return states.contains(PlaybackService.NOTIFY_PLAY_FAILED);
        });
        assertEquals(5, failures[0]);
        // The toast joins the failure text and the stream URL recorded in played.
        assertEquals(app().getString(R.string.playback_failed) + " " + played.get(0),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, playerNotification());
    }

    /** How long the device's player takes to prepare a stream; -1: it never finishes. */
    private int preparing = 0;
    /**
     * URLs given to the player that served the song; copy-on-write because the provider callback
     * adds to it while waits read it.
     */
    private final java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Broadcast actions in arrival order, filled by the receiver while the test's waits read the
     * list.
     */
    private final java.util.List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** From the app's start, taps song.mp3 on the stand-in; the device plays what its link serves. */
    private MainActivity playSong() throws Exception {
        serverFile("public/music/song.mp3", "audio bytes");
        knownTypes();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The player's data source is read by reflection and fetched; only a source serving
            // the song's bytes gets MediaInfo, any other gets null.
            String url = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
            try {
                if ("audio bytes".equals(fetch(Uri.parse(url)))) {
                    played.add(url);
                    // A 60000 ms track whose preparation takes the delay in preparing.
                    return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, preparing);
                }
            } catch (Exception e) {
                // not a stream of the stand-in
            }
            return null;
        });
        android.content.IntentFilter filter = new android.content.IntentFilter(PlaybackService.NOTIFY_IS_PLAYING);
        filter.addAction(PlaybackService.NOTIFY_PLAYBACK_COMPLETE);
        filter.addAction(PlaybackService.NOTIFY_PLAY_FAILED);
        // Registered before the tap so no playback broadcast is missed; TransferTestBase's rule
        // drops the manager after the test.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        states.add(intent.getAction());
                    }
                }, filter);
        MainActivity main = logInAndBrowse("public", "music");
        waitForText(main, "song.mp3");
        clickRow(main, "song.mp3");
        return main;
    }

    private static android.app.Notification playerNotification() {
        // Null once the player's notification is cancelled, which the stop and failure tests
        // assert.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(82);
    }

    private static android.view.View notificationPanel() {
        // The notification's RemoteViews are inflated into a throwaway parent so their views can
        // be read and clicked.
        return playerNotification().contentView.apply(app(), new android.widget.FrameLayout(app()));
    }

    private static int playButtonImage() {
        android.app.Notification shown = playerNotification();
        if (shown == null) {
            return 0;
        }
        android.widget.ImageView button = notificationPanel().findViewById(R.id.PlayerPanel_PlayButton);
        // The resource the image was made from tells play from pause; 0 means no notification or
        // no image.
        return button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void tapInNotification(int id) {
        notificationPanel().findViewById(id).performClick();
        idle();
    }

    /** The picture shown on the pager's page at the position, or null while it loads. */
    private static android.graphics.drawable.Drawable shownPicture(androidx.viewpager.widget.ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            androidx.viewpager.widget.ViewPager.LayoutParams params = (androidx.viewpager.widget.ViewPager.LayoutParams) page.getLayoutParams();
            android.widget.ImageView photo = page.findViewById(R.id.ivt_photo);
            // A page's position comes from its left edge: in a pager 1080 wide, a page at left
            // 1080 is position 1. Decor views are skipped, and max(1, …) avoids dividing by a zero
            // width before layout.
            if (!params.isDecor && photo != null && Math.round(page.getLeft() / (float) Math.max(1, pager.getWidth())) == position) {
                return photo.getDrawable();
            }
        }
        return null;
    }

    /** A small JPEG of one colour on the stand-in. */
    private void picture(String path, java.awt.Color colour) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        java.nio.file.Path file = serverRoot.resolve(path);
        java.nio.file.Files.createDirectories(file.getParent());
        // Written as a JPEG under the server's root, so the server lists it like any other file.
        javax.imageio.ImageIO.write(image, "jpg", file.toFile());
    }

    /** The device's table of file types, which Robolectric leaves empty. */
    private static void knownTypes() {
        // Only the extensions these tests tap are mapped; srt, ASS and txt get no entry here.
        org.robolectric.shadows.ShadowMimeTypeMap types = shadowOf(android.webkit.MimeTypeMap.getSingleton());
        types.addExtensionMimeTypeMapping("mp4", "video/mp4");
        types.addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        types.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        types.addExtensionMimeTypeMapping("html", "text/html");
    }

    /** Installs a player app that takes video streams over http. */
    private static void installPlayer() {
        android.content.ComponentName player = new android.content.ComponentName("com.example.player", "com.example.player.Play");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(player);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only http and https links of a video type match, so this player is offered for stream
        // links alone.
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            filter.addDataType("video/*");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    private static String fetch(Uri uri) throws Exception {
        // Opens the link with java.net outside the app, so the check shows the link itself serves
        // the bytes.
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
