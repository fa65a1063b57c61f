/*
 * Renders the photo-backup status screen and edits its settings, reading and writing preferences
 * through PBConfig and queueing a PBService pass after each change so the service picks it up.
 * updateContent is the one rendering path: it switches between the empty and activated layouts and
 * fills the activated one from PBConfig, the PBTaskManager queue and PBService status. While the
 * fragment is started it receives PBServiceEvent on the main thread and re-renders. Re-login runs
 * through password or OTP dialogs that build LoginData from stored config and hand it to
 * doLoginAction, which retries once on ports 8000/8001 for error codes 126 and 405. Source-folder
 * changes compute folder sets on a background task, then queue work.
 */
package com.zalvono.DSfile.photobackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.LoginData;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.SelectionActivity;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.util.PermissionUtil;
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException;
import com.zalvono.DSfile.widget.UnCancelableAsyncTask;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.lib.util.SynoURL;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PBStatusFragment extends AbsBasicFragment {

    /**
     * Request codes that tell the two onActivityResult branches apart: destination browsing from
     * selectDstFolder and the custom source chooser.
     */
    private static final int REQUEST_CHOOSE_DEST = 0;
    private static final int REQUEST_CUSTOMIZE_BACKUP_FOLDERS = 1;

    private static String LOG_TAG = "PBStatusFragment";

    private TextView tvSrcText;
    private TextView tvDestText;
    private TextView tvUploadStatus;
    private ImageView ivBackupImage;
    private ProgressBar pbFileProgress;
    private ImageView ivUploadStatusIcon;
    private TextView tvStrBackupProgress;
    private TextView tvAddress;
    private TextView tvAccount;
    private TextView tvConnectionStatus;
    private CheckBox cbIsOnlyWifi;
    private CheckBox cbIsOnlyPhoto;
    private CheckBox cbIsKeepOrigName;

    /**
     * Last per-file progress from action 1 events, clamped to at most 100; shown only while the
     * queue is non-empty and the service status is good.
     */
    private int currentProgress;
    /**
     * Custom-source state reloaded from PBConfig on every resume and passed to
     * PBChooseSourceActivity as its starting selection.
     */
    private boolean customSourceDCIMChecked;
    /**
     * Written by initializeDefaultSourceFolders on its background thread, then stored through
     * PBConfig.setBackupFolderSetExternal.
     */
    private Set<String> externalSourceFolders;
    private Set<String> externalCustomSourceFolders;

    /**
     * Starts true and is recomputed by action 2 events; when the queue is empty it picks the
     * "completed" label and icon over "preparing".
     */
    private boolean mIsReady = true;

    /**
     * The arguments bundle is empty; it is set so the fragment is created with non-null arguments.
     */
    public static PBStatusFragment newInstance() {
        Bundle args = new Bundle();
        PBStatusFragment fragment = new PBStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        super.init();
        // mHistoryWidget is placed in the action bar by updateActionBarCustomView, so the title
        // set here is what shows there.
        mHistoryWidget.setTitle(R.string.instant_upload);
        mHistoryWidget.setHistoryList(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events reach onPBServiceEvent only while the
        // fragment is started and its views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While backup is enabled, each resume queues a pass, resets the alarm and, on API 24+,
        // schedules the media-store job if it is not already scheduled; deactivatePhotoBackup
        // undoes these and clears the flag, so a later resume does not turn them back on.
        if (PBConfig.getBackupActivatedPref()) {
            PBService.enqueueWork(getContext());
            PBServiceAlarm.resetServiceAlarm();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(!MediaStoreMonitorJobService.isScheduled(getContext())) {
                    MediaStoreMonitorJobService.scheduleJob(getContext());
                }
            }
        }
        // Reloaded here so the chooser opens with the values stored by the last
        // REQUEST_CUSTOMIZE_BACKUP_FOLDERS result.
        externalCustomSourceFolders = PBConfig.getBackupCustomFolderSetExternal();
        customSourceDCIMChecked = PBConfig.getBackupCustomDCIMChecked();
        updateContent();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {
        // The views looked up below are kept in fields that updateContent and setErrMsgColor use
        // without null checks, so rendering must not run before this method.
        rootView = inflater.inflate(R.layout.fragment_photo_backup_status,
                container, false);
        TextView loginText = (TextView)rootView.findViewById(R.id.photo_backup_login);
        loginText.setText(R.string.str_enable_photo_backup);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the login screen needs read-storage permission; the listener only
                // overrides the granted case, so a denial leaves the screen as it is.
                PermissionUtil.checkReadStoragePermission(PBStatusFragment.this.getActivity(), new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        loginDS();
                    }
                });
            }
        });

        ivBackupImage = (ImageView)rootView.findViewById(R.id.iv_uploading_photo);
        ivUploadStatusIcon = (ImageView)rootView.findViewById(R.id.iv_upload_status_icon);
        pbFileProgress = (ProgressBar)rootView.findViewById(R.id.pb_file_progress);
        tvUploadStatus = (TextView)rootView.findViewById(R.id.tv_upload_status);
        tvStrBackupProgress = (TextView)rootView.findViewById(R.id.tv_progress);
        tvAddress = (TextView)rootView.findViewById(R.id.tv_address);
        tvAccount = (TextView)rootView.findViewById(R.id.tv_account);
        tvConnectionStatus = (TextView)rootView.findViewById(R.id.tv_connect_status);
        tvDestText = (TextView)rootView.findViewById(R.id.tv_dest_folder);
        tvSrcText = (TextView)rootView.findViewById(R.id.src_config);
        cbIsOnlyWifi = (CheckBox)rootView.findViewById(R.id.upload_only_wifi);
        cbIsOnlyPhoto = (CheckBox)rootView.findViewById(R.id.upload_only_photo);
        cbIsKeepOrigName = (CheckBox)rootView.findViewById(R.id.keep_orig_name);

        // assign listeners
        rootView.findViewById(R.id.connection_view_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts when the service reports an account or OTP failure; any other status
                // makes the tap a no-op.
                checkPromptReLogin();
            }
        });

        rootView.findViewById(R.id.btn_change_dest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDstFolder();
            }
        });

        rootView.findViewById(R.id.btn_change_src).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtil.checkReadStoragePermission(PBStatusFragment.this.getActivity(), new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Read before the dialog opens so that picking the mode already in use
                        // writes nothing and queues no work.
                        int oldSourceTargetConfig = PBConfig.getBackupSourceMode();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.choose_folder);
                        final String[] items = new String[]{
                                getString(R.string.backup_dcim),
                                getString(R.string.backup_all),
                                getString(R.string.backup_custom)};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen label is mapped back to a mode number; 3 is the
                                // custom mode that onActivityResult stores after the chooser
                                // returns.
                                int newSourceTargetConfig = PBConfig.mapBackupConfigStringToInt(items[which]);
                                // Custom mode is not stored here; it is written only when the
                                // chooser returns RESULT_OK, so backing out of the chooser keeps
                                // the previous mode.
                                if (newSourceTargetConfig == 3) {
                                    // choosing custom source backup folders
                                    Intent intent = new Intent(PBStatusFragment.this.getActivity(), PBChooseSourceActivity.class);
                                    intent.putExtra("initial_dcim", customSourceDCIMChecked);
                                    intent.putExtra("initial_external", PBConfig.SetToString(externalCustomSourceFolders));
                                    startActivityForResult(intent, REQUEST_CUSTOMIZE_BACKUP_FOLDERS);
                                } else {
                                    // For a built-in mode, store it, refresh the source label and
                                    // rebuild the folder set in the background, which then queues
                                    // a service pass.
                                    if (oldSourceTargetConfig != newSourceTargetConfig) {
                                        PBConfig.setBackupSourceMode(newSourceTargetConfig);
                                        setConfigText();
                                        initializeDefaultSourceFolders();
                                    }
                                }
                            }
                        });
                        AlertDialog srcSelectDialog = builder.create();
                        srcSelectDialog.show();
                    }
                });
            }
        });

        rootView.findViewById(R.id.btn_release_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PBReleaseSpaceActivity.class);
                getActivity().startActivity(intent);
            }
        });

        TextView logoutText = (TextView)rootView.findViewById(R.id.photo_backup_logout);
        logoutText.setText(R.string.instant_upload_disable);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PBStatusFragment.this.getContext())
                        .setTitle(R.string.instant_upload)
                        .setMessage(R.string.instant_upload_disable)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deactivatePhotoBackup();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) { }
                        })
                        .create()
                        .show();
            }
        });

        cbIsOnlyWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checkbox writes its preference at once and queues a pass, so the service
                // runs with the new setting without waiting for the alarm.
                PBConfig.setUploadWifiPref(cbIsOnlyWifi.isChecked());
                PBService.enqueueWork(getContext());
            }
        });

        cbIsOnlyPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PBConfig.setUploadPhotoOnlyPref(cbIsOnlyPhoto.isChecked());
                PBService.enqueueWork(getContext());
            }
        });

        cbIsKeepOrigName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PBConfig.setKeepOrigNamePref(cbIsKeepOrigName.isChecked());
                PBService.enqueueWork(getContext());
            }
        });

        return rootView;
    }

    /**
     * Action 1 carries file progress, action 0 asks for a refresh and action 2 carries the job
     * sequence; every action ends in updateContent, and other action values only re-render.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPBServiceEvent(final PBServiceEvent event) {
        switch (event.action()) {
            case 1:
                currentProgress = event.getProgress();
                // Only the upper bound is clamped: 130 becomes 100, while smaller values pass
                // through as they are.
                if (currentProgress >= 100) {
                    currentProgress = 100;
                }
                break;
            case 0:
                updateContent();
                break;
            case 2:
                int doneJobSeqNumber = event.getPosition();
                int maxJobSeqNumber = event.getTotal();
                // Ready when there are no jobs or the finished position is the last index:
                // position 4 of total 5 gives 4 == 5-1, so true; position 2 of 5 gives false;
                // total 0 gives true.
                mIsReady = maxJobSeqNumber == 0 || doneJobSeqNumber == maxJobSeqNumber-1;
                break;
        }

        updateContent();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either child activity change nothing.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CHOOSE_DEST) {
            final String browsePath = data.getStringExtra("browse_path");
            if (TextUtils.isEmpty(browsePath)) {
                return;
            }

            // The chosen path is compared with the one on screen, so choosing the current folder
            // again writes nothing and queues no work.
            if(!tvDestText.getText().equals(browsePath)) {
                PBConfig.setUploadFolder(browsePath);
                tvDestText.setText(browsePath);
                PBService.enqueueWork(getContext());
            }
        } else if (requestCode == REQUEST_CUSTOMIZE_BACKUP_FOLDERS) {
            // Set on the main thread before the background task runs, so the source label drawn in
            // onPostExecute already reflects custom mode.
            PBConfig.setBackupSourceMode(3);
            new UnCancelableAsyncTask(new ProgressDialog(PBStatusFragment.this.getActivity())) {
                @Override
                protected Void doInBackground(Void... params) {
                    Set<String> backupSourceFolders = new HashSet<>();
                    Set<String> setExternal = PBConfig.StringToSet(data.getStringExtra("updated_external"));
                    // When the chooser omits the flag, DCIM is treated as checked.
                    boolean updatedDCIMChecked = data.getBooleanExtra("updated_dcim", true);

                    PBConfig.setBackupCustomDCIMChecked(updatedDCIMChecked);
                    PBConfig.setBackupCustomFolderSetExternal(setExternal);

                    // The stored set is the chosen external folders plus, if DCIM is checked,
                    // every external DCIM folder: chosen {A} with DCIM folders {D1, D2} gives {A,
                    // D1, D2}; unchecked gives {A}.
                    backupSourceFolders.addAll(setExternal);
                    List<Set<String>> folderSets = PBUtils.categorizeAllFolders();
                    if (PBConfig.getBackupCustomDCIMChecked()) {
                        backupSourceFolders.addAll(folderSets.get(PBUtils.DCIM_EXTERNAL));
                    }
                    PBConfig.setBackupFolderSetExternal(backupSourceFolders);
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Runs on the main thread after the sets are saved, so the service pass starts
                    // with the new folder list.
                    setConfigText();
                    PBService.enqueueWork(PBStatusFragment.this.getContext());
                }
            }.execute();
        }
    }

    /**
     * Browsing the NAS needs a live backup session; if there is none, log in with the stored
     * password and call this method again on success. A failed login never calls the success
     * listener, so this does not loop.
     */
    private void selectDstFolder() {
        if (!WebApiConnectionManager.getPBInstance().isLogin()) {
            LoginData loginData = getBasicLoginData();
            loginData.setPassword(PBConfig.getBackupPassword());
            doLoginAction(loginData, new PBLoginSuccessListener() {
                @Override
                void onSuccess() {
                    selectDstFolder();
                }
            });
        } else {
            ArrayList<String> dirs = Common.getRootArrayList();
            Bundle bundle = new Bundle();
            Intent intent = new Intent(getActivity(), SelectionActivity.class);
            // SelectionActivity returns the chosen folder under the "browse_path" extra, which the
            // REQUEST_CHOOSE_DEST branch reads.
            bundle.putInt("destination", 4);
            bundle.putStringArrayList("browse_path", dirs);
            bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
            intent.putExtras(bundle);

            startActivityForResult(intent, REQUEST_CHOOSE_DEST);
        }
    }

    private void checkPromptReLogin() {
        PBService.ServiceStatus status = PBService.getStatus();
        if (PBService.ServiceStatus.ERROR_ACCOUNT_FAILED == status) {
            createCheckPasswordDialog(false).show();
        }
        else if (PBService.ServiceStatus.ERROR_OTP_FAILED == status) {
            createOTPDialog(false).show();
        }

    }

    /**
     * With wrongPassword false, as checkPromptReLogin passes it, the title is the
     * incorrect-account string and the description shows the wrong-password hint; with true, the
     * hint becomes the title and the description is empty. OK logs in with the typed password and
     * no success listener.
     */
    private AlertDialog createCheckPasswordDialog(final boolean wrongPassword) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.pb_login_password_dialog, null);
        final EditText etPassword = (EditText) root.findViewById(R.id.et_album_password);
        final TextView tvPasswordDescription = (TextView) root.findViewById(R.id.password_description);
        final String description = wrongPassword ? "" : getString(R.string.error__login__wrong_password__action);
        tvPasswordDescription.setText(description);
        return new AlertDialog.Builder(getActivity())
                .setTitle(wrongPassword?R.string.error__login__wrong_password__action:R.string.error_incorrect_account)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginData loginData = getBasicLoginData();
                        loginData.setPassword(etPassword.getText().toString());
                        doLoginAction(loginData);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create();
    }

    /**
     * Logs in again with the stored password and the typed code; the trust-device row is shown and
     * pre-checked only when the backup connection supports it, and the device-token flag is set
     * only in that case.
     */
    private AlertDialog createOTPDialog(final boolean dialogError) {
        int id = dialogError ? R.string.error_otp_incorrect : R.string.enter_otp_code;
        final WebApiConnectionManager webapi = WebApiConnectionManager.getPBInstance();
        @SuppressLint("InflateParams") View root = View.inflate(getActivity(), R.layout.dialog_enter_otp, null);
        final EditText otpEditText = (EditText) root.findViewById(R.id.otp);
        final LinearLayout trustLayout = (LinearLayout) root.findViewById(R.id.trust_layout);
        final CheckBox trustDeviceCheckBox = (CheckBox) root.findViewById(R.id.trust_check);
        if (webapi.canSupportTrustDevice()) {
            trustLayout.setVisibility(View.VISIBLE);
            trustDeviceCheckBox.setChecked(true);
        } else {
            trustLayout.setVisibility(View.GONE);
            trustDeviceCheckBox.setChecked(false);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(id)
                .setView(root)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginData loginData = getBasicLoginData();
                        loginData.setPassword(PBConfig.getBackupPassword());
                        loginData.setOTPCode(otpEditText.getText().toString());
                        if (webapi.canSupportTrustDevice()) {
                            loginData.setEnableDeviceToken(trustDeviceCheckBox.isChecked());
                        }
                        doLoginAction(loginData);
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .create();
    }

    /**
     * Builds login data from the stored address, account and HTTPS flag, passing 5000 and 5001 as
     * the port pair for the URL. Returns null when no valid URL can be composed. The password is
     * not set here; each caller adds either the stored one or a typed one.
     */
    private LoginData getBasicLoginData() {
        String address = PBConfig.getBackupAddress();
        String account = PBConfig.getBackupAccount();
        boolean isHttps = PBConfig.getBackupIsHttps();

        // set URL
        SynoURL url = SynoURL.composeValidURL(
                address,
                isHttps,
                5000,
                5001);

        if (url == null) {
            return null;
        }

        // Use this to login
        LoginData loginData = new LoginData();

        loginData.setUrl(url.getURL());
        loginData.setUserInputAddress(address);
        loginData.setAccount(account);
        loginData.setIsHttps(isHttps);

        return loginData;
    }

    /**
     * Login without a follow-up action, used by the re-login dialogs.
     */
    private void doLoginAction(LoginData loginData) {
        doLoginAction(loginData, null);
    }

    /**
     * Each attempt creates a fresh backup connection and logs in on a network task that returns
     * the exception instead of throwing it, so onComplete handles success and failure in one
     * place. Cancelling the progress dialog aborts the task. A retry recurses with the same
     * LoginData and listener, and each call creates its own progress dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private void doLoginAction(
            final LoginData loginData,
            final PBLoginSuccessListener loginSuccessListener
    ) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final NetworkTask<Void, Void, Exception> loginTask = new NetworkTask<Void, Void, Exception>() {
            @Override
            protected Exception doNetworkAction() {
                WebApiConnectionManager webApiConnectionManager = WebApiConnectionManager.createNewPBInstance();
                try {
                    webApiConnectionManager.login(loginData);
                } catch (Exception e) {
                    return e;
                }

                return null;
            }
        };

        loginTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Exception>() {
            @Override
            public void onComplete(Exception e) {
                if (e == null) {
                    progressDialog.dismiss();
                    // On success the login data is saved before the service pass is queued, then
                    // the caller's follow-up action runs.
                    PBConfig.saveLoginInfo(loginData);

                    PBService.enqueueWork(getContext());
                    if (loginSuccessListener != null) {
                        loginSuccessListener.onSuccess();
                    }
                } else {
                    URL url = loginData.getUrl();
                    // Maybe can not connected by default port, we use 8000 or 8001 to login again.
                    if (e instanceof WebApiLoginException) {
                        WebApiLoginException webApiLoginException = (WebApiLoginException) e;
                        // Use 8000 or 8001 to connect.
                        if (webApiLoginException.getErrorCode() != 126
                                && webApiLoginException.getErrorCode() != 405) {
                            progressDialog.dismiss();
                            handleLoginError(loginData, webApiLoginException, loginSuccessListener);
                        } else {
                            // Only URLs on 5000 or 5001 are retried; URL.getPort returns -1 when
                            // the URL has no explicit port, and that case goes to handleLoginError
                            // too.
                            int port = url.getPort();
                            if (port != 5000 && port != 5001) {
                                progressDialog.dismiss();
                                handleLoginError(loginData, webApiLoginException, loginSuccessListener);
                                return;
                            }

                            int newPort = 8000;
                            if (loginData.isHttps()) {
                                newPort = 8001;
                            }

                            try {
                                url = new URL(url.getProtocol(), url.getHost(), newPort, url.getFile());
                                loginData.setUrl(url);

                                // Dismissed before recursing because the recursive call opens its
                                // own progress dialog.
                                progressDialog.dismiss();
                                doLoginAction(loginData, loginSuccessListener);
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                                progressDialog.dismiss();

                                handleLoginError(loginData, webApiLoginException, loginSuccessListener);
                            }
                        }

                    } else {
                        // Any other failure is an SSL error or a generic connection error, each
                        // shown with its own message.
                        if (e instanceof SSLException) {
                            progressDialog.dismiss();
                            showErrorDialog(getString(R.string.error_ssl));
                        } else {
                            progressDialog.dismiss();
                            showErrorDialog(getString(R.string.error_connect_fail));
                        }
                    }
                }
            }
        });

        // Only a WebApiLoginException reported here closes the progress dialog and shows an error;
        // other exceptions reaching this listener are ignored.
        loginTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiLoginException) {
                    progressDialog.dismiss();
                    showErrorDialog(getString(R.string.error_connect_fail));
                }
            }
        });

        progressDialog.setMessage(getString(R.string.upload_status_reconnecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loginTask.abort();
            }
        });

        // The dialog is shown before the task starts, so a cancel during the request always
        // reaches loginTask.abort.
        progressDialog.show();
        loginTask.execute();
    }

    /**
     * Error 403 prompts for an OTP code and 404 says the code was wrong; both add the typed code
     * to the same LoginData, keeping any retried port, and log in again with the same follow-up
     * action. Other codes show the exception's error text, requesting the variant for QuickConnect
     * IDs when the URL is one.
     */
    private boolean handleLoginError(
            final LoginData loginData,
            final WebApiLoginException webApiLoginException,
            final PBLoginSuccessListener loginSuccessListener
    ) {
        if (webApiLoginException.getErrorCode() == 403 ||
                webApiLoginException.getErrorCode() == 404) {
            int id = webApiLoginException.getErrorCode() == 403 ? R.string.enter_otp_code : R.string.error_otp_incorrect;
            final WebApiConnectionManager webapi = WebApiConnectionManager.getPBInstance();
            @SuppressLint("InflateParams") View root = View.inflate(getActivity(), R.layout.dialog_enter_otp, null);
            final EditText otpEditText = (EditText) root.findViewById(R.id.otp);
            LinearLayout loginTrustDeviceLayout = (LinearLayout) root.findViewById(R.id.trust_layout);
            if (webapi.canSupportTrustDevice()) {
                loginTrustDeviceLayout.setVisibility(View.VISIBLE);
            }
            else {
                loginTrustDeviceLayout.setVisibility(View.GONE);
                // Without trust-device support the device-token flag is cleared, so a value left
                // from an earlier attempt is not sent.
                loginData.setEnableDeviceToken(false);
            }
            final CheckBox trustDeviceCheckBox = (CheckBox) root.findViewById(R.id.trust_check);
            if (webapi.canSupportTrustDevice()) {
                trustDeviceCheckBox.setChecked(true);
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(id)
                    .setView(root)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginData.setOTPCode(otpEditText.getText().toString());
                            if (webapi.canSupportTrustDevice()) {
                                loginData.setEnableDeviceToken(trustDeviceCheckBox.isChecked());
                            }
                            doLoginAction(loginData, loginSuccessListener);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, null)
                    .show();
        } else {
            String errMessage;
            URL url = loginData.getUrl();

            if (url != null && RelayUtil.isQuickConnectId(url.toString())) {
                errMessage = webApiLoginException.getErrorString(true);
            } else {
                errMessage = webApiLoginException.getErrorString(false);
            }

            showErrorDialog(errMessage);
            return true;
        }

        return true;
    }

    /**
     * Posts to the UI thread because callers may run off it, and skips the dialog when the
     * activity is finishing, since showing one then would fail.
     */
    private void showErrorDialog(final String error) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.login_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * PBLoginActivity handles setup; on return, onResume re-reads the activated flag and redraws.
     */
    private void loginDS() {
        Intent intent = new Intent(getActivity(), PBLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the default source set: external DCIM folders always, plus non-DCIM external
     * folders when the mode is 2. With DCIM {D1} and non-DCIM {N1}, mode 2 stores {D1, N1} and
     * other modes store {D1}. A service pass is queued once the set is saved.
     */
    @SuppressLint("StaticFieldLeak")
    private void initializeDefaultSourceFolders() {
        new UnCancelableAsyncTask(new ProgressDialog(getActivity())) {
            @Override
            protected Void doInBackground(Void... params) {
                List<Set<String>> folderSets = PBUtils.categorizeAllFolders();
                externalSourceFolders = new HashSet<>();
                externalSourceFolders.addAll(folderSets.get(PBUtils.DCIM_EXTERNAL));
                if (PBConfig.getBackupSourceMode() == 2) {
                    externalSourceFolders.addAll(folderSets.get(PBUtils.NON_DCIM_EXTERNAL));
                }
                PBConfig.setBackupFolderSetExternal(externalSourceFolders);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                PBService.enqueueWork(getContext());
            }
        }.execute();
    }

    private void setConfigText() {
        tvSrcText.setText(PBConfig.getUploadSrcText());
    }

    /**
     * Stops the job, the alarm and the running service before clearing the flag; updateContent
     * then shows the empty view.
     */
    private void deactivatePhotoBackup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaStoreMonitorJobService.cancelJob(getContext());
        }
        PBServiceAlarm.cancelServiceAlarm();
        getActivity().stopService(new Intent(getActivity(), PBService.class));
        PBConfig.setBackupActivatedPref(false);
        updateContent();
    }

    /**
     * While backup is enabled, fills the account, destination and checkbox state from PBConfig,
     * then draws upload state: with a non-empty queue it shows the head task's image if the file
     * exists and a progress line for error, suspended or normal state; with an empty queue it
     * shows the completed or preparing state chosen by mIsReady. While disabled it only shows the
     * empty view.
     */
    private void updateContent() {
        if (PBConfig.getBackupActivatedPref()) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.activated_view).setVisibility(View.VISIBLE);
            tvAddress.setText(PBConfig.getLoginData().getUserInputAddress());
            tvAccount.setText(PBConfig.getLoginData().getAccount());
            tvDestText.setText(PBConfig.getUploadFolder());
            cbIsOnlyWifi.setChecked(PBConfig.getUploadWifiPref());
            cbIsOnlyPhoto.setChecked(PBConfig.getUploadPhotoOnlyPref());
            cbIsKeepOrigName.setChecked(PBConfig.getKeepOrigNamePref());

            setConfigText();

            PBTaskManager manager = PBTaskManager.getInstance(getActivity());
            int remainJob = manager.getQueueSize();
            boolean isError = PBService.isError();
            boolean isPathError = PBService.getStatus().isPathError();
            tvConnectionStatus.setText(PBService.getStatus().getString());
            if (manager.getQueueSize() > 0) {
                ivBackupImage.setVisibility(View.VISIBLE);
                ivUploadStatusIcon.setVisibility(View.GONE);
                tvUploadStatus.setText(R.string.backup_in_progress);
                pbFileProgress.setVisibility(View.VISIBLE);
                tvStrBackupProgress.setVisibility(View.VISIBLE);

                /* Load image with path. */
                PBTask workingTask = manager.peek();
                // peek may return null, and a queued file may already be gone; in either case the
                // previous image stays in place.
                if (workingTask != null) {
                    String path = workingTask.getPath();
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        RequestOptions requestOptions = new RequestOptions().centerCrop();
                        DrawableCrossFadeFactory factory =
                            new DrawableCrossFadeFactory.Builder(500).setCrossFadeEnabled(true).build();
                        Glide.with(getActivity())
                                .load(imageFile)
                                .apply(requestOptions)
                                .transition(DrawableTransitionOptions.with(factory))
                                .into(ivBackupImage);
                    }
                }

                // An error shows the error text and zero progress; a status that is not good shows
                // "suspended"; only a good status shows the remaining count and currentProgress.
                if (isError) {
                    setErrMsgColor(true, isPathError);
                    tvStrBackupProgress.setText(getString(R.string.error));
                    pbFileProgress.setProgress(0);
                } else {
                    setErrMsgColor(false, false);
                    if (!PBService.getStatus().isGood()) {
                        tvStrBackupProgress.setText(getString(R.string.upload_status_suspended));
                        pbFileProgress.setProgress(0);
                    } else {
                        // The "{0}" placeholder is replaced by the queue size read above: 7 queued
                        // files yield the string with 7 in that spot.
                        String strRemainJob = getString(R.string.str_remain_photo_count).replace("{0}", String.valueOf(remainJob));
                        tvStrBackupProgress.setText(strRemainJob);
                        pbFileProgress.setProgress(currentProgress);
                    }
                }
            } else {
                setErrMsgColor(false, false);
                pbFileProgress.setVisibility(View.GONE);
                tvStrBackupProgress.setVisibility(View.GONE);
                ivBackupImage.setVisibility(View.GONE);
                ivUploadStatusIcon.setVisibility(View.VISIBLE);

                DrawableCrossFadeFactory factory =
                    new DrawableCrossFadeFactory.Builder(500).setCrossFadeEnabled(true).build();
                Glide.with(getActivity()).load(R.drawable.icon_backup_completed)
                    .transition(DrawableTransitionOptions.with(factory))
                    .into(ivUploadStatusIcon);
                // The icon loaded just above is loaded again or replaced here, so "preparing" ends
                // with the waiting icon.
                if ( mIsReady ) {
                    tvUploadStatus.setText(R.string.instant_upload_completed);
                    Glide.with(getActivity()).load(R.drawable.icon_backup_completed)
                        .transition(DrawableTransitionOptions.with(factory))
                        .into(ivUploadStatusIcon);
                } else {
                    tvUploadStatus.setText(R.string.str_preparing);
                    Glide.with(getActivity()).load(R.drawable.icon_backup_waiting)
                        .transition(DrawableTransitionOptions.with(factory))
                        .into(ivUploadStatusIcon);
                }
            }
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.activated_view).setVisibility(View.GONE);
        }
    }

    /**
     * On error the progress and status text turn red and the destination turns red only for a path
     * error; otherwise all three return to the normal content color, undoing an earlier error
     * state.
     */
    private void setErrMsgColor(boolean isError, boolean isPathError) {
        if (isError) {
            tvStrBackupProgress.setTextColor(getActivity().getResources().getColor(R.color.logout_red));
            tvConnectionStatus.setTextColor(getActivity().getResources().getColor(R.color.logout_red));
            if (isPathError) {
                tvDestText.setTextColor(getActivity().getResources().getColor(R.color.logout_red));
            } else {
                tvDestText.setTextColor(getActivity().getResources().getColor(R.color.information_content));
            }
        } else {
            tvStrBackupProgress.setTextColor(getActivity().getResources().getColor(R.color.information_content));
            tvConnectionStatus.setTextColor(getActivity().getResources().getColor(R.color.information_content));
            tvDestText.setTextColor(getActivity().getResources().getColor(R.color.information_content));
        }
    }

    /**
     * Replaces the action bar title with the history widget titled in init.
     */
    @Override
    protected void updateActionBarCustomView() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
        }
    }

    /**
     * Nothing to do here; the screen is redrawn from onResume and service events instead.
     */
    @Override
    protected void delayedRefresh(Bundle arguments) {
    }

    @Override
    protected void refreshContent() {

    }

    /**
     * Follow-up action for doLoginAction, called only after a successful login has been saved and
     * a service pass queued; selectDstFolder uses it to restart browsing.
     */
    abstract class PBLoginSuccessListener {
        abstract void onSuccess();
    }
}
