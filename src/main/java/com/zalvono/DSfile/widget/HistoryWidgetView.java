/*
 * A horizontal LinearLayout that inflates history_item and shows a title plus the last string of a
 * supplied history list. setHistoryList and setDeep each store their value and then call refresh,
 * so calls can come in either order. The path text shows only when the depth is nonzero and the
 * list is non-empty.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSfile.R;

import java.util.ArrayList;

/**
 * Displays a head text and the latest history path.
 */
public class HistoryWidgetView extends LinearLayout {
	private int mDeep = 0;

	private TextView mTitle;
	private TextView mHistoryText;

	private ArrayList<String> mHistoryList = null;

	public HistoryWidgetView(Context context) {
		super(context);

		this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// inflate layout into this view group
		View inflatedView = this.inflate(context, R.layout.history_item, null);
		mTitle = inflatedView.findViewById(R.id.title);
		mHistoryText = inflatedView.findViewById(R.id.path);
		this.addView(inflatedView);
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setHistoryList(ArrayList<String> histories) {
		// The list is kept by reference, so later changes to it appear only after the next
		// refresh.
		mHistoryList = histories;
		this.refresh();
	}

	public void setDeep(int deep) {
		mDeep = deep;
		this.refresh();
	}

	public boolean refresh() {
		// GONE frees the path's space. Returning false tells callers nothing is shown.
		if (mDeep == 0 || mHistoryList == null || mHistoryList.size() == 0) {
			mHistoryText.setVisibility(View.GONE);
			return false;
		}
		else {
			// The last element counts as the latest entry, so a list of three paths shows index 2.
			int position = mHistoryList.size() - 1;
			mHistoryText.setVisibility(View.VISIBLE);
			mHistoryText.setText(mHistoryList.get(position));
			return true;
		}
	}
}
