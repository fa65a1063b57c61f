/*
 * Extends a section list adapter so that group header views get a height chosen by position. The
 * first header uses a normal height and every later header uses an extras height. Both heights are
 * read from dimension resources once, at construction.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSfile.R;
import com.zalvono.lib.widget.SectionListAdapter;

public class AdvancedSectionListAdapter extends SectionListAdapter {

    private float mNormalHeight = 0f;

    private float mExtrasHeight = 0f;

    public AdvancedSectionListAdapter(Context context) {
        this(context, R.layout.sectionlist_header);
    }

    public AdvancedSectionListAdapter(Context context, int resource) {
        super(context, resource);

        Resources resources = context.getResources();
        mNormalHeight = resources.getDimension(R.dimen.section_head_normal_height);
        mExtrasHeight = resources.getDimension(R.dimen.section_head_extras_height);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only group 0 gets the normal height. For example, groupPosition 2 takes mExtrasHeight,
        // which the int cast truncates to whole pixels.
        if (groupPosition > 0) {
            params.height = (int) mExtrasHeight;
        } else {
            params.height = (int) mNormalHeight;
        }
        view.setLayoutParams(params);

        return view;
    }
}
