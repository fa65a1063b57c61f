/*
 * Extends ExpandableListView to work only with a SectionListAdapter. It maps flat row positions to
 * group and child indexes and can keep a click from collapsing a group. The row arithmetic walks
 * groups in order, counting one header row plus the children of each expanded group, so it depends
 * on the current expansion state. performItemClick rebinds the adapter and restores which groups
 * were open before it lets the default handling run.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class SectionListView extends ExpandableListView {
    Drawable mDivider = null;
    /**
     * When false, clicks on rows with a non-negative id return before the default handling, so the
     * group is not toggled.
     */
    boolean mCollapsable = true;

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor removes the group indicator; SectionListFragment removes it itself
        // for the list it builds in code.
        setGroupIndicator(null);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isCollapsable() {
        return mCollapsable;
    }

    public void setCollapsable(boolean collapsable) {
        mCollapsable = collapsable;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // setAdapter resets the folding status,
        // so we have to save and restore it manually
        int count = getAdapter().getCount();
        // count is the flat row count from getAdapter(), so it is at least the number of groups.
        boolean[] foldStatuses = new boolean[count];
        for (int i = 0; i < count; i++) {
            foldStatuses[i] = isGroupExpanded(i);
        }

        if (0L <= id) {
            // getSectionListAdapter returns the SectionListAdapter type, so this calls the
            // overload below rather than the one that throws.
            setAdapter(getSectionListAdapter());
            for (int i = 0; i < count; i++) {
                if (foldStatuses[i]) {
                    expandGroup(i);
                }
            }
            // Puts the clicked row at the top of the list after the rebind.
            setSelectionFromTop(position, 0);
            // A non-collapsable list returns here, so the default ExpandableListView handling,
            // which toggles the group, does not run.
            if (!mCollapsable) {
                return false;
            }
        }

        return super.performItemClick(view, position, id);
    }

    public void collapseAll() {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (isGroupExpanded(i)) {
                collapseGroup(i);
            }
        }
    }

    public void expandAll() {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (!isGroupExpanded(i)) {
                expandGroup(i);
            }
        }
    }

    /**
     * Each group takes one header row plus its children when expanded. Example: group 0 expanded
     * with 2 children gives scannedLine 3 after it, so positions 0 to 2 map to group 0. Returns -1
     * past the last group.
     */
    public int getGroupIndexByPosition(int position) {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        int scannedLine = 0;
        int groupIndex = 0;
        // If no group contains the position, the loop ends with groupIndex equal to count, which
        // becomes -1 below.
        for (groupIndex = 0; groupIndex < count; groupIndex++) {
            scannedLine++;
            if (isGroupExpanded(groupIndex)) {
                scannedLine += listAdapter.getChildrenCount(groupIndex);
            }
            if (position < scannedLine) {
                break;
            }
        }

        if (groupIndex < count) {
            return groupIndex;
        } else {
            return -1;
        }
    }

    public ItemListAdapter getGroupByPosition(int position) {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int index = getGroupIndexByPosition(position);
        if (index >= 0) {
            return listAdapter.getGroup(index);
        }
        return null;
    }

    public ItemListAdapter getGroup(int groupPosition) {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        if (groupPosition >= 0 && groupPosition < count) {
            return listAdapter.getGroup(groupPosition);
        }
        return null;
    }

    /**
     * Uses the same row counting as getGroupIndexByPosition. Example: group 0 expanded with 2
     * children and position 2 gives 2 - 3 + 2 = 1; position 1 gives 0. Returns -1 past the last
     * group.
     */
    public int getPositionInGroup(int position) {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        int scannedLine = 0;
        int groupIndex = 0;
        for (groupIndex = 0; groupIndex < count; groupIndex++) {
            scannedLine++;
            if (isGroupExpanded(groupIndex)) {
                scannedLine += listAdapter.getChildrenCount(groupIndex);
            }
            // A group's header row gives -1. In the example above, position 0 gives 0 - 3 + 2 =
            // -1.
            if (position < scannedLine) {
                position -= scannedLine;
                position += listAdapter.getChildrenCount(groupIndex);
                break;
            }
        }

        if (groupIndex < count) {
            return position;
        } else {
            return -1;
        }
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Rejects adapters of other types, because the methods here cast the adapter to
        // SectionListAdapter.
        throw new RuntimeException("For SectionListView, use setAdapter(SectionListAdapter) instead of setAdapter(ExpandableListAdapter)");
    }

    @Override
    public Object getItemAtPosition(int position) {
        SectionListAdapter listAdapter = getSectionListAdapter();
        int count = listAdapter.getGroupCount();
        int scannedLine = 0;
        int groupIndex = 0;
        for (groupIndex = 0; groupIndex < count; groupIndex++) {
            // A position that lands on a group's header row returns null. Example: group 0
            // expanded with 2 children puts headers at rows 0 and 3, so rows 1 and 2 fall through
            // to the inherited lookup.
            if (scannedLine == position) {
                return null;
            }
            scannedLine++;
            if (isGroupExpanded(groupIndex)) {
                scannedLine += listAdapter.getChildrenCount(groupIndex);
            }
        }
        return super.getItemAtPosition(position);
    }

    public void setAdapter(SectionListAdapter adapter) {
        // super.setAdapter goes straight to ExpandableListView and skips the override above that
        // throws.
        super.setAdapter(adapter);
    }

    public SectionListAdapter getSectionListAdapter() {
        // The cast holds because setAdapter(SectionListAdapter) is the only way to set an adapter.
        return (SectionListAdapter) super.getExpandableListAdapter();
    }

}
