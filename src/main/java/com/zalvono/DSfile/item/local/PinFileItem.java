/*
 * Represents a pinned file: a local copy tied to a server and a path on it, with a sync status.
 * newInstance builds one from the server, server path and local path, taking the title and size
 * from the local file. applyView binds it much like FileItem, but for every status except an
 * already-synced one it replaces the date line with the status title in that status's color.
 * compareTo reads the sort key and direction from shared preferences on every call, and MyEquals
 * identifies items by server and server path.
 */
package com.zalvono.DSfile.item.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.FrescoUtil;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.util.Utilities;

import java.io.File;

public class PinFileItem extends FileItem {
	private final static String LOG_TAG = PinFileItem.class.getSimpleName();

	/**
	 * Each status carries a numeric id, a string resource for the short title shown in the row,
	 * and one for a longer content text.
	 */
	public enum PinStatus {
		NEED_SYNC(0,
				R.string.str_pinstatus_need_sync_title,
				R.string.str_pinstatus_need_sync_content),

		ALREADY_SYNC(1,
				R.string.str_pinstatus_already_sync_title,
				R.string.str_pinstatus_already_sync_content),

		NOT_CONNECTED(2,
				R.string.str_pinstatus_not_connected_title,
				R.string.str_pinstatus_not_connected_content),

		SOURCE_LOST(3,
				R.string.str_pinstatus_source_lost_title,
				R.string.str_pinstatus_source_lost_content),

		NO_PERMISSION(4,
				R.string.str_pinstatus_no_permission_title,
				R.string.str_pinstatus_no_permission_content),

		SYNC_FAILED(5,
				R.string.str_pinstatus_sync_failed_title,
				R.string.str_pinstatus_sync_failed_content);

		private final int id;
		private final int titleId;
		private final int contentId;

		PinStatus(int id, int titleId, int contentId) {
			this.id = id;
			this.titleId = titleId;
			this.contentId = contentId;
		}

		public int getId() {
			return this.id;
		}

		public int getTitleId() {
			return this.titleId;
		}

		public int getContentId() {
			return this.contentId;
		}
	}

	/**
	 * Server name and the path on that server identify the pinned item; toString and MyEquals use
	 * only these two fields.
	 */
	private String mServer;
	private String mServerPath;
	/**
	 * Set in the constructor and again by newInstance; the same string is also the item's path,
	 * used for the icon and the thumbnail.
	 */
	private String mLocalPath;
	/**
	 * Treated as milliseconds since the epoch when newInstance passes it to setLastModified.
	 */
	private long mLast_update;
	/**
	 * New items start as needing sync.
	 */
	private PinStatus mPinStatus = PinStatus.NEED_SYNC;

	PinFileItem(String localPath) {
		super(localPath);
		this.mLocalPath = localPath;
	}

	public void setServer(String server) {
		mServer = server;
	}

	public String getServer() {
		return mServer;
	}

	public void setServerPath(String serverPath) {
		mServerPath = serverPath;
	}

	public String getServerPath() {
		return mServerPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLastUpdate(long last_update) {
		mLast_update = last_update;
	}

	public long getLastUpdate() {
		return mLast_update;
	}

	public void setPinStatus(PinStatus pinStatus) {
		mPinStatus = pinStatus;
	}

	public PinStatus getPinStatus() {
		return mPinStatus;
	}

	public boolean needSync() {
		return mPinStatus == PinStatus.NEED_SYNC;
	}

	/**
	 * Updating is allowed after a finished sync or a failed one; pending, disconnected,
	 * missing-source and no-permission items are excluded.
	 */
	public boolean canUpdate() {
		return (mPinStatus.equals(PinStatus.ALREADY_SYNC)
				|| mPinStatus.equals(PinStatus.SYNC_FAILED));
	}

	/**
	 * Builds a header row: the header text goes in the server field, both paths are empty and the
	 * time is zero.
	 */
	public static PinFileItem newHeaderInstance(String header) {
		return PinFileItem.newInstance(header, "", "", 0);
	}

	public static PinFileItem newInstance(String server,
										  String serverPath,
										  String localPath,
										  long last_update) {
		PinFileItem item = new PinFileItem(localPath);
		item.setServer(server);
		item.setServerPath(serverPath);
		item.setLocalPath(localPath);
		item.setLastUpdate(last_update);
		// The update time also becomes the modified date, which drives the date line and the
		// thumbnail cache signature.
		item.setLastModified(last_update);

		// A missing local file gives a length of 0 here, since File.length returns 0 for files
		// that do not exist.
		File file = new File(localPath);   // from localpath
		item.setTitle(file.getName());
		item.setContentLength(file.length());

		return item;
	}

	@Override
	public void applyView(Context context, int position, BaseItem.ViewHolder holder,
						  boolean showMark) {
		int iconResId = getIconId();

		ItemType itemType = ItemType.NOTSURED_MODE;
		if (holder.bundle.containsKey("itemtype")) {
			String type = holder.bundle.getString("itemtype");
			itemType = ItemType.valueOf(type);
		}

		if (ItemType.FILE_MODE != itemType) {
			holder.master.setVisibility(View.VISIBLE);
			holder.slave.setVisibility(View.VISIBLE);
		}

		if (iconResId > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			String icon = getPath();

			// The state overlay is always hidden on pinned rows.
			holder.iconState.setVisibility(View.GONE);

			if (Utilities.isPicture(icon)) {
				RequestOptions options = new RequestOptions()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.signature(new ObjectKey(mLastModifiedDate.toString()))
						.placeholder(iconResId)
						.error(iconResId)
						.dontAnimate();

				Glide.with(context)
						.load(icon)
						.apply(options)
						.into(holder.icon);
			} else {
				new FrescoUtil(holder.icon)
						.source(iconResId).draw();
			}
		} else {
			holder.icon.setVisibility(View.GONE);
		}

		if (showMark) {
			if (isMarkable()) {
				holder.image.setVisibility(View.VISIBLE);
				if (isMarked()) {
					holder.image.setImageResource(R.drawable.bt_check);
				} else {
					holder.image.setImageResource(R.drawable.bt_uncheck);
				}
				holder.image.setPressed(isMarked());
				holder.image.setOnClickListener(null);
				holder.image.setClickable(false);
			} else {
				holder.image.setVisibility(View.GONE);
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}

		holder.title.setText(getTitle());
		// Titles may wrap to two lines here, unlike the other rows.
		holder.title.setSingleLine(false);
		holder.title.setMaxLines(2);
		holder.slave.setText(getTipSlave());
		holder.master.setText(getTipMaster());

		// Every status except ALREADY_SYNC replaces the date text with the status title and its
		// own color; an already-synced item keeps the modified date in the normal information
		// color.
		if (getPinStatus().equals(PinStatus.NO_PERMISSION)) {
			holder.master.setText(getPinStatus().getTitleId());
			holder.master.setTextColor(Utils.getColor(R.color.pinstatus_no_permission));
		} else if (getPinStatus().equals(PinStatus.NOT_CONNECTED)) {
			holder.master.setText(getPinStatus().getTitleId());
			holder.master.setTextColor(Utils.getColor(R.color.pinstatus_not_connected));
		} else if (getPinStatus().equals(PinStatus.NEED_SYNC)) {
			holder.master.setText(getPinStatus().getTitleId());
			holder.master.setTextColor(Utils.getColor(R.color.pinstatus_need_sync));
		} else if (getPinStatus().equals(PinStatus.SOURCE_LOST)) {
			holder.master.setText(getPinStatus().getTitleId());
			holder.master.setTextColor(Color.GRAY);
		} else if (getPinStatus().equals(PinStatus.SYNC_FAILED)) {
			holder.master.setText(getPinStatus().getTitleId());
			holder.master.setTextColor(Utils.getColor(R.color.pinstatus_sync_failed));
		} else {
			holder.master.setTextColor(Utils.getColor(R.color.information_content));
		}

		// After the status override, this line is empty only for a synced item with no date text.
		if (holder.master.length() > 0) {
			holder.master.setVisibility(View.VISIBLE);
		} else {
			holder.master.setVisibility(View.GONE);
		}
		holder.bundle.putString("itemtype", getItemType().name());
	}

	@NonNull
	@Override
	public String toString() {
		// Joined with the platform separator; for example, server "nas" and path "docs/a.txt" give
		// "nas/docs/a.txt" on Android.
		return getServer() + File.separator + getServerPath();
	}

	/**
	 * If this item's server is null, the result depends only on whether the other server is null
	 * too. A null server path here likewise decides the result alone. Otherwise both fields must
	 * be equal.
	 */
	public boolean MyEquals(Object compared) {
		if (compared == null || !(compared instanceof PinFileItem)) {
			return false;
		}

		PinFileItem comparing = (PinFileItem) compared;

		if (mServer == null) {
			return comparing.getServer() == null;
		}

		if (mServerPath == null) {
			return comparing.getServerPath() == null;
		}

		return (mServer.equals(comparing.getServer())
				&& mServerPath.equals(comparing.getServerPath()));
	}

	@Override
	public int compareTo(ResourceItem resourceItem) {
		// items that are not pinned files use the default ordering
		if (!(resourceItem instanceof PinFileItem)) {
			return super.compareTo(resourceItem);
		}

		PinFileItem pinFileItem = (PinFileItem) resourceItem;
		// Preferences are read on each comparison, so every sort sees the current settings.
		SharedPreferences pref = App.getContext().getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
		String sortType = pref.getString("pinfile_sort_type", "name");
		boolean isAsc = pref.getString("pinfile_sort_order", "asc").equals("asc");
		// Direction factor: 1 for ascending, -1 otherwise. For example, titles "a" and "b" give a
		// negative base result, which becomes positive in descending order.
		int descending = isAsc ? 1 : -1;
		int result = 0;

		if (sortType.equals("source")) {
			// Items from the same server fall back to the base type-then-title order, which is
			// returned without the direction factor.
			if (getServer().equals(pinFileItem.getServer())) {
				return super.compareTo(resourceItem);
			} else {
				// Plain String.compareTo on server names, so character codes, including case,
				// decide the order.
				result = getServer().compareTo(pinFileItem.getServer());
			}
		} else if (sortType.equals("size")) {
			// Equal sizes give 0. For example, 10 and 10 ascending give 0.
			return descending * Long.compare(getContentLength(), pinFileItem.getContentLength());
		} else {
			// Any sort type other than "source" or "size", including the default "name", uses the
			// base type-then-title order.
			result = super.compareTo(resourceItem);
		}

		return descending * result;
	}
}
