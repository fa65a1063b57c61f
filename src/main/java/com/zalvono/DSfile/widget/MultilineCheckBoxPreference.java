/*
 * Once the framework has bound the preference row, the TextView with id android.R.id.title is
 * switched from single-line to multi-line. No other part of the row is changed, so summary and
 * check box keep their usual look.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title wraps onto more lines instead of being cut at one line.
 */
public class MultilineCheckBoxPreference extends CheckBoxPreference {

    public MultilineCheckBoxPreference(Context context) {
        super(context);
    }

    public MultilineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        // A row layout without the standard title id is left exactly as the framework built it.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
