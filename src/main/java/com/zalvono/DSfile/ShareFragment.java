/*
 * Shows a dialog where the user sets an optional validity period and an optional password for a
 * share link, then either creates links for a list of paths or edits one existing link by id. A
 * factory method picks the mode and seeds fields, onViewCreated wires the views through
 * setupViews, and initViews fills them for that mode. Dates are held only as text in the two date
 * labels: pickers read them back with Utils.parseDate, checks compare them field by field through
 * isValidEndDay, and updateShareLink converts them to server form. On OK the password and end date
 * are checked, then a background task calls the connection manager and, on success, shows the
 * returned links and closes this dialog.
 */
package com.zalvono.DSfile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.ShareLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ShareFragment extends BasicDialogFragment {

	/**
	 * CREATE works on mPathList and returns new links; EDIT works on mId and reloads that one link
	 * after changing it.
	 */
	public static enum Mode {
		CREATE, EDIT
	}

	/**
	 * Text shown in the start label in edit mode when the server gave no start date;
	 * updateShareLink then sends "0" as the start.
	 */
	private static final String START_DATE_NONE = "--";
	/**
	 * Put into both password fields in edit mode when the link already has a password. If the
	 * first field still holds exactly this text on OK, updateShareLink passes a null password.
	 */
	private static final String FAKE_PASSWORD = "0000000000";
	private View mStartDateLayout;
	private View mStopDateLayout;
	private TextView mStartDateTextView;
	private TextView mStopDateTextView;
	private ImageView mStartDateImageView;
	private ImageView mStopDateImageView;
	private TextView mCancel;
	private TextView mOK;

	private CompoundButton mValidPeriodSwitch;
	
	private CompoundButton mIsHavePasswordSwitch;
	private View mPasswordFirstLayout;
	private View mPasswordSecondLayout;
	private EditText mPasswordEditText;
	private EditText mPasswordConfirmEditText;
	
	private Mode mMode;
	private String mId;
	/**
	 * Server-form date strings from the edit factory; a string of one character or less counts as
	 * unset in initViews.
	 */
	private String mInitStartDate;
	private String mInitStopDate;
	/**
	 * Only read in EDIT mode, where it decides whether the password switch starts on.
	 */
	private boolean mInitIsHasPassword;
	private DialogDismissListener mListener;
	/**
	 * Only set by the create factory and only used when mMode is CREATE.
	 */
	private List<String> mPathList;
	
	public static ShareFragment newCreateShareInstance(List<String> list) {
		ShareFragment fragment = new ShareFragment();
		fragment.mPathList = list;
		fragment.mMode = Mode.CREATE;
		
		return fragment;
	}
	
	/**
	 * The listener is only set through this factory, so only edit dialogs report their dismissal.
	 */
	public static ShareFragment newEditShareInstance(String id, String startDate, String stopDate, boolean isHasPassword, DialogDismissListener listener) {
		ShareFragment fragment = new ShareFragment();
		fragment.mId = id;
		fragment.mInitStartDate = startDate;
		fragment.mInitStopDate = stopDate;
		fragment.mInitIsHasPassword = isHasPassword;

		fragment.mMode = Mode.EDIT;
		fragment.mListener = listener;
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_options, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    // Runs before super so the listener hears of every dismissal, whether from Cancel, a
	    // successful save, or the system.
	    if (mListener != null) {
	    	mListener.onDialogDismiss();
	    }
	    
		super.onDismiss(dialog);
	}

	private void setupViews(View v) {
		mStartDateLayout = v.findViewById(R.id.layout_start_date);
		mStopDateLayout = v.findViewById(R.id.layout_stop_date);
		mPasswordFirstLayout = v.findViewById(R.id.layout_password_first);
		mPasswordSecondLayout = v.findViewById(R.id.layout_password_second);
		mStartDateTextView = (TextView) v.findViewById(R.id.start_time);
		mStopDateTextView = (TextView) v.findViewById(R.id.stop_time);
		mValidPeriodSwitch = (CompoundButton) v.findViewById(R.id.toggle_is_period);
		mStartDateImageView = (ImageView) v.findViewById(R.id.image_select_start);
		mStopDateImageView = (ImageView) v.findViewById(R.id.image_select_stop);
		mIsHavePasswordSwitch = (CompoundButton) v.findViewById(R.id.toggle_is_password);
		mPasswordEditText = (EditText) v.findViewById(R.id.password_first);
		mPasswordConfirmEditText = (EditText) v.findViewById(R.id.password_second);
		mOK = (TextView) v.findViewById(R.id.btn_done);
		mCancel = (TextView) v.findViewById(R.id.btn_cancel);

		mStartDateImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStartDatePicker();
			}
		});

		mStopDateImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStopDatePicker();
			}
		});
		
		// Only visibility changes here; the date labels keep their text, so toggling off and back
		// on restores the same dates.
		mValidPeriodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mStartDateLayout.setVisibility(View.VISIBLE);
					mStopDateLayout.setVisibility(View.VISIBLE);
				}
				else {
					mStartDateLayout.setVisibility(View.GONE);
					mStopDateLayout.setVisibility(View.GONE);
				}
			}
		});
		
		mIsHavePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPasswordFirstLayout.setVisibility(View.VISIBLE);
					mPasswordSecondLayout.setVisibility(View.VISIBLE);
				}
				else {
					mPasswordFirstLayout.setVisibility(View.GONE);
					mPasswordSecondLayout.setVisibility(View.GONE);
				}
			}
		});


		mOK.setText(R.string.next);
		// The password check runs first; the && stops the end-date check, and its error dialog,
		// once the password has failed.
		mOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isPasswordValid() && isEndDateNotBeforeToday()) {
					updateShareLink();
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		initViews();
	}

	/**
	 * Must run after setupViews has found every view, since each branch writes to them directly.
	 */
	private void initViews() {
		if (mMode == Mode.CREATE) {
			initStartEndDate();
			mValidPeriodSwitch.setChecked(false);
			mIsHavePasswordSwitch.setChecked(false);
			mStartDateLayout.setVisibility(View.GONE);
			mStopDateLayout.setVisibility(View.GONE);
			mPasswordFirstLayout.setVisibility(View.GONE);
			mPasswordSecondLayout.setVisibility(View.GONE);
		}
		else if (mMode == Mode.EDIT) {
			// The period switch is turned on if either date is set, so an unset start shows "--"
			// and an unset stop shows the permanent label rather than a computed date.
			if ((mInitStartDate != null && mInitStartDate.length() > 1) || (mInitStopDate != null && mInitStopDate.length() > 1)) {
				mValidPeriodSwitch.setChecked(true);
				mStartDateLayout.setVisibility(View.VISIBLE);
				mStopDateLayout.setVisibility(View.VISIBLE);
				
				if (mInitStartDate != null && mInitStartDate.length() > 1) {
					mStartDateTextView.setText(Utils.convertServerDateString(mInitStartDate));
				}
				else {
					mStartDateTextView.setText(START_DATE_NONE);
				}
				
				if (mInitStopDate != null && mInitStopDate.length() > 1) {
					mStopDateTextView.setText(Utils.convertServerDateString(mInitStopDate));
				}
				else {
					mStopDateTextView.setText(R.string.permanent);
				}
			}
			else {
				// With no dates from the server, the labels still get today and a week ahead, so
				// turning the switch on has values to show and parse.
				initStartEndDate();
				mValidPeriodSwitch.setChecked(false);
				mStartDateLayout.setVisibility(View.GONE);
				mStopDateLayout.setVisibility(View.GONE);
			}
			
			// The real password is not available here, so the fields are filled with FAKE_PASSWORD
			// so that they match and pass isPasswordValid unchanged.
			if (mInitIsHasPassword) {
				mIsHavePasswordSwitch.setChecked(true);
				mPasswordFirstLayout.setVisibility(View.VISIBLE);
				mPasswordSecondLayout.setVisibility(View.VISIBLE);
				mPasswordEditText.setText(FAKE_PASSWORD);
				mPasswordConfirmEditText.setText(FAKE_PASSWORD);
			}
			else {
				mIsHavePasswordSwitch.setChecked(false);
				mPasswordFirstLayout.setVisibility(View.GONE);
				mPasswordSecondLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills the start label with today and the stop label with six days later. Calendar.add rolls
	 * into the next month or year, so day 28 of a 30-day month gives day 4 of the next month.
	 */
	private void initStartEndDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		setStartDate(year, month, day);
		
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		setStopDate(year, month, day);
	}

	/**
	 * Opens the picker on the date now in the start label; the label must hold text
	 * Utils.parseDate can read.
	 */
	private void showStartDatePicker() {
		int year, month, day;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Utils.parseDate(mStartDateTextView.getText().toString()));
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		DialogFragment newFragment = StartDatePickerFragment.newInstance(year, month, day, this);
		newFragment.show(getChildFragmentManager(), "StartDatePicker");
	}

	private void showStopDatePicker() {
		int year, month, day;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Utils.parseDate(mStopDateTextView.getText().toString()));
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		DialogFragment newFragment = StopDatePickerFragment.newInstance(year, month, day, this);
		newFragment.show(getChildFragmentManager(), "StopDatePicker");
	}
	
	/**
	 * Month is the zero-based Calendar month, as DatePickerDialog also delivers it.
	 */
	private void setStartDate(int year, int month, int day) {
		String date = getFormatDate(year, month, day);
		mStartDateTextView.setText(date);
	}

	private void setStopDate(int year, int month, int day) {
		String date = getFormatDate(year, month, day);
		mStopDateTextView.setText(date);
	}

	/**
	 * Writes the Calendar-style fields it is given in the form Utils.parseDate reads back, as the
	 * server dates are shown.
	 */
	private String getFormatDate(int year, int month, int day) {
		return Utils.formatDate(year, month, day);
	}

	/**
	 * With the switch off any field content is ignored. Otherwise the first field must be
	 * non-empty and at most 16 characters, and the second must equal it exactly.
	 */
	private boolean isPasswordValid() {
		if (!mIsHavePasswordSwitch.isChecked()) {
			return true;
		}
		
		String s = mPasswordEditText.getText().toString();
		if (TextUtils.isEmpty(s)) {
			showErrorDialog(getString(R.string.cannot_be_empty).replace("[__TAG__]", getString(R.string.login_password)));
			return false;
		}
		else if (s.length() > 16) {
			showErrorDialog(getString(R.string.error_password_maxlen).replace("_LEN_", "16"));
			return false;
		}
		else {
			String cs = mPasswordConfirmEditText.getText().toString();
			if (s.equals(cs)) {
				return true;
			}
			else {
				showErrorDialog(R.string.error_repassword);
				return false;
			}
		}
	}
	
	/**
	 * The permanent label means no end, so it passes without parsing; any other text is parsed and
	 * must not fall before today's date.
	 */
	private boolean isEndDateNotBeforeToday() {
		String stopDate = mStopDateTextView.getText().toString();
		if (stopDate.equals(getString(R.string.permanent))) {
			return true;
		}
		
		//today
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int todayYear = calendar.get(Calendar.YEAR);
		int todayMonth = calendar.get(Calendar.MONTH);
		int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		//end date
		calendar = Calendar.getInstance();
		calendar.setTime(Utils.parseDate(stopDate));
		int expDateYear = calendar.get(Calendar.YEAR);
		int expDateMonth = calendar.get(Calendar.MONTH);
		int expDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Today is passed as the start, so an end date equal to today still passes.
		if (isValidEndDay(todayYear,todayMonth,todayDay,expDateYear,expDateMonth,expDateDay)) {
			return true;
		}
		else {
			showErrorDialog(R.string.error_exp_before_today);
			return false;
		}
	}

	/**
	 * The progress dialog is shown before the task starts and dismissed in onPostExecute;
	 * cancelling it cancels the task, and then onPostExecute is not called.
	 */
	private void updateShareLink() {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		
		AsyncTask<Void, Void, List<ShareLink>> task = new AsyncTask<Void, Void, List<ShareLink>>() {
			private Exception exception;
			// These values are read from the views while the task is built on the main thread, so
			// doInBackground never touches the views.
			final boolean isValidPeriod = mValidPeriodSwitch.isChecked();
			final boolean havePassword = mIsHavePasswordSwitch.isChecked();
			final String startDate = mStartDateTextView.getText().toString();
			final String stopDate = mStopDateTextView.getText().toString();
			final String passwd = mPasswordEditText.getText().toString();

			@Override
			protected List<ShareLink> doInBackground(Void... arg0) {
				WebApiConnectionManager manager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
				// "0" is sent for any date that is unset, including both dates when the period
				// switch is off.
				String dateAvailable = "0";
				String dateExpire = "0";
				
				if (isValidPeriod) {
					if (!TextUtils.equals(startDate, START_DATE_NONE)) {
						dateAvailable = Utils.formatServerDateString(startDate);
					}
					
					if (!TextUtils.equals(stopDate, getString(R.string.permanent))) {
						dateExpire = Utils.formatServerDateString(stopDate);
					}
				}

				String password;
				// Password choice: a typed password in CREATE, or in EDIT when it differs from
				// FAKE_PASSWORD; null when CREATE has no password or EDIT keeps the untouched
				// FAKE_PASSWORD; an empty string only in EDIT with the switch off.
				if (havePassword) {
					if (mMode == Mode.CREATE) {
						password = passwd;
					}
					else if (mMode == Mode.EDIT && !FAKE_PASSWORD.equals(passwd)) {
						password = passwd;
					}
					else {
						password = null;
					}
				}
				else {
					if (mMode == Mode.CREATE) {
						password = null;
					}
					else if (mMode == Mode.EDIT) {
						password = "";
					}
					else {
						password = null;
					}
				}
				
				try {
					if (mMode == Mode.CREATE) {
						return manager.createShareLink(mPathList, password, dateAvailable, dateExpire);
					}
					else if (mMode == Mode.EDIT) {
						// The edit result is not used; the link is fetched again by id and wrapped
						// in a one-element list so both modes hand the same type to onPostExecute.
						manager.editShareLink(mId, password, dateAvailable, dateExpire);
						List<ShareLink> list = new ArrayList<ShareLink>();
						list.add(manager.getShareLink(mId));
						
						return list;
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					exception = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(List<ShareLink> result) {
				dialog.dismiss();
				if (result != null) {
					for (ShareLink link:result) {
						if (link.getUrl().contains("127.0.0.1")) {
							showErrorDialog(R.string.error_quickconn_file_sharing);
							return;
						}
					}
					
					showShareLink(result);
					// This dialog closes only after the links dialog has been requested, and only
					// on success.
					dismiss();
				}
				else {
					// A FileStationWebApiException gives its own message; any other failure, or a
					// null result with no exception, shows the generic error.
					if (exception instanceof FileStationWebApiException) {
						FileStationWebApiException e = (FileStationWebApiException) exception;
						showErrorDialog(e.getErrorString());
					}
					else {
						showErrorDialog(R.string.error_unknown);
					}
				}
			}
		};

		dialog.setMessage(getString(R.string.loading));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		dialog.show();
		task.execute();
	}
	
	private void showShareLink(List<ShareLink> list) {
		ShowShareLinksFragment.newInstance(list).show(getFragmentManager(), null);
	}
	
	/**
	 * Sets the start date only if it is not after the date in the stop label; year, month and day
	 * are the initial picker values.
	 */
	public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private boolean isDateSeted;
		private int year;
		private int month;
		private int day;
		private ShareFragment mFragment;

		public static StartDatePickerFragment newInstance(int year, int month, int day, ShareFragment fragment) {
			StartDatePickerFragment startDatePickerFragment = new StartDatePickerFragment();
			startDatePickerFragment.year = year;
			startDatePickerFragment.month = month;
			startDatePickerFragment.day = day;
			startDatePickerFragment.isDateSeted = false;
			startDatePickerFragment.mFragment = fragment;
			
			return startDatePickerFragment;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			// Any second call on the same picker instance is ignored, so the checks and the label
			// update run at most once per picker.
			if (isDateSeted)
				return;
			isDateSeted = true;

			//check stop date
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(Utils.parseDate(mFragment.mStopDateTextView.getText().toString()));
			int stopYear = calendar.get(Calendar.YEAR);
			int stopMonth = calendar.get(Calendar.MONTH);
			int stopDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			if (!mFragment.isValidEndDay(year, month, dayOfMonth, stopYear, stopMonth, stopDay)) {
			    mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
				return;
			}
			
			mFragment.setStartDate(year, month, dayOfMonth);
		}
	}

	/**
	 * Sets the stop date only if it is neither before today nor before the date in the start
	 * label.
	 */
	public static class StopDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private boolean isDateSeted;
		private int year;
		private int month;
		private int day;
		private ShareFragment mFragment;

		public static StopDatePickerFragment newInstance(int year, int month, int day, ShareFragment fragment) {
			StopDatePickerFragment stopDatePickerFragment = new StopDatePickerFragment();
			stopDatePickerFragment.year = year;
			stopDatePickerFragment.month = month;
			stopDatePickerFragment.day = day;
			stopDatePickerFragment.isDateSeted = false;
			stopDatePickerFragment.mFragment = fragment;
			
			return stopDatePickerFragment;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			if (isDateSeted)
				return;
			isDateSeted = true;
			
			//today
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int todayYear = calendar.get(Calendar.YEAR);
			int todayMonth = calendar.get(Calendar.MONTH);
			int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

			// Today is checked first, so a date before today gets the expiry error even when it is
			// also before the start date.
			if (!mFragment.isValidEndDay(todayYear, todayMonth, todayDay, year, month, dayOfMonth)) {
			    mFragment.showErrorDialog(R.string.error_exp_before_today);
				return;
			}
			
			//start date
			calendar = Calendar.getInstance();
			calendar.setTime(Utils.parseDate(mFragment.mStartDateTextView.getText().toString()));
			int startYear = calendar.get(Calendar.YEAR);
			int startMonth = calendar.get(Calendar.MONTH);
			int startDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			if (!mFragment.isValidEndDay(startYear, startMonth, startDay, year, month, dayOfMonth)) {
			    mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
				return;
			}

			mFragment.setStopDate(year, month, dayOfMonth);
		}
	}
	
	/**
	 * True when the end date is on or after the start date, comparing year, then month, then day.
	 * With start (Y, 3, 10): end (Y, 3, 10) gives true, end (Y, 3, 9) gives false, and end (Y, 4,
	 * 1) gives true because the day is compared only when the years and months are equal.
	 */
	private boolean isValidEndDay(int syear, int smonth, int sday, int eyear, int emonth, int eday) {
		//start date should not be after end date
		if (eyear < syear) {
			return false;
		}
		else if (eyear == syear) {
			if (emonth < smonth) {
				return false;
			}
			
			else if (emonth == smonth) {
				if (eday < sday) {
					return false;
				}
			}
		}
		
		return true;
	}
}
