/*
 * Shows the app's settings in one of two layouts, picked by the large_screen boolean resource. On
 * small screens a single preference screen is built in code, with a login-information category and
 * a general category, and XML preferences are appended after them. On large screens a header list,
 * chosen by login state and the GMS check, opens the nested fragments instead. Static helpers
 * build the information and general entries so both layouts share them, and the general entries
 * bind a static click handler that onCreate must create first. After creation a toolbar is
 * inserted above the list, and turning the passcode preference on or off notifies the document
 * provider's roots.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.KtUtils;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.MultilineCheckBoxPreference;
import com.zalvono.lib.preference.SynoPreferenceActivity;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.ui3.feedback.SupportFragment;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;
import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.sylib.util.DeviceUtil;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylibx.applog.ui.SyLogUi;
import com.zalvono.sylibx.applog.ui.data.InfoItem;
import com.zalvono.sylibx.applog.ui.data.InfoSection;
import com.zalvono.sylibx.applog.ui.util.EasterEggHandler;

import java.util.List;

/**
 * Also listens to default shared preferences between onCreate and onDestroy; root is only set on
 * small screens, and mHeaders only on large ones.
 */
public class SettingActivity extends SynoPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private PreferenceScreen root;
    /**
     * Static so the static createGeneralPreference can reach it; it holds a callback that captures
     * this activity.
     */
    private static EasterEggHandler mEasterEggHandler;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist for fragments that PreferenceActivity may launch from headers or intents; any
        // other name is rejected. The last three names are compared ignoring case.
        return PrefsInformationFragment.class.getName().equals(fragmentName)
                || PrefsGeneralFragment.class.getName().equals(fragmentName)
                || PrefsSecurityFragment.class.getName().equals(fragmentName)
                || PrefsAnalyticsFragment.class.getName().equals(fragmentName)
                || HelpFragment.class.getName().equalsIgnoreCase(fragmentName)
                || PrefsAboutFragment.class.getName().equalsIgnoreCase(fragmentName)
                || SupportFragment.class.getName().equalsIgnoreCase(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler's callback gets a click count. At zero or below it opens the log settings
        // page; at 1 or 2 it shows a toast; higher counts give no feedback. This is the static
        // field that the static createGeneralPreference binds, so it must be assigned before
        // super.onCreate restores fragments and before createPreferenceHierarchy runs.
        mEasterEggHandler =  new EasterEggHandler(5, 2000L, clickCount -> {
            if (0 >= clickCount) {
                // Builds one "App" section holding the version line, which the log settings screen
                // receives through the launch intent.
                InfoSection section = new InfoSection("App");
                section.add(new InfoItem("Version", Utilities.getVersionName(this, SettingActivity.class), section));
                startActivity(SyLogUi.getLaunchSettingIntent(App.getContext(), section));
            } else if (3 >  clickCount) {
                Toast.makeText(this, "Click " + clickCount + " times to show log setting page", Toast.LENGTH_SHORT).show();
            }
        });

        super.onCreate(savedInstanceState);

        // On large screens the headers built in onBuildHeaders during super.onCreate drive the UI,
        // so no screen is built here.
        boolean large_screen = getResources().getBoolean(R.bool.large_screen);

        if (!large_screen) {
            root = createPreferenceHierarchy();
            setPreferenceScreen(root);
            // Inflates the XML preferences into the screen set just above, so they appear after
            // the coded categories; setPreferenceScreen has to come first.
            addPreferencesFromResource(R.xml.preferences);

            // Without GMS the analytics entry from the XML is removed from the root screen.
            if (!KtUtils.isGMSAvailable(this)) {
                Preference analyticsPopup = root.findPreference("analytics_settings");
                root.removePreference(analyticsPopup);
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy; only the passcode_enable key is acted on.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // mHeaders is filled only through loadHeadersFromResource, which onBuildHeaders calls on
        // large screens, so small screens keep the default list adapter.
        if (mHeaders != null && mHeaders.size() > 0) {
            setListAdapter(new HeaderAdapter(this, mHeaders, R.layout.custom_preference_header_item, true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean large_screen = getResources().getBoolean(R.bool.large_screen);
        // root exists only on small screens, which is why the large-screen case is skipped.
        if (!large_screen) {
            // Refreshed on every resume, so the on/off summary reflects the analytics state after
            // returning from another screen.
            int summary_id = R.string.str_on;
            if (!UDCHelper.isEnabled()) {
                summary_id = R.string.str_off;
            }
            Preference analytics = root.findPreference("analytics");
            if (analytics != null) {
                analytics.setSummary(summary_id);
            }
        }
    }

    private List<Header> mHeaders;

    @Override
    public void loadHeadersFromResource(int resid, List<Header> target) {
        // Keeps a reference to the header list so onCreate can hand the same list to the custom
        // HeaderAdapter.
        super.loadHeadersFromResource(resid, target);
        mHeaders = target;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        // Drops the static reference so the handler, and the activity its callback captures, are
        // not kept after destruction.
        mEasterEggHandler = null;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        boolean large_screen = getResources().getBoolean(R.bool.large_screen);
        // Four header sets cover the combinations of logged in or not and GMS available or not; on
        // small screens target stays empty.
        if (large_screen) {
            if (AbsConnectionManager.getInstance().isLogin()) {
                if (KtUtils.isGMSAvailable(this)) {
                    loadHeadersFromResource(R.xml.preference_headers, target);
                } else {
                    loadHeadersFromResource(R.xml.preference_headers_nogms, target);
                }
            } else {
                if (KtUtils.isGMSAvailable(this)) {
                    loadHeadersFromResource(R.xml.preference_headers_nologin, target);
                } else {
                    loadHeadersFromResource(R.xml.preference_headers_nologin_nogms, target);
                }
            }
        }
    }

    /**
     * Last fragment attached; getTitleResId reads it when onPostCreate sets the toolbar title.
     */
    private Fragment mTarget;

    @Override
    public void onAttachFragment(Fragment f) {
        super.onAttachFragment(f);
        mTarget = f;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ListView contentList = findViewById(android.R.id.list);
        // Goes three levels up from the header list to reach the activity's outer LinearLayout;
        // the casts depend on that view nesting.
        LinearLayout mainHeader = (LinearLayout) contentList.getParent().getParent().getParent();
        Toolbar header = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_settings, mainHeader, false);
        // Index 0 places the toolbar above the existing content.
        mainHeader.addView(header, 0);
        header.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                finish();
            }
        });
        header.setTitle(getTitleResId());
    }

    /**
     * Uses the attached fragment's title only on 7-inch tablets and only when it is positive. For
     * example, a fragment returning 0 falls back to R.string.settings.
     */
    private int getTitleResId() {
        int title = R.string.settings;
        if (DeviceUtil.is7inchTablet(this)) {
            if (mTarget instanceof IfTitleFragment) {
                int resId = ((IfTitleFragment)mTarget).getTitleResId();
                title = (0<resId)?resId:title;
            }
        }

        return title;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A passcode change alters what the document provider exposes, so observers of its roots
        // URI are told to query again.
        if (key.equals("passcode_enable")) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents");
            contentResolver.notifyChange(uri, null);
        }
    }

    /**
     * Renders preference headers with a view holder, so recycled rows skip the findViewById
     * lookups.
     */
    private static class HeaderAdapter extends ArrayAdapter<Header> {
        private LayoutInflater mInflater;
        private int mLayoutResId;
        private boolean mRemoveIconIfEmpty;

        private static class HeaderViewHolder {
            ImageView icon;
            TextView title;
            TextView summary;
        }

        HeaderAdapter(Context context, List<Header> objects, int layoutResId, boolean removeIconBehavior) {
            // Passes 0 as the layout because getView inflates mLayoutResId itself.
            super(context, 0, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutResId = layoutResId;
            mRemoveIconIfEmpty = removeIconBehavior;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            View view;

            // A new row is inflated only when there is no recycled view; a recycled row brings its
            // holder back through the view tag.
            if (convertView == null) {
                view = mInflater.inflate(mLayoutResId, parent, false);
                holder = new HeaderViewHolder();
                holder.icon = view.findViewById(R.id.icon);
                holder.title = view.findViewById(R.id.title);
                holder.summary = view.findViewById(R.id.summary);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            Header header = getItem(position);
            // With removal on, a header whose iconRes is 0 has its icon hidden; a later header
            // with an icon makes it visible again, because rows are reused.
            if (mRemoveIconIfEmpty) {
                if (header.iconRes == 0) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(header.iconRes);
                }
            } else {
                holder.icon.setImageResource(header.iconRes);
            }

            holder.title.setText(header.getTitle(getContext().getResources()));
            CharSequence summary = header.getSummary(getContext().getResources());

            // An empty or null summary hides the summary view instead of leaving a blank line.
            if (!TextUtils.isEmpty(summary)) {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(summary);
            } else {
                holder.summary.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Large-screen page for login details, built in code by the same helper the small-screen
     * hierarchy uses.
     */
    public static class PrefsInformationFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final PreferenceScreen category = getPreferenceManager().createPreferenceScreen(getActivity());
            createInformationPreference(getActivity(), category);
            setPreferenceScreen(category);
        }
    }

    /**
     * Large-screen page for general settings; creating it binds the activity's static handler
     * through createGeneralPreference.
     */
    public static class PrefsGeneralFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final PreferenceScreen category = getPreferenceManager().createPreferenceScreen(getActivity());
            createGeneralPreference(getActivity(), category);
            setPreferenceScreen(category);
        }
    }

    /**
     * Implements IfTitleFragment so the toolbar shows the passcode title on 7-inch tablets.
     */
    public static class PrefsSecurityFragment extends PreferenceFragment implements IfTitleFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_security);
        }

        @Override
        public int getTitleResId() {
            return R.string.str_configure_passcode;
        }
    }

    public static class PrefsAnalyticsFragment extends PreferenceFragment implements IfTitleFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_analytics);
        }

        @Override
        public void onResume() {
            super.onResume();
            int summary_id = R.string.str_on;
            if (!UDCHelper.isEnabled()) {
                summary_id = R.string.str_off;
            }
            Preference analytics = findPreference("analytics");
            if (analytics != null) {
                analytics.setSummary(summary_id);
            }
        }

        @Override
        public int getTitleResId() {
            return R.string.analytics_setting;
        }
    }

    public static class PrefsAboutFragment extends PreferenceFragment implements IfTitleFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
        }

        @Override
        public int getTitleResId() {
            return R.string.str_about;
        }
    }

    /**
     * Adds a row with the server address as title and the account as summary, then a logout row.
     */
    private static void createInformationPreference(Activity activity, PreferenceGroup root) {
        Preference nas = new Preference(activity);
        AbsConnectionManager connectionManager = AbsConnectionManager.getInstance();
        nas.setTitle(connectionManager.getUserInputAddress());
        nas.setSummary(connectionManager.getAccount());
        root.addPreference(nas);

        Preference pref = new Preference(activity);
        pref.setLayoutResource(R.layout.preference_logout);
        pref.setTitle(R.string.logout_title);
        root.addPreference(pref);

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.showLogout(activity);
                // Returning false leaves the click to the framework's default preference handling
                // after the logout dialog is shown.
                return false;
            }
        });
    }

    /**
     * Builds the version, cache, shared-links and HTTP port entries. The version row is bound to
     * mEasterEggHandler, so that field must already be set by onCreate.
     */
    private static void createGeneralPreference(Activity activity, PreferenceGroup root) {
        Preference version = new Preference(activity);
        version.setTitle(R.string.version);
        version.setSummary(Utilities.getVersionName(activity, SettingActivity.class));
        mEasterEggHandler.bind(version);
        root.addPreference(version);

        // Cache size is read once when the rows are built; a cache of 0 bytes leaves the
        // clear-cache row disabled.
        final long oldCacheSize = Utils.getCacheSize(activity);
        final Preference pref_cache = new Preference(activity);
        pref_cache.setTitle(R.string.clear_cache);
        pref_cache.setSummary(FileUtils.byteCountToDisplaySize(oldCacheSize, 3));
        pref_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.clearCache(activity);

                // Measured again after clearing so the summary shows what remains.
                long cacheSize = Utils.getCacheSize(activity);
                pref_cache.setSummary(FileUtils.byteCountToDisplaySize(cacheSize, 3));
                return true;
            }
        });
        boolean isEnabled = 0 < oldCacheSize;
        pref_cache.setEnabled(isEnabled);
        root.addPreference(pref_cache);

        AbsConnectionManager manager = AbsConnectionManager.getInstance();
        // The shared-links entry needs a logged-in session with web API access and sharing
        // support.
        if (manager.isLogin() && manager.isHaveWebApi()) {
            if (manager.isSupportSharing()) {
                Preference preference = new Preference(activity);
                preference.setTitle(R.string.sharing_shared_links);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UDCHelper.recordViewPage("share_link");
                        Intent intent = new Intent(activity, ShareLinksActivity.class);
                        activity.startActivity(intent);
                        return true;
                    }
                });
                root.addPreference(preference);
            }
        }

        // The plain-HTTP option appears only for HTTPS logins over a direct connection, not a
        // hole-punch or relay tunnel.
        if (manager.isHaveWebApi() && manager.isLogin() && manager.loginData.isHttps()) {
            if (!manager.isHolePunchOrRelayTunnel()) {
                final boolean isEnableOverHttp = PreferenceHelper.getOverHttpEnable();
                final int overHttpPort = PreferenceHelper.getOverHttpPort();

                final MultilineCheckBoxPreference preference = new MultilineCheckBoxPreference(activity);
                final Preference preferencePort = new Preference(activity);

                preference.setTitle(R.string.http_port_title);
                preference.setChecked(isEnableOverHttp);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Toggles the stored flag instead of reading the checkbox, then adds or
                        // removes the port row to match.
                        boolean isEnable = !PreferenceHelper.getOverHttpEnable();
                        PreferenceHelper.setOverHttpEnable(isEnable);
                        if (isEnable) {
                            root.addPreference(preferencePort);
                        } else {
                            root.removePreference(preferencePort);
                        }
                        return true;
                    }
                });
                root.addPreference(preference);

                preferencePort.setTitle(R.string.http_port_dialog_title);
                preferencePort.setSummary(String.valueOf(overHttpPort));
                preferencePort.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Read fresh each time the dialog opens, so a port saved in an earlier
                        // dialog becomes the reset value.
                        final int overHttpPort = PreferenceHelper.getOverHttpPort();

                        View promptsView = View.inflate(activity, R.layout.dialog_http_port, null);
                        final EditText etPort = (EditText) promptsView.findViewById(R.id.http_port);
                        etPort.setHint(R.string.http_port_range);
                        etPort.setText(String.valueOf(overHttpPort));

                        final TextView tvError = (TextView) promptsView.findViewById(R.id.http_port_error);
                        tvError.setText(String.format(activity.getString(R.string.http_port_error), activity.getString(R.string.http_port_range)));
                        tvError.setVisibility(View.GONE);

                        // Buttons get null listeners here and real ones after show(), because
                        // getButton only returns buttons once the dialog is shown. A listener set
                        // directly on the button also keeps the dialog open when input is invalid.
                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.http_port_dialog_title)
                                .setView(promptsView)
                                .setPositiveButton(R.string.str_ok, null)
                                .setNegativeButton(R.string.str_cancel, null)
                                .setNeutralButton(R.string.str_set_default, null)
                                .create();
                        dialog.show();

                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String port = etPort.getText().toString();

                                // Empty input stays 0 and so fails the range check below.
                                int portInt = 0;
                                if (!TextUtils.isEmpty(port)) {
                                    portInt = Integer.parseInt(port);
                                }

                                // Valid ports are 1 to 65535. For example, "70000" restores the
                                // port loaded when the dialog opened and shows the error, while
                                // "8080" is saved, shown as the summary, and closes the dialog.
                                if (portInt < 1 || portInt > 65535) {
                                    etPort.setText(String.valueOf(overHttpPort));
                                    tvError.setVisibility(View.VISIBLE);
                                } else {
                                    PreferenceHelper.setOverHttpPort(portInt);
                                    preferencePort.setSummary(String.valueOf(portInt));
                                    tvError.setVisibility(View.GONE);
                                    dialog.dismiss();
                                }
                            }
                        });

                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only fills in 5000; nothing is stored until OK is pressed.
                                etPort.setText(String.valueOf(5000));
                                tvError.setVisibility(View.GONE);
                            }
                        });

                        return true;
                    }
                });

                // The port row starts in the screen only when the option is already on; after that
                // the checkbox listener adds and removes it.
                if (isEnableOverHttp) {
                    root.addPreference(preferencePort);
                }
            }
        }
    }

    /**
     * Small-screen hierarchy: the login category comes only when logged in, and the general
     * category always follows.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        final AbsConnectionManager connectionManager = AbsConnectionManager.getInstance();

        if (connectionManager.isLogin()) {
            PreferenceCategory category = new PreferenceCategory(this);
            // Each category is added to the screen before it gets children, so it is already
            // attached to the preference manager when they are added.
            root.addPreference(category);
            category.setTitle(R.string.setting_login_information);
            createInformationPreference(this, category);
        }

        PreferenceCategory category = new PreferenceCategory(this);
        root.addPreference(category);
        category.setTitle(R.string.settings);
        createGeneralPreference(this, category);

        return root;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The search key is not handled on this screen
        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
