/*
 * Shows the app's settings with Android's legacy preference framework, in one of two layouts
 * chosen by the large_screen resource. On narrow screens onCreate builds one screen in code (login
 * information, then general settings) and appends the XML preferences after it. On large screens
 * onBuildHeaders loads headers whose pages are the nested PreferenceFragment classes, and these
 * reuse the same static builders. onPostCreate puts a toolbar above the list in both layouts, and
 * a shared-preference listener registered in onCreate and removed in onDestroy tells the document
 * provider when the passcode setting changes.
 */
package com.zalvono.DSfile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.CacheUtils;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DSfileInsetsHelper;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.MultilineCheckBoxPreference;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;
import com.zalvono.sylib.util.DeviceUtil;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylibx.applog.ui.SyLogUi;
import com.zalvono.sylibx.applog.ui.data.InfoItem;
import com.zalvono.sylibx.applog.ui.data.InfoSection;
import com.zalvono.sylibx.applog.ui.util.EasterEggHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only in phone mode; onResume reads it only under the same large_screen check, because it
     * stays null on large screens.
     */
    private PreferenceScreen root;
    /**
     * Holds the most recently attached fragment, so getTitleResId can ask it for a toolbar title.
     */
    private Fragment mTarget;
    /**
     * Static, so every instance shares it: each onCreate overwrites it and any instance's
     * onDestroy sets it to null.
     */
    private static EasterEggHandler mEasterEggHandler;

    /**
     * PreferenceActivity builds a header's fragment only if its class name passes this check, so a
     * new nested page must be added to this list as well as to the headers XML.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PrefsInformationFragment.class.getName().equals(fragmentName)
                || PrefsGeneralFragment.class.getName().equals(fragmentName)
                || PrefsSecurityFragment.class.getName().equals(fragmentName)
                || PrefsAnalyticsFragment.class.getName().equals(fragmentName)
                || PrefsAboutFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean needPhoneMode = !getResources().getBoolean(R.bool.large_screen);
        // A count of zero or less opens the log settings page, 1 or 2 shows a hint toast, and
        // higher counts show nothing. The About fragment creates its own handler the same way.
        mEasterEggHandler = createEasterEggHandler(this);
        // The code-built categories are placed on root first and addPreferencesFromResource then
        // appends the XML items to the same screen, so the login and general rows appear above the
        // XML rows.
        if (needPhoneMode) {
            root = createPreferenceHierarchy();
            setPreferenceScreen(root);
            addPreferencesFromResource(R.xml.preferences);
            // The analytics_settings entry comes from the XML and is removed when UDC is not
            // supported, matching the header filtering used on large screens.
            if (!Utils.isSupportUDC(this)) {
                Preference analytics = root.findPreference("analytics_settings");
                root.removePreference(analytics);
            }

            PreferenceCategory aboutCategory = (PreferenceCategory) root.findPreference("category_about");
            Preference eula = root.findPreference("eula_link");
            // The EULA row is kept only in the China build; in that build its click opens the
            // China EULA URL.
            if (!Utils.isChinaBuild()) {
                aboutCategory.removePreference(eula);
            } else {
                // ActivityNotFoundException is swallowed, so a device with no app to view the URL
                // just ignores the click.
                eula.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.eula_url_china))));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                });
            }
            // Picks the privacy URL for the current build each time the row is clicked.
            root.findPreference("privacy_statement").setOnPreferenceClickListener(preference -> {
                try {
                    int url = Utils.isChinaBuild() ? R.string.privacy_url_china
                            : R.string.privacy_url_global;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            });

            // The null check means a preferences XML without a version row simply skips the
            // version summary and the click handler.
            Preference versionPreference = root.findPreference("version");
            if (versionPreference != null) {
                versionPreference.setSummary(Utils.getVersionName());
                mEasterEggHandler.bind(versionPreference);
            }
        }
        // Listens to every change in the default preferences; onSharedPreferenceChanged acts only
        // on the passcode key.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        // Refreshes the analytics on/off summary on each resume, so a change made on the analytics
        // page shows when the user comes back. This is skipped on large screens, where root was
        // never built.
        super.onResume();
        boolean needPhoneMode = !getResources().getBoolean(R.bool.large_screen);
        if (needPhoneMode) {
            int analyticsResId = UDCHelper.isEnabled() ? R.string.str_on : R.string.str_off;
            Preference analyticsPreference = root.findPreference("analytics");
            if (analyticsPreference != null) {
                analyticsPreference.setSummary(analyticsResId);
            }
        }
    }

    @Override
    public void loadHeadersFromResource(int resid, List<Header> target) {
        super.loadHeadersFromResource(resid, target);
        filterHeaders(target);
    }

    /**
     * Removes from a copy while walking the original by index, then refills target in place,
     * because the caller keeps the same list object. Example: headers [account, general,
     * analytics] while logged out with UDC supported become [general, analytics].
     */
    private void filterHeaders(List<Header> target) {
        List<Header> list = new ArrayList<>(target);
        for (int i = 0; i < target.size(); i++) {
            PreferenceActivity.Header header = target.get(i);
            if (!AbsConnectionManager.getInstance().isLogin()
                    && header.id == R.id.pref_account) {
                list.remove(header);
            }
            if (!Utils.isSupportUDC(this)
                    && header.id == R.id.pref_analytics) {
                list.remove(header);
            }
        }
        target.clear();
        target.addAll(list);
    }

    @Override
    public void onDestroy() {
        // Setting the shared static handler to null lets go of the handler, and the activity it
        // captured, after the screen closes.
        super.onDestroy();
        mEasterEggHandler = null;
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Static and given an Activity, so PrefsAboutFragment can build its own handler the same way.
     * When launching, it passes one "App" section holding the version name to the log settings
     * intent, which is built with the application context but started from the given activity.
     * Example: a callback count of 2 shows the toast "Click 2 times to show log setting page".
     */
    private static EasterEggHandler createEasterEggHandler(final Activity activity) {
        return new EasterEggHandler(5, 2000L, clickCount -> {
            if (clickCount <= 0) {
                InfoSection section = new InfoSection("App");
                section.add(new InfoItem("Version", Utils.getVersionName(), section));
                activity.startActivity(SyLogUi.getLaunchSettingIntent(App.getContext(), new InfoSection[]{section}));
            } else if (clickCount < 3) {
                Toast.makeText(activity, "Click " + clickCount + " times to show log setting page",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // On phone-sized screens no headers are loaded, so the activity shows the single screen
        // built in onCreate instead of a header list.
        boolean largeScreen = getResources().getBoolean(R.bool.large_screen);
        if (largeScreen) {
            loadHeadersFromResource(R.xml.preference_headers, target);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // The title chosen in onPostCreate depends on the fragment recorded here.
        super.onAttachFragment(fragment);
        mTarget = fragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Walks three parents up from the framework list view to reach its LinearLayout container,
        // so this depends on the platform's PreferenceActivity layout nesting.
        LinearLayout layout = (LinearLayout) findViewById(android.R.id.list).getParent().getParent()
                .getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_settings,
                layout, false);
        // Index 0 places the toolbar above the preference list inside the same container.
        layout.addView(toolbar, 0);
        DSfileInsetsHelper.applyInsets(layout, 15);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getTitleResId());
    }

    /**
     * Defaults to the generic settings title. Only on a 7-inch tablet, when the attached fragment
     * implements IfTitleFragment and returns a positive id, is the fragment's title used. Example:
     * with PrefsSecurityFragment attached, the toolbar shows the passcode configuration title.
     */
    private int getTitleResId() {
        int res = R.string.settings;
        boolean is7inchTablet = DeviceUtil.is7inchTablet(this);
        if (is7inchTablet && mTarget instanceof IfTitleFragment) {
            int fragmentTitleId = ((IfTitleFragment) mTarget).getTitleResId();
            res = fragmentTitleId > 0 ? fragmentTitleId : res;
        }
        return res;
    }

    /**
     * Notifies the document provider roots when the passcode setting changes.
     *
     * @param sharedPref the changed preferences
     * @param key        key of the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Notifying the roots URI of the document provider makes clients query its roots again, so
        // a change to passcode protection is reflected outside the app.
        if (key.equals("passcode_enable")) {
            getContentResolver().notifyChange(
                    DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
        }
    }

    /**
     * Shared by the phone-mode hierarchy and PrefsInformationFragment. It adds a row titled with
     * the address the user typed and summarised with the account, then a logout row with its own
     * layout whose click shows the logout flow.
     */
    private static void createInformationPreference(final Activity activity,
            PreferenceGroup root) {
        Preference address = new Preference(activity);
        AbsConnectionManager cm = AbsConnectionManager.getInstance();
        address.setTitle(cm.getUserInputAddress());
        address.setSummary(cm.getAccount());
        root.addPreference(address);

        Preference logout = new Preference(activity);
        logout.setLayoutResource(R.layout.preference_logout);
        logout.setTitle(R.string.logout_title);
        root.addPreference(logout);

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                Utils.showLogout(activity);
                return false;
            }
        });
    }

    /**
     * Shared by the phone-mode hierarchy and PrefsGeneralFragment; which rows appear depends on
     * login state and on what the current connection supports.
     */
    private static void createGeneralPreference(final Activity activity, PreferenceGroup root) {
        final AbsConnectionManager cm = AbsConnectionManager.getInstance();
        // The save-address-and-account checkbox appears only when logged out. Its change listener
        // writes straight to PreferenceHelper and returns true so the checkbox shows the new
        // state.
        if (!cm.isLogin()) {
            CheckBoxPreference savePreference = new CheckBoxPreference(activity);
            savePreference.setTitle(R.string.login_settings_save_ip_account);
            savePreference.setChecked(PreferenceHelper.isSaveIPAccount());
            savePreference.setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        PreferenceHelper.setSaveIPAccount((Boolean) newValue);
                        return true;
                    }
            );
            root.addPreference(savePreference);
        }

        // The cache size is measured once when the row is built, and the row is disabled if it is
        // zero. A click clears the cache and updates the summary, but the enabled state is not
        // changed until the screen is rebuilt.
        final long cacheSize = CacheUtils.getCacheSize(activity);
        final Preference clearCache = new Preference(activity);
        clearCache.setTitle(R.string.clear_cache);
        clearCache.setSummary(FileUtils.byteCountToDisplaySize(cacheSize, 3));
        clearCache.setOnPreferenceClickListener(p -> {
            CacheUtils.clearCache(activity);
            clearCache.setSummary(FileUtils.byteCountToDisplaySize(
                    CacheUtils.getCacheSize(activity), 3));
            return true;
        });
        clearCache.setEnabled(0 < cacheSize);
        root.addPreference(clearCache);

        // The shared-links entry needs a logged-in connection with web API and sharing support; a
        // click records a page view and then opens ShareLinksActivity.
        if (cm.isLogin() && cm.isHaveWebApi() && cm.isSupportSharing()) {
            Preference sharedLinks = new Preference(activity);
            sharedLinks.setTitle(R.string.sharing_shared_links);
            sharedLinks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    UDCHelper.recordViewPage("share_link");
                    Intent intent = new Intent(activity, ShareLinksActivity.class);
                    activity.startActivity(intent);
                    return true;
                }
            });
            root.addPreference(sharedLinks);
        }

        // The summary indexes heic_config_titles by the stored integer, so each entry in
        // heic_config_values must parse to a valid index into that array.
        if (cm.isLogin() && cm.isSupportHEICConvert()) {
            String[] titles = activity.getResources().getStringArray(R.array.heic_config_titles);

            final ListPreference listPreference = new ListPreference(activity);
            listPreference.setTitle(R.string.str_preview_heic_thumb);
            listPreference.setEntries(R.array.heic_config_titles);
            listPreference.setEntryValues(R.array.heic_config_values);
            listPreference.setDefaultValue(String.valueOf(PreferenceHelper.getHeicConvert()));
            listPreference.setSummary(titles[PreferenceHelper.getHeicConvert()]);

            // Returns false so the framework applies nothing itself; the listener saves the value
            // through PreferenceHelper and sets the value and summary by hand. Example: picking
            // "1" stores 1 and shows titles[1]. Picking the network value also shows a dialog
            // describing mobile data prefetch.
            listPreference
                    .setOnPreferenceChangeListener(
                            (preference, newValue) -> {
                                if (newValue instanceof String) {
                                    String strValue = (String) newValue;
                                    int heifConvert = Integer.parseInt(strValue);
                                    PreferenceHelper.setHeicConvert(heifConvert);
                                    listPreference.setValue(strValue);
                                    listPreference.setSummary(titles[heifConvert]);
                                    if (heifConvert == PreferenceHelper.VALUE_HEIC_NETWORK) {
                                        new AlertDialog.Builder(activity)
                                                .setMessage(R.string.mobile_data_prefetch_desc)
                                                .setPositiveButton(R.string.str_ok, null)
                                                .show();
                                    }
                                }
                                return false;
                            }
                    );

            root.addPreference(listPreference);
        }

        // The port row is added only while HTTP access is enabled: once here when the stored flag
        // is true, and later by the checkbox click handler.
        if (cm.showOpenOverHttp()) {
            boolean overHttpChecked = PreferenceHelper.getOverHttpEnable();
            int userFriendlyHttpPort = getHttpPort();
            final MultilineCheckBoxPreference overHttpPref = new MultilineCheckBoxPreference(activity);
            final Preference httpPortPref = new Preference(activity);
            overHttpPref.setTitle(R.string.http_port_title);
            overHttpPref.setChecked(overHttpChecked);
            // Flips the stored flag from its previous value instead of reading the checkbox, then
            // adds the port row when the flag was off and removes it when it was on.
            overHttpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    boolean overHttpEnable = PreferenceHelper.getOverHttpEnable();
                    PreferenceHelper.setOverHttpEnable(!overHttpEnable);
                    if (!overHttpEnable) {
                        root.addPreference(httpPortPref);
                    } else {
                        root.removePreference(httpPortPref);
                    }
                    return true;
                }
            });
            root.addPreference(overHttpPref);

            httpPortPref.setTitle(R.string.http_port_dialog_title);
            httpPortPref.setSummary(String.valueOf(userFriendlyHttpPort));

            // Opens a dialog prefilled with the current port. httpPort is read when the dialog
            // opens and is the value restored when the input is rejected.
            httpPortPref.setOnPreferenceClickListener(
                    (preference) -> {
                        int httpPort = getHttpPort();
                        View dialogView = View.inflate(activity, R.layout.dialog_http_port, null);
                        final EditText httpPortEdit = dialogView
                                .findViewById(R.id.http_port);
                        httpPortEdit.setHint(R.string.http_port_range);
                        httpPortEdit.setText(String.valueOf(httpPort));
                        final TextView errorText = dialogView
                                .findViewById(R.id.http_port_error);
                        errorText.setText(String.format(activity.getString(R.string.http_port_error),
                                activity.getString(R.string.http_port_range)));
                        errorText.setVisibility(View.GONE);

                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.http_port_dialog_title)
                                .setView(dialogView)
                                .setPositiveButton(R.string.str_ok, null)
                                .setNegativeButton(R.string.str_cancel, null)
                                .setNeutralButton(R.string.str_set_default, null)
                                .create();

                        // The button listeners are attached after show() because getButton returns
                        // the buttons only once the dialog exists. Setting a listener directly
                        // also stops the OK button from closing the dialog when the input is
                        // invalid.
                        dialog.show();

                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setOnClickListener(
                                        view -> {
                                            String portValue = httpPortEdit.getText().toString();
                                            // Empty input becomes 0, which fails the 1 to 65535
                                            // check. Example: "70000" puts back the old port and
                                            // shows the error, while "8080" is saved, shown as the
                                            // summary and closes the dialog.
                                            int port =
                                                    !TextUtils.isEmpty(portValue)
                                                            ? Integer.parseInt(portValue) : 0;
                                            if (port < 1 || port > 65535) {
                                                httpPortEdit.setText(String.valueOf(httpPort));
                                                errorText.setVisibility(View.VISIBLE);
                                            } else {
                                                updateHttpPort(port);
                                                httpPortPref.setSummary(String.valueOf(port));
                                                errorText.setVisibility(View.GONE);
                                                dialog.dismiss();
                                            }
                                        });

                        // Only fills in the default port for the connection type (DSM when a web
                        // API exists, WebDAV otherwise); nothing is saved until OK is pressed.
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                                .setOnClickListener(view -> {
                                    String defaultPort = String
                                            .valueOf(cm.isHaveWebApi() ? Common.DSM_HTTP_PORT : Common.WEBDAV_HTTP_PORT);
                                    httpPortEdit.setText(defaultPort);
                                    errorText.setVisibility(View.GONE);
                                });
                        return true;
                    });
            if (overHttpChecked) {
                root.addPreference(httpPortPref);
            }
        }
    }

    /**
     * Writes to the DSM or the WebDAV port setting using the same isHaveWebApi test as
     * getHttpPort, so a saved port is read back from the same place.
     */
    private static void updateHttpPort(int port) {
        if (AbsConnectionManager.getInstance().isHaveWebApi()) {
            PreferenceHelper.setOverHttpPort(port);
        } else {
            PreferenceHelper.setOverWebDavHttpPort(port);
        }
    }

    private static int getHttpPort() {
        if (AbsConnectionManager.getInstance().isHaveWebApi()) {
            return PreferenceHelper.getOverHttpPort();
        } else {
            return PreferenceHelper.getOverWebDavHttpPort();
        }
    }

    /**
     * Each category is added to root before its rows are created, so it already belongs to root's
     * hierarchy when the builders add items to it. The login information category appears only
     * while logged in.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        if (AbsConnectionManager.getInstance().isLogin()) {
            PreferenceCategory info = new PreferenceCategory(this);
            root.addPreference(info);
            info.setTitle(R.string.setting_login_information);
            createInformationPreference(this, info);
        }
        PreferenceCategory category = new PreferenceCategory(this);
        root.addPreference(category);
        category.setTitle(R.string.settings);
        createGeneralPreference(this, category);
        return root;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the activity's default search-key handling never
        // runs.
        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Large-screen page for the login information header; it builds the same rows as phone mode on
     * a new screen.
     */
    public static class PrefsInformationFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            PreferenceManager preferenceManager = getPreferenceManager();
            PreferenceScreen information = preferenceManager.createPreferenceScreen(getActivity());
            createInformationPreference(getActivity(), information);
            setPreferenceScreen(information);
        }
    }

    /**
     * Large-screen page for the general header; it uses the same builder and conditions as the
     * phone-mode general category.
     */
    public static class PrefsGeneralFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            PreferenceManager preferenceManager = getPreferenceManager();
            PreferenceScreen general = preferenceManager.createPreferenceScreen(getActivity());
            createGeneralPreference(getActivity(), general);
            setPreferenceScreen(general);
        }
    }

    /**
     * Loads the passcode settings from XML and supplies the toolbar title that getTitleResId uses
     * on 7-inch tablets.
     */
    public static class PrefsSecurityFragment extends PreferenceFragment
            implements IfTitleFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_security);
        }

        @Override
        public int getTitleResId() {
            return R.string.passcode_configure_passcode;
        }
    }

    public static class PrefsAnalyticsFragment extends PreferenceFragment
            implements IfTitleFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_analytics);
        }

        /**
         * Refreshes the on/off summary on each resume in the same way as the activity's phone-mode
         * onResume.
         */
        @Override
        public void onResume() {
            super.onResume();
            int analyticsResId = UDCHelper.isEnabled() ? R.string.str_on : R.string.str_off;
            Preference analyticsPreference = findPreference("analytics");
            if (analyticsPreference != null) {
                analyticsPreference.setSummary(analyticsResId);
            }
        }

        @Override
        public int getTitleResId() {
            return R.string.analytics_setting;
        }
    }

    /**
     * Large-screen About page that repeats the phone-mode version, EULA and privacy handling; here
     * category_about is cast to PreferenceScreen, so pref_about must declare it as one.
     */
    public static class PrefsAboutFragment extends PreferenceFragment implements IfTitleFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            Preference versionPreference = findPreference("version");
            if (versionPreference != null) {
                // Binds a handler tied to the activity this fragment is attached to.
                createEasterEggHandler(getActivity()).bind(versionPreference);
                versionPreference.setSummary(Utils.getVersionName());
            }
            PreferenceScreen aboutCategory = (PreferenceScreen) findPreference("category_about");
            Preference eula = findPreference("eula_link");
            if (!Utils.isChinaBuild()) {
                aboutCategory.removePreference(eula);
            } else {
                eula.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.eula_url_china))));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                });
            }
            findPreference("privacy_statement").setOnPreferenceClickListener(preference -> {
                try {
                    int url = Utils.isChinaBuild() ? R.string.privacy_url_china
                            : R.string.privacy_url_global;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            });
        }

        @Override
        public int getTitleResId() {
            return R.string.str_about;
        }
    }
}
