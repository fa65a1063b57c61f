package com.zalvono.DSfile.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.DSfile.util.DSfileInsetsHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;
import com.zalvono.sylibx.synofile.SAFUtils;
import com.zalvono.sylibx.ui.style.InsetsHelper;

/**
 * Base of the app's activities: draws edge to edge and pads the content view by the system bars
 * (applyInsetsToContentView, which a screen overrides to place the insets itself), checks the
 * storage permission before a local-file action (checkGranted), and asks the user about an
 * untrusted server certificate (handleCertificateException).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InsetsHelper.enableEdgeToEdge(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            applyInsetsToContentView(content.getChildAt(0));
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyInsetsToContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyInsetsToContentView(view);
    }

    /**
     * Called with the root of every content view that is set. By default the root is padded on
     * all four sides.
     */
    protected void applyInsetsToContentView(View contentView) {
        DSfileInsetsHelper.applyInsets(contentView, DSfileInsetsHelper.ALL);
    }

    /**
     * Runs action at once if the app may use the device's storage. Otherwise the permission is
     * requested with request code 4150, and the subclass's onActivityResult goes on from there.
     */
    public void checkGranted(Runnable action) {
        checkGranted(action, SAFUtils.getExternalStorageRoot());
    }

    /**
     * The same for the storage that holds path.
     */
    public void checkGranted(Runnable action, String path) {
        if (Utils.checkPermission(this, path)) {
            action.run();
        }
    }

    public void handleCertificateException(Exception e) {
        handleCertificateException(e, null, null);
    }

    public void handleCertificateException(Exception e, Runnable trustAction) {
        handleCertificateException(e, trustAction, null);
    }

    /**
     * Shows the server's certificate problem. trustAction runs when the user trusts the
     * certificate (typically the request again), untrustAction when not.
     */
    public void handleCertificateException(Exception e, Runnable trustAction, Runnable untrustAction) {
        if (isFinishing()) {
            return;
        }
        CertificateUtil.INSTANCE.handleCertificateError(e, this, new AbstractCertificateUtil.CallBack() {
            @Override
            public void trust() {
                if (trustAction != null) {
                    trustAction.run();
                }
            }

            @Override
            public void unTrust() {
                if (untrustAction != null) {
                    untrustAction.run();
                }
            }
        }, CertificateManageActivity.class);
    }
}
