/*
 * Shows the login preference screen loaded from R.xml.login_setting. Each click on the "save IP
 * and account" checkbox copies its checked state into the default SharedPreferences under
 * KEY_SAVE_IP_ACCOUNT.
 */
package com.zalvono.DSfile.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zalvono.DSfile.R;

public class LoginSettingFragment extends PreferenceFragment {
    private static final String TAG = "LoginSettingFragment";
    public static final String KEY_SAVE_IP_ACCOUNT = "save_ip_account";

    public static LoginSettingFragment newInstance() {
        Bundle args = new Bundle();
        LoginSettingFragment fragment = new LoginSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginSettingFragment() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.login_setting);

        // The cast and listener assume the XML defines a CheckBoxPreference with this key;
        // findPreference returns null otherwise.
        final CheckBoxPreference saveIpAccount = (CheckBoxPreference) findPreference(KEY_SAVE_IP_ACCOUNT);
        saveIpAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // apply() writes asynchronously, so the stored value can lag the checkbox briefly.
                pref.edit().putBoolean(KEY_SAVE_IP_ACCOUNT, saveIpAccount.isChecked()).apply();
                // Returning false means the click is not treated as fully handled, so the
                // preference's normal click handling still runs.
                return false;
            }
        });
    }
}
