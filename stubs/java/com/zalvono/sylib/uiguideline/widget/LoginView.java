// Stand-in for the maker's uiguideline library: LoginView, the frame of a login screen. It lays
// out its own layout (res/layout/loginview_layout.xml): a container for the app's input form,
// the login button, and the offline and settings entries. Children declared inside a LoginView
// in XML are placed into the input form container, in order.
package com.zalvono.sylib.uiguideline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvono.DSfile.R;

public class LoginView extends LinearLayout {
    private ViewGroup mInputFormContainer;
    private View mLogin;
    private View mOffline;
    private View mSetting;

    public LoginView(Context context) {
        this(context, null);
    }

    public LoginView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.loginview_layout, this, true);
        mInputFormContainer = findViewById(R.id.loginview_input_form_container);
        mLogin = findViewById(R.id.loginview_login);
        mOffline = findViewById(R.id.loginview_offline);
        mSetting = findViewById(R.id.loginview_setting);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mInputFormContainer == null) {
            // own layout being inflated
            super.addView(child, index, params);
        } else {
            mInputFormContainer.addView(child, params);
        }
    }

    /** The login button. */
    public View getLogin() {
        return mLogin;
    }

    /** The entry that opens the app without logging in. */
    public View getOffline() {
        return mOffline;
    }

    /** The entry to the settings. */
    public View getSetting() {
        return mSetting;
    }

    /** Holds the app's input form; the form declared in XML is its first child. */
    public ViewGroup getInputFormContainer() {
        return mInputFormContainer;
    }
}
