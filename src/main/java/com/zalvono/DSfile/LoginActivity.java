/*
 * Drives the sign-in screen for a remote server: it fills the form from the launching intent, from
 * saved history or from the profile picker, then logs in on a background task. A Web API attempt
 * runs first. On error code 126 or 405 it retries once on port 8000/8001, and otherwise falls back
 * to a WebDAV login built from the same address. The fields mLoginData, mSynoURL and mTestSession
 * carry state between the form, the tasks and onLoginSucceed, which records usage, may save
 * history, resets caches and opens MainActivity. Startup waits for the GDPR agreement before any
 * history query or automatic login.
 */
package com.zalvono.DSfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.zalvono.DSfile.activities.BaseActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.DSfile.provider.DSFileDatabaseUtils;
import com.zalvono.DSfile.util.DownloadServiceIntentUtils;
import com.zalvono.DSfile.util.KtUtils;
import com.zalvono.DSfile.util.PermissionUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.RemoteConfigUtil;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException;
import com.zalvono.DSfile.webdav.WebdavException;
import com.zalvono.lib.manager.ProfileManager;
import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.gdpr.AgreementInfo;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.history.HistoryQueryListener;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.passcode.PasscodeApplication;
import com.zalvono.sylib.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Implements GDPRHelper.Callbacks so that onGDPRAgreed, not onCreate, starts the history import
 * and automatic login chain.
 */
public class LoginActivity extends BaseActivity implements GDPRHelper.Callbacks {
    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    /**
     * Flag in the "DSFILE_PREFERENCE" file marking that history from other apps was already
     * imported, so later starts skip the import.
     */
    private static final String KEY_IS_QUERY_OTHER_HISTORY = "query_other_history";
	/**
	 * Key in the default shared preferences; the auto-login checkbox writes it, and
	 * setupAutoLoginField and onLoginSucceed read it with a default of false.
	 */
	public static final String KEY_AUTO_LOGIN = "auto_login";
	private static final int REQUEST_CODE_PROFILE = 0;
	private EditText mEditTextIP;
	private EditText mEditTextAccount;
	private EditText mEditTextPassword;
	private CheckBox mCheckBoxHttps;
	private View mLayoutAutoLogin;
	private CheckBox mCheckBoxAutoLogin;
	private View mLayoutHttps;
	private View mLoginView;
    private ShareHistoryManager mShareHistoryManager;
	private ProgressDialog mProgressDialog;
	/**
	 * Task currently logging in; the wildcard type lets it hold both the Web API task (result
	 * Exception) and the WebDAV task (result Boolean), and the progress dialog's cancel listener
	 * cancels whatever it holds.
	 */
	private AsyncTask<Void, Void, ?> mLoginTask;
	private UDCHelper mUDCHelper;
	/**
	 * Set by doLoginWithWebAPI; doLoginWithCGI, webDevLogin and onLoginSucceed read its host, so
	 * they rely on that call having produced a non-null value first.
	 */
	private SynoURL mSynoURL;
	/**
	 * One LoginData reused across attempts, so an OTP code or device-token choice set in the OTP
	 * dialog is carried into the next doLogin; the OTP code is cleared after each Web API result.
	 */
	private LoginData mLoginData = new LoginData();
	/**
	 * True only when the login was started from the stored auto-login record; it is passed to the
	 * Web API login and stops onLoginSucceed from saving history again.
	 */
	private boolean mTestSession;
    /**
     * First back press shows a toast and sets this; delayExitHandler clears it after BACK_DELAY
     * (2000 ms), so only a second press within two seconds leaves the screen.
     */
    private boolean backPressed = false;
    private static final int BACK_DELAY = 2000;
	 @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 保存初始化的数据
        String ipText = mEditTextIP.getText().toString();
        String accountText = mEditTextAccount.getText().toString();
        String passwordText = mEditTextPassword.getText().toString();
        boolean checked = mCheckBoxHttps.isChecked();

        // 构造布局
        setContentView(R.layout.login);
        setupViews();

        // 恢复数据
        mEditTextIP.setText(ipText);
        mEditTextAccount.setText(accountText);
        mEditTextPassword.setText(passwordText);
        mCheckBoxHttps.setChecked(checked);
    }

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	        // Marks the app as logged out and stops relay punching before any new login can start.
	        AbsConnectionManager.getInstance().setIsLogin(false);
	        PunchInfoManager.getInstance().stopAll();

	        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsfile");
            // The filter keeps only history records whose path is empty; records with a path are
            // dropped from what the manager returns.
            mShareHistoryManager.setHistoryFilter(new ShareHistoryManager.HistoryFilter() {
                @Override
                public List<HistoryRecord> filterHistory(List<HistoryRecord> historyList) {
                    List<HistoryRecord> filterList = new ArrayList<>();
                    for (HistoryRecord historyRecord : historyList) {
                        if (TextUtils.isEmpty(historyRecord.getPath())) {
                            filterList.add(historyRecord);
                        }
                    }
                    return filterList;
                }
            });

            setContentView(R.layout.login);
	        setupViews();

            // clear download profile check
            (new ProfileManager(getFilesDir())).clearFiles();
            // check from external intent
            if (getIntent().getBooleanExtra("is_logout", false)) {
                mShareHistoryManager.disableAutoLogin();
                getContentResolver().notifyChange(
                        DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
            }
            // Nothing else starts a login here; the flow continues in onGDPRAgreed once the
            // agreement check calls back.
            checkGDPR();

            Utils.cleanTempFiles();
	 }

    private void checkGDPR() {
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
    }

    @Override
    public void onGDPRAgreed(boolean success, @NonNull AgreementInfo agreementInfo, @Nullable Bundle bundle) {
        // parse 3rd party history and add into list after user's agree GDPR
        queryHistoryThanLogin();
        KtUtils.checkGDPRAgree(this, agreementInfo);
    }

    /**
     * On the first run the import from other apps is asynchronous and the login continues in its
     * listener; the flag is written right after the query starts, not when it completes, so an
     * interrupted import is not retried.
     */
    private void queryHistoryThanLogin() {
        SharedPreferences sharedPreferences = getSharedPreferences("DSFILE_PREFERENCE", 0);
        if (!sharedPreferences.getBoolean(KEY_IS_QUERY_OTHER_HISTORY, false)) {
            mShareHistoryManager.queryHistoryFromOtherApp(new HistoryQueryListener() {
                @Override
                public void onHistoryQueryComplete() {
                    intentOrCacheLogin();
                }
            });
            sharedPreferences.edit().putBoolean(KEY_IS_QUERY_OTHER_HISTORY, true).apply();
        } else {
            intentOrCacheLogin();
        }
    }

    private void intentOrCacheLogin() {
        // When a passcode is required, the passcode screen is started for a result and the login
        // resumes in onActivityResult under request code 1006.
        if (PasscodeApplication.getInstance().shouldShowPasscode()) {
            PasscodeApplication.getInstance().setStartPasscodeForResult(true);
        } else {
            // Intent data wins; history is used only when the intent carries no address.
            if (!doLoginFromIntent()) {
                doLoginFromHistory();
            }
        }
    }

    /**
	 * Initialize layout components
	 */
	private void setupViews() {
        findViewById(R.id.ibtn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfilePage();
            }
        });

		mLoginView = findViewById(R.id.btn_login);
		mLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any one non-empty field is enough to try a login; with all three empty the click
				// is ignored. mTestSession is cleared so a successful manual login may be saved.
				if (!TextUtils.isEmpty(mEditTextIP.getText())
						|| !TextUtils.isEmpty(mEditTextAccount.getText())
						|| !TextUtils.isEmpty(mEditTextPassword.getText())) {
					mTestSession = false;
					doLogin();
				}
			}
		});
		// These fields are assigned after the login listener is set, which works because the
		// listener reads them only when clicked.
		mEditTextIP = (EditText) findViewById(R.id.et_ip_address);
		mEditTextAccount = (EditText) findViewById(R.id.et_account);
		mEditTextPassword = (EditText) findViewById(R.id.et_password);
		mCheckBoxHttps = (CheckBox) findViewById(R.id.cb_https);
		mLayoutAutoLogin = findViewById(R.id.layout_auto_login);
		mCheckBoxAutoLogin = (CheckBox) findViewById(R.id.cb_auto_login);
		mLayoutHttps = findViewById(R.id.layout_https);

		// Keep the default font in the password field
		mEditTextPassword.setTypeface(Typeface.DEFAULT);

		// When the address field loses focus, SynoURL.handleAddressUnfocus receives both the field
		// and the HTTPS box.
		mEditTextIP.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Address lost focus
					SynoURL.handleAddressUnfocus(mEditTextIP, mCheckBoxHttps);
				}
			}
		});

		mLayoutHttps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCheckBoxHttps.setChecked(!mCheckBoxHttps.isChecked());
			}
		});
		mLayoutAutoLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCheckBoxAutoLogin.setChecked(!mCheckBoxAutoLogin.isChecked());
			}

		});
		// Writes the preference on every change, including the setChecked in setupAutoLoginField,
		// which writes back the value it just read.
		mCheckBoxAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
						.putBoolean(LoginActivity.KEY_AUTO_LOGIN, isChecked)
						.apply();
			}
		});

		findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowHelp();
			}
		});

		findViewById(R.id.login_offline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline mode needs write storage permission; it opens MainActivity with
				// select_page 1 and ignore_login 1 and forwards any "shared_intent" list so shared
				// items reach the main screen.
				PermissionUtil.checkWriteStoragePermission(LoginActivity.this, new BasePermissionListener() {
					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);

						ArrayList externalIntents = getIntent().getParcelableArrayListExtra("shared_intent");
						if (externalIntents != null) {
							intent.putParcelableArrayListExtra("shared_intent", externalIntents);
						}

						intent.putExtra("select_page", 1);
						intent.putExtra("ignore_login", 1);
						startActivity(intent);
						finish();
					}
				});
			}
		});

        findViewById(R.id.login_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginSettingsActivity.class);
                startActivity(intent);
            }
        });

		// Called last because it uses mLayoutAutoLogin, mLayoutHttps and mCheckBoxAutoLogin, which
		// are assigned above.
		setupAutoLoginField();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the preferences each time the screen returns, so changes made while another
		// screen was in front are shown.
		setupAutoLoginField();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A profile result fills the form and sets focus without
		// logging in, and it reads extras from data without a null check.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case REQUEST_CODE_PROFILE:
					Bundle b = data.getExtras();
					mEditTextIP.setText(b.getString("ip"));
					mEditTextAccount.setText(b.getString("account"));
					mEditTextPassword.setText(b.getString("password"));
					mCheckBoxHttps.setChecked(b.getBoolean("isHttps"));
					setInputFocus();
					break;
				case 1006:
					// Returned from the passcode check
					if (!doLoginFromIntent()) {
						doLoginFromHistory();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        if (backPressed) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
            delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY);
            backPressed = true;
        }
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity and
     * clears backPressed there.
     */
    Handler delayExitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            backPressed = false;
        }
    };

	private void setupAutoLoginField() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// save_ip_account defaults to true; when on, the auto-login row shows and the HTTPS row
		// takes the center background, otherwise the row is hidden and the HTTPS row becomes the
		// bottom of the group.
		if (sp.getBoolean("save_ip_account", true)) {
			mLayoutAutoLogin.setVisibility(View.VISIBLE);
			Utilities.resetBackgroundAndPadding(mLayoutHttps,
					R.drawable.edittext_center_selector);
		} else {
			mLayoutAutoLogin.setVisibility(View.GONE);
			Utilities.resetBackgroundAndPadding(mLayoutHttps,
					R.drawable.edittext_bottom_selector);
		}

		// The auto-login box mirrors the stored preference, which defaults to false.
		boolean autoLogin = sp.getBoolean(KEY_AUTO_LOGIN, false);
		mCheckBoxAutoLogin.setChecked(autoLogin);
	}

	private void onShowHelp() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns true whenever the intent has an "address" extra, even when no "user" extra starts a
	 * login, so the caller skips history and the filled form waits for the user.
	 */
	public boolean doLoginFromIntent() {
		Intent intent = getIntent();
		String ip = intent.getStringExtra("address");
		String account = intent.getStringExtra("user");
		String pass = intent.getStringExtra("pass");
		boolean useHTTPS = intent.getBooleanExtra("useHTTPS", false);

		if (ip == null) {
			return false;
		}

		mEditTextIP.setText(ip);
		mEditTextAccount.setText(account);
		mEditTextPassword.setText(pass);
		mCheckBoxHttps.setChecked(useHTTPS);

		if (account != null) {
			mTestSession = false;
			doLogin();
		}

		return true;
	}

	/**
	 * Initialize the item data of login view
	 */
	public void doLoginFromHistory() {
		// Of the four callbacks, only the auto-login record starts a login, as a test session; the
		// latest record only fills the form, and a failure only sets focus.
		mShareHistoryManager.getLoginInfo(new ShareHistoryManager.QueryLoginInfoListener() {
			@Override
			public void onGetAutoLoginInfo(HistoryRecord historyRecord) {
				mEditTextIP.setText(historyRecord.getDisplayAddress());
				mEditTextAccount.setText(historyRecord.getAccount());
				mCheckBoxHttps.setChecked(historyRecord.isHttps());
				mEditTextPassword.setText(historyRecord.getPassword());
				setInputFocus();
				mTestSession = true;
				doLogin();
			}

			@Override
			public void onGetLatestLoginInfo(HistoryRecord historyRecord) {
				mEditTextIP.setText(historyRecord.getDisplayAddress());
				mEditTextAccount.setText(historyRecord.getAccount());
				mCheckBoxHttps.setChecked(historyRecord.isHttps());
				mEditTextPassword.setText(historyRecord.getPassword());
				setInputFocus();
			}

			@Override
			public void onGetLatestLoginFullInfo(HistoryRecord historyRecord) {
				// do nothing
			}

			@Override
			public void onQueryLoginInfoFail() {
				setInputFocus();
			}
		});
	}

	/**
	 * Focus goes to the first empty field in the order address, account, password; with all three
	 * filled it moves to the login button.
	 */
	private void setInputFocus() {
		if (TextUtils.isEmpty(mEditTextIP.getText())) {
			mEditTextIP.requestFocus();
		} else if (TextUtils.isEmpty(mEditTextAccount.getText())) {
			mEditTextAccount.requestFocus();
		} else if (TextUtils.isEmpty(mEditTextPassword.getText())) {
			mEditTextPassword.requestFocus();
		} else {
			mLoginView.requestFocus();
		}
	}

	/**
	 * Do login and set up the main view
	 */
	private void doLogin() {
		// A new dialog is made on each call, including OTP retries; cancelling it by the back key
		// cancels and forgets mLoginTask.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.str_logining));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != mLoginTask) {
					mLoginTask.cancel(true);
					mLoginTask = null;
				}
			}
		});

		// Relay records are cleared and the remote configuration is fetched before every attempt.
		RelayUtil.clearAllRelayRecords();
		RemoteConfigUtil.fetchConfigs();
		doLoginWithWebAPI();
	}

	private void doLoginWithWebAPI() {
		boolean isHttps = mCheckBoxHttps.isChecked();
		// Port candidates 5000 and 5001 are given with the HTTPS choice; a null result means the
		// address could not be used, so an error dialog is shown and no task starts.
		mSynoURL = SynoURL.composeValidURL(mEditTextIP.getText().toString().trim(), isHttps, 5000, 5001);

		if (null == mSynoURL) {
			new AlertDialog.Builder(LoginActivity.this)
					.setTitle(R.string.error)
					.setMessage(R.string.str_invalid_url)
					.setPositiveButton(R.string.str_ok, null)
					.show();
		} else {
			mProgressDialog.show();
			tryLoginWithWebApi(mSynoURL.getURL());
		}
	}

	private void doLoginWithCGI() {
		boolean isHttps = mCheckBoxHttps.isChecked();
		String ip = mEditTextIP.getText().toString().trim();
		URL url = RelayUtil.getRealURL(mSynoURL.getURL(), isHttps);

		if (!RelayUtil.isQuickConnectId(mSynoURL.getHost())) {
			SynoURL webDevURL = SynoURL.composeValidURL(ip, isHttps, 5005, 5006);
			if (null == webDevURL) {
				new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.error)
						.setMessage(R.string.str_invalid_url)
						.setPositiveButton(R.string.str_ok, null)
						.show();
				return;
			} else if (url.getPort() != webDevURL.getPort()) {
				try {
					url = new URL(url.getProtocol(), url.getHost(), webDevURL.getPort(), url.getFile());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		tryLoginWithCGI(url);
	}

	private void tryLoginWithWebApi(final URL url) {
		// Exceptions are returned instead of thrown so that onPostExecute, on the main thread, can
		// classify them; each retry replaces mLoginTask so a cancel reaches the newest attempt.
		mLoginTask = new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					webApiLogin(url);
				} catch (Exception e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				// Cleared after every result, so an entered OTP code is sent with one attempt
				// only.
				mLoginData.setOTPCode(null);

				if (null == result) {
					WebApiConnectionManager manager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
					// The service saved to history is FILE when the manager reports a portal port,
					// otherwise DSM, and the session id comes from the cookie.
					ShareHistoryManager.SynoService service = manager.isPortalPort() ? ShareHistoryManager.SynoService.FILE : ShareHistoryManager.SynoService.DSM;
					String sid = manager.getSessionIdFromCookie();
					onLoginSucceed(url, service, sid);
				} else if (result instanceof WebApiLoginException) {
					WebApiLoginException wdle = (WebApiLoginException) result;
					if (wdle.getErrorCode() == 126
							|| wdle.getErrorCode() == 405) {
						int port = url.getPort();
						if (5000 == port || 5001 == port) {
							int dsmPort = mCheckBoxHttps.isChecked() ? 8001 : 8000;
							try {
								URL dsmURL = new URL(url.getProtocol(), url.getHost(), dsmPort, url.getFile());
								tryLoginWithWebApi(dsmURL);
							} catch (MalformedURLException e) {
								e.printStackTrace();
								doLoginWithCGI();
							}
						} else {
							doLoginWithCGI();
						}
					} else {
						dismissDialog();
						handleLoginError(wdle);
					}
				} else if (result instanceof SSLException) {
					dismissDialog();
					showErrorDialog(getString(R.string.error_ssl));
				} else {
					dismissDialog();
					showErrorDialog(getString(R.string.error_connect_fail_offline));
				}
			}

			@Override
			protected void onCancelled(Exception result) {
				dismissDialog();
			}
		};

		mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void tryLoginWithCGI(final URL url) {
		// webDevLogin shows its own error and dismisses the dialog, so a false result needs no
		// handling here; on success the URL comes from the WebDAV manager's login data.
		mLoginTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return webDevLogin(url);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					WebDavConnectionManager manager = (WebDavConnectionManager) AbsConnectionManager.getInstance();
					final URL url = manager.loginData.getUrl();
					final int textId = RelayUtil.isQuickConnectId(url.getHost()) ? R.string.str_login_error_webdav_eol_qcid : R.string.str_login_error_webdav_eol_ip;
					// For a server the manager marks deprecated, a dialog replaces the normal
					// success path; dismissing it logs out and clears the manager's data, and the
					// neutral button opens the detail link.
					if (manager.isDeprecated() && !isFinishing()) {
						dismissDialog();
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle(R.string.str_login_error_webdav_eol_title)
								.setMessage(textId)
								.setPositiveButton(R.string.str_ok, null)
								.setOnDismissListener(dialog -> {
                                    manager.logoutAndClearData();
                                })
								.setNeutralButton(R.string.str_detail, (dialog, which) -> {
                                    String url1 = getString(R.string.webdav_eol_detail_link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                                    startActivity(intent);
                                })
								.show();
					} else {
						onLoginSucceed(url, ShareHistoryManager.SynoService.WEBDAV, "");
					}
				}
			}

			@Override
			protected void onCancelled(Boolean result) {
				dismissDialog();
			}
		};

		mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the form into mLoginData and logs in through a new manager made with
	 * createNewInstance(2); onPostExecute later casts AbsConnectionManager.getInstance() to
	 * WebApiConnectionManager, so it relies on this instance. Any exception goes back to the task.
	 */
	private void webApiLogin(URL url) throws IOException {
		String ip = mEditTextIP.getText().toString().trim();
		String account = mEditTextAccount.getText().toString();
		String passwd = mEditTextPassword.getText().toString();
		boolean isHttps = mCheckBoxHttps.isChecked();

		mLoginData.setUrl(url);
		mLoginData.setUserInputAddress(ip);
		mLoginData.setAccount(account);
		mLoginData.setPassword(passwd);
		mLoginData.setIsHttps(isHttps);

		AbsConnectionManager manager = AbsConnectionManager.createNewInstance(2);
		manager.login(mLoginData, mTestSession);
	}

	/**
	 * Login through a manager made with createNewInstance(1). A WebdavException with status above
	 * 400 gives the account message, while 400 or less gives the initial WebDAV message. SSL
	 * errors give the SSL message. Other errors give the network message, or the offline or
	 * QuickConnect message. learnMore stays true only for the plain network message.
	 */
	private boolean webDevLogin(URL url) {
		String ip = mEditTextIP.getText().toString().trim();
		String account = mEditTextAccount.getText().toString();
		String passwd = mEditTextPassword.getText().toString();
		boolean isHttps = mCheckBoxHttps.isChecked();
		String msg;
		boolean learnMore = true;

		mLoginData.setUrl(url);
		mLoginData.setUserInputAddress(ip);
		mLoginData.setAccount(account);
		mLoginData.setPassword(passwd);
		mLoginData.setIsHttps(isHttps);

		AbsConnectionManager manager = AbsConnectionManager.createNewInstance(1);
		try {
			manager.login(mLoginData);
			return true;
		} catch (WebdavException e) {
			msg = getString(R.string.error_initial_webdav);
			learnMore = false;
			if (400 < e.getStatusCode()) {
				msg = getString(R.string.login_error_account);
			}
		} catch (SSLException e) {
			learnMore = false;
			e.printStackTrace();
			msg = getString(R.string.error_ssl);
		} catch (Exception e) {
			e.printStackTrace();
			msg = getString(R.string.error_connect_fail_network);
			if (!NetworkUtil.isNetworkConnected(this)) {
				msg = getString(R.string.error_connect_fail_offline);
				learnMore = false;
			} else if (RelayUtil.isQuickConnectId(mSynoURL.getHost())) {
				msg = getString(R.string.error_connect_fail_network_qc);
				learnMore = false;
			}
		}

		showErrorDialog(msg, learnMore);
		dismissDialog();
		return false;
	}

	@SuppressLint("NewApi")
	private void onLoginSucceed(URL url, ShareHistoryManager.SynoService service, String sid) {
		String account = mEditTextAccount.getText().toString();
		String password = mEditTextPassword.getText().toString();
		boolean isHttps = mCheckBoxHttps.isChecked();
		String dsmVersion = AbsConnectionManager.getInstance().getDSMVersion();
		String type = "webapi";
		if (service == ShareHistoryManager.SynoService.WEBDAV) {
			type = "webdav";
			UDCHelper.recordWebDavDSMVersion(dsmVersion);
		}

		String host = mSynoURL.getHost();
		UDCHelper.login(type, RelayUtil.isQuickConnectId(host), dsmVersion, isHttps);

		// Stays 0 unless the host is a QuickConnect ID with a stored relay record, in which case
		// it takes that record's connectivity.
		int QCType = 0;
		if (RelayUtil.isQuickConnectId(host)) {
			RelayRecord record = RelayUtil.getRelayRecord(RelayRecordKey.convertToRelayRecordKey(host));
			if (record != null) {
				QCType = record.getConnectivity();
			}
		}
		UDCHelper.recordQCType(QCType);

		// Clears the remote file filter set so filters from an earlier session do not carry over.
		Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE).clear();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean saveIpAccount = sp.getBoolean("save_ip_account", true);
		boolean autoLogin = sp.getBoolean(KEY_AUTO_LOGIN, false);

		// History is saved only when save_ip_account is on and this was not an auto-login test
		// session; the password is blanked unless auto-login is on, so only auto-login records
		// keep it.
		if (saveIpAccount && !mTestSession) {
			if (!autoLogin) {
				password = "";
			}

			HistoryRecord record = new HistoryRecord(mSynoURL.getOriginalHost(), account, "", url.getPort(), password, isHttps, service, sid);
			mShareHistoryManager.saveLoginInfo(record, autoLogin);

            // should notify document provider to show remote root
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getContentResolver().notifyChange(
                            DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
                }
            }, 1000);
		}

		// Clears the cache, and thumbnail sizes are set again from the current display metrics.
		CacheManager.getInstance().clearCache();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Common.setThumbnail(displayMetrics);

		// Because there may be multiple different users under the same NAS
		// IF change the login server
		// 1. Remove all the download tasks
		// 2. Reset all the cmd record.
		if (!PreferenceHelper.getLastAddress().equals(url.getHost())) {
			DSFileDatabaseUtils.deleteAllTransferCmd(this);
			DownloadServiceIntentUtils.deleteAllTask(this);
			PreferenceHelper.setLastAddress(url.getHost());
		}

		if (isHttps) {
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT ){
				try {
					BypassSSLCert bypass = new BypassSSLCert();
					bypass.bypassSSL(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        // Pinned files start loading 500 ms later with this activity as the context; MainActivity
        // then opens on select_page 2, with ignore_login forwarded from the launching intent or -1
        // when it is absent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinFileModel.getInstance().startLoadFiles(LoginActivity.this, true);
            }
        }, 500);
		Intent intent = new Intent(this, MainActivity.class);

		ArrayList externalIntents = getIntent().getParcelableArrayListExtra("shared_intent");
		if (externalIntents != null) {
			intent.putParcelableArrayListExtra("shared_intent", externalIntents);
		}

		intent.putExtra("ignore_login", getIntent().getIntExtra("ignore_login", -1));
		intent.putExtra("select_page", 2);
		dismissDialog();
		startActivity(intent);
		finish();
		return;
	}

	private void dismissDialog() {
		// Skips dismissal once the activity is destroyed or finishing or the dialog is not
		// showing, and ignores an IllegalStateException from the dismissal.
		if (!isDestroyed() && !isFinishing() && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (IllegalStateException e) {
			}
		}
	}

	private void showErrorDialog(String msg) {
		showErrorDialog(msg, false);
	}

	private void showErrorDialog(final String msg, final boolean learnMore) {
		// Posted with runOnUiThread so webDevLogin can call it from the background thread; nothing
		// is shown once the activity is finishing, and learnMore adds a neutral button that opens
		// the help link.
		runOnUiThread(() -> {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null);
                if (learnMore) {
                    builder.setNeutralButton(R.string.str_learn_more, (dialog, which) -> {
                        String url = getString(R.string.login_learn_more_link);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    });
                }
                builder.show();
            }
        });
	}

    protected void startProfilePage() {
        Intent i = new Intent(LoginActivity.this, ProfileActivity.class);
        // The chosen profile comes back through onActivityResult under REQUEST_CODE_PROFILE.
        startActivityForResult(i, REQUEST_CODE_PROFILE);
    }

	/**
	 * Both branches return true. Code 403 titles the OTP dialog with the enter-code text and 404
	 * with the incorrect-code text. OK stores the code and, when supported, the trust-device
	 * choice in mLoginData, then runs doLogin again. Cancel leaves the form as it is.
	 */
	private boolean handleLoginError(final WebApiLoginException wdle) {
		int msgId = -1;

		// Show input dialog for OTP
		if (wdle.getErrorCode() == 403
				|| wdle.getErrorCode() == 404) {
			if (wdle.getErrorCode() == 403) {
				msgId = R.string.enter_otp_code;
			} else {
				msgId = R.string.error_otp_incorrect;
			}
			final WebApiConnectionManager manager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
			View view = View.inflate(this, R.layout.dialog_enter_otp, null);
			final EditText otp = (EditText) view.findViewById(R.id.otp);
			final LinearLayout trustLayout = (LinearLayout) view.findViewById(R.id.trust_layout);
			// Without trust-device support the option is hidden and the device token is turned off
			// in mLoginData before any retry.
			if (manager.canSupportTrustDevice()) {
				trustLayout.setVisibility(View.VISIBLE);
			} else {
				trustLayout.setVisibility(View.GONE);
				mLoginData.setEnableDeviceToken(false);
			}
			final CheckBox trustCheck = (CheckBox) view.findViewById(R.id.trust_check);
			new AlertDialog.Builder(this)
					.setTitle(msgId)
					.setView(view)
					.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mLoginData.setOTPCode(otp.getText().toString());
							if (manager.canSupportTrustDevice()) {
								mLoginData.setEnableDeviceToken(trustCheck.isChecked());
							}
							doLogin();
						}
					})
					.setNegativeButton(R.string.str_cancel, null)
					.show();
			return true;

		} else {
			// Other codes are turned into a message by the exception itself, told whether the last
			// URL's host is a QuickConnect ID; a null URL counts as not QuickConnect.
			URL url = mLoginData.getUrl();
			String errorStr = wdle.getErrorString(null == url ? false : RelayUtil.isQuickConnectId(url.getHost()));
			showErrorDialog(errorStr);
			return true;
		}
	}
}
