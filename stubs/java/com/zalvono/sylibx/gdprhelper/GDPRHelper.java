// Stand-in for the maker's gdprhelper library: GDPRHelper, the privacy agreement. checkAgreement
// shows the agreement dialog until the user agrees (declining closes the screen); the consent is
// kept in the app's SharedPreferences, and Firebase Analytics collection follows it.
package com.zalvono.sylibx.gdprhelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class GDPRHelper {

    /** Implemented by the activity that calls checkAgreement. */
    public interface Callbacks {
        /**
         * @param uiShown whether the agreement dialog was shown for this call
         * @param args    the bundle handed to checkAgreement
         */
        void onGDPRAgreed(boolean uiShown, AgreementInfo agreementInfo, Bundle args);
    }

    /** Tells whether usage data collection is currently on in the app. */
    public interface UdcStatusProvider {
        boolean isUdcEnabled(Context context);
    }

    /** Turns the user's analytics choice into the state Firebase Analytics is set to. */
    public interface AnalyticsEnabledFilter {
        boolean filter(boolean analyticsEnabled);
    }

    static final String PREFS = "sylibx_gdpr";
    static final String KEY_AGREED = "agreed";
    static final String KEY_AGREE_UDC = "agree_udc";
    static final String DIALOG_TAG = "sylibx_gdpr_agreement";

    private static AppType sAppType;
    private static boolean sDefaultUdcEnable;
    private static UdcStatusProvider sUdcStatusProvider;
    private static AnalyticsEnabledFilter sAnalyticsFilter;

    private GDPRHelper() {
    }

    /**
     * @param defaultUdcEnable  the app's stored analytics choice, the dialog's initial choice
     * @param udcStatusProvider the app's current analytics state, also a reason to pre-select it
     * @param analyticsFilter   maps the consent to the Firebase Analytics collection state
     */
    public static void init(Context context, AppType appType, boolean defaultUdcEnable,
                            UdcStatusProvider udcStatusProvider, AnalyticsEnabledFilter analyticsFilter) {
        sAppType = appType;
        sDefaultUdcEnable = defaultUdcEnable;
        sUdcStatusProvider = udcStatusProvider;
        sAnalyticsFilter = analyticsFilter;
    }

    /**
     * Calls the activity's Callbacks at once when the agreement was accepted before; otherwise
     * shows the agreement dialog, which calls them when the user agrees.
     */
    public static void checkAgreement(Activity activity, FragmentManager fragmentManager, Bundle args) {
        AgreementInfo info = getAgreementInfo(activity);
        if (info.isAgreed()) {
            if (activity instanceof Callbacks) {
                ((Callbacks) activity).onGDPRAgreed(false, info, args);
            }
            return;
        }
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) != null || fragmentManager.isStateSaved()) {
            return;
        }
        GDPRAgreementDialogFragment dialog = new GDPRAgreementDialogFragment();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putBundle(GDPRAgreementDialogFragment.ARG_CALLER_ARGS, args);
        dialogArgs.putBoolean(GDPRAgreementDialogFragment.ARG_DEFAULT_UDC, initialUdcChoice(activity));
        dialogArgs.putBoolean(GDPRAgreementDialogFragment.ARG_SHOW_UDC, sAppType == null || !sAppType.isChina());
        dialogArgs.putInt(GDPRAgreementDialogFragment.ARG_NAME_RES,
                sAppType == null ? 0 : sAppType.getNameResId());
        dialog.setArguments(dialogArgs);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static AgreementInfo getAgreementInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        return new AgreementInfo(prefs.getBoolean(KEY_AGREED, false), prefs.getBoolean(KEY_AGREE_UDC, false));
    }

    /** Changes the usage data consent; the agreement itself stays as it is. */
    public static void setUdcStatus(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_AGREE_UDC, enable).apply();
        applyAnalytics(context, enable);
    }

    /** Records the agreement; called by the dialog. */
    static AgreementInfo agree(Context context, boolean agreeUdc) {
        prefs(context).edit().putBoolean(KEY_AGREED, true).putBoolean(KEY_AGREE_UDC, agreeUdc).apply();
        applyAnalytics(context, agreeUdc);
        return getAgreementInfo(context);
    }

    private static boolean initialUdcChoice(Context context) {
        if (sDefaultUdcEnable) {
            return true;
        }
        return sUdcStatusProvider != null && sUdcStatusProvider.isUdcEnabled(context);
    }

    private static void applyAnalytics(Context context, boolean agreeUdc) {
        boolean enabled = sAnalyticsFilter == null ? agreeUdc : sAnalyticsFilter.filter(agreeUdc);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
