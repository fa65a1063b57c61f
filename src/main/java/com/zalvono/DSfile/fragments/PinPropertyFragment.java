/*
 * Shows a dialog with the properties of one pinned file: icon, name, time and size tips, server
 * location and sync status. newInstance stores the item as a serializable argument, and onCreate
 * reads it back. onCreateView inflates the layout, and onViewCreated fills it through setupData,
 * which finishes with the status section.
 */
package com.zalvono.DSfile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.util.Utilities;

public class PinPropertyFragment extends BasicDialogFragment {

    /**
     * Token inside the status text that setStatus replaces with the item's server.
     */
    private static final String SRC_STRING = "[__SRC__]";
    private static final String KEY_ITEM = "item";
    private View mRootView;
    private PinFileItem mPinFileItem;

    public PinPropertyFragment() {

    }

    /**
     * Only this factory sets the item, kept in the arguments for a recreated dialog, and setupData
     * needs it non-null.
     */
    public static PinPropertyFragment newInstance(PinFileItem pinFileItem) {
        PinPropertyFragment pinPropertyFragment = new PinPropertyFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ITEM, pinFileItem);
        pinPropertyFragment.setArguments(args);
        return pinPropertyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPinFileItem = (PinFileItem) requireArguments().getSerializable(KEY_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_pin_property, container, false);
        return mRootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupData();
    }

    private void setupData() {
        final String filePath = mPinFileItem.getId();
        final String fileName = Utilities.getLastName(mPinFileItem.getId());
        // Server and server path are joined with no separator added.
        final String contentLocation = mPinFileItem.getServer() + mPinFileItem.getServerPath();

        ImageView icon = mRootView.findViewById(R.id.icon);
        // Only pictures get their own path as the image source; other files get an empty path
        // instead of their own.
        String imagePath = Utils.isPicture(filePath) ? filePath : "";
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new ObjectKey(mPinFileItem.getLastModifiedDate().toString()))
                .placeholder(mPinFileItem.getIconId())
                .dontAnimate();
        Glide.with(this).load(imagePath).apply(options).into(icon);
        ((TextView) mRootView.findViewById(R.id.file_name)).setText(fileName);
        ((TextView) mRootView.findViewById(R.id.mtime)).setText(mPinFileItem.getTipMaster());
        ((TextView) mRootView.findViewById(R.id.size)).setText(mPinFileItem.getTipSlave());
        ((TextView) mRootView.findViewById(R.id.content_location)).setText(contentLocation);
        setStatus();
    }

    private void setStatus() {
        // An item that is already synced hides the whole status row. Any other status shows its
        // text with the server filled in for the token.
        if (mPinFileItem.getPinStatus().equals(PinFileItem.PinStatus.ALREADY_SYNC)) {
            mRootView.findViewById(R.id.status_layout).setVisibility(View.GONE);
        } else {
            ((TextView) mRootView.findViewById(R.id.content_status)).setText(App.getContext().getString(mPinFileItem.getPinStatus().getContentId()).replace(SRC_STRING, mPinFileItem.getServer()));
        }
    }
}
