// Stand-in for the maker's gdprhelper library: the privacy agreement dialog GDPRHelper shows.
// "Agree" keeps the consent (with the usage data choice) and calls the activity's
// GDPRHelper.Callbacks; "Decline" closes the activity, as nothing may go on without consent.
package com.zalvono.sylibx.gdprhelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvono.DSfile.R;

public class GDPRAgreementDialogFragment extends DialogFragment {
    static final String ARG_CALLER_ARGS = "caller_args";
    static final String ARG_DEFAULT_UDC = "default_udc";
    static final String ARG_SHOW_UDC = "show_udc";
    static final String ARG_NAME_RES = "name_res";

    public GDPRAgreementDialogFragment() {
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int nameRes = args.getInt(ARG_NAME_RES, 0);
        CharSequence appName = nameRes != 0 ? getText(nameRes)
                : requireContext().getApplicationInfo().loadLabel(requireContext().getPackageManager());

        View view = View.inflate(requireContext(), R.layout.gdpr_agreement_dialog, null);
        TextView message = view.findViewById(R.id.gdpr_message);
        message.setText(getString(R.string.gdpr_agreement_message, appName));
        CheckBox udc = view.findViewById(R.id.gdpr_udc_checkbox);
        udc.setText(getString(R.string.gdpr_agreement_udc, appName));
        if (args.getBoolean(ARG_SHOW_UDC, true)) {
            if (savedInstanceState == null) {
                udc.setChecked(args.getBoolean(ARG_DEFAULT_UDC, false));
            }
        } else {
            udc.setChecked(false);
            udc.setVisibility(View.GONE);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gdpr_agreement_title)
                .setView(view)
                .setPositiveButton(R.string.gdpr_agree, (d, which) -> onAgree(udc.isChecked()))
                .setNegativeButton(R.string.gdpr_decline, (d, which) -> onDecline())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onAgree(boolean agreeUdc) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AgreementInfo info = GDPRHelper.agree(activity, agreeUdc);
        Bundle callerArgs = requireArguments().getBundle(ARG_CALLER_ARGS);
        if (activity instanceof GDPRHelper.Callbacks) {
            ((GDPRHelper.Callbacks) activity).onGDPRAgreed(true, info, callerArgs);
        }
    }

    private void onDecline() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
