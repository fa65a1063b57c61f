// Stand-in for the maker's passcode library: the settings switch of the passcode lock (key
// "passcode_enable", for a preference XML). Turning it on opens the set-up screen, turning it off
// asks for the code first; the switch follows what those screens keep.
package com.zalvono.sylibx.passcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

public class PassCodeSwitchPreference extends SwitchPreference
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public PassCodeSwitchPreference(Context context) {
        this(context, null);
    }

    public PassCodeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey(PassCodeSettings.KEY_PASSCODE_ENABLE);
        setPersistent(false);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        setChecked(PassCodeSettings.getPassCodeEnable());
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPrepareForRemoval() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPrepareForRemoval();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        if (PassCodeSettings.getPassCodeEnable()) {
            context.startActivity(PassCodeActivity.newDisableIntent(context));
        } else {
            context.startActivity(PassCodeActivity.newSetUpIntent(context));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PassCodeSettings.KEY_PASSCODE_ENABLE.equals(key)) {
            setChecked(PassCodeSettings.getPassCodeEnable());
        }
    }
}
