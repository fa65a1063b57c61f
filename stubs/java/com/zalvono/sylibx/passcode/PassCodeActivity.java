// Stand-in for the maker's passcode library: the passcode screen. In lock mode it asks for the
// code and refuses a wrong one (back sends the app to the background, it never skips the lock);
// in set-up mode it asks for a new code twice and keeps it; in disable mode it asks for the code
// and then removes it. The result is RESULT_OK once done.
package com.zalvono.sylibx.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

public class PassCodeActivity extends Activity {
    static final String EXTRA_MODE = "passcode_mode";
    static final int MODE_LOCK = 0;
    static final int MODE_SET_UP = 1;
    static final int MODE_DISABLE = 2;
    static final int MIN_LENGTH = 4;

    private int mMode;
    private String mFirstEntry;
    private TextView mPrompt;
    private TextView mError;
    private EditText mInput;

    static Intent newLockIntent(Context context) {
        return new Intent(context, PassCodeActivity.class).putExtra(EXTRA_MODE, MODE_LOCK);
    }

    static Intent newSetUpIntent(Context context) {
        return new Intent(context, PassCodeActivity.class).putExtra(EXTRA_MODE, MODE_SET_UP);
    }

    static Intent newDisableIntent(Context context) {
        return new Intent(context, PassCodeActivity.class).putExtra(EXTRA_MODE, MODE_DISABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_activity);
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_LOCK);
        mPrompt = findViewById(R.id.passcode_prompt);
        mError = findViewById(R.id.passcode_error);
        mInput = findViewById(R.id.passcode_input);
        Button ok = findViewById(R.id.passcode_ok);
        ok.setOnClickListener(v -> submit());
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submit();
                return true;
            }
            return false;
        });
        if (savedInstanceState != null) {
            mFirstEntry = savedInstanceState.getString("first_entry");
        }
        mPrompt.setText(mMode == MODE_SET_UP
                ? (mFirstEntry == null ? R.string.passcode_prompt_new : R.string.passcode_prompt_confirm)
                : R.string.passcode_prompt_enter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("first_entry", mFirstEntry);
    }

    private void submit() {
        String code = mInput.getText().toString();
        mInput.setText("");
        if (mMode == MODE_SET_UP) {
            if (mFirstEntry == null) {
                if (code.length() < MIN_LENGTH) {
                    mError.setText(getString(R.string.passcode_error_too_short, MIN_LENGTH));
                    return;
                }
                mFirstEntry = code;
                mError.setText("");
                mPrompt.setText(R.string.passcode_prompt_confirm);
            } else if (mFirstEntry.equals(code)) {
                PassCodeSettings.setPassCode(this, code);
                PassCodeObserver.getInstance().onUnlocked();
                setResult(RESULT_OK);
                finish();
            } else {
                mFirstEntry = null;
                mError.setText(R.string.passcode_error_mismatch);
                mPrompt.setText(R.string.passcode_prompt_new);
            }
            return;
        }
        if (!PassCodeSettings.verify(this, code)) {
            mError.setText(R.string.passcode_error_wrong);
            return;
        }
        if (mMode == MODE_DISABLE) {
            PassCodeSettings.clearPassCode(this);
        } else {
            PassCodeObserver.getInstance().onUnlocked();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mMode == MODE_LOCK) {
            // The lock stays: the app goes to the background with the lock screen on top.
            moveTaskToBack(true);
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMode == MODE_LOCK && isFinishing()) {
            PassCodeObserver.getInstance().onLockScreenGone();
        }
    }
}
