/*
 * Plays one audio path at a time in an Android service that clients can bind to and start, driving
 * a shared StreamingMediaPlayer through the message codes handled by mMediaplayerHandler. Clients
 * call through the IPlaybackService binder: setSongPath queues OPEN_CURRENT, openCurrent passes
 * the path to the player, and the player gets the same handler, so it can post codes back. State
 * changes go out as broadcast Intents carrying path, position, duration, buffering and status
 * flags. mDelayedStopHandler stops the service IDLE_DELAY after it goes idle, and a phone-state
 * listener pauses playback for calls and fades it back in afterwards.
 */
package com.zalvono.DSfile.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvono.DSfile.R;
import com.zalvono.lib.util.Utilities;

public class PlaybackService extends Service {
	/**
	 * Static, so it can outlive one service instance: onCreate builds it only when null,
	 * openCurrent replaces it when it is not idle, and onDestroy releases it and sets it to null.
	 */
	private static StreamingMediaPlayer mPlayer = null;
    /**
     * Milliseconds (one minute) from the last idle transition to the delayed-stop check.
     */
    private static final int IDLE_DELAY = 60000;
    public static final int PLAYBACK_RETRY_TIMES = 5;
    /**
     * Counts OPEN_TIMEOUT failures for the current path and is reset by each new path. With
     * PLAYBACK_RETRY_TIMES at 5, the pre-increment test reopens after timeouts 1 to 4 and gives up
     * on the fifth.
     */
    private int mRetryCounter = 0;
    /**
     * Passed to stopSelf; stays -1 until onStart has run.
     */
    private int mServiceStartId = -1;
    private boolean mServiceInUse = false;
    private static TelephonyManager mTelManager = null;
    /**
     * Set when a call interrupts playback, so that CALL_STATE_IDLE knows to restart it.
     */
    private boolean mResumeAfterCall = false;
    private PowerManager.WakeLock mWakeLock;
    private String mFileToPlay;
    /**
     * True from a successful play() until pause, stop or SERVER_DIED; sent as SONG_STATUS and
     * keeps the SONG_IS_PLAYING polling going.
     */
    private boolean mWasPlaying = false;
    /**
     * When true, the final open failure posts no OPEN_FAILED_MSG toast.
     */
    private boolean mQuietMode = false;
    /**
     * Start offset passed to mPlayer.start; pause sets it to -1 before a later play() resumes.
     */
    private int mPreSeekTime = 0;

    /**
     * Bundle keys for the extras that notifyChange attaches to each broadcast.
     */
    public static final String SONG_STATUS = "song_status";
    public static final String SONG_PLAYING = "song_playing";
    public static final String SONG_PREPARING = "song_preparing";
    public static final String SONG_PATH = "song_path";
    public static final String SONG_DURATION = "song_duration";
    public static final String SONG_POSITION = "song_position";
    public static final String SONG_BUFFERING = "song_buffering";

    /**
     * Intent actions that notifyChange broadcasts.
     */
    public static final String NOTIFY_PLAYSTATE_CHANGED = "com.zalvono.dsfile.playstatechanged";
    public static final String NOTIFY_PLAYBACK_COMPLETE = "com.zalvono.dsfile.playbackcomplete";
    public static final String NOTIFY_BUFFERING_CHANGED = "com.zalvono.dsfile.bufferingchanged";
    public static final String NOTIFY_IS_PLAYING = "com.zalvono.dsfile.isplaying";
    public static final String NOTIFY_PLAY_FAILED = "com.zalvono.dsfile.playfailed";
    public static final String NOTIFY_PREPARE_CHANGED = "com.zalvono.dsfile.preparechanged";

    /**
     * Key for the failed path in the OPEN_FAILED_MSG data bundle.
     */
    private static final String FAILED_FILE_TITLE = "filetitle";

    /**
     * Message codes (the what field) handled by mMediaplayerHandler.
     */
    public static final int TRACK_ENDED = 1;
    public static final int RELEASE_WAKELOCK = 2;
    public static final int SERVER_DIED = 3;
    public static final int FADEIN = 4;
    public static final int PLAY_REOPEN = 5;
    public static final int PLAY_NEXT = 6;
    public static final int OPEN_CURRENT = 7;
    public static final int OPEN_FAILED_MSG = 8;
    public static final int START_PLAYING = 9;
    public static final int OPEN_TIMEOUT = 10;
    public static final int BUFFERING_CHANGED = 11;
    public static final int PREPARE_CHANGED = 12;
    public static final int SONG_IS_PLAYING = 13;

    /**
     * Playback does not start here; the FADEIN handler starts it 10 ms later at volume 0 and then
     * raises the volume.
     */
    private void startAndFadeIn() {
        mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
    }

    /**
     * Ringing pauses only when the ring volume is above 0, so a silent ringer does not stop the
     * music. The OR with the old flag keeps it set as a ringing call goes off-hook: ringing while
     * playing sets it true and pauses; at off-hook isPlaying is false, but the flag stays true; at
     * idle playback fades back in and the flag clears.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = am.getStreamVolume(AudioManager.STREAM_RING);
                if(ringvolume > 0) {
                    mResumeAfterCall = (isPlaying() || mResumeAfterCall) && isSongAvailable();
                    pause();
                }
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                mResumeAfterCall = (isPlaying() || mResumeAfterCall) && isSongAvailable();
                pause();
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                if(mResumeAfterCall) {
                    startAndFadeIn();
                    mResumeAfterCall = false;
                }
            }
        }
    };

    private final Handler mMediaplayerHandler = new Handler() {
        // Volume kept across FADEIN messages; it lives in the handler, so it persists between
        // ticks.
        float mCurrentVolume = 1.0f;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_CURRENT:
                    openCurrent();
                    break;
                case FADEIN:
                    // Starts from silence. If play() can only schedule a reopen, the fade-in ends
                    // here and the reopen is left to run.
                    if (!isPlaying()) {
                        if (!mPlayer.isInitialized() && !mPlayer.isEnd()) {
                            play();
                            break;
                        }
                        // Each 10 ms tick adds 0.01, so going from 0 to full volume takes about
                        // 100 ticks, roughly one second plus handler latency.
                        mCurrentVolume = 0f;
                        mPlayer.setVolume(mCurrentVolume);
                        play();
                        mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
                    } else {
                        mCurrentVolume += 0.01f;
                        if (mCurrentVolume < 1.0f) {
                            mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
                        } else {
                            // Clamped because repeated float additions of 0.01 may not land
                            // exactly on 1.0.
                            mCurrentVolume = 1.0f;
                        }
                        mPlayer.setVolume(mCurrentVolume);
                    }
                    break;
                case SERVER_DIED:
                {
                    // If the player dies while playing, the track is reported as complete through
                    // next(); otherwise the current path is reopened after 100 ms.
                    if (mWasPlaying) {
                        mWasPlaying = false;
                        next();
                    } else {
                        mMediaplayerHandler.removeMessages(OPEN_CURRENT);
                        mMediaplayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
                    }
                }
                    break;
                case RELEASE_WAKELOCK:
                    // Acquires with a 30-second timeout and releases at once; because the lock is
                    // not reference counted, one release clears it.
                    mWakeLock.acquire(30000);
                    mWakeLock.release();
                    break;
                case PLAY_NEXT:
                    next();
                    break;
                case OPEN_FAILED_MSG:
                {
                    // Toast text is the playback_failed string, a space, then the failed path
                    // stored under FAILED_FILE_TITLE.
                    String toastText = PlaybackService.this.getResources().getString(R.string.playback_failed);
                    Bundle bundle = msg.getData();
                    toastText += " " + bundle.getString(FAILED_FILE_TITLE);
                    Toast.makeText(PlaybackService.this, toastText, Toast.LENGTH_LONG).show();

                    notifyChange(NOTIFY_PLAY_FAILED);
                }
                    break;
                case START_PLAYING:
                    play();
                    break;
                case OPEN_TIMEOUT:
                    openTimeout();
                    break;
                case PLAY_REOPEN:
                    // Stops without a completion broadcast. Removing any pending OPEN_CURRENT
                    // first leaves only one open queued.
                    stop(false);
                    mMediaplayerHandler.removeMessages(OPEN_CURRENT);
                    mMediaplayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
                    break;
                case TRACK_ENDED:
                    // Restarts the idle countdown before next() broadcasts
                    // NOTIFY_PLAYBACK_COMPLETE.
                    gotoIdleState();
                    next();
                    break;
                case BUFFERING_CHANGED:
                    notifyChange(NOTIFY_BUFFERING_CHANGED);
                    break;
                case PREPARE_CHANGED:
                    // Broadcast only while the player is not yet initialized, which covers opening
                    // and stopping.
                    if (mPlayer != null && !mPlayer.isInitialized()) {
                        notifyChange(NOTIFY_PREPARE_CHANGED);
                    }
                    break;
                case SONG_IS_PLAYING:
                    // Progress polling: while playing or paused this re-posts itself every 500 ms
                    // and broadcasts NOTIFY_IS_PLAYING each time. removeMessages keeps a single
                    // poll in flight, and next() ends the loop.
                    if (mWasPlaying || isPause()) {
                        notifyChange(NOTIFY_IS_PLAYING);

                        mMediaplayerHandler.removeMessages(SONG_IS_PLAYING);
                        mMediaplayerHandler.sendEmptyMessageDelayed(SONG_IS_PLAYING, 500);
                    }
                    break;
            }
        }
    };

    /**
     * Runs IDLE_DELAY after onCreate, onStart or gotoIdleState, and stops the service only if
     * nothing still needs it.
     */
    private final Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check again to make sure nothing is playing right now
            if (isPlaying() || mResumeAfterCall || mServiceInUse
                    || mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
                return;
            }

            stopSelf(mServiceStartId);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        if (mPlayer == null) {
            mPlayer = new StreamingMediaPlayer(this, mMediaplayerHandler, Utilities.isSupportSeek());
        }

        if (mTelManager == null) {
            mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        // Paired with LISTEN_NONE in onDestroy.
        mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        // A partial wake lock, not reference counted, so one release undoes any number of
        // acquires.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);

        // Starts the idle countdown, so a service that is never used still stops itself.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
    }

    @Override
    public void onDestroy() {
        if (isPlaying()) {
            Log.e("PlaybackService", "Service being destroyed while still playing.");
        }

        // Broadcasts completion only if a song was loaded and the player was not idle.
        stop(true);

        if (mTelManager == null) {
            mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mWakeLock != null) {
            mWakeLock.release();
        }

        // Clears queued messages before the player is released so that none of them runs against a
        // null mPlayer.
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        mPlayer.release();
        mPlayer = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding cancels the pending idle stop; onUnbind clears mServiceInUse again.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // stopSelf(int) stops the service only if this is still the latest start id, so a newer
        // start request keeps it alive.
        mServiceStartId = startId;
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;

        // Returning true from onUnbind makes later binds arrive through onRebind.
        if (isPlaying() || mResumeAfterCall) {
            // Something is currently playing, or will be playing once an
            // in-progress call ends, so don't stop the service now.
            return true;
        }

        stopSelf(mServiceStartId);
        return true;
    }

    public boolean isServiceInUse() {
        return mServiceInUse;
    }

    /**
     * Sends nothing unless a player and a non-empty path exist. SONG_STATUS carries mWasPlaying,
     * while SONG_PLAYING carries whether the player is initialized.
     */
    private void notifyChange(final String what) {
        if (isSongAvailable()) {
            Intent intent = new Intent(what);
            Bundle bundle = new Bundle();
            bundle.putString(SONG_PATH, mFileToPlay);
            bundle.putInt(SONG_POSITION, mPlayer.getPosition());
            bundle.putInt(SONG_DURATION, mPlayer.getDuration());
            bundle.putInt(SONG_BUFFERING, mPlayer.getBufferingPercent());
            bundle.putBoolean(SONG_STATUS, mWasPlaying);
            bundle.putBoolean(SONG_PLAYING, mPlayer.isInitialized());
            bundle.putBoolean(SONG_PREPARING, mPlayer.isPreparing());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    private void setSongPath(final String path) {
        // An empty path stops playback with a completion broadcast. The path must not be null,
        // since length() is called on it.
        if (path.length() == 0) {
            stop(true);
        } else {
            mFileToPlay = path;
            mRetryCounter = 0;

            // Opening is delayed by 100 ms, and pending opens are removed, so several calls within
            // that window collapse into a single OPEN_CURRENT.
            mMediaplayerHandler.removeMessages(OPEN_CURRENT);
            mMediaplayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
        }
    }

    private void openTimeout() {
        // Acts only if the player never got initialized. Reopens go through PLAY_REOPEN, and a
        // failure toast is posted only when not in quiet mode.
        if (!mPlayer.isInitialized()) {
            gotoIdleState();

            if (++mRetryCounter < PLAYBACK_RETRY_TIMES) {
                mMediaplayerHandler.removeMessages(PLAY_REOPEN);
                mMediaplayerHandler.sendEmptyMessageDelayed(PLAY_REOPEN, 100);
            } else {
                mRetryCounter = 0;

                // Show Toast if NOT in quiet mode
                if (!mQuietMode) {
                    Message msg = mMediaplayerHandler.obtainMessage(OPEN_FAILED_MSG);
                    Bundle bundle = new Bundle();
                    bundle.putString(FAILED_FILE_TITLE, mFileToPlay);
                    msg.setData(bundle);

                    mMediaplayerHandler.sendMessage(msg);
                }
            }
        }
    }

    private boolean isSongAvailable() {
        // True when a player exists and mFileToPlay is non-null and non-empty.
        return mPlayer != null && mFileToPlay != null && mFileToPlay.length() > 0;
    }

    private void openCurrent() {
        if (isSongAvailable()) {
            // Broadcasts the preparing state before the open, then swaps a non-idle player for a
            // fresh instance so that setDataSource always reaches an idle player.
            mMediaplayerHandler.sendEmptyMessage(PREPARE_CHANGED);

            notifyChange(NOTIFY_PLAYSTATE_CHANGED);

            if (!mPlayer.isIdle()) {
                stop(false);
                mPlayer.release();
                mPlayer = new StreamingMediaPlayer(this, mMediaplayerHandler, Utilities.isSupportSeek());
            }

            mPlayer.setDataSource(mFileToPlay);
        }
    }

    public int getBufferingPercent() {
        return mPlayer.getBufferingPercent();
    }

    public void play() {
        // A player that is neither initialized nor at its end cannot start, so this schedules a
        // reopen instead and clears mWasPlaying.
        if (!mPlayer.isInitialized() && !mPlayer.isEnd()) {
            mWasPlaying = false;

            mMediaplayerHandler.removeMessages(OPEN_CURRENT);
            mMediaplayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);

        } else {
            // mPreSeekTime is the start offset; pause sets it to -1.
            mPlayer.start(mPreSeekTime);

            // Notify the play state change the first time playback starts.
            if (!mWasPlaying)
                notifyChange(NOTIFY_PLAYSTATE_CHANGED);

            // Starts the 500 ms progress polling.
            mMediaplayerHandler.sendEmptyMessage(SONG_IS_PLAYING);

            mWasPlaying = true;
        }
    }

    public void stop(boolean blNotifyComplete) {
        // Does nothing when the player is idle or no song is set.
        if (!mPlayer.isIdle() && isSongAvailable()) {
            mMediaplayerHandler.removeMessages(OPEN_CURRENT);
            mWasPlaying = false;

            if (blNotifyComplete) {
                notifyChange(NOTIFY_PLAYBACK_COMPLETE);
            }

            gotoIdleState();

            mMediaplayerHandler.sendEmptyMessage(PREPARE_CHANGED);

            notifyChange(NOTIFY_PLAYSTATE_CHANGED);

            // The player is stopped after the broadcasts, so they still read the position and
            // duration of the live player.
            mPlayer.stop();
        }
    }

    public void pause() {
        // Only acts while playing. It moves to the idle state so the delayed stop can later end
        // the service.
        if (isPlaying()) {
            mPreSeekTime = -1;

            mPlayer.pause();

            mWasPlaying = false;

            gotoIdleState();
        }
    }

    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    public boolean isPause() {
        return mPlayer == null ? false : mPlayer.isPaused();
    }

    /**
     * Reports the current track as complete and stops the progress polling; it does not open
     * another path itself.
     */
    public void next() {

        if (mPlayer == null) {

        }

        notifyChange(NOTIFY_PLAYBACK_COMPLETE);

        mMediaplayerHandler.removeMessages(SONG_IS_PLAYING);
    }

    /**
     * Each call pushes the delayed stop a full IDLE_DELAY further out, then broadcasts the current
     * state.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        mMediaplayerHandler.sendEmptyMessage(PREPARE_CHANGED);
        notifyChange(NOTIFY_PLAYSTATE_CHANGED);
    }

    public String getPath() { return mFileToPlay; }

    public int duration() {
        return -1;
    }

    public int position() {
        // Returns -1 while the player is not initialized.
        return mPlayer.isInitialized() ? mPlayer.getPosition() : -1;
    }

    public void seek(long position) {
        // Ignored until the player is initialized. Out-of-range values are clamped: with a
        // duration of 200000, seek(250000) becomes 200000 and seek(-5) becomes 0.
        if (mPlayer.isInitialized()) {
            if (position < 0) {
                position = 0;
            } else if (position > mPlayer.getDuration()) {
                position = mPlayer.getDuration();
            }

            mPlayer.seek(position);
        }
    }

    public boolean isPreparing() {
        return mPlayer == null ? false : mPlayer.isPreparing();
    }

    /**
     * Binder handed out by onBind; each call delegates to the service methods above.
     */
    private final IPlaybackService.Stub mBinder = new IPlaybackService.Stub() {

        @Override
        public boolean isServiceInUse() {
            return PlaybackService.this.isServiceInUse();
        }

        @Override
        public boolean isPlaying() {
            return PlaybackService.this.isPlaying();
        }

        @Override
        public void stop() {
            PlaybackService.this.stop(true);
        }

        @Override
        public void pause() {
            // Pause requests are ignored while the player is still preparing.
            if (!PlaybackService.this.isPreparing())
                PlaybackService.this.pause();
        }

        @Override
        public void play() {
            // A paused player resumes in place; otherwise the service moves to the idle state and
            // reopens the current path after 100 ms.
            if (PlaybackService.this.isPause())
                PlaybackService.this.play();
            else {
                gotoIdleState();

                mMediaplayerHandler.removeMessages(OPEN_CURRENT);
                mMediaplayerHandler.sendEmptyMessageDelayed(OPEN_CURRENT, 100);
            }
        }

        @Override
        public int position() {
            return PlaybackService.this.position();
        }

        @Override
        public int duration() {
            return PlaybackService.this.duration();
        }

        @Override
        public void seek(int pos) {
            // The int position is widened to long for the service seek.
            PlaybackService.this.seek(pos);
        }

        @Override
        public void setSongPath(String path) {
            PlaybackService.this.setSongPath(path);
        }

        @Override
        public String getSongPath() throws RemoteException {
            return PlaybackService.this.getPath();
        }

        @Override
        public int getBufferingPercent() throws RemoteException {
            return PlaybackService.this.getBufferingPercent();
        }

        @Override
        public boolean isPause() throws RemoteException {
            return PlaybackService.this.isPause();
        }

        @Override
        public boolean isPreparing() throws RemoteException {
            return PlaybackService.this.isPreparing();
        }
    };
}
