/*
 * Inflates the player panel layout into this RelativeLayout and mirrors a PlayerInformation
 * snapshot onto its song label, time label, play/pause button and progress spinner. Button clicks
 * are forwarded to the AudioControl given to setAudioControl. The play button also reads the last
 * snapshot passed to setInformation, so it does nothing until both have been supplied.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.lib.util.Utilities;
import com.zalvono.DSfile.util.Utils;

public class PlayerPanelView extends RelativeLayout {

	protected LayoutInflater mInflater = null;	
	protected ImageButton mButtonPlay = null;
	protected ImageButton mButtonStop = null;
	protected TextView mLabelSong = null;
	protected TextView mLabelDuration = null;
	protected ProgressBar mProgressBar = null;
	
	/**
	 * Set by setAudioControl; while it is null, both buttons ignore clicks.
	 */
	private AudioControl mAudioControl = null; 
	/**
	 * Last snapshot from setInformation; the play button reads it to choose between pause and
	 * play.
	 */
	private PlayerInformation mSavedInformation = null;
	
	public interface AudioControl{
		public void play();
		public void pause();
		public void stop();
	}
	
	public static class PlayerInformation{
		public String path = "";
		public int position = 0;
		public int duration = 0;
		public int buffering = 0;
		public boolean isPlaying = false;
		public boolean isPreparing = false;
	}
	
	public PlayerPanelView(Context context) {
		this(context, null);
	}
	
	public PlayerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = LayoutInflater.from( getContext() );

		/*
		 *	Inflate the view 
		 */
		View playerPanel = mInflater.inflate( R.layout.playerpanel , this, true );
		
		mButtonPlay = playerPanel.findViewById( R.id.PlayerPanel_PlayButton );
		mButtonStop = playerPanel.findViewById( R.id.PlayerPanel_StopButton );
		mLabelSong = playerPanel.findViewById( R.id.PlayerPanel_SongTextView );
		mLabelDuration = playerPanel.findViewById( R.id.PlayerPanel_DurationTextView );
		mProgressBar = playerPanel.findViewById( R.id.PlayerPanel_ProgressBar );
		
		/*
		 * Set listeners 
		 */
		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The choice follows the saved snapshot rather than the button's current icon.
				if ( mAudioControl != null && mSavedInformation != null ){
					// If it is playing or preparing when user click, pause it. Otherwise, play it.
					if ( mSavedInformation.isPlaying == true || mSavedInformation.isPreparing == true) 
						mAudioControl.pause();
					else
						mAudioControl.play();
				}
			}
		});
		
		mButtonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( mAudioControl != null )
					mAudioControl.stop();
			}
		});
		
	}
	
	/**
	 * Information must be non-null because its fields are read directly. The reference itself is
	 * kept, so later changes to the same object alter what the play button decides.
	 */
	public void setInformation(PlayerInformation information){
		
		mSavedInformation = information;
		
		if ( mLabelSong != null ){
			mLabelSong.setText(Utils.getNameFromURL(information.path));
		}
		
		if ( mLabelDuration != null ){
			mLabelDuration.setText(Utilities.makeTimeStamp(information.position, information.duration));
		}
		
		if ( mButtonPlay != null ){
			// The pause icon appears only while isPlaying is true; preparing alone keeps the play
			// icon.
			if ( information.isPlaying == true ){
				mButtonPlay.setBackgroundResource( R.drawable.player_btn_pause );
			}else{
				mButtonPlay.setBackgroundResource( R.drawable.player_btn_play );
			}
		}
		
		if ( mProgressBar != null ){
			// While preparing, the spinner takes the play button's place; INVISIBLE keeps the
			// button's space in the layout.
			if ( information.isPreparing == true ){
				mProgressBar.setVisibility( View.VISIBLE );
				mButtonPlay.setVisibility( View.INVISIBLE );
			}else{
				mProgressBar.setVisibility( View.INVISIBLE );
				mButtonPlay.setVisibility( View.VISIBLE );
			}
		}
	}
	
	/**
	 * Passing null detaches the callbacks, so clicks are ignored again.
	 */
	public void setAudioControl(AudioControl audioControl){
		mAudioControl = audioControl;
	}
	
}
