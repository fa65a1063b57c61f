/*
 * Shows a dialog with a text block of file names and link URLs and lets the user send it through
 * the system share chooser. newInstance stores the links, onCreate turns them into mShareText, and
 * onSaveInstanceState saves that text so a recreated fragment, which has no links, restores it
 * from the bundle.
 */
package com.zalvono.DSfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.lib.util.Utilities;

import java.util.List;

public class ShowShareLinksFragment extends BasicDialogFragment {

    private List<ShareLink> mLinks;
    private String mShareText;

    /**
     * The links are kept in a field rather than in the fragment's arguments, so after recreation
     * mLinks is null and onCreate falls back to the saved text.
     */
    public static ShowShareLinksFragment newInstance(List<ShareLink> shareLinks) {
        ShowShareLinksFragment fragment = new ShowShareLinksFragment();
        fragment.mLinks = shareLinks;
        return fragment;
    }

    public ShowShareLinksFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mLinks != null) {
            mShareText = getShareText(mLinks);
        } else if (savedInstanceState != null) {
            mShareText = savedInstanceState.getString("share_text");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("share_text", mShareText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.sharing_shared_link);
        View view = inflater.inflate(R.layout.fragment_share_links_share, container, false);

        EditText shareLinks = (EditText) view.findViewById(R.id.share_links);

        // The layout's btn_done view acts as Share and btn_cancel as Done.
        TextView btnShare = (TextView) view.findViewById(R.id.btn_done);
        btnShare.setText(R.string.sharing_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShareIntent();
            }
        });

        TextView btnDone = (TextView) view.findViewById(R.id.btn_cancel);
        btnDone.setText(R.string.done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        shareLinks.setText(mShareText);
        return view;
    }

    private void sendShareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The text is the one built from mLinks, so changes typed into the edit box are not what
        // gets sent.
        intent.putExtra(Intent.EXTRA_TEXT, mShareText);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.sharing_share)));
    }

    /**
     * Each link becomes the last name of its path, a colon and a newline, then either its URL or
     * the invalid_link text for broken or expired links, followed by a blank line. For example,
     * two valid links give two such name-and-URL blocks.
     */
    private String getShareText(List<ShareLink> links) {
        StringBuilder sb = new StringBuilder();
        for (ShareLink link : links) {
            String path = link.getPath();
            String filename = Utilities.getLastName(path);
            sb.append(filename).append(":\n");
            if (ShareLinksActivity.STATUS_BROKEN.equals(link.getStatus()) || ShareLinksActivity.STATUS_EXPIRED.equals(link.getStatus())) {
                sb.append(getString(R.string.invalid_link));
            } else {
                sb.append(link.getUrl());
            }
            sb.append("\n\n");
        }
        return sb.toString();
    }
}
