// Stand-in for the maker's passcode library: PassCodeObserver. It follows the app's activities
// to tell the app when it comes to the foreground or goes to the background, and while a passcode
// is set it locks the app on start and whenever it goes to the background; the next screen that
// resumes then opens the lock screen (PassCodeActivity) until the right code is entered. With
// startPassCodeForResult set, the lock screen is started for a result (request code 1006) so the
// screen behind it learns when the app was unlocked.
package com.zalvono.sylibx.passcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

public final class PassCodeObserver implements Application.ActivityLifecycleCallbacks {

    public interface AppCallback {
        void onForeground();

        void onBackground();
    }

    /** Request code of the lock screen when it is started for a result. */
    public static final int REQUEST_CODE_PASSCODE = 1006;

    private static PassCodeObserver sInstance;

    private AppCallback mCallback;
    private int mStartedCount;
    private boolean mLocked = true;
    private boolean mLockShowing;
    private boolean mStartPassCodeForResult;
    private boolean mChangingConfigurations;

    private PassCodeObserver() {
    }

    public static synchronized PassCodeObserver getInstance() {
        if (sInstance == null) {
            sInstance = new PassCodeObserver();
        }
        return sInstance;
    }

    public static void register(Application application, AppCallback callback) {
        PassCodeObserver observer = getInstance();
        observer.mCallback = callback;
        application.unregisterActivityLifecycleCallbacks(observer);
        application.registerActivityLifecycleCallbacks(observer);
    }

    /** Whether the app is locked: a passcode is set and it has not been entered since the lock. */
    public boolean getShouldShowPassCode() {
        return mLocked && PassCodeSettings.getPassCodeEnable();
    }

    public boolean getStartPassCodeForResult() {
        return mStartPassCodeForResult;
    }

    public void setStartPassCodeForResult(boolean startPassCodeForResult) {
        mStartPassCodeForResult = startPassCodeForResult;
    }

    /** Called by the lock screen once the right code was entered. */
    void onUnlocked() {
        mLocked = false;
        mLockShowing = false;
    }

    /** Called by the lock screen when it goes away without the code. */
    void onLockScreenGone() {
        mLockShowing = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An activity recreated for a configuration change is no return to the foreground.
        if (mStartedCount++ == 0 && !mChangingConfigurations && mCallback != null) {
            mCallback.onForeground();
        }
        mChangingConfigurations = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof PassCodeActivity || mLockShowing || !getShouldShowPassCode()) {
            return;
        }
        mLockShowing = true;
        if (mStartPassCodeForResult) {
            mStartPassCodeForResult = false;
            activity.startActivityForResult(PassCodeActivity.newLockIntent(activity), REQUEST_CODE_PASSCODE);
        } else {
            activity.startActivity(PassCodeActivity.newLockIntent(activity));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.isChangingConfigurations()) {
            mStartedCount--;
            mChangingConfigurations = true;
            return;
        }
        if (--mStartedCount <= 0) {
            mStartedCount = 0;
            mLocked = true;
            if (mCallback != null) {
                mCallback.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
