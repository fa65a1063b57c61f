/*
 * Plays one file path at a time through a single static StreamingMediaPlayer and reports its state
 * to the rest of the app through local broadcasts and an ongoing notification. A new path from
 * setSongPath is opened 100 ms later on MediaPlayerHandler, which also runs fade-in, retries,
 * reopen and polling steps one at a time on the thread that created the service. play() must win
 * audio focus, then either starts the prepared player or schedules another open. openTimeout
 * retries the open and then reports failure. DelayStopHandler stops the service 60 s after the
 * last idle point unless it is playing, bound, waiting to resume after a focus loss, or has a
 * track end queued.
 */
package com.zalvono.DSfile;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.StreamingMediaPlayer;
import com.zalvono.lib.util.Utilities;

import java.lang.ref.WeakReference;

public class PlaybackService extends Service {
    /**
     * Static, so one player serves any instance; onCreate builds it only when null, openCurrent
     * replaces it, and onDestroy releases it and sets it to null.
     */
    private static StreamingMediaPlayer mPlayer;

    private AudioManager mAudioManager = null;
    /**
     * An empty string means no file; isSongAvailable then reports false and notifyChange sends
     * nothing.
     */
    private String mFileToPlay = "";
    /**
     * Counts failed open timeouts for the current path; it is reset by setSongPath and after a
     * failure is reported.
     */
    private int mRetryCounter = 0;
    private static final int PLAYBACK_RETRY_TIMES = 5;

    private static final int NOTIFY_ID = 82;
    private static final String FAILED_FILE_TITLE = "filetitle";
    /**
     * Milliseconds (60 s) that DelayStopHandler waits before checking whether the service may
     * stop.
     */
    private static final int IDLE_DELAY = 60000;

    public static final String NOTIFY_IS_PLAYING = "com.zalvono.dsfile.isplaying";
    public static final String NOTIFY_PREPARE_CHANGED = "com.zalvono.dsfile.preparechanged";
    public static final String NOTIFY_BUFFERING_CHANGED = "com.zalvono.dsfile.bufferingchanged";
    public static final String NOTIFY_PLAY_FAILED = "com.zalvono.dsfile.playfailed";
    public static final String NOTIFY_PLAYBACK_COMPLETE = "com.zalvono.dsfile.playbackcomplete";
    public static final String NOTIFY_PLAYSTATE_CHANGED = "com.zalvono.dsfile.playstatechanged";

    public static final String PLAY_KEY_ACTION = "com.zalvono.dsfile.action";
    public static final String PLAY_CONTROL_PLAY = "com.zalvono.dsfile.play";
    public static final String PLAY_CONTROL_PAUSE = "com.zalvono.dsfile.pause";
    public static final String PLAY_CONTROL_STOP = "com.zalvono.dsfile.stop";

    /**
     * Message "what" codes that MediaPlayerHandler switches on; the player is given the same
     * handler, so each value must stay distinct.
     */
    public static final int FADEIN = 4;
    public static final int TRACK_ENDED = 1;
    public static final int RELEASE_WAKELOCK = 2;
    public static final int SERVER_DIED = 3;
    public static final int PLAY_REOPEN = 5;
    public static final int PLAY_NEXT = 6;
    public static final int OPEN_CURRENT = 7;
    public static final int OPEN_FAILED_MSG = 8;
    public static final int START_PLAYING = 9;
    public static final int OPEN_TIMEOUT = 10;
    public static final int BUFFERING_CHANGED = 11;
    public static final int PREPARE_CHANGED = 12;
    public static final int SONG_IS_PLAYING = 13;
    public static final int CERTIFICATE_ERROR = 14;

    /**
     * Holds the latest start id for stopSelf(int), which stops the service only if no newer start
     * came in; stopSelf(-1) acts like stopSelf().
     */
    private int mServiceStartId = -1;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; while true the idle check never stops
     * the service.
     */
    private boolean mServiceInUse = false;
    /**
     * Records that a transient focus loss paused playback, so regaining focus resumes it and the
     * idle check keeps the service alive.
     */
    private boolean mResumeAfterCall = false;
    /**
     * True from a successful start until pause, stop or a failed open; it drives SONG_IS_PLAYING
     * polling and the notification's play or pause button.
     */
    private boolean mWasPlaying = false;
    /**
     * When true, a final open failure is not reported with a toast or a failure broadcast.
     */
    private boolean mQuietMode = false;
    /**
     * Start offset passed to mPlayer.start; it is 0 at first and pause sets it to -1, which no
     * other line in this class changes.
     */
    private int mPreSeekTime = 0;

    /**
     * The handler binds to the looper of the thread that constructs the service, so player
     * callbacks and scheduled steps run there one after another.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    /**
     * Holds the service weakly, so delayed messages still queued cannot keep a destroyed service
     * in memory; each message is dropped once the service has been collected.
     */
    private static class MediaPlayerHandler extends Handler {
        private final WeakReference<PlaybackService> mService;

        public MediaPlayerHandler(PlaybackService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = mService.get();
            if ( null == service ) {
                return;
            }

            switch (msg.what){
                // Starts at volume 0 and re-posts itself every 10 ms until the player reports
                // playing. Then it restores full volume. If play() can only schedule a reopen, the
                // fade-in ends here and the reopen is left to run.
                case FADEIN:
                    if (!service.isPlaying()){
                        if (!mPlayer.isInitialized() && !mPlayer.isEnd()) {
                            service.play();
                            break;
                        }
                        mPlayer.setVolume(0f);
                        service.play();
                        sendEmptyMessageDelayed(FADEIN, 10);
                    } else {
                        mPlayer.setVolume(1f);
                    }
                    break;
                // Restarts the idle timer, then next() broadcasts completion.
                case TRACK_ENDED:
                    service.gotoIdleState();
                    service.next();
                    break;

                // After a player failure, a track that was playing is treated as finished;
                // otherwise the current path is reopened after 100 ms.
                case SERVER_DIED:
                    if (service.mWasPlaying) {
                        service.mWasPlaying = false;
                        service.next();
                    } else {
                        removeMessages(OPEN_CURRENT);
                        sendEmptyMessageDelayed(OPEN_CURRENT, 100);
                    }
                    break;

                // Stops without a completion broadcast so the notification stays, then reopens the
                // same path; openTimeout uses this for each retry.
                case PLAY_REOPEN:
                    service.stop(false);
                    removeMessages(OPEN_CURRENT);
                    sendEmptyMessageDelayed(OPEN_CURRENT, 100);
                    break;

                case PLAY_NEXT:
                    service.next();
                    break;

                case OPEN_TIMEOUT:
                    service.openTimeout();
                    break;

                case START_PLAYING:
                    service.play();
                    break;

                case OPEN_CURRENT:
                    service.openCurrent();
                    break;

                // The file path comes from the Bundle that openTimeout attaches; the failure
                // broadcast also gives up focus and removes the notification.
                case OPEN_FAILED_MSG:
                    Toast.makeText(
                            service,
                            service.getResources().getString(R.string.playback_failed) + " " + msg.getData()
                                    .getString(FAILED_FILE_TITLE), Toast.LENGTH_LONG).show();
                    service.notifyChange(NOTIFY_PLAY_FAILED);
                    break;

                case BUFFERING_CHANGED:
                    service.notifyChange(NOTIFY_BUFFERING_CHANGED);
                    break;

                case RELEASE_WAKELOCK:
                    service.mWakeLock.acquire(30000);
                    service.mWakeLock.release();
                    break;

                // Refreshes the notification only while the player is not yet initialized.
                case PREPARE_CHANGED:
                    if(mPlayer != null && !mPlayer.isInitialized()) {
                        service.notifyChange(NOTIFY_PREPARE_CHANGED);
                    }
                    break;

                // Repeats every 500 ms while playing or paused; removing the pending copy first
                // keeps at most one queued, and next() ends the loop.
                case SONG_IS_PLAYING:
                    if(service.mWasPlaying || service.isPause()) {
                        service.notifyChange(NOTIFY_IS_PLAYING);
                        removeMessages(SONG_IS_PLAYING);
                        sendEmptyMessageDelayed(SONG_IS_PLAYING, 500);
                    }
                    break;

                // Shows an SSL error toast, then follows the same failure path as OPEN_FAILED_MSG.
                case CERTIFICATE_ERROR:
                    Toast.makeText(
                            service,
                            R.string.error_ssl, Toast.LENGTH_LONG).show();
                    service.notifyChange(NOTIFY_PLAY_FAILED);
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mDelayedStopHandler = new DelayStopHandler(this);

    /**
     * Triggers stopping the service.
     */
    private static class DelayStopHandler extends Handler {
        private WeakReference<PlaybackService> mService;

        public DelayStopHandler(PlaybackService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = mService.get();
            if ( null == service ) {
                return;
            }

            // Stops only when nothing is playing, no focus resume is pending, no client is bound
            // and no TRACK_ENDED is queued; otherwise it does nothing until gotoIdleState or
            // onStartCommand schedules the check again.
            if (!service.isPlaying() && !service.mResumeAfterCall && !service.mServiceInUse
                && !service.mMediaPlayerHandler.hasMessages(TRACK_ENDED)) {
                service.stopSelf(service.mServiceStartId);
            }
        }
    }

    /**
     * Request Audio Focus
     * @return True if play() should continue, false otherwise
     */
    private boolean requestFocus() {
        // Asks for lasting focus on the music stream; any answer other than granted makes play()
        // pause instead.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        // Remembers to resume if playback was running or already marked for resuming, and only
        // while a path is set.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        mResumeAfterCall = (isPlaying() || mResumeAfterCall) && isSongAvailable();
                        pause();
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            // Resumes with a fade-in only if the transient loss interrupted playback.
            if(mResumeAfterCall) {
                startAndFadeIn();
                mResumeAfterCall = false;
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
                        // A permanent loss cancels any pending resume, gives up focus and stops
                        // with a completion broadcast.
                        mResumeAfterCall = false;
                        mAudioManager.abandonAudioFocus(this);
            stop();
            break;
        }
        }
    };

    private void startAndFadeIn(){
        // Fade-in begins 10 ms later on MediaPlayerHandler rather than immediately.
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
    }

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Reuses a player that already exists, because the field is static.
        if ( null == mPlayer ) {
            mPlayer = new StreamingMediaPlayer(this, mMediaPlayerHandler, Utilities.isSupportSeek());
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so a single release undoes any number of acquires.
        mWakeLock.setReferenceCounted(false);

        // Schedules the first idle check, so a service that is never started or bound stops after
        // 60 s.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        mNotificationManager = getSystemService(NotificationManager.class);
    }

    @Override
    public void onDestroy() {
        if (isPlaying()) {
            Log.e("PlaybackService", "Service being destroyed while still playing.");
        }
        // Broadcasts completion and drops the notification only if the player is not idle and a
        // path is set.
        stop(true);
        if(mWakeLock != null) {
            mWakeLock.release();
        }
        // Clears pending player steps before release, so none of them runs against the released
        // player.
        mMediaPlayerHandler.removeCallbacksAndMessages(null);
        mPlayer.release();
        mPlayer = null;

        super.onDestroy();
    }

    private PowerManager.WakeLock mWakeLock;

    /**
     * In-process binder that hands clients this service object directly.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    private IBinder mPlaybackBinder = new PlaybackBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client cancels any pending idle stop.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        return mPlaybackBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        // Each start command restarts the 60 s idle timer.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        // A null intent or an unknown action only refreshes the idle timer; the three control
        // actions come from the notification buttons.
        if(intent != null){
            String action = intent.getAction();
            if(PLAY_CONTROL_PLAY.equals(action)){
                play();
            } else if (PLAY_CONTROL_PAUSE.equals(action)){
                pause();
            } else if (PLAY_CONTROL_STOP.equals(action)){
                stop();
            }
        }
        // The service is not recreated after its process is killed unless a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        // Stops right away if idle, instead of waiting for the delayed check.
        if (!isPlaying() && !mResumeAfterCall) {
            stopSelf(mServiceStartId);
        }
        return true;
    }

    public boolean isServiceInUse() {
        return mServiceInUse;
    }

    private void notifyChange(String what) {
        // With no path set, the broadcast and the notification update are both skipped.
        if(!isSongAvailable()) {
            return;
        }
        Intent intent = new Intent(what);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Completion and failure give up focus and remove the notification; prepare and is-playing
        // rebuild it; a play-state change is only broadcast.
        if(NOTIFY_PLAYBACK_COMPLETE.equals(what) || NOTIFY_PLAY_FAILED.equals(what)) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
            cancelNotification();
        } else if(NOTIFY_PREPARE_CHANGED.equals(what) || NOTIFY_IS_PLAYING.equals(what)){
            createNotification();
        }
    }

    /**
     *  change file path and save to mFileToPlay; an empty path stops playback
     *
     * @param path file to play
     */
    public void setSongPath(String path) {
        // The path must not be null, since length() is called on it.
        if(path.length() == 0){
            stop(true);
        } else {
            mFileToPlay = path;
            mRetryCounter = 0;
            // Dropping a pending open before scheduling a new one means rapid calls open only the
            // last path, 100 ms after the final call.
            mMediaPlayerHandler.removeMessages(OPEN_CURRENT);
            mMediaPlayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
        }
    }

    private void openTimeout(){
        // A timeout that arrives after the player has initialized is ignored.
        if(mPlayer.isInitialized()) {
            return;
        }
        gotoIdleState();
        // Pre-increment with a limit of 5: timeouts 1 to 4 each schedule a reopen, and the fifth
        // reaches 5, resets the counter and reports failure.
        if (++mRetryCounter < PLAYBACK_RETRY_TIMES) {
            mMediaPlayerHandler.removeMessages(PLAY_REOPEN);
            mMediaPlayerHandler.sendEmptyMessageDelayed(PLAY_REOPEN, 100);
        } else {
            mRetryCounter = 0;
            if (!mQuietMode) {
                Message msg = mMediaPlayerHandler.obtainMessage(OPEN_FAILED_MSG);
                Bundle data = new Bundle();
                data.putString(FAILED_FILE_TITLE, mFileToPlay);
                msg.setData(data);
                mMediaPlayerHandler.sendMessage(msg);
            }
        }
    }

    /**
     * True when a player exists and the path is non-null and non-empty.
     */
    private boolean isSongAvailable(){
        return (mPlayer != null && mFileToPlay != null && mFileToPlay.length() > 0);
    }

    private void openCurrent() {
        if(!isSongAvailable()){
            return;
        }
        // Queued before the data source is set, so it runs afterwards and announces preparing only
        // if the player is still not initialized.
        mMediaPlayerHandler.sendEmptyMessage(PREPARE_CHANGED);
        notifyChange(NOTIFY_PLAYSTATE_CHANGED);

        // A player that is not idle is stopped without a completion broadcast, released and
        // replaced; an idle player is reused.
        if (!mPlayer.isIdle()) {
            stop(false);
            mPlayer.release();
            mPlayer = new StreamingMediaPlayer(this, mMediaPlayerHandler, Utilities.isSupportSeek());
        }
        // Only starts the open; openCurrent never starts playback itself.
        mPlayer.setDataSource(mFileToPlay);
    }

    /**
     * getBufferingPercent from media player
     *
     * @return int bufferingPercent
     */
    public int getBufferingPercent() {
        return mPlayer.getBufferingPercent();
    }

    public void play() {
        // Without focus, play() pauses instead.
        if (requestFocus()) {
            // Starts a prepared or finished player; otherwise it only schedules another open, and
            // play() has to be called again once that open has run.
            if (mPlayer.isInitialized() || mPlayer.isEnd()) {
                mPlayer.start(mPreSeekTime);
                // The play-state broadcast is sent only on a change from not playing.
                if (!mWasPlaying) {
                    notifyChange(NOTIFY_PLAYSTATE_CHANGED);
                }
                mMediaPlayerHandler.sendEmptyMessage(SONG_IS_PLAYING);
                mWasPlaying = true;
            } else {
                mWasPlaying = false;
                mMediaPlayerHandler.removeMessages(OPEN_CURRENT);
                mMediaPlayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
            }
        } else {
            pause();
        }
    }

    public void stop() {
        stop(true);
    }

    /**
     * Does nothing when the player is idle or no path is set; goToIdle chooses whether a
     * completion broadcast, which removes the notification, comes before the player stops.
     */
    public void stop(boolean goToIdle) {
        if (!mPlayer.isIdle() && isSongAvailable()) {
            mMediaPlayerHandler.removeMessages(OPEN_CURRENT);
            mWasPlaying = false;
            gotoIdleState();
            if (goToIdle) {
                notifyChange(NOTIFY_PLAYBACK_COMPLETE);
            }
            mMediaPlayerHandler.sendEmptyMessage(PREPARE_CHANGED);
            mPlayer.stop();
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
        }
    }

    public void pause() {
        // Does nothing unless the player is playing.
        if (!isPlaying()) {
            return;
        }
        mPreSeekTime = -1;
        mPlayer.pause();
        mWasPlaying = false;
        gotoIdleState();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isPause() {
        return mPlayer != null && mPlayer.isPaused();
    }

    /**
     * Only broadcasts completion and ends the polling loop; it does not pick another file.
     */
    public void next() {
        notifyChange(NOTIFY_PLAYBACK_COMPLETE);
        mMediaPlayerHandler.removeMessages(SONG_IS_PLAYING);
    }

    /**
     * Restarts the 60 s idle timer, queues a preparing check and broadcasts the play-state change.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        mMediaPlayerHandler.sendEmptyMessage(PREPARE_CHANGED);
        notifyChange(NOTIFY_PLAYSTATE_CHANGED);
    }

    public String getPath(){return mFileToPlay;}

    /**
     * Duration is not reported by this service; always returns -1.
     */
    public int duration() {
        return -1;
    }

    public int position() {
        // Returns -1 until the player is initialized.
        if (mPlayer.isInitialized()) {
            return mPlayer.getPosition();
        }
        return -1;
    }

    public void seek(long whereto) {
        // Ignored until initialized; otherwise the target is clamped, e.g. -500 becomes 0, and
        // 90000 with a duration of 60000 becomes 60000.
        if (mPlayer.isInitialized()) {
            if (whereto < 0) {
                whereto = 0;
            } else if (whereto > mPlayer.getDuration()) {
                whereto = mPlayer.getDuration();
            }
            mPlayer.seek(whereto);
        }
    }

    public boolean isPreparing(){
        return mPlayer != null && mPlayer.isPreparing();
    }

    private void createNotification() {
        // One builder is kept and updated on each call; it is created on the "notification"
        // channel.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this, "notification");
        }
        mNotificationBuilder
            .setSmallIcon(R.drawable.notification_icon)
            .setTicker(Utils.getNameFromURL(mFileToPlay))
            .setContent(getRemoteView())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true);

        Utils.createNotificationChannelIfAbsent(this);
        // The fixed NOTIFY_ID makes each call replace the previous notification.
        mNotificationManager.notify(NOTIFY_ID, mNotificationBuilder.build());
    }

    private void cancelNotification(){
        mNotificationManager.cancel(NOTIFY_ID);
    }

    private RemoteViews getRemoteView(){
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.playerpanel);

        // While preparing, a progress bar replaces the play button and no click actions are set.
        if(isPreparing()){
            views.setViewVisibility(R.id.PlayerPanel_ProgressBar, View.VISIBLE);
            views.setViewVisibility(R.id.PlayerPanel_PlayButton, View.GONE);
        } else {
            int image_id;
            Intent playbackIntent;
            views.setViewVisibility(R.id.PlayerPanel_ProgressBar, View.GONE);
            views.setViewVisibility(R.id.PlayerPanel_PlayButton, View.VISIBLE);
            // mWasPlaying chooses between a pause action with its icon and a play action with its
            // icon.
            if(mWasPlaying){
                playbackIntent = getControlIntent(PLAY_CONTROL_PAUSE);
                image_id = R.drawable.player_btn_pause;
            } else {
                playbackIntent = getControlIntent(PLAY_CONTROL_PLAY);
                image_id = R.drawable.player_btn_play;
            }
            // Both PendingIntents use request code 0 but have different actions, so they stay
            // distinct; FLAG_CANCEL_CURRENT replaces the earlier one with the same action.
            views.setOnClickPendingIntent(R.id.PlayerPanel_PlayButton,
                    PendingIntent.getService(PlaybackService.this, 0,
                        playbackIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            views.setOnClickPendingIntent(R.id.PlayerPanel_StopButton,
                    PendingIntent.getService(PlaybackService.this, 0,
                        getControlIntent(PLAY_CONTROL_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            views.setImageViewResource(R.id.PlayerPanel_PlayButton, image_id);
        }
        views.setTextViewText(R.id.PlayerPanel_SongTextView, Utils.getNameFromURL(mFileToPlay));
        // Position and duration are divided by 1000 with integer division, e.g. 65400 becomes 65.
        views.setTextViewText(R.id.PlayerPanel_DurationTextView, Utilities.makeTimeStamp(
                mPlayer.getPosition() / 1000, mPlayer.getDuration() / 1000));
        return views;
    }

    private Intent getControlIntent(String action){
        // An explicit intent back to this service; onStartCommand acts on its action.
        Intent control = new Intent(this, PlaybackService.class);
        control.setAction(action);
        return control;
    }
}
