/*
 * Shows a dialog for setting share-link options, either to create links for a list of paths or to
 * edit one existing link. The user turns on an optional validity period and an optional password;
 * the start and stop dates live only as text in two text views, which the date pickers read and
 * rewrite. When the user confirms, the password and end date are checked, then a background task
 * sends the request through the shared connection manager. On success it opens
 * ShowShareLinksFragment with the resulting links and closes itself; on failure it shows an error
 * or passes the certificate failure on with a retry callback.
 */
package com.zalvono.DSfile.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.DialogDismissListener;
import com.zalvono.DSfile.FileStationWebApiException;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.DateUtils;
import com.zalvono.DSfile.vos.ShareLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ShareFragment extends BasicDialogFragment {

    /**
     * Written into both password fields in EDIT mode when the link already has a password; at
     * submit, a field still equal to this text means the password was left unchanged, so no
     * password string is sent.
     */
    private static final String FAKE_PASSWORD = "0000000000";

    public enum Mode {CREATE, EDIT}

    /**
     * Shown as the start date in EDIT mode when the server gave no start; at submit it is turned
     * back into the start value "0".
     */
    private static final String START_DATE_NONE = "--";

    /**
     * Argument keys let onCreate rebuild the fields after the system recreates the fragment, when
     * the factory-set fields are gone.
     */
    private static final String ARG_MODE = "mode";
    private static final String ARG_PATH_LIST = "path_list";
    private static final String ARG_ID = "id";
    private static final String ARG_START_DATE = "start_date";
    private static final String ARG_STOP_DATE = "stop_date";
    private static final String ARG_HAS_PASSWORD = "has_password";

    /**
     * CREATE uses mPathList; EDIT uses mId and the mInit values instead.
     */
    private Mode mMode;
    private List<String> mPathList;

    private String mId;
    /**
     * Raw server date strings; one character or less counts as no date in initViews.
     */
    private String mInitStartDate;
    private String mInitStopDate;
    private boolean mInitIsHasPassword;

    private View mStartDateLayout;
    private View mStopDateLayout;
    private View mPasswordFirstLayout;
    private View mPasswordSecondLayout;

    private TextView mStartDateTextView;
    private TextView mStopDateTextView;
    private CompoundButton mValidPeriodSwitch;
    private ImageView mStartDateImageView;
    private ImageView mStopDateImageView;

    private CompoundButton mIsHavePasswordSwitch;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;

    private TextView mOK;
    private TextView mCancel;

    /**
     * Not stored in the arguments, so only an instance built by newEditShareInstance has a
     * listener.
     */
    private DialogDismissListener mListener;

    //region new instance
    public static ShareFragment newCreateShareInstance(List<String> pathList) {
        ShareFragment fragment = new ShareFragment();
        // Fields are set directly and also copied into the arguments, so a fresh instance can skip
        // the Bundle read in onCreate.
        fragment.mPathList = pathList;
        fragment.mMode = Mode.CREATE;
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, Mode.CREATE);
        // Copies into an ArrayList because a Bundle only stores string lists of that type; a null
        // list stays null.
        args.putStringArrayList(ARG_PATH_LIST, pathList == null ? null : new ArrayList<>(pathList));
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * The listener is told when this dialog is dismissed for any reason, including success, cancel
     * or back.
     */
    public static ShareFragment newEditShareInstance(String id, String startDate, String stopDate, boolean isHasPassword, DialogDismissListener listener) {
        ShareFragment fragment = new ShareFragment();
        fragment.mId = id;
        fragment.mInitStartDate = startDate;
        fragment.mInitStopDate = stopDate;
        fragment.mInitIsHasPassword = isHasPassword;

        fragment.mMode = Mode.EDIT;
        fragment.mListener = listener;
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, Mode.EDIT);
        args.putString(ARG_ID, id);
        args.putString(ARG_START_DATE, startDate);
        args.putString(ARG_STOP_DATE, stopDate);
        args.putBoolean(ARG_HAS_PASSWORD, isHasPassword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A null mode means the factory fields were lost on recreation, so every value is read
        // back from the arguments; a fragment built by a factory keeps its fields.
        if (mMode == null && args != null) {
            mMode = (Mode) args.getSerializable(ARG_MODE);
            mPathList = args.getStringArrayList(ARG_PATH_LIST);
            mId = args.getString(ARG_ID);
            mInitStartDate = args.getString(ARG_START_DATE);
            mInitStopDate = args.getString(ARG_STOP_DATE);
            mInitIsHasPassword = args.getBoolean(ARG_HAS_PASSWORD);
        }
    }
    //endregion

    //region fragment lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs the listener before the base dismissal handling.
        if (mListener != null) {
            mListener.onDialogDismiss();
        }
        super.onDismiss(dialog);
    }
    //endregion

    //region sub-views
    private void setupViews(View view) {
        // Binds every view and listener, then calls initViews last, so the starting values go
        // through the switch listeners already attached.
        mStartDateLayout = view.findViewById(R.id.layout_start_date);
        mStopDateLayout = view.findViewById(R.id.layout_stop_date);
        mPasswordFirstLayout = view.findViewById(R.id.layout_password_first);
        mPasswordSecondLayout = view.findViewById(R.id.layout_password_second);

        mStartDateTextView = view.findViewById(R.id.start_time);
        mStopDateTextView = view.findViewById(R.id.stop_time);
        mValidPeriodSwitch = view.findViewById(R.id.toggle_is_period);
        mStartDateImageView = view.findViewById(R.id.image_select_start);
        mStopDateImageView = view.findViewById(R.id.image_select_stop);

        mIsHavePasswordSwitch = view.findViewById(R.id.toggle_is_password);
        mPasswordEditText = view.findViewById(R.id.password_first);
        mPasswordConfirmEditText = view.findViewById(R.id.password_second);

        mOK = view.findViewById(R.id.btn_done);
        mCancel = view.findViewById(R.id.btn_cancel);

        // listeners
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
        // Each switch only shows or hides its two rows; the field contents stay, and
        // updateShareLink reads the switch state to decide whether they are used.
        mValidPeriodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStartDateLayout.setVisibility(View.VISIBLE);
                    mStopDateLayout.setVisibility(View.VISIBLE);
                } else {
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
                } else {
                    mPasswordFirstLayout.setVisibility(View.GONE);
                    mPasswordSecondLayout.setVisibility(View.GONE);
                }
            }
        });
        // The confirm button reads "next" because a successful submit leads on to the link list
        // dialog.
        mOK.setText(R.string.next);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password checks run first and stop at the first error dialog; the end date is
                // checked only once the password passes.
                if (isPasswordValid() && isEndDateNotBeforeToday()) {
                    updateShareLink();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // init values
        initViews();
    }

    private void initViews() {
        // CREATE starts with both options off but still fills default dates, so the pickers and
        // checks always have dates to parse.
        if (mMode == Mode.CREATE) {
            initStartEndDate();
            mValidPeriodSwitch.setChecked(false);
            mIsHavePasswordSwitch.setChecked(false);
            mStartDateLayout.setVisibility(View.GONE);
            mStopDateLayout.setVisibility(View.GONE);
            mPasswordFirstLayout.setVisibility(View.GONE);
            mPasswordSecondLayout.setVisibility(View.GONE);
        } else if (mMode == Mode.EDIT) {
            // A period is shown if either date is present; a missing start shows START_DATE_NONE
            // and a missing stop shows the permanent text.
            if (mInitStartDate != null && mInitStartDate.length() > 1
                    || mInitStopDate != null && mInitStopDate.length() > 1) {
                mValidPeriodSwitch.setChecked(true);
                mStartDateLayout.setVisibility(View.VISIBLE);
                mStopDateLayout.setVisibility(View.VISIBLE);

                if (mInitStartDate != null && mInitStartDate.length() > 1) {
                    mStartDateTextView.setText(DateUtils.convertServerDateString(mInitStartDate));
                } else {
                    mStartDateTextView.setText(START_DATE_NONE);
                }
                if (mInitStopDate != null && mInitStopDate.length() > 1) {
                    mStopDateTextView.setText(DateUtils.convertServerDateString(mInitStopDate));
                } else {
                    mStopDateTextView.setText(R.string.permanent);
                }
            } else {
                // With no server dates, the same default week as CREATE is filled in, hidden, in
                // case the user turns the period on.
                initStartEndDate();
                mValidPeriodSwitch.setChecked(false);
                mStartDateLayout.setVisibility(View.GONE);
                mStopDateLayout.setVisibility(View.GONE);
            }
            if (mInitIsHasPassword) {
                mIsHavePasswordSwitch.setChecked(true);
                mPasswordFirstLayout.setVisibility(View.VISIBLE);
                mPasswordSecondLayout.setVisibility(View.VISIBLE);
                // The real password is not shown; the same marker text goes into both fields so
                // the match check passes if the user leaves them alone.
                mPasswordEditText.setText(FAKE_PASSWORD);
                mPasswordConfirmEditText.setText(FAKE_PASSWORD);
            } else {
                mIsHavePasswordSwitch.setChecked(false);
                mPasswordFirstLayout.setVisibility(View.GONE);
                mPasswordSecondLayout.setVisibility(View.GONE);
            }
        }
    }

    //endregion

    private void initStartEndDate() {
        // Start is today; stop is today plus 6 days, a seven-day span counting both ends.
        // Calendar.add rolls the month, so day 28 of a 30-day month gives day 4 of the next month.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        setStartDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        cal.add(Calendar.DATE, 6);
        setStopDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    //region start/stop date
    private void showStartDatePicker() {
        Calendar cal = Calendar.getInstance();
        // The picker opens on the date now shown, parsed back from the text view by
        // DateUtils.parseDate.
        Date date = DateUtils.parseDate(mStartDateTextView.getText().toString());
        cal.setTime(date);
        StartDatePickerFragment fragment = StartDatePickerFragment.newInstance(
                cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DAY_OF_MONTH), this);
        fragment.show(getChildFragmentManager(), "StartDatePicker");
    }

    private void showStopDatePicker() {
        Calendar cal = Calendar.getInstance();
        Date date = DateUtils.parseDate(mStopDateTextView.getText().toString());
        cal.setTime(date);
        StopDatePickerFragment fragment = StopDatePickerFragment.newInstance(
                cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DAY_OF_MONTH), this);
        fragment.show(getChildFragmentManager(), "StopDatePicker");
    }

    /**
     * Both setters write only the text view; that text is the sole store of the chosen date.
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
     * Writes the date in the form DateUtils.parseDate reads back, as the server dates are shown.
     * Both callers pass the zero-based month from Calendar or DatePicker.
     */
    private String getFormatDate(int year, int month, int day) {
        return DateUtils.formatDate(year, month, day);
    }
    //endregion

    //region verify
    private boolean isPasswordValid() {
        // With the password switch off, the fields are ignored whatever they hold.
        if (!mIsHavePasswordSwitch.isChecked()) {
            return true;
        }
        String password1 = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(password1)) {
            showErrorDialog(getString(R.string.cannot_be_empty)
                    .replace("[__TAG__]", getString(R.string.login_password)));
            return false;
        }
        // Order of checks: empty, longer than 16 characters, then mismatch with the confirm field;
        // the first failure shows its error and returns false.
        if (password1.length() > 16) {
            showErrorDialog(getString(R.string.error_password_maxlen)
                    .replace("_LEN_", "16"));
            return false;
        }
        String password2 = mPasswordConfirmEditText.getText().toString();
        if (!password1.equals(password2)) {
            showErrorDialog(R.string.error_repassword);
            return false;
        }
        return true;
    }

    private boolean isEndDateNotBeforeToday() {
        // The permanent text means no end date, so it always passes.
        final String permanent = getString(R.string.permanent);
        String endDate = mStopDateTextView.getText().toString();
        // permanent is valid
        if (endDate.equals(permanent)) {
            return true;
        }
        // check if date is before today
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int t_year = cal.get(Calendar.YEAR);
        int t_month = cal.get(Calendar.MONTH);
        int t_day = cal.get(Calendar.DATE);

        Calendar cal2 = Calendar.getInstance();
        Date end = DateUtils.parseDate(endDate);
        cal2.setTime(end);
        int f_year = cal2.get(Calendar.YEAR);
        int f_month = cal2.get(Calendar.MONTH);
        int f_day = cal2.get(Calendar.DATE);

        // Today goes first and the end date second, so this is true when the end date is today or
        // later.
        if (isValidEndDay(t_year, t_month, t_day, f_year, f_month, f_day)) {
            return true;
        } else {
            showErrorDialog(R.string.error_exp_before_today);
            return false;
        }
    }
    //endregion

    //region share link
    private void updateShareLink() {
        // The progress dialog is created first because the task's onPostExecute closes it.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        final AsyncTask<Void, Void, List<ShareLink>> updateLinkTask =
                new AsyncTask<Void, Void, List<ShareLink>>() {
                    private Exception exception;
                    // These field initializers run when the task object is built in
                    // updateShareLink, so the views are read on the UI thread, not in
                    // doInBackground, and later edits do not change what is sent.
                    final boolean isValidPeriod = mValidPeriodSwitch.isChecked();
                    final boolean havePassword = mIsHavePasswordSwitch.isChecked();
                    final String startDate = mStartDateTextView.getText().toString();
                    final String stopDate = mStopDateTextView.getText().toString();
                    final String passwd = mPasswordEditText.getText().toString();

                    @Override
                    protected List<ShareLink> doInBackground(Void... params) {
                        WebApiConnectionManager manager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
                        // "0" is sent for a date that is off or absent: both dates when the period
                        // switch is off, the start when it shows START_DATE_NONE, the stop when it
                        // shows the permanent text.
                        String startT = "0";
                        String expT = "0";
                        if (isValidPeriod) {
                            if (!TextUtils.equals(startDate, START_DATE_NONE)) {
                                startT = DateUtils.formatServerDateString(startDate);
                            }
                            if (!TextUtils.equals(stopDate, getString(R.string.permanent))) {
                                expT = DateUtils.formatServerDateString(stopDate);
                            }
                        }
                        // Password passed on: CREATE sends the typed text or null; EDIT sends the
                        // typed text only if it differs from FAKE_PASSWORD, otherwise null, and ""
                        // when the switch is off.
                        String password = null;
                        if (havePassword) {
                            if (mMode == Mode.CREATE) {
                                password = passwd;
                            } else if (mMode == Mode.EDIT) {
                                if (!FAKE_PASSWORD.equals(passwd)) {
                                    password = passwd;
                                }
                            }
                        } else {
                            if (mMode == Mode.CREATE) {
                                password = null;
                            } else if (mMode == Mode.EDIT) {
                                // to "disable" password
                                password = "";
                            }
                        }
                        // Only IOException is caught; the exception is kept so onPostExecute can
                        // choose the error message.
                        try {
                            if (mMode == Mode.CREATE) {
                                return manager.createShareLink(mPathList, password, startT, expT);
                            } else if (mMode == Mode.EDIT) {
                                // Editing returns nothing to show, so the link is fetched again
                                // and wrapped in a one-item list to share the CREATE display path.
                                manager.editShareLink(mId, password, startT, expT);
                                ShareLink link = manager.getShareLink(mId);
                                List<ShareLink> list = new ArrayList<>();
                                list.add(link);
                                return list;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.exception = e;
                        }
                        // Reached after a caught exception, or if mMode is neither value; null
                        // tells onPostExecute to show an error.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<ShareLink> links) {
                        dialog.dismiss();
                        // A list is shown only if no URL contains the loopback address; one such
                        // URL shows an error and returns, leaving this dialog open.
                        if (links != null) {
                            for(ShareLink sl: links) {
                                if (sl.getUrl().contains("127.0.0.1")) {
                                    showErrorDialog(R.string.error_quickconn_file_sharing);
                                    return;
                                }
                            }
                            // The link list is shown before this dialog is dismissed.
                            showShareLink(links);
                            dismiss();
                        } else {
                            // Error choice: the Web API's own message, then certificate failures,
                            // then a generic unknown error, which also covers a null list with no
                            // exception.
                            if (exception instanceof FileStationWebApiException) {
                                FileStationWebApiException fe = (FileStationWebApiException) exception;
                                showErrorDialog(fe.getErrorString());
                            } else if (exception instanceof SSLHandshakeException || exception instanceof SSLPeerUnverifiedException) {
                                // The certificate failure goes to handleCertificateException with
                                // a callback that runs the whole update again, rereading the
                                // current view values.
                                handleCertificateException(exception, () -> updateShareLink());

                            } else {
                                showErrorDialog(R.string.error_unknown);
                            }
                        }
                    }
                };
        dialog.setMessage(getString(R.string.loading));
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the progress dialog, for example with back, cancels the task, so
        // onPostExecute does not run for it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateLinkTask.cancel(true);
            }
        });
        dialog.show();
        updateLinkTask.execute();
    }

    private void showShareLink(List<ShareLink> links) {
        // Shown with the fragment manager this dialog belongs to, not its child manager, so the
        // new dialog remains after this one is dismissed.
        ShowShareLinksFragment fragment = ShowShareLinksFragment.newInstance(links);
        fragment.show(getFragmentManager(), null);
    }
    //endregion

    private boolean isValidEndDay(int f_year, int f_month, int f_day,
                                  int t_year, int t_month, int t_day) {
        // True when the second date is on or after the first, comparing year, then month, then
        // day; equal dates pass. Example: first year 10 month 2 day 5 and second year 10 month 2
        // day 4 give false.
        if (t_year < f_year) {
            return false;
        } else if (t_year == f_year) {
            if (t_month < f_month) {
                return false;
            } else if (t_month == f_month) {
                if (t_day < f_day) {
                    return false;
                }
            }
        }
        return true;
    }

    //region DatePickerFragment
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Set by newInstance; after recreation it is null and onDateSet falls back to the parent
         * fragment, which is ShareFragment because the picker is shown with its child fragment
         * manager.
         */
        private ShareFragment mFragment;
        private int year;
        private int month;
        private int day;
        /**
         * Set on the first onDateSet, so repeated callbacks on the same instance are ignored.
         */
        private boolean isDateSeted;

        public static StartDatePickerFragment newInstance(int year, int month, int day,
                                                          ShareFragment fragment) {
            StartDatePickerFragment datePickerFragment = new StartDatePickerFragment();
            datePickerFragment.year = year;
            datePickerFragment.month = month;
            datePickerFragment.day = day;
            datePickerFragment.isDateSeted = false;

            datePickerFragment.mFragment = fragment;
            return datePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle saveInstanceState) {

            // The month is zero-based, as from Calendar.MONTH, which DatePickerDialog also
            // expects.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the first date set per picker instance is handled; a new picker is made each
            // time the icon is tapped.
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            if (mFragment == null) {
                mFragment = (ShareFragment) getParentFragment();
            }

            Calendar cal = Calendar.getInstance();
            Date mOldEndDate = DateUtils.parseDate(mFragment.mStopDateTextView.getText().toString());
            cal.setTime(mOldEndDate);
            int f_year = cal.get(Calendar.YEAR);
            int f_month = cal.get(Calendar.MONTH);
            int f_day = cal.get(Calendar.DATE);
            // The picked start goes first and the current stop second, so a start later than the
            // stop shows an error and the old start stays.
            if (!mFragment.isValidEndDay(year, monthOfYear, dayOfMonth, f_year, f_month, f_day)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            // Reached only when the start is on or before the current stop; the stop itself is not
            // rechecked here.
            mFragment.setStartDate(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Same picker as StartDatePickerFragment but writes the stop date after two checks.
     */
    public static class StopDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private ShareFragment mFragment;
        private int year;
        private int month;
        private int day;
        private boolean isDateSeted;

        public static StopDatePickerFragment newInstance(int year, int month, int day, ShareFragment fragment) {
            StopDatePickerFragment datePickerFragment = new StopDatePickerFragment();
            datePickerFragment.year = year;
            datePickerFragment.month = month;
            datePickerFragment.day = day;
            datePickerFragment.isDateSeted = false;

            datePickerFragment.mFragment = fragment;
            return datePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle saveInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Repeated callbacks after the first date set are ignored, as in the start picker.
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            if (mFragment == null) {
                mFragment = (ShareFragment) getParentFragment();
            }

            //check if date is before today
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(System.currentTimeMillis());
            int f_year = cal1.get(Calendar.YEAR);
            int f_month = cal1.get(Calendar.MONTH);
            int f_day = cal1.get(Calendar.DATE);
            // First check: the picked stop must be today or later; if not, the error shows and the
            // text is unchanged.
            if (!mFragment.isValidEndDay(f_year, f_month, f_day, year, monthOfYear, dayOfMonth)) {
                mFragment.showErrorDialog(R.string.error_exp_before_today);
                return;
            }

            //check if not before start date
            Calendar cal2 = Calendar.getInstance();
            Date mOldStartDate = DateUtils.parseDate(mFragment.mStartDateTextView.getText().toString());
            cal2.setTime(mOldStartDate);
            f_year = cal2.get(Calendar.YEAR);
            f_month = cal2.get(Calendar.MONTH);
            f_day = cal2.get(Calendar.DATE);
            // Second check: the picked stop must be on or after the start shown now; equal dates
            // pass.
            if (!mFragment.isValidEndDay(f_year, f_month, f_day, year, monthOfYear, dayOfMonth)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            // Written only after both checks pass, so a shown stop date is never before the start
            // or before today at the time it was picked.
            mFragment.setStopDate(year, monthOfYear, dayOfMonth);
        }
    }

    //endregion
}
