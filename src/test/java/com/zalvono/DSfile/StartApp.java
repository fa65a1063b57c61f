package com.zalvono.DSfile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command (not part of the test suite): starts the app in Robolectric as
 * Android would, the application from the manifest and then its launcher activity, follows the
 * activities the app itself starts, prints the texts of the screen it ends on and saves a picture
 * of it to target/start-screen.png (and of a dialog shown over it, such as the privacy agreement
 * of a first start, to target/start-dialog.png).
 *
 * <pre>mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.address=127.0.0.1:5000 -Dstart.user=admin -Dstart.pass=admin]</pre>
 *
 * With start.address the launcher is handed the login extras that another app would pass, the
 * privacy agreement of the first start is agreed to as the user would, and the login screen logs
 * in to that server (the storage server's stand-in) by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String address = System.getProperty("start.address", "");
        if (!address.isEmpty()) {
            launch.putExtra("address", address);
            launch.putExtra("user", System.getProperty("start.user", ""));
            launch.putExtra("pass", System.getProperty("start.pass", ""));
        }

        // The activities started and not finished, the one on top last.
        List<Activity> shown = new ArrayList<>();
        Intent next = launch;
        // Follows the screens until none has started for start.quiet ms, or start.seconds pass.
        long deadline = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        long quiet = Long.getLong("start.quiet", 3000);
        long lastStart = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - lastStart < quiet) {
            if (next != null) {
                if (PERMISSION_REQUEST.equals(next.getAction()) && !shown.isEmpty()) {
                    // the system's permission question, answered with Allow as the user would
                    Activity asking = shown.get(shown.size() - 1);
                    System.out.println("allowed " + Arrays.toString(
                            shadowOf(asking).getLastRequestedPermission().requestedPermissions));
                    AppTestBase.answerPermission(asking, true);
                } else {
                    shown.add(startActivity(app, next));
                    System.out.println("started " + shown.get(shown.size() - 1).getClass().getName());
                }
                lastStart = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!address.isEmpty() && agreeToPrivacy(app)) {
                lastStart = System.currentTimeMillis();
            }
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
            for (int i = shown.size() - 1; next == null && i >= 0; i--) {
                next = shadowOf(shown.get(i)).getNextStartedActivity();
            }
            shown.removeIf(Activity::isFinishing);
        }
        if (shown.isEmpty()) {
            throw new IllegalStateException("no activity shown");
        }
        Activity activity = shown.get(shown.size() - 1);

        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        savePicture(root, new File("target/start-screen.png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("dialog over it:");
            printTexts(dialogRoot);
            savePicture(dialogRoot, new File("target/start-dialog.png"));
        }
    }

    /** Taps the privacy agreement's agree button, as the user would, when the agreement shows. */
    private static boolean agreeToPrivacy(Application app) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View agree = dialog == null || !dialog.isShowing() ? null
                : AppTestBase.findText(dialog.getWindow().getDecorView(), app.getString(R.string.gdpr_agree));
        if (agree == null) {
            return false;
        }
        System.out.println("agreed to the privacy agreement");
        agree.performClick();
        return true;
    }

    private static Activity startActivity(Application app, Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("nothing handles " + intent);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  hint: " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void savePicture(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
