/*
 * Presents a dialog for choosing a share link's optional start date, stop date and password, then
 * either creates a link for a list of paths or edits an existing link by id, and opens a follow-up
 * dialog listing the resulting links. The two static factories set the mode and initial values
 * before the view exists; onViewCreated then looks up the views, wires the listeners and calls
 * initViews to fill them from those values. Dates live only as text in the TextViews: pickers
 * write them through setStartDate and setStopDate, and validation and the upload task parse them
 * back with DateUtils. Pressing the confirm button runs three checks in order and, if all pass, an
 * AsyncTask calls the connection manager off the main thread behind a cancellable progress dialog.
 */
package com.zalvono.DSfile.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A fragment containing share options.
 */
public class ShareFragmentDSM6 extends BasicDialogFragment {

    /**
     * Chooses between creating a link from mPathList and editing the link mId; it changes the
     * defaults set by initViews and the password value sent by updateShareLink.
     */
    public enum Mode {
        CREATE, EDIT
    }

    /**
     * Placeholder put into both password boxes in EDIT mode when a password already exists; if it
     * is still there on submit, updateShareLink sends null instead of this text.
     */
    private static final String FAKE_PASSWORD = "0000000000";

    /**
     * Set only by newCreateShareInstance and read only in CREATE mode.
     */
    private List<String> mPathList;
    /**
     * Id of the link being edited, used both for editShareLinkV3 and for the getShareLink call
     * that follows it.
     */
    private String mId;
    /**
     * The four initial strings hold the date and time halves that newEditShareInstance split from
     * the server strings; each stays null when its source string is null or lacks that half.
     */
    private String mInitStartDate;
    private String mInitStartTime;
    private String mInitStopDate;
    private String mInitStopTime;
    private boolean mInitIsHasPassword;
    private Mode mMode;

    private View mStartDateLayout;
    private View mStopDateLayout;
    private View mStartTimeLayout;
    private View mStopTimeLayout;
    private View mPasswordFirstLayout;
    private View mPasswordSecondLayout;

    private TextView mStartDateTextView;
    private TextView mStopDateTextView;
    private TextView mStartTimeTextView;
    private TextView mStopTimeTextView;

    private CompoundButton mStartDateSwitch;
    private CompoundButton mStopDateSwitch;

    private ImageView mStartDateImageView;
    private ImageView mStartTimeImageView;
    private ImageView mStopDateImageView;
    private ImageView mStopTimeImageView;

    private CompoundButton mIsHavePasswordSwitch;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;

    private TextView mOK;
    private TextView mCancel;

    /**
     * Set only by newEditShareInstance and called from onDismiss, so CREATE instances close
     * without any callback.
     */
    private DialogDismissListener mListener;

    /**
     * No listener is set here, and mode CREATE makes initViews start with every option switched
     * off.
     */
    public static ShareFragmentDSM6 newCreateShareInstance(List<String> pathList) {
        ShareFragmentDSM6 f = new ShareFragmentDSM6();
        f.mPathList = pathList;
        f.mMode = Mode.CREATE;
        return f;
    }

    /**
     * Splits each string at spaces: "D T" gives date D and time T, a string with no space gives
     * only the date, and a null argument leaves both halves null, which initViews reads as that
     * bound being off. Any parts after the second are dropped.
     */
    public static ShareFragmentDSM6 newEditShareInstance(String id, String dateAvailable, String dateExpired, boolean isPasswordExist, DialogDismissListener listener) {
        ShareFragmentDSM6 f = new ShareFragmentDSM6();
        f.mId = id;
        if (dateAvailable != null) {
            String[] availableStrings = dateAvailable.split(" ");
            if (availableStrings.length > 0) {
                f.mInitStartDate = availableStrings[0];
            }
            if (availableStrings.length > 1) {
                f.mInitStartTime = availableStrings[1];
            }
        }
        if (dateExpired != null) {
            String[] expiredStrings = dateExpired.split(" ");
            if (expiredStrings.length > 0) {
                f.mInitStopDate = expiredStrings[0];
            }
            if (expiredStrings.length > 1) {
                f.mInitStopTime = expiredStrings[1];
            }
        }
        f.mInitIsHasPassword = isPasswordExist;
        f.mMode = Mode.EDIT;
        f.mListener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_options_dsm6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * The listener is called before super, so it runs however the dialog is dismissed: by Cancel,
     * after a successful save, or otherwise.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDialogDismiss();
        }
        super.onDismiss(dialog);
    }

    /**
     * Must run after inflation. Listeners are attached before initViews, so the setChecked calls
     * made there fire them whenever they change a switch's checked state.
     */
    private void setupViews(View view) {
        mStartDateLayout = view.findViewById(R.id.layout_start_date);
        mStartTimeLayout = view.findViewById(R.id.layout_start_time);
        mStopDateLayout = view.findViewById(R.id.layout_stop_date);
        mStopTimeLayout = view.findViewById(R.id.layout_stop_time);
        mPasswordFirstLayout = view.findViewById(R.id.layout_password_first);
        mPasswordSecondLayout = view.findViewById(R.id.layout_password_second);

        mStartDateTextView = view.findViewById(R.id.start_date);
        mStartTimeTextView = view.findViewById(R.id.start_time);
        mStopDateTextView = view.findViewById(R.id.stop_date);
        mStopTimeTextView = view.findViewById(R.id.stop_time);

        mStartDateSwitch = view.findViewById(R.id.toggle_start_date);
        mStopDateSwitch = view.findViewById(R.id.toggle_stop_date);

        mStartDateImageView = view.findViewById(R.id.image_select_start_date);
        mStartTimeImageView = view.findViewById(R.id.image_select_start_time);
        mStopDateImageView = view.findViewById(R.id.image_select_stop_date);
        mStopTimeImageView = view.findViewById(R.id.image_select_stop_time);

        mIsHavePasswordSwitch = view.findViewById(R.id.toggle_is_password);
        mPasswordEditText = view.findViewById(R.id.password_first);
        mPasswordConfirmEditText = view.findViewById(R.id.password_second);

        mOK = view.findViewById(R.id.btn_done);
        mCancel = view.findViewById(R.id.btn_cancel);

        mStartDateImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });

        mStartTimeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });

        mStopDateImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStopDatePicker();
            }
        });

        mStopTimeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStopTimePicker();
            }
        });

        // The time row is hidden in both branches, so the start time keeps whatever text initViews
        // or the time picker last set.
        mStartDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStartDateLayout.setVisibility(View.VISIBLE);
                    mStartTimeLayout.setVisibility(View.GONE);
                } else {
                    mStartDateLayout.setVisibility(View.GONE);
                    mStartTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        // When the stop bound is turned on while the start bound is on and the shown stop date is
        // before the start date, the stop date is reset to six days after the later of start and
        // now. For example, a start 20 days ahead and a stop 10 days ahead give a stop 26 days
        // ahead. Both dates are parsed even when the start bound is off.
        mStopDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    long startDateMillis = getStartDate().getTimeInMillis();
                    long stopDateMillis = getStopDate().getTimeInMillis();
                    if (mStartDateSwitch.isChecked() && stopDateMillis < startDateMillis) {
                        long baseMillis = Math.max(startDateMillis, System.currentTimeMillis());
                        setDefaultStopDate(baseMillis);
                    }
                    mStopDateLayout.setVisibility(View.VISIBLE);
                    mStopTimeLayout.setVisibility(View.GONE);
                } else {
                    mStopDateLayout.setVisibility(View.GONE);
                    mStopTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        // Clearing both fields on switch-off means a later switch-on starts empty. In EDIT mode it
        // also removes FAKE_PASSWORD, so the field cannot later pass as untouched input.
        mIsHavePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordFirstLayout.setVisibility(View.VISIBLE);
                    mPasswordSecondLayout.setVisibility(View.VISIBLE);
                } else {
                    mPasswordFirstLayout.setVisibility(View.GONE);
                    mPasswordSecondLayout.setVisibility(View.GONE);
                    mPasswordEditText.setText("");
                    mPasswordConfirmEditText.setText("");
                }
            }
        });

        // swich to share screen
        mOK.setText(R.string.next);
        // The checks short-circuit in this order, so only the first failing check shows its error
        // dialog; on any failure the dialog stays open and nothing is sent.
        mOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPasswordValid()
                        && isEndDateNotBeforeToday()
                        && isValidEndDay()) {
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

        initViews();
    }

    /**
     * In CREATE mode every option starts off, with default dates filled in behind the hidden rows
     * so that turning a bound on shows a usable value. In EDIT mode a bound is on only when its
     * initial date passes hasInitStartDate or hasInitStopDate; a missing bound gets the default so
     * the pickers and comparisons still have a parseable date.
     */
    private void initViews() {
        if (mMode == Mode.CREATE) {
            setDefaultStartEndDate();

            mStartDateSwitch.setChecked(false);
            mStopDateSwitch.setChecked(false);
            mIsHavePasswordSwitch.setChecked(false);

            mStartDateLayout.setVisibility(View.GONE);
            mStartTimeLayout.setVisibility(View.GONE);
            mStopDateLayout.setVisibility(View.GONE);
            mStopTimeLayout.setVisibility(View.GONE);
            mPasswordFirstLayout.setVisibility(View.GONE);
            mPasswordSecondLayout.setVisibility(View.GONE);
        } else if (mMode == Mode.EDIT) {
            if (hasInitStartDate()) {
                mStartDateSwitch.setChecked(true);
                mStartTimeLayout.setVisibility(View.GONE);

                // Server date text is converted to display form here because every later read goes
                // through DateUtils.parseDate on the TextView text.
                setStartDate(DateUtils.convertServerDateString(mInitStartDate));
                // The time half is shown as received. When it is absent, the text is empty, the
                // time picker opens at 00:00 and the upload uses 00:00:00.
                setStartTime(mInitStartTime);
            } else {
                mStartDateSwitch.setChecked(false);
                mStartDateLayout.setVisibility(View.GONE);
                mStartTimeLayout.setVisibility(View.GONE);

                setDefaultStartDate();
            }

            if (hasInitStopDate()) {
                mStopDateSwitch.setChecked(true);
                mStopTimeLayout.setVisibility(View.GONE);

                setStopDate(DateUtils.convertServerDateString(mInitStopDate));
                setStopTime(mInitStopTime);
            } else {
                mStopDateSwitch.setChecked(false);
                mStopDateLayout.setVisibility(View.GONE);
                mStopTimeLayout.setVisibility(View.GONE);

                setDefaultStopDate();
            }

            if (mInitIsHasPassword) {
                mIsHavePasswordSwitch.setChecked(true);
                mPasswordFirstLayout.setVisibility(View.VISIBLE);
                mPasswordSecondLayout.setVisibility(View.VISIBLE);

                // Both boxes get the same placeholder, so isPasswordValid passes if the user
                // leaves them untouched: ten characters, equal in both boxes.
                mPasswordEditText.setText(FAKE_PASSWORD);
                mPasswordConfirmEditText.setText(FAKE_PASSWORD);
            } else {
                mIsHavePasswordSwitch.setChecked(false);
                mPasswordFirstLayout.setVisibility(View.GONE);
                mPasswordSecondLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or a one-character string counts as no start date.
     */
    private boolean hasInitStartDate() {
        return mInitStartDate != null && mInitStartDate.length() > 1;
    }

    private boolean hasInitStopDate() {
        return mInitStopDate != null && mInitStopDate.length() > 1;
    }

    private void setDefaultStartEndDate() {
        setDefaultStartDate();
        setDefaultStopDate();
    }

    /**
     * Uses today in the device's default time zone and passes Calendar's 0-based month to
     * DateUtils.formatDate.
     */
    private void setDefaultStartDate() {
        Calendar nowDate = Calendar.getInstance();
        nowDate.setTimeInMillis(System.currentTimeMillis());
        int year = nowDate.get(Calendar.YEAR);
        int month = nowDate.get(Calendar.MONTH);
        int date = nowDate.get(Calendar.DAY_OF_MONTH);
        setStartDate(year, month, date);
    }

    private void setDefaultStopDate() {
        setDefaultStopDate(System.currentTimeMillis());
    }

    /**
     * Adding 6 days through Calendar rolls over month and year. For example, day 28 of a 31-day
     * month becomes day 3 of the next month, a seven-day span counting both ends.
     */
    private void setDefaultStopDate(long baseTimeMillis) {
        Calendar nextweekDate = Calendar.getInstance();
        nextweekDate.setTimeInMillis(baseTimeMillis);
        nextweekDate.add(Calendar.DAY_OF_MONTH, 6);
        int year = nextweekDate.get(Calendar.YEAR);
        int month = nextweekDate.get(Calendar.MONTH);
        int date = nextweekDate.get(Calendar.DAY_OF_MONTH);
        setStopDate(year, month, date);
    }

    /**
     * Returns the shown start date as a Calendar at whatever time of day parseDate yields. Most
     * callers read only its date fields, but the stop-switch listener compares milliseconds.
     */
    private Calendar getStartDate() {
        String dateStr = mStartDateTextView.getText().toString();
        Date date = DateUtils.parseDate(dateStr);

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * Opens the picker on the date currently shown. It is added to the child manager, so the
     * picker can reach this fragment through getParentFragment if its own reference is lost.
     */
    private void showStartDatePicker() {
        Calendar c = getStartDate();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);

        DialogFragment newFragment = StartDatePickerFragment.newInstance(year, month, date, ShareFragmentDSM6.this);
        newFragment.show(getChildFragmentManager(), "StartDatePicker");
    }

    private Calendar getStopDate() {
        String dateStr = mStopDateTextView.getText().toString();
        Date date = DateUtils.parseDate(dateStr);

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private void showStopDatePicker() {
        Calendar c = getStopDate();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);

        DialogFragment newFragment = StopDatePickerFragment.newInstance(year, month, date, ShareFragmentDSM6.this);
        newFragment.show(getChildFragmentManager(), "StopDatePicker");
    }

    /**
     * Parses the shown time with pattern HH:mm:ss; "14:30:00" opens the picker at 14:30. Empty or
     * malformed text throws ParseException and the picker opens at 00:00. Because the picker is
     * shown from the finally block, it appears in both cases. The chosen value returns through
     * setStartTime with seconds set to 00.
     */
    private void showStartTimePicker() {

        int hourOfDay = 0;
        int minute = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timeString = mStartTimeTextView.getText().toString();
            c.setTime(sdf.parse(timeString));
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
            minute = 0;
        } finally {
            TimePickerFragment newFragment = TimePickerFragment.newInstance(hourOfDay, minute);
            newFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setStartTime(hourOfDay, minute);
                }
            });
            newFragment.show(getChildFragmentManager(), "StartTimePicker");
        }
    }

    /**
     * Same flow as showStartTimePicker, but it reads and writes the stop time.
     */
    private void showStopTimePicker() {
        int hourOfDay = 0;
        int minute = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timeString = mStopTimeTextView.getText().toString();
            c.setTime(sdf.parse(timeString));
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
            minute = 0;
        } finally {
            TimePickerFragment newFragment = TimePickerFragment.newInstance(hourOfDay, minute);
            newFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setStopTime(hourOfDay, minute);
                }
            });

            newFragment.show(getChildFragmentManager(), "StopTimePicker");
        }
    }

    /**
     * Checks order only when both bounds are on; otherwise any dates pass. A stop date before the
     * start date shows the error and returns false, while equal days pass.
     */
    private boolean isValidEndDay() {
        if (!mStartDateSwitch.isChecked() || !mStopDateSwitch.isChecked()) {
            return true;
        }

        String startDateString = mStartDateTextView.getText().toString();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(DateUtils.parseDate(startDateString));
        int startYear = startCalendar.get(Calendar.YEAR);
        int startMonth = startCalendar.get(Calendar.MONTH);
        int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);

        String stopDateString = mStopDateTextView.getText().toString();
        Calendar stopCalendar = Calendar.getInstance();
        stopCalendar.setTime(DateUtils.parseDate(stopDateString));
        int stopYear = stopCalendar.get(Calendar.YEAR);
        int stopMonth = stopCalendar.get(Calendar.MONTH);
        int stopDay = stopCalendar.get(Calendar.DAY_OF_MONTH);

        if (isValidEndDay(startYear, startMonth, startDay, stopYear, stopMonth, stopDay)) {
            return true;
        } else {
            showErrorDialog(R.string.error_date_invalid_from_to);
            return false;
        }
    }

    /**
     * Compares year, then month, then day, and returns true when stop is on or after start. With
     * equal years, stopMonth 2 against startMonth 1 returns true whatever the days are. With equal
     * years and months, stopDay 9 against startDay 10 returns false. Callers also pass today as
     * the start.
     */
    private boolean isValidEndDay(int startYear, int startMonth, int startDay,
                                  int stopYear, int stopMonth, int stopDay) {
        if (stopYear >= startYear) {
            if (stopYear == startYear) {
                if (stopMonth >= startMonth) {
                    if (stopMonth == startMonth) {
                        if (stopDay >= startDay) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * The month is Calendar's 0-based value; DateUtils.formatDate turns it into the display text
     * that parseDate later reads back.
     */
    private void setStartDate(int year, int month, int day) {
        setStartDate(DateUtils.formatDate(year, month, day));
    }

    private void setStartDate(String dateString) {
        mStartDateTextView.setText(dateString);
    }

    private void setStopDate(int year, int month, int day) {
        setStopDate(DateUtils.formatDate(year, month, day));
    }

    private void setStopDate(String dateString) {
        mStopDateTextView.setText(dateString);
    }

    private void setStartTime(int hourOfDay, int minute) {
        String timeString = getFormatTime(hourOfDay, minute);
        setStartTime(timeString);
    }

    private void setStartTime(String timeString) {
        mStartTimeTextView.setText(timeString);
    }

    private void setStopTime(int hourOfDay, int minute) {
        String timeString = getFormatTime(hourOfDay, minute);
        setStopTime(timeString);
    }

    private void setStopTime(String timeString) {
        mStopTimeTextView.setText(timeString);
    }

    /**
     * Always gives 24-hour time with zero seconds, so (9, 5) becomes "09:05:00", which matches the
     * HH:mm:ss pattern the time pickers parse.
     */
    private String getFormatTime(int hourOfDay, int minute) {
        return String.format(Locale.US, "%02d:%02d:00", hourOfDay, minute);
    }

    /**
     * Skipped when the switch is off. Otherwise it checks, in order, for empty text, more than 16
     * characters, and a mismatch with the confirm box. The first failure shows its message, with
     * the message's token replaced by the field name or the limit.
     */
    private boolean isPasswordValid() {
        if (!mIsHavePasswordSwitch.isChecked()) {
            return true;
        }

        String password = mPasswordEditText.getText().toString();

        if (TextUtils.isEmpty(password)) {
            String errorStr = getString(R.string.cannot_be_empty);
            errorStr = errorStr.replace("[__TAG__]", getString(R.string.login_password));
            showErrorDialog(errorStr);
            return false;
        } else if (password.length() > 16) {
            String errorStr = getString(R.string.error_password_maxlen);
            errorStr = errorStr.replace("_LEN_", "16");
            showErrorDialog(errorStr);
            return false;
        } else if (!password.equals(mPasswordConfirmEditText.getText().toString())) {
            showErrorDialog(R.string.error_repassword);
            return false;
        }

        return true;
    }

    /**
     * Passes when the stop text equals the permanent label or the stop bound is off. Otherwise a
     * stop date before today's date fails, while today itself passes. The stop text is parsed
     * before the switch is checked.
     */
    private boolean isEndDateNotBeforeToday() {
        String stopDateString = mStopDateTextView.getText().toString();
        if (stopDateString.equals(getString(R.string.permanent))) {
            return true;
        }

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(System.currentTimeMillis());
        int todayYear = todayCal.get(Calendar.YEAR);
        int todayMonth = todayCal.get(Calendar.MONTH);
        int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);

        Calendar stopCalendar = Calendar.getInstance();
        stopCalendar.setTime(DateUtils.parseDate(stopDateString));
        int stopYear = stopCalendar.get(Calendar.YEAR);
        int stopMonth = stopCalendar.get(Calendar.MONTH);
        int stopDay = stopCalendar.get(Calendar.DAY_OF_MONTH);

        if (mStopDateSwitch.isChecked()
                && !isValidEndDay(todayYear, todayMonth, todayDay, stopYear, stopMonth, stopDay)) {
            showErrorDialog(R.string.error_exp_before_today);
            return false;
        }

        return true;
    }

    /**
     * Used by the nested date pickers to decide whether to compare against the other bound.
     */
    public boolean isStartDateEnabled() {
        return mStartDateSwitch.isChecked();
    }

    public boolean isStopDateEnabled() {
        return mStopDateSwitch.isChecked();
    }

    /**
     * All inputs are copied into task fields on the main thread when the task is built, so
     * doInBackground never reads views. Cancelling the progress dialog cancels the task; AsyncTask
     * then skips onPostExecute, so neither a result dialog nor dismiss follows.
     */
    private void updateShareLink() {
        // create/Edit share link
        final ProgressDialog pDialog = new ProgressDialog(getActivity());

        final AsyncTask<Void, Void, List<ShareLink>> loadTask = new AsyncTask<Void, Void, List<ShareLink>>() {

            // Set only when the request throws IOException; onPostExecute reads it only after a
            // null result.
            private Exception exception;

            final boolean hasStartDate = mStartDateSwitch.isChecked();
            final boolean hasStopDate = mStopDateSwitch.isChecked();
            final boolean havePassword = mIsHavePasswordSwitch.isChecked();
            final String startDate = mStartDateTextView.getText().toString();
            final String startTime = mStartTimeTextView.getText().toString();
            final String stopDate = mStopDateTextView.getText().toString();
            final String stopTime = mStopTimeTextView.getText().toString();
            final String passwd = mPasswordEditText.getText().toString();

            @Override
            protected List<ShareLink> doInBackground(Void... params) {
                WebApiConnectionManager connectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();

                // A bound that is off is sent as an empty string. A bound that is on is sent as
                // the date in server form plus its time; when no time was chosen, the start
                // defaults to 00:00:00 and the stop to 23:59:59.
                String startDateTimeString = hasStartDate ? DateUtils.formatServerDateString(startDate) + " " + (TextUtils.isEmpty(startTime) ? "00:00:00" : startTime) : "";
                String stopDateTimeString = hasStopDate ? DateUtils.formatServerDateString(stopDate) + " " + (TextUtils.isEmpty(stopTime) ? "23:59:59" : stopTime) : "";
                String password;

                // CREATE sends the typed text, or null when the switch is off. EDIT sends null
                // when the placeholder is untouched, the new text when it was changed, and an
                // empty string when the switch is off. Any other mode sends null.
                if (havePassword) {
                    if (mMode == Mode.CREATE) {
                        password = passwd;
                    } else if (mMode == Mode.EDIT) {
                        if (FAKE_PASSWORD.equals(passwd)) {
                            password = null;
                        } else {
                            password = passwd;
                        }
                    } else {
                        password = null;
                    }
                } else {
                    if (mMode == Mode.CREATE) {
                        password = null;
                    } else if (mMode == Mode.EDIT) {
                        password = "";
                    } else {
                        password = null;
                    }
                }

                // EDIT fetches the link again after editing it and wraps it in a one-item list, so
                // both modes hand onPostExecute the same shape. A null mode or a caught
                // IOException falls through to null.
                try {
                    if (mMode == Mode.CREATE) {
                        return connectionManager.createShareLinkV3(mPathList, password, startDateTimeString, stopDateTimeString);
                    } else if (mMode == Mode.EDIT) {
                        connectionManager.editShareLinkV3(mId, password, startDateTimeString, stopDateTimeString);
                        ShareLink shareLink = connectionManager.getShareLink(mId);
                        List<ShareLink> shareLinkList = new ArrayList<>();
                        shareLinkList.add(shareLink);
                        return shareLinkList;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ShareLink> shareLinkList) {
                // Closed before any branch so that neither an error dialog nor the next dialog
                // appears with the spinner still up.
                pDialog.dismiss();

                if (shareLinkList != null) {

                    // If any returned link's URL contains the checked loopback host, the whole
                    // result is refused with an error and this dialog stays open; otherwise the
                    // links are shown and this dialog closes.
                    for (ShareLink shareLink : shareLinkList) {
                        if (shareLink.getUrl().contains("127.0.0.1")) {
                            showErrorDialog(R.string.error_quickconn_file_sharing);
                            return;
                        }
                    }

                    showShareLink(shareLinkList);
                    dismiss();

                } else if (exception instanceof FileStationWebApiException) {
                    // API errors show the server-supplied message.
                    FileStationWebApiException webApiException = (FileStationWebApiException) exception;
                    showErrorDialog(webApiException.getErrorString());
                } else if (exception instanceof SSLHandshakeException
                        || exception instanceof SSLPeerUnverifiedException) {

                    // The retry reruns updateShareLink from the start, taking a fresh copy of the
                    // current inputs.
                    handleCertificateException(exception, () -> updateShareLink());

                } else {
                    // Also reached when the result is null with no exception, such as a null mode.
                    showErrorDialog(R.string.error_unknown);
                }
            }
        };

        // Touching outside does not cancel the progress dialog, but other cancellation still
        // reaches the cancel listener that stops the task.
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                loadTask.cancel(true);
            }
        });
        pDialog.show();
        loadTask.execute();
    }

    /**
     * Shown with this fragment's own manager rather than its child manager, so it is not torn down
     * by the dismiss() that follows in onPostExecute.
     */
    private void showShareLink(List<ShareLink> shareLinkList) {
        ShowShareLinksFragment f = ShowShareLinksFragment.newInstance(shareLinkList);
        f.show(getFragmentManager(), null);
    }

    /**
     * Holds the initial date and the owning fragment in plain fields. If the picker is recreated
     * without newInstance, mFragment is null and onDateSet falls back to getParentFragment.
     */
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private boolean isDateSeted;
        private ShareFragmentDSM6 mFragment;

        public static StartDatePickerFragment newInstance(int year, int month, int day, ShareFragmentDSM6 fragment) {
            StartDatePickerFragment f = new StartDatePickerFragment();
            f.year = year;
            f.month = month;
            f.day = day;
            f.isDateSeted = false;
            f.mFragment = fragment;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only the first callback per instance is handled. When the stop bound is on, a start date
         * after the shown stop date is rejected with an error and the start text is left
         * unchanged. Start dates in the past are accepted.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            if (mFragment == null) {
                mFragment = (ShareFragmentDSM6) getParentFragment();
            }

            Calendar stopCal = Calendar.getInstance();
            stopCal.setTime(DateUtils.parseDate(mFragment.mStopDateTextView.getText().toString()));
            int stopYear = stopCal.get(Calendar.YEAR);
            int stopMonth = stopCal.get(Calendar.MONTH);
            int stopDay = stopCal.get(Calendar.DAY_OF_MONTH);

            if (mFragment.isStopDateEnabled()
                    && !mFragment.isValidEndDay(year, month, day, stopYear, stopMonth, stopDay)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            mFragment.setStartDate(year, month, day);
        }
    }

    /**
     * Built and recovered the same way as StartDatePickerFragment, but it writes the stop date.
     */
    public static class StopDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private boolean isDateSeted;
        private ShareFragmentDSM6 mFragment;

        public static StopDatePickerFragment newInstance(int year, int month, int day, ShareFragmentDSM6 fragment) {
            StopDatePickerFragment f = new StopDatePickerFragment();
            f.year = year;
            f.month = month;
            f.day = day;
            f.isDateSeted = false;
            f.mFragment = fragment;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only the first callback per instance is handled. A stop date before today is rejected
         * first; then, when the start bound is on, a stop date before the shown start date is
         * rejected. Each failure shows its own error and keeps the old stop text.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            if (mFragment == null) {
                mFragment = (ShareFragmentDSM6) getParentFragment();
            }

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(System.currentTimeMillis());
            int todayYear = todayCal.get(Calendar.YEAR);
            int todayMonth = todayCal.get(Calendar.MONTH);
            int todayDay = todayCal.get(Calendar.DAY_OF_MONTH);

            if (!mFragment.isValidEndDay(todayYear, todayMonth, todayDay, year, month, day)) {
                mFragment.showErrorDialog(R.string.error_exp_before_today);
                return;
            }

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(DateUtils.parseDate(mFragment.mStartDateTextView.getText().toString()));
            int startYear = startCal.get(Calendar.YEAR);
            int startMonth = startCal.get(Calendar.MONTH);
            int startDay = startCal.get(Calendar.DAY_OF_MONTH);

            if (mFragment.isStartDateEnabled()
                    && !mFragment.isValidEndDay(startYear, startMonth, startDay, year, month, day)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            mFragment.setStopDate(year, month, day);
        }
    }

    /**
     * Shows the dialog in 24-hour mode and forwards the chosen time to the listener set after
     * newInstance. With no listener set, the choice is dropped.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private int mHourOfDay;
        private int mMinute;
        private TimePickerDialog.OnTimeSetListener mListener;

        public static TimePickerFragment newInstance(int hourOfDay, int minute) {
            TimePickerFragment f = new TimePickerFragment();
            f.mHourOfDay = hourOfDay;
            f.mMinute = minute;
            return f;
        }

        public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, mHourOfDay, mMinute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mListener != null) {
                mListener.onTimeSet(view, hourOfDay, minute);
            }
        }
    }

}
