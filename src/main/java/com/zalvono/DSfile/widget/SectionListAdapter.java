/*
 * Presents named sections as an expandable list: each group is a header string held in the groups
 * ArrayAdapter, and its children come from the ItemListAdapter at the same index in sections. The
 * add, insert and remove methods here always change both collections together, so position i in
 * groups and index i in sections describe the same section. Header views are inflated from the
 * header layout and show the name. Child views, counts and items are delegated to the section's
 * own adapter. Lookups by id compare against the header strings, so the first section with an
 * equal name wins.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class SectionListAdapter extends BaseExpandableListAdapter {
    /**
     * Header names, also used for lookups by name: getPosition returns the index of the first
     * equal string, or -1 when there is none.
     */
    public final ArrayAdapter<String> groups;
    /**
     * Child adapters, kept index-aligned with groups.
     */
    public final List<ItemListAdapter> sections;

    private Context mContext;
    private int mHeaderId;

    private boolean mDisplayTitle;

    public SectionListAdapter(Context context) {
        this(context, R.layout.sectionlist_header);
    }

    public SectionListAdapter(Context context, int sectionHeaderResId) {
        super();

        mContext = context;
        mHeaderId = sectionHeaderResId;

        // The header layout id is also given to this ArrayAdapter, but here groups only serves as
        // the list of names; getGroupView inflates its own header views.
        groups = new ArrayAdapter<String>(context, mHeaderId);
        sections = new ArrayList<ItemListAdapter>();
        mDisplayTitle = true;
    }

    public Adapter removeSection(String name) {
        int index = groups.getPosition(name);

        // getPosition gives -1 for an unknown name, so this returns null without changing either
        // collection.
        if (index < 0 || index >= groups.getCount()) {
            return null;
        } else {
            // Removes the name by value and then removes the adapter at the same index, which
            // keeps both lists aligned; the adapter that was dropped is returned.
            groups.remove(groups.getItem(index));
            return sections.remove(index);
        }
    }

    public void addSection(String section, ItemListAdapter adapter) {
        groups.add(section);
        sections.add(adapter);
    }

    public void addSection(String section, int index, ItemListAdapter adapter) {
        // A negative index, or one equal to or past the count, appends instead. For example, with
        // 3 groups both index 3 and -1 put the section at the end.
        if (index >= 0 && index < groups.getCount()) {
            groups.insert(section, index);
            sections.add(index, adapter);
        } else {
            addSection(section, adapter);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; hasStableIds reports false because of this.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).getCount();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // A childPosition beyond the section's item list gets a bare View instead of being passed
        // on to the section adapter.
        if (childPosition >= sections.get(groupPosition).getItems().size()) {
            // use empty view in case some one pass wrong childPosition by bug
            return new View(mContext);
        }
        return sections.get(groupPosition).getView(childPosition, convertView, parent);
    }

    public String getGroupName(int groupPosition) {
        return groups.getItem(groupPosition);
    }

    @Override
    public ItemListAdapter getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    public int getGroupIndexById(String id) {
        return groups.getPosition(id);
    }

    public ItemListAdapter getGroupById(String id) {
        // Same bounds check as removeSection, so an unknown id gives null instead of an index
        // error.
        int index = groups.getPosition(id);
        if (index < 0 || index >= groups.getCount()) {
            return null;
        } else {
            return sections.get(index);
        }
    }

    public void updateSectionById(String id, List<? extends BaseItem> list) {
        ItemListAdapter group = getGroupById(id);
        if (group != null) {
            group.setItemList(list);
            // Only notifies when the id matched; an unknown id leaves the list untouched.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return groups.getCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public void setDisplayTitle(boolean isDisplay) {
        mDisplayTitle = isDisplay;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        View groupView;
        ViewHolder holder;
        if (convertView == null) {
            // A new header view is inflated only when there is no recycled one, and it gets a
            // ViewHolder tag so reuse skips findViewById.
            groupView = LayoutInflater.from(mContext).inflate(mHeaderId, parent, false);
            holder = new ViewHolder();
            holder.title = groupView.findViewById(R.id.list_header_title);
            groupView.setTag(holder);
        } else {
            groupView = convertView;
            holder = (ViewHolder) groupView.getTag();
        }

        holder.title.setText(getGroupName(groupPosition).toString());

        ItemListAdapter listAdapter = sections.get(groupPosition);
        // The title shows only when both this adapter-wide flag and the section's own flag are
        // set; otherwise it is GONE and takes no space. A change from setDisplayTitle shows up the
        // next time headers are bound.
        if (mDisplayTitle && listAdapter.isDisplayTitle()) {
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are positions, which shift when sections are inserted or removed, so
        // they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolder {
        TextView title;
    }

}
