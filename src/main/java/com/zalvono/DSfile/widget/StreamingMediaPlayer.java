/*
 * Runs an Android MediaPlayer for streamed audio so that every call on the player happens on one
 * background HandlerThread. Public methods only post command messages to commandHandler, and
 * ServiceHandler hands each one to an mp* method on that thread. Player callbacks and commands
 * update the shared status, position, duration and bufferingPercent fields, and each change is
 * reported to the caller as a PlaybackService message code on eventHandler. A data source must be
 * set first, because start only acts once preparation has moved status to Initialized. A
 * preparation that neither completes nor changes its buffering percent within 30 seconds reports
 * OPEN_TIMEOUT.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.PlaybackService;

import java.io.IOException;

public class StreamingMediaPlayer {

	/**
	 * Minimum remaining time (ms) at completion for the stop to count as a broken stream rather
	 * than the end of the track: with dur 200000 and pos 120000, 120000 <= 185000, so PLAY_REOPEN
	 * is sent with pos.
	 */
	private static final int RESUME_BUFFER = 15 * 1000; // 15s
	private static final int POLLING_DELAYED_TIME = 500; // 500ms
	private static final int RELEASE_DELAYED_TIME = 1000; // 1s
	private static final int OPEN_TIMEOUT_DELAY = 30 * 1000; // 30 second

	private static final int CMD_SETDATA = 0;
	private static final int CMD_START = 1;
	private static final int CMD_STOP = 2;
	private static final int CMD_SEEK = 3;
	private static final int CMD_PAUSE = 4;
	private static final int CMD_SET_VOLUME = 5;
	private static final int CMD_OPEN_TIMEOUT = 6;
	private static final int CMD_REFRESH_POSITION = 7;
	private static final int CMD_RELEASE = 8;
	private static final int CMD_RELEASE_MPLAYER = 9;
	private static final int CMD_QUIT = 10;


	/**
	 * Error also marks a MediaPlayer that mpRelease has released; CMD_SETDATA builds a new one
	 * when it sees this state.
	 */
	private enum PLAYER_STATUS {
		Idle, Preparing, Initialized, Started, Paused, End, Error
	}

	private Context mainContext;
	private Handler commandHandler;
	private Looper looper;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private Handler eventHandler;

	private PLAYER_STATUS status = PLAYER_STATUS.Idle;

	private int bufferingPercent = 0;
	private boolean isSeekable = false;
	private boolean isInitialized = false;

	/**
	 * -1 means unknown; both values are caches filled from the player or by setDuration and
	 * setPosition.
	 */
	private int duration = -1;
	private int position = -1;

	final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// isInitialized must be true before getDuration runs, or getDuration returns the
			// cached -1 instead of reading the player.
			status = PLAYER_STATUS.Initialized;
			isInitialized = true;
			duration = getDuration();
			position = getPosition();
			commandHandler.removeMessages(CMD_OPEN_TIMEOUT);
			eventHandler.sendEmptyMessage(PlaybackService.START_PLAYING);
			eventHandler.sendEmptyMessage(PlaybackService.PREPARE_CHANGED);
		}
	};

	final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Repeated percentages are dropped, so BUFFERING_CHANGED is sent only on a real
			// change.
			if (percent == bufferingPercent)
				return;
			bufferingPercent = percent;
			eventHandler.sendEmptyMessage(PlaybackService.BUFFERING_CHANGED);
			// A pending open timeout is pushed back another 30 s on each buffering change, so a
			// slow stream that is still loading is not timed out.
			if (commandHandler.hasMessages(CMD_OPEN_TIMEOUT)) {
				commandHandler.removeMessages(CMD_OPEN_TIMEOUT);
				commandHandler.sendEmptyMessageDelayed(CMD_OPEN_TIMEOUT,
						OPEN_TIMEOUT_DELAY);
			}
		}
	};

	final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			int pos = getPosition();
			int dur = getDuration();

			// Three cases: a negative position reports OPEN_TIMEOUT at once; a completion while
			// already End rewinds and ends the track; otherwise the remaining time decides between
			// reopening at pos and ending the track.
			if (pos < 0) {
				// position and duration are incorrect, an error might occurred.
				if (commandHandler.hasMessages(CMD_OPEN_TIMEOUT))
					commandHandler.removeMessages(CMD_OPEN_TIMEOUT);
				commandHandler.sendEmptyMessage(CMD_OPEN_TIMEOUT);
				status = PLAYER_STATUS.End;
			} else if(PLAYER_STATUS.End == status){
				setPosition(0);
				eventHandler.sendEmptyMessage(PlaybackService.TRACK_ENDED);
				eventHandler.sendEmptyMessage(PlaybackService.RELEASE_WAKELOCK);
			}
			else {
				// playing completed
				status = PLAYER_STATUS.End;
				if (dur >= RESUME_BUFFER && pos <= dur - RESUME_BUFFER) {
					// notify state to resume
					eventHandler.removeMessages(PlaybackService.PLAY_REOPEN);
					eventHandler.sendMessage(eventHandler.obtainMessage(
							PlaybackService.PLAY_REOPEN, pos, 0));
				} else {
					// play done. let`s reset the player's state
					eventHandler.sendEmptyMessage(PlaybackService.TRACK_ENDED);
					eventHandler.sendEmptyMessage(PlaybackService.RELEASE_WAKELOCK);
					// Ends the position polling loop, since the track will not resume.
					commandHandler.removeMessages(CMD_REFRESH_POSITION);
				}
			}
		}
	};

	final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// completionListener.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			commandHandler.removeMessages(CMD_OPEN_TIMEOUT);

			// Errors during Preparing count as a failed open; in any other state they are reported
			// as SERVER_DIED. In every case the player is then released, which leaves status at
			// Error.
			if (PLAYER_STATUS.Preparing == status) {
				boolean isHttps = AbsConnectionManager.getInstance().isHttps();
				if (extra == MediaPlayer.MEDIA_ERROR_IO && isHttps) {
					// Over https, this error may come from a failed SSL verification.
					eventHandler.removeMessages(PlaybackService.CERTIFICATE_ERROR);
					eventHandler.sendEmptyMessage(PlaybackService.CERTIFICATE_ERROR);
				}

				else {
					eventHandler.removeMessages(PlaybackService.OPEN_TIMEOUT);
					eventHandler
							.sendEmptyMessage(PlaybackService.OPEN_TIMEOUT);
				}
			} else {
				eventHandler.removeMessages(PlaybackService.SERVER_DIED);
				eventHandler
						.sendEmptyMessage(PlaybackService.SERVER_DIED);
			}

			commandHandler.sendEmptyMessage(CMD_RELEASE_MPLAYER);
			return true;
		}
	};

	public StreamingMediaPlayer(final Context context,
			final Handler eventHandler, boolean seekable) {
		mainContext = context;
		isSeekable = seekable;
		this.eventHandler = eventHandler;
		mediaPlayer.setWakeMode(context, WifiManager.WIFI_MODE_FULL);

		// The thread gets priority 5, and its looper runs every command and every mp* method in
		// order.
		HandlerThread thread = new HandlerThread("streamingMediaPlayer",
				5);
		thread.start();
		looper = thread.getLooper();

		commandHandler = new ServiceHandler(looper);

		this.eventHandler.sendEmptyMessage(PlaybackService.PREPARE_CHANGED);
	}

	private class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_SETDATA:
				// A released player cannot be reused, so it is replaced; mpSetDataSource attaches
				// the listeners to the new instance.
				if (PLAYER_STATUS.Error == status) {
					// try to revive MediaPlayer
					mediaPlayer = new MediaPlayer();
				}
				mpSetDataSource((String) msg.obj);
				break;
			case CMD_START:
				mpStart(msg.arg1);
				break;
			case CMD_STOP:
				mpStop();
				break;
			case CMD_SEEK:
				mpSeek(msg.arg1);
				break;
			case CMD_PAUSE:
				mpPause();
				break;
			case CMD_SET_VOLUME:
				mpSetVolume((Float) msg.obj);
				break;
			case CMD_OPEN_TIMEOUT:
				eventHandler.sendEmptyMessage(PlaybackService.OPEN_TIMEOUT);
				break;
			case CMD_REFRESH_POSITION:
				mpRefreshPosition();
				break;
			case CMD_RELEASE:
				delayRelease();
				break;
			case CMD_RELEASE_MPLAYER:
				mpRelease();
				break;
			// Quitting goes through release, so the thread stops after the same one-second delay.
			case CMD_QUIT:
				release();
				break;
			default:
				break;
			}
		}
	}

	// ------------------------------ interfaces --------------------------------
	public void setDataSource(String url) {
		// Runs on the caller's thread before the command is queued, so isInitialized and
		// getDuration read false and -1 at once, until preparation completes.
		isInitialized = false;
		bufferingPercent = 0;
		duration = -1;
		commandHandler.sendMessage(commandHandler.obtainMessage(CMD_SETDATA,
				url));
	}

	public void setDuration(int d) {
		duration = d;
	}

	public void setPosition(int p) {
		position = p;
	}

	/**
	 * progress is an offset in ms; mpStart seeks to it only if the stream is seekable and progress
	 * > 0.
	 */
	public void start(int progress) {
		commandHandler.sendMessage(commandHandler.obtainMessage(CMD_START,
				progress, 0));
	}

	public void pause() {
		commandHandler.sendEmptyMessage(CMD_PAUSE);
	}

	public void stop() {
		commandHandler.removeMessages(CMD_OPEN_TIMEOUT);
		// In Idle no player work has been queued, so only the pending timeout is cancelled.
		if (PLAYER_STATUS.Idle != status) {
			commandHandler.sendEmptyMessage(CMD_STOP);
			position = 0;
		}
	}

	public void release() {
		isInitialized = false;
		// Calling again within one second restarts the delay, so only one CMD_RELEASE runs.
		if (commandHandler.hasMessages(CMD_RELEASE)) {
			commandHandler.removeMessages(CMD_RELEASE);
		}
		commandHandler.sendEmptyMessageDelayed(CMD_RELEASE,
				RELEASE_DELAYED_TIME);
	}

	private void delayRelease() {
		// In Error the player is already released, so it is not released twice.
		if (PLAYER_STATUS.Error != status) {
			mpRelease();
		}
		// quit discards commands still queued, and after it no further commands are handled on
		// this thread.
		looper.quit();
		if (!looper.getThread().isInterrupted()) {
			looper.getThread().interrupt();
		}
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public int getBufferingPercent() {
		return bufferingPercent;
	}

	/**
	 * Read from MediaPlayer once after prepare and cached. A non-negative value from setDuration
	 * is kept until the next setDataSource, and the result is -1 before prepare.
	 */
	public int getDuration() {
		if (isInitialized && duration < 0)
			duration = mediaPlayer.getDuration();
		return duration;
	}

	public int getPosition() {
		// Never reads the player here: while Started it starts the 500 ms polling loop if none is
		// pending and returns the last polled value, so the first call can return a stale
		// position.
		if (isInitialized && isPlaying() && !commandHandler.hasMessages(CMD_REFRESH_POSITION)) {
			commandHandler.sendEmptyMessage(CMD_REFRESH_POSITION);
		}
		else if( PLAYER_STATUS.End == status){
			position = 0;
		}
			
		return position;
	}

	public void seek(long progress) {
		// progress is in ms and is narrowed to int, so it must fit in an int.
		commandHandler.sendMessage(commandHandler.obtainMessage(CMD_SEEK,
				(int)progress, 0));
	}

	public void setVolume(float vol) {
		commandHandler.sendMessage(commandHandler.obtainMessage(
				CMD_SET_VOLUME, new Float(vol)));
	}

	// ------------------------------ core functions
	// --------------------------------

	private void mpSetDataSource(String url) {
		try {
			// Preparing is set before reset so that callers see the open begin; prepareAsync
			// returns at once, and preparedListener or errorListener completes the change.
			status = PLAYER_STATUS.Preparing;
			position = -1;
			bufferingPercent = 0;

			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(preparedListener);
			eventHandler.sendEmptyMessage(PlaybackService.PREPARE_CHANGED);
			eventHandler.sendEmptyMessage(PlaybackService.BUFFERING_CHANGED);
			// The timeout is scheduled before prepareAsync, so a prepare that never calls back
			// still reports OPEN_TIMEOUT after 30 s.
			commandHandler.sendEmptyMessageDelayed(CMD_OPEN_TIMEOUT,
					OPEN_TIMEOUT_DELAY);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			if (PLAYER_STATUS.Preparing == status) {
				mediaPlayer.prepareAsync();
			} else {
				commandHandler.removeMessages(CMD_OPEN_TIMEOUT);
				return;
			}
		} catch (IllegalStateException e) {
			// A failed setup releases the player, leaving status at Error so the next CMD_SETDATA
			// builds a fresh MediaPlayer.
			commandHandler.sendEmptyMessage(CMD_RELEASE_MPLAYER);
			return;
		} catch (IOException e) {
			commandHandler.sendEmptyMessage(CMD_RELEASE_MPLAYER);
			return;
		} catch (IllegalArgumentException e) {
			commandHandler.sendEmptyMessage(CMD_RELEASE_MPLAYER);
			return;
		}
		// restore listener, because player will be reset after stop
		mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	private void mpStart(int progress) {
		// in case some command break the flow
		if ((PLAYER_STATUS.Initialized == status)
				|| (PLAYER_STATUS.Paused == status)
				|| (PLAYER_STATUS.End == status)) {

			if (isSeekable && progress > 0) {
				mediaPlayer.seekTo(progress);
			}
			mediaPlayer.start();
			status = PLAYER_STATUS.Started;
			// Called for its side effect of starting position polling now that status is Started.
			getPosition();
		}
	}

	private void mpStop() {
		if (PLAYER_STATUS.Error != status) {
			try {
				// Listeners are removed before stop, so neither stop nor the release queued below
				// can run completionListener or errorListener.
				status = PLAYER_STATUS.End;
				bufferingPercent = 0;
				eventHandler.sendEmptyMessage(PlaybackService.BUFFERING_CHANGED);
				eventHandler.sendEmptyMessage(PlaybackService.PREPARE_CHANGED);
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.stop();
				// The player is released after every stop, so the next setDataSource always builds
				// a new MediaPlayer.
				commandHandler.sendEmptyMessage(CMD_RELEASE_MPLAYER);
			} catch (Exception e) {
				// do nothing, might happen when executing mediaPlayer whose
				// status is error.
			}
		}
	}

	private void mpPause() {
		if (isPlaying()) {
			status = PLAYER_STATUS.Paused;
			mediaPlayer.pause();
		}
	}

	private void mpRefreshPosition() {
		// Polls every 500 ms only while Started; once status leaves Started the next poll does not
		// reschedule, so the loop ends by itself.
		if (isPlaying()) {
			position = mediaPlayer.getCurrentPosition();
			// Removing first keeps at most one poll pending when a seek calls this while the loop
			// is running.
			commandHandler.removeMessages(CMD_REFRESH_POSITION);
			commandHandler.sendEmptyMessageDelayed(CMD_REFRESH_POSITION,
					POLLING_DELAYED_TIME);
		}
	}

	private void mpSeek(int progress) {
		if (isPlaying()) {
			mediaPlayer.seekTo(progress);
			mpRefreshPosition();
		}
	}

	private void mpSetVolume(float vol) {
		if (PLAYER_STATUS.Error != status) {
			mediaPlayer.setVolume(vol, vol);
		}
	}

	private void mpRelease() {
		// Status is set before release so later commands see Error and skip the player.
		status = PLAYER_STATUS.Error;
		eventHandler.sendEmptyMessage(PlaybackService.PREPARE_CHANGED);
		mediaPlayer.release();
	}

	// ------------------------------ utilities --------------------------------

	public boolean isPlaying() {
		// Only Started counts as playing, so refresh and seek commands are ignored in
		// Initialized, Paused or End.
		return PLAYER_STATUS.Started == status;
	}

	public boolean isPreparing() {
		return PLAYER_STATUS.Preparing == status;
	}

	public boolean isPaused() {
		return PLAYER_STATUS.Paused == status;
	}

	public boolean isIdle() {
		return PLAYER_STATUS.Idle == status;
	}

	public boolean isEnd() {
		return PLAYER_STATUS.End == status;
	}
}
