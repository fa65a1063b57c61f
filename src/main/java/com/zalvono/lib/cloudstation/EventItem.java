/*
 * A list row for one file event, built either from a parsed FileEvent or from a Bundle carrying
 * the event's code name and file path. The row shows the path as its title and the event code's
 * name as its tip text. applyView fills a recycled view holder from this data.
 */
package com.zalvono.lib.cloudstation;

import android.os.Bundle;
import android.view.View;

import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.lib.R;
import com.zalvono.lib.object.BaseItem;

public class EventItem extends AdvancedItem implements Comparable<EventItem> {

    public static final String EVENT_CODE     = "event_code";
    public static final String EVENT_FILEPATH = "event_filepath";
    private static final long serialVersionUID = 1289284655147296650L;
    private FileEvent.FileEventCode mEventCode = FileEvent.FileEventCode.EV_EMPTY;
    private String mDstUrl = "";

    EventItem(String name, FileEvent.FileEventCode eventCode) {
        super(AdvancedItem.ItemType.TRANSFERRING_MODE, name);

        this.setIconId(R.drawable.icon_success);
        this.mEventCode = eventCode;
        this.mDstUrl = name;
        this.setTitle(name);
        // Both tips get the enum's name, for example "EV_CREATE".
        this.setTipMaster(mEventCode.name());
        this.setTipSlave(mEventCode.name());
    }
    
    public static EventItem getFromFileEvent(FileEvent fileEvent) {
        return new EventItem(fileEvent.getFileName(), fileEvent.getEventCode());
    }
    
    public static EventItem getFromBundle(Bundle bundle) {
        String code = bundle.getString(EVENT_CODE);
        String filename = bundle.getString(EVENT_FILEPATH);
        // The code string must be an exact FileEventCode name; valueOf throws
        // IllegalArgumentException for any other value.
        return new EventItem(filename, FileEvent.FileEventCode.valueOf(code));
    }
    
    public String getDst() {
        return this.mDstUrl;
    }

    @Override
    public void applyView(int pos, BaseItem.ViewHolder viewHolder, boolean isMarkable) {
        final int iconId = getIconId();

        // The holder may be recycled from a row of another mode, so its visibilities are reset
        // only when the modes differ. The mode is recorded at the end of the method.
        if (this.getMode() != viewHolder.mode) {
            viewHolder.master.setVisibility(View.VISIBLE);
            viewHolder.slave.setVisibility(View.GONE);  
            viewHolder.image.setVisibility(View.VISIBLE);
        }

        if (0 < iconId) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(iconId);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }

        /* show the title without its leading slash */
        String title = getTitle();
        if (title.startsWith("/")) {
            // For example, "/photos/a.jpg" is displayed as "photos/a.jpg".
            title = title.substring(1);
        }
        viewHolder.title.setText(title);
        viewHolder.master.setText(getTipMaster());

        // The title is drawn larger (24) when no tip text is shown and smaller (20) when it is.
        if (viewHolder.master.length() > 0) {
            viewHolder.title.setTextSize(20);
            viewHolder.master.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setTextSize(24);
            viewHolder.master.setVisibility(View.GONE);
        }
        viewHolder.mode = this.getMode();
    }

    @Override
    public int compareTo(EventItem o) {
        return 0;
    }
}
