/*
 * Asks for a name in an alert dialog whose edit field is pre-filled from the arguments. The OK
 * button forwards the inflated view to a View.OnClickListener set by the caller, which then reads
 * the text with getInputText(); the cancel button only dismisses the dialog.
 */
package com.zalvono.DSfile.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalvono.DSfile.R;

public class InputDialogFragment extends DialogFragment {
	final static private String INIT_TEXT = "init_text";

	private EditText mEditText;
	private View.OnClickListener mOKonClickListener;
	private String mInitText;

	public static InputDialogFragment newInstance(String initText) {
		Bundle args = new Bundle();
		args.putString(INIT_TEXT, initText);
		InputDialogFragment f = new InputDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Read from the arguments, so the initial text survives fragment recreation.
		mInitText = getArguments().getString(INIT_TEXT);
	}

	public void setOnOKClickListener(View.OnClickListener l) {
		mOKonClickListener = l;
	}

	/**
	 * mEditText exists only after onCreateDialog() has run.
	 */
	public String getInputText() {
		return mEditText.getText().toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = View.inflate(getContext(), R.layout.input_dialog, null);
		mEditText = view.findViewById(R.id.input);
		mEditText.setText(mInitText);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext())
				.setTitle(R.string.enter_name)
				.setView(view)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// The listener is looked up at click time, so it can be set after the
						// dialog is built.
						if (mOKonClickListener != null) {
							mOKonClickListener.onClick(view);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null);

		return dlgBuilder.create();
	}
}
