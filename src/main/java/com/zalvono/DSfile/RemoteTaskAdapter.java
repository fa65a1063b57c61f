/*
 * Binds transfer tasks to list rows, one row per item supplied to the adapter. Each row shows the
 * task's icon, title and subtitle, plus a progress bar only while the task is processing and
 * reports progress. Rows handed back by the list are reused, with their looked-up child views
 * cached in a tag holder.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.TransferItem;
import com.zalvono.DSfile.widget.ItemListAdapter;

import java.util.List;

public class RemoteTaskAdapter extends ItemListAdapter {

  public RemoteTaskAdapter(Context context, List<? extends BaseItem> items) {
    super(context, items);
  }

  public RemoteTaskAdapter(Context context, List<? extends BaseItem> items, String searchString) {
    super(context, items, searchString);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Every item in the list must be a TransferItem; any other BaseItem fails this cast.
    TransferItem item = (TransferItem) mItems.get(position);

    if (convertView != null) {
      holder = (ViewHolder) convertView.getTag();
    }

    // A recycled row that carries no holder tag is treated like a missing row and inflated anew.
    if (convertView == null || holder == null) {
      convertView = mInflater.inflate(R.layout.remote_task_list_item, parent, false);
      holder = new ViewHolder();

      holder.icon = (ImageView) convertView.findViewById(R.id.ItemTitleImage);
      holder.title = (TextView) convertView.findViewById(R.id.ItemTitle);
      holder.subTitle = (TextView) convertView.findViewById(R.id.ItemTipMaster);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.ItemProgress);

      convertView.setTag(holder);
    }

    holder.icon.setImageResource(item.getIconId());
    holder.title.setText(item.getTitle());
    holder.subTitle.setText(item.getTipMaster());

    // Both branches set visibility because rows are reused: without the GONE branch, a row that
    // once showed a processing task would keep its bar.
    if (item.isHaveProgress() && item.getTaskStatus() == TransferItem.TaskStatus.PROCESSING) {
      // The cast truncates, so a progress of 0.375 becomes 37.
      int p = (int) (item.getProgress() * 100.0F);
      holder.progressBar.setVisibility(View.VISIBLE);
      holder.progressBar.setProgress(p);
    } else {
      holder.progressBar.setVisibility(View.GONE);
    }

    return convertView;
  }

  private class ViewHolder {
    private ImageView icon;
    private TextView title;
    private TextView subTitle;
    private ProgressBar progressBar;
  }
}
