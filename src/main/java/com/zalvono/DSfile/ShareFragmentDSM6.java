/*
 * Shows a dialog that either creates a share link for a list of paths or edits an existing link,
 * with an optional start date, stop date and password. The static factories set the mode and the
 * initial values. onViewCreated wires the views in setupViews, and initViews then fills them from
 * defaults or from the values being edited. The date and time text views hold the chosen values as
 * text, and the switch listeners, the pickers and the validators all read them back through
 * Utils.parseDate. Pressing done runs the password, today and start-to-stop checks in that order,
 * after which updateShareLink sends the request on an AsyncTask and opens ShowShareLinksFragment
 * with the returned links.
 */
package com.zalvono.DSfile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.TimePicker;

import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.ShareLink;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The class displays the share dialog for DSM6
 */
public class ShareFragmentDSM6 extends BasicDialogFragment {

    /**
     * In edit mode, when the link already has a password, this text is put into both password
     * fields. If it is still the entered text on submit, updateShareLink leaves the password null
     * for editShareLinkV3 instead of sending it. It is 10 characters long, so it passes the length
     * check in isPasswordValid.
     */
    private static final String FAKE_PASSWORD = "0000000000";

    /**
     * CREATE works from mPathList and calls createShareLinkV3. EDIT works from mId and the mInit
     * fields, and calls editShareLinkV3 followed by getShareLink.
     */
    public enum Mode {CREATE, EDIT}

    private TextView mCancel;
    private TextView mOK;

    private TextView mStartTimeTextView;
    private TextView mStartDateTextView;
    private TextView mStopTimeTextView;
    private TextView mStopDateTextView;

    private CompoundButton mStartDateSwitch;
    private CompoundButton mStopDateSwitch;

    private CompoundButton mIsHavePasswordSwitch;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;

    private View mStartDateLayout;
    private View mStartTimeLayout;
    private View mStopDateLayout;
    private View mStopTimeLayout;
    private View mPasswordFirstLayout;
    private View mPasswordSecondLayout;

    private ImageView mStartTimeImageView;
    private ImageView mStartDateImageView;
    private ImageView mStopTimeImageView;
    private ImageView mStopDateImageView;

    /**
     * Set only by newCreateShareInstance and read only in CREATE mode.
     */
    private List<String> mPathList;

    /**
     * Set only by newEditShareInstance and read only in EDIT mode.
     */
    private String mId;
    /**
     * The four mInit date and time fields hold the space-separated parts of the start and stop
     * strings passed to newEditShareInstance. Each stays null when its part is missing.
     */
    private String mInitStartDate;
    private String mInitStartTime;
    private String mInitStopDate;
    private String mInitStopTime;
    /**
     * When true, initViews turns the password switch on and fills both fields with FAKE_PASSWORD.
     */
    private boolean mInitIsHasPassword;

    /**
     * Only newEditShareInstance sets this, so in CREATE mode onDismiss has nothing to notify.
     */
    private DialogDismissListener mListener;

    private Mode mMode;

    /**
     * The values are written straight into fields rather than into an arguments Bundle. Every
     * later step depends on mMode being set here.
     */
    public static ShareFragmentDSM6 newCreateShareInstance(@NonNull List<String> pathList) {
        ShareFragmentDSM6 fragment = new ShareFragmentDSM6();
        fragment.mPathList = pathList;
        fragment.mMode = Mode.CREATE;
        return fragment;
    }

    public static ShareFragmentDSM6 newEditShareInstance(@NonNull String id, @Nullable String initStartDate,
                                                         @Nullable String initStopDate,
                                                         boolean isInitHasPassword, @Nullable DialogDismissListener listener) {
        ShareFragmentDSM6 fragment = new ShareFragmentDSM6();

        fragment.mId = id;

        // The value is split on single spaces. Given "D T", the date part is D and the time part
        // is T. A value with no space fills only the date part and leaves the time null. An empty
        // string gives one empty part, which hasInitStartDate later treats as no date.
        if (initStartDate != null) {
            String date[] = initStartDate.split(" ");
            if (date.length > 0) {
                fragment.mInitStartDate = date[0];
            }
            if (date.length > 1) {
                fragment.mInitStartTime = date[1];
            }
        }
        if (initStopDate != null) {
            String date[] = initStopDate.split(" ");
            if (date.length > 0) {
                fragment.mInitStopDate = date[0];
            }
            if (date.length > 1) {
                fragment.mInitStopTime = date[1];
            }
        }
        fragment.mInitIsHasPassword = isInitHasPassword;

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
        return inflater.inflate(R.layout.fragment_share_options_dsm6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    /**
     * The listener is notified before the base class dismisses. It fires for every dismissal: the
     * cancel button, a successful submit, and any other way the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDialogDismiss();
        }
        super.onDismiss(dialog);
    }

    /**
     * Looks up every view and attaches every listener, then calls initViews last. Because the
     * listeners are already in place, the setChecked calls in initViews run them whenever they
     * change a switch's state.
     */
    private void setupViews(final View view) {

        mStartDateLayout = view.findViewById(R.id.layout_start_date);
        mStartTimeLayout= view.findViewById(R.id.layout_start_time);
        mStopDateLayout = view.findViewById(R.id.layout_stop_date);
        mStopTimeLayout = view.findViewById(R.id.layout_stop_time);
        mPasswordFirstLayout = view.findViewById(R.id.layout_password_first);
        mPasswordSecondLayout = view.findViewById(R.id.layout_password_second);

        mStartDateTextView = (TextView) view.findViewById(R.id.start_date);
        mStartTimeTextView = (TextView) view.findViewById(R.id.start_time);
        mStopDateTextView = (TextView) view.findViewById(R.id.stop_date);
        mStopTimeTextView = (TextView) view.findViewById(R.id.stop_time);
        mStartDateSwitch = (CompoundButton) view.findViewById(R.id.toggle_start_date);
        mStopDateSwitch = (CompoundButton) view.findViewById(R.id.toggle_stop_date);

        mStartDateImageView = (ImageView) view.findViewById(R.id.image_select_start_date);
        mStartTimeImageView = (ImageView) view.findViewById(R.id.image_select_start_time);
        mStopDateImageView = (ImageView) view.findViewById(R.id.image_select_stop_date);
        mStopTimeImageView = (ImageView) view.findViewById(R.id.image_select_stop_time);

        mIsHavePasswordSwitch = (CompoundButton) view.findViewById(R.id.toggle_is_password);
        mPasswordEditText = (EditText) view.findViewById(R.id.password_first);
        mPasswordConfirmEditText = (EditText) view.findViewById(R.id.password_second);

        mOK = (TextView) view.findViewById(R.id.btn_done);
        mCancel = (TextView) view.findViewById(R.id.btn_cancel);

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

        // Turning the start switch on shows the date row. The time row is hidden in both branches.
        // Turning it off leaves the date text in place, so getStartDate can still parse it.
        mStartDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mStartDateLayout.setVisibility(View.VISIBLE);
                    mStartTimeLayout.setVisibility(View.GONE);
                } else {
                    mStartDateLayout.setVisibility(View.GONE);
                    mStartTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        // When the stop switch turns on, the two date texts are compared first, so that an enabled
        // start date never lies after the stop date.
        mStopDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    long startDate = getStartDate().getTimeInMillis();
                    long stopDate = getStopDate().getTimeInMillis();
                    // The stop date is reset only when the start date is on and the stop date is
                    // earlier than it. The new stop date is 6 days after the later of the start
                    // date and now. For example, with a start ten days ahead and a stop two days
                    // ahead, the stop becomes sixteen days ahead.
                    if (mStartDateSwitch.isChecked() && stopDate < startDate) {
                        long baseDate = Math.max(startDate, System.currentTimeMillis());
                        setDefaultStopDate(baseDate);
                    }

                    mStopDateLayout.setVisibility(View.VISIBLE);
                    mStopTimeLayout.setVisibility(View.GONE);
                } else {
                    mStopDateLayout.setVisibility(View.GONE);
                    mStopTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        // Turning the password switch off empties both fields. This removes both typed text and
        // FAKE_PASSWORD, so turning it back on shows empty fields.
        mIsHavePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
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

        mOK.setText(R.string.next);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && chain stops at the first failing check. Only that check's error dialog
                // appears, and updateShareLink runs only when all three pass.
                if (isPasswordValid() && isEndDateNotBeforeToday()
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
     * Fills the views for the current mode. Modes other than CREATE and EDIT leave the views as
     * inflated.
     */
    private void initViews() {
        if (mMode == Mode.CREATE) {
            // Defaults are written even though every switch is then turned off. This gives the
            // pickers and the stop-switch listener parseable text: today for the start, and today
            // plus 6 days for the stop.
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
            // An initial start date turns the switch on and shows the stored date and time.
            // Otherwise the switch is off and today is written, so the start text is never left
            // unparsed.
            if (hasInitStartDate()) {
                mStartDateSwitch.setChecked(true);
                mStartTimeLayout.setVisibility(View.GONE);

                // The date part is converted with Utils.convertServerDateString before it is
                // shown. On submit, updateShareLink applies Utils.formatServerDateString to the
                // shown text.
                setStartDate(Utils.convertServerDateString(mInitStartDate));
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

                setStopDate(Utils.convertServerDateString(mInitStopDate));
                setStopTime(mInitStopTime);
            } else {
                mStopDateSwitch.setChecked(false);
                mStopDateLayout.setVisibility(View.GONE);
                mStopTimeLayout.setVisibility(View.GONE);

                setDefaultStopDate();
            }

            // The real password is not available here, so FAKE_PASSWORD fills both fields. Leaving
            // them untouched keeps the password null when the edit is sent.
            if (mInitIsHasPassword) {
                mIsHavePasswordSwitch.setChecked(true);
                mPasswordFirstLayout.setVisibility(View.VISIBLE);
                mPasswordSecondLayout.setVisibility(View.VISIBLE);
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
     * A date part shorter than two characters, including an empty one, counts as no start date.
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
     * Writes today's date into the start text through the same formatting path as the date picker.
     */
    private void setDefaultStartDate() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        setStartDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    private void setDefaultStopDate() {
        setDefaultStopDate(System.currentTimeMillis());
    }

    /**
     * Uses Calendar.add, so days carry into the next month and year. For example, adding 6 to day
     * 28 of a 30-day month gives day 4 of the next month.
     */
    private void setDefaultStopDate(long beginDate) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(beginDate);
        now.add(Calendar.DAY_OF_MONTH, 6);
        setStopDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Rebuilds a Calendar from the start text on every call. The time of day comes from whatever
     * Utils.parseDate returns, and the time text is not used.
     */
    private Calendar getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDate(mStartDateTextView.getText().toString()));
        return calendar;
    }

    /**
     * Opens the picker at the current start date and passes this fragment in, so the picker can
     * validate against the stop date before writing.
     */
    private void showStartDatePicker() {
        Calendar calendar = getStartDate();
        StartDatePickerFragment
                .newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this)
                .show(getChildFragmentManager(), "StartDatePicker");
    }

    private Calendar getStopDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDate(mStopDateTextView.getText().toString()));
        return calendar;
    }

    private void showStopDatePicker() {
        Calendar calendar = getStopDate();
        StopDatePickerFragment
                .newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this)
                .show(getChildFragmentManager(), "StopDatePicker");
    }

    /**
     * Pre-selects the picker from the start time text. If the text does not parse as HH:mm:ss, for
     * example when it is empty, the picker opens at 00:00.
     */
    private void showStartTimePicker() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hourOfDay = 0;
        int minute = 0;
        String selection = mStartTimeTextView.getText().toString();
        try {
            // The parsed value sets only the time of day. Only the hour and minute are read back,
            // so the date part and the earlier current-time setting have no effect.
            calendar.setTime(dateFormat.parse(selection));

            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The listener is held only as a field of the picker instance. The chosen time goes
        // through setStartTime, which formats it with seconds set to 00.
        TimePickerFragment pickerFragment = TimePickerFragment.newInstance(hourOfDay, minute);
        pickerFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setStartTime(hourOfDay, minute);
            }
        });
        pickerFragment.show(getChildFragmentManager(), "StartTimePicker");
    }

    /**
     * Same as showStartTimePicker, but it reads and writes the stop time text.
     */
    private void showStopTimePicker() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hourOfDay = 0;
        int minute = 0;
        String selection = mStopTimeTextView.getText().toString();
        try {
            calendar.setTime(dateFormat.parse(selection));

            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TimePickerFragment pickerFragment = TimePickerFragment.newInstance(hourOfDay, minute);
        pickerFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setStopTime(hourOfDay, minute);
            }
        });
        pickerFragment.show(getChildFragmentManager(), "StopTimePicker");
    }

    /**
     * Checks the start-to-stop order only when both switches are on. When either switch is off,
     * there is no range to check and the result is true.
     */
    private boolean isValidEndDay() {
        if (mStartDateSwitch.isChecked() && mStopDateSwitch.isChecked()) {
            int start_year = 0, start_month = 0, start_day = 0, stop_year = 0, stop_month = 0, stop_day = 0;
            //get dates
            String date = mStartDateTextView.getText().toString();
            Calendar sDate = Calendar.getInstance();
            sDate.setTime(Utils.parseDate(date));
            start_year = sDate.get(Calendar.YEAR);
            start_month = sDate.get(Calendar.MONTH);
            start_day = sDate.get(Calendar.DAY_OF_MONTH);

            date = mStopDateTextView.getText().toString();
            Calendar stDate = Calendar.getInstance();
            stDate.setTime(Utils.parseDate(date));
            stop_year = stDate.get(Calendar.YEAR);
            stop_month = stDate.get(Calendar.MONTH);
            stop_day = stDate.get(Calendar.DAY_OF_MONTH);

            if (isValidEndDay(start_year, start_month, start_day, stop_year, stop_month, stop_day)) {
                return true;
            } else {
                showErrorDialog(R.string.error_date_invalid_from_to);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Compares year, then month, then day, and returns false only when the stop date is strictly
     * earlier, so equal dates are valid. For example, in the same year a stop month of 4 against a
     * start month of 5 is false, and the same month with day 10 against day 10 is true. Callers
     * also reuse it with today as the start date.
     */
    private boolean isValidEndDay(int start_year, int start_month, int start_day,
                                  int stop_year, int stop_month, int stop_day) {
        if (stop_year < start_year) {
            return false;
        } else if (stop_year == start_year) {
            if (stop_month < start_month) {
                return false;
            } else if (stop_month == start_month) {
                if (stop_day < start_day) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every date write goes through Utils.formatDate, so parseDate reads back the same format
     * everywhere. The month is zero-based, as Calendar and DatePicker use it.
     */
    private void setStartDate(int year, int month, int day) {
        setStartDate(Utils.formatDate(year, month, day));
    }

    private void setStartDate(@NonNull String date) {
        mStartDateTextView.setText(date);
    }

    private void setStopDate(int year, int month, int day) {
        setStopDate(Utils.formatDate(year, month, day));
    }

    private void setStopDate(@NonNull String date) {
        mStopDateTextView.setText(date);
    }

    /**
     * Time setters format through getFormatTime. The String overloads also accept the raw time
     * part from newEditShareInstance.
     */
    private void setStartTime(int hourOfDay, int minute) {
        setStartTime(getFormatTime(hourOfDay, minute));
    }

    private void setStartTime(@NonNull String time) {
        mStartTimeTextView.setText(time);
    }

    private void setStopTime(int hourOfDay, int minute) {
        setStopTime(getFormatTime(hourOfDay, minute));
    }

    private void setStopTime(@NonNull String time) {
        mStopTimeTextView.setText(time);
    }

    /**
     * Pads to two digits and fixes the seconds at 00. For example, an hour of 9 and a minute of 5
     * give "09:05:00".
     */
    private String getFormatTime(int hourOfDay, int minute) {
        return String.format(Locale.US, "%02d:%02d:00", hourOfDay, minute);
    }

    /**
     * Does nothing while the switch is off. Otherwise it rejects, in order, an empty first field,
     * a first field longer than 16 characters, and a confirmation that differs. Each rejection
     * shows its own error dialog. For example, a 17-character password fails before the two fields
     * are compared.
     */
    private boolean isPasswordValid() {
        if (!mIsHavePasswordSwitch.isChecked())
            return true;
        String firstPassword = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(firstPassword)) {
            // The message resource contains the tag [__TAG__], which is replaced by the password
            // label. The max-length message has _LEN_ replaced by 16 in the same way.
            String errorMessage = getString(R.string.cannot_be_empty).replace("[__TAG__]",
                    getString(R.string.login_password));
            showErrorDialog(errorMessage);
            return false;
        }
        if (firstPassword.length() > 16) {
            String errorMessage = getString(R.string.error_password_maxlen).replace("_LEN_", "16");
            showErrorDialog(errorMessage);
            return false;
        }

        String secondPassword = mPasswordConfirmEditText.getText().toString();
        if (!firstPassword.equals(secondPassword)) {
            showErrorDialog(R.string.error_repassword);
            return false;
        }
        return true;
    }

    /**
     * Fails when the stop date is on and falls before today's date. A stop text equal to the
     * permanent string passes without being parsed.
     */
    private boolean isEndDateNotBeforeToday() {
        String strDate = mStopDateTextView.getText().toString();
        if (strDate.equals(getString(R.string.permanent))) {
            return true;
        }

        int today_year = 0, today_month = 0, today_day = 0;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        today_year = today.get(Calendar.YEAR);
        today_month = today.get(Calendar.MONTH);
        today_day = today.get(Calendar.DAY_OF_MONTH);

        int year = 0, month = 0, day = 0;
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(Utils.parseDate(strDate));
        year = sDate.get(Calendar.YEAR);
        month = sDate.get(Calendar.MONTH);
        day = sDate.get(Calendar.DAY_OF_MONTH);

        // The stop text is parsed even when the stop switch is off, but the result is ignored in
        // that case.
        if (!mStopDateSwitch.isChecked() || isValidEndDay(today_year, today_month, today_day, year, month, day)) {
            return true;
        } else {
            showErrorDialog(R.string.error_exp_before_today);
            return false;
        }
    }

    /**
     * These two accessors let the nested date pickers read the switch states before they validate
     * a picked date.
     */
    public boolean isStartDateEnabled() {
        return mStartDateSwitch.isChecked();
    }

    public boolean isStopDateEnabled() {
        return mStopDateSwitch.isChecked();
    }

    /**
     * Shows a non-dismissable-by-touch progress dialog and runs the create or edit request off the
     * main thread. On success it shows the returned links and closes this dialog.
     */
    private void updateShareLink() {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        AsyncTask<Void, Void, List<ShareLink>> updateLinkTask = new AsyncTask<Void, Void, List<ShareLink>>() {
            private Exception exception;
            // These field initializers run when the task is constructed on the main thread. The
            // background code therefore works from a snapshot of the switches and texts and never
            // reads the views itself.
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
                // The returned instance is assumed to be a WebApiConnectionManager. Any other type
                // would throw ClassCastException on the background thread.
                WebApiConnectionManager manager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
                String strDate_start = "";
                String strDate_stop = "";
                String password = null;
                // An empty time falls back to the whole day: the start uses 00:00:00 and the stop
                // uses 23:59:59. A switch that is off sends an empty string for that date.
                if (hasStartDate)
                    strDate_start = Utils.formatServerDateString(startDate) + " " + (TextUtils.isEmpty(startTime) ? "00:00:00" : startTime);

                if (hasStopDate)
                    strDate_stop = Utils.formatServerDateString(stopDate) + " " + (TextUtils.isEmpty(stopTime) ? "23:59:59" : stopTime);

                // Password sent: in CREATE, the entered text with the switch on and null with it
                // off. In EDIT, the entered text if it differs from FAKE_PASSWORD, null if it
                // equals it, and an empty string with the switch off.
                if (havePassword) {
                    if (mMode == Mode.CREATE) {
                        password = passwd;
                    } else if (mMode == Mode.EDIT) {
                        if (!FAKE_PASSWORD.equals(passwd)) {
                            password = passwd;
                        }
                    }
                } else {
                    if (mMode == Mode.EDIT) {
                        password = "";
                    }
                }
                try {
                    if (mMode == Mode.CREATE) {
                        return (manager.createShareLinkV3(mPathList, password, strDate_start, strDate_stop));
                    } else if (mMode == Mode.EDIT) {
                        // The edit call does not return the link, so the link is fetched again by
                        // id and wrapped in a one-element list. This gives onPostExecute the same
                        // shape in both modes.
                        manager.editShareLinkV3(mId, password, strDate_start, strDate_stop);
                        ShareLink link = manager.getShareLink(mId);
                        List<ShareLink> links = new ArrayList<>();
                        links.add(link);
                        return links;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ShareLink> shareLinks) {
                // The progress dialog is closed before any error or result dialog appears. If the
                // task was cancelled, AsyncTask does not call onPostExecute at all.
                dialog.dismiss();
                if (shareLinks != null) {
                    for (ShareLink link : shareLinks) {
                        // If any returned URL contains the checked host text, an error is shown
                        // and the method returns. In that case no links are shown and this dialog
                        // stays open.
                        if (link.getUrl().contains("127.0.0.1")) {//check is quickConnect file sharing
                            showErrorDialog(R.string.error_quickconn_file_sharing);
                            return;
                        }
                    }

                    // The links dialog is shown from the parent fragment manager before this
                    // dialog dismisses itself. Dismissing also notifies mListener through
                    // onDismiss.
                    showShareLink(shareLinks);
                    dismiss();
                } else {
                    // A FileStationWebApiException supplies its own message. Any other stored
                    // exception, or none at all, gives the generic error.
                    if (exception instanceof FileStationWebApiException) {
                        FileStationWebApiException e = (FileStationWebApiException) exception;
                        showErrorDialog(e.getErrorString());
                    } else {
                        showErrorDialog(R.string.error_unknown);
                    }
                }
            }
        };

        dialog.setMessage(getString(R.string.loading));
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the progress dialog, for example with the back key, cancels the task with
        // interruption.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateLinkTask.cancel(true);
            }
        });
        dialog.show();

        // execute is called after the dialog is shown, so the progress dialog is visible before
        // the background work begins.
        updateLinkTask.execute();
    }

    /**
     * Uses getFragmentManager rather than getChildFragmentManager, so the links dialog outlives
     * this dialog's dismissal.
     */
    private void showShareLink(List<ShareLink> shareLinks) {
        ShowShareLinksFragment.newInstance(shareLinks).show(getFragmentManager(), null);
    }

    /**
     * Wraps a TimePickerDialog in a DialogFragment and forwards the chosen time to the listener
     * given by setOnTimeSetListener. The initial hour and minute, like the listener, live only in
     * fields set after construction.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private int mHourOfDay;
        private int mMinute;

        private TimePickerDialog.OnTimeSetListener mListener;

        public static TimePickerFragment newInstance(int hourOfDay, int minute) {
            TimePickerFragment pickerFragment = new TimePickerFragment();
            pickerFragment.mHourOfDay = hourOfDay;
            pickerFragment.mMinute = minute;
            return pickerFragment;
        }

        public void setOnTimeSetListener(final TimePickerDialog.OnTimeSetListener listener) {
            mListener = listener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The last argument asks for a 24-hour picker, which matches the HH format used for
            // the time texts.
            return new TimePickerDialog(getActivity(), this, mHourOfDay, mMinute, true);
        }

        /**
         * With no listener set, the picked time is dropped.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mListener != null) {
                mListener.onTimeSet(view, hourOfDay, minute);
            }
        }
    }

    /**
     * Date picker for the start date. Before writing, it refuses a date after the stop date, but
     * only while the stop switch is on.
     */
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private ShareFragmentDSM6 mFragment;
        private boolean isDateSeted;

        public static StartDatePickerFragment newInstance(int y, int m, int d, ShareFragmentDSM6 fragment) {
            StartDatePickerFragment datePickerFragment = new StartDatePickerFragment();
            datePickerFragment.year = y;
            datePickerFragment.month = m;
            datePickerFragment.day = d;
            datePickerFragment.isDateSeted = false;
            datePickerFragment.mFragment = fragment;
            return datePickerFragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                    year, month, day);
            return dialog;
        }


        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // isDateSeted makes the callback act at most once per picker instance. If it fires
            // again, no second error dialog appears and the date is not written twice.
            if (isDateSeted)
                return;
            isDateSeted = true;
            // The fragment is shown through ShareFragmentDSM6's child fragment manager, so the
            // parent fragment is that dialog when the field was not set.
            if (mFragment == null) {
                mFragment = (ShareFragmentDSM6) getParentFragment();
            }

            //if selected date is after end date
            int stop_year = 0, stop_month = 0, stop_day = 0;
            Calendar stDate = Calendar.getInstance();
            stDate.setTime(Utils.parseDate(mFragment.mStopDateTextView.getText().toString()));
            stop_year = stDate.get(Calendar.YEAR);
            stop_month = stDate.get(Calendar.MONTH);
            stop_day = stDate.get(Calendar.DAY_OF_MONTH);
            // An error here leaves the start text unchanged. Because isDateSeted is already true,
            // the same picker instance will not try again.
            if (mFragment.isStopDateEnabled() && !mFragment.isValidEndDay(year, monthOfYear, dayOfMonth, stop_year, stop_month, stop_day)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }
            mFragment.setStartDate(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Date picker for the stop date. It always rejects a date before today, then rejects a date
     * before the start date while the start switch is on. The start date of the share is written
     * only if both checks pass.
     */
    public static class StopDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private int year;
        private int month;
        private int day;

        private ShareFragmentDSM6 mFragment;
        private boolean isDateSeted;

        public static StopDatePickerFragment newInstance(int y, int m, int d, ShareFragmentDSM6 fragment) {
            StopDatePickerFragment datePickerFragment = new StopDatePickerFragment();
            datePickerFragment.year = y;
            datePickerFragment.month = m;
            datePickerFragment.day = d;

            datePickerFragment.isDateSeted = false;
            datePickerFragment.mFragment = fragment;
            return datePickerFragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                    year, month, day);
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (isDateSeted)
                return;
            isDateSeted = true;
            if (mFragment == null) {
                mFragment = (ShareFragmentDSM6) getParentFragment();
            }

            //if selected date is before today
            int today_year = 0, today_month = 0, today_day = 0;
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            today_year = today.get(Calendar.YEAR);
            today_month = today.get(Calendar.MONTH);
            today_day = today.get(Calendar.DAY_OF_MONTH);
            // Today counts as the start of the range, so picking today itself is accepted, and a
            // day earlier is rejected with the expiry message.
            if (!mFragment.isValidEndDay(today_year, today_month, today_day, year, monthOfYear, dayOfMonth)) {
                mFragment.showErrorDialog(R.string.error_exp_before_today);
                return;
            }

            //if selected date is before start date
            int start_year = 0, start_month = 0, start_day = 0;
            Calendar stDate = Calendar.getInstance();
            stDate.setTime(Utils.parseDate(mFragment.mStartDateTextView.getText().toString()));
            start_year = stDate.get(Calendar.YEAR);
            start_month = stDate.get(Calendar.MONTH);
            start_day = stDate.get(Calendar.DAY_OF_MONTH);
            // The start date is parsed from its text even when the start switch is off, but only
            // an enabled start date can block the new stop date.
            if (mFragment.isStartDateEnabled() && !mFragment.isValidEndDay(start_year, start_month, start_day, year, monthOfYear, dayOfMonth)) {
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }
            mFragment.setStopDate(year, monthOfYear, dayOfMonth);
        }
    }
}
