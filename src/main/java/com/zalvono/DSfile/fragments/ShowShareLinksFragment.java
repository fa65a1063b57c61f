/*
 * Shows a dialog with a text block listing share links, and can send that text to another app
 * through the system share chooser. The text is built once from the links, one entry per link with
 * its last name and URL or an invalid-link note, and kept in saved state so it survives recreation
 * without the link list.
 */
package com.zalvono.DSfile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.lib.util.Utilities;

import java.util.List;

public class ShowShareLinksFragment extends BasicDialogFragment {

    /**
     * Only the built text is saved; mLinks is not, so after recreation the text comes from saved
     * state.
     */
    private static final String KEY_SHARE_TEXT = "share_text";

    private List<ShareLink> mLinks;
    private String mShareText;

    public static ShowShareLinksFragment newInstance(List<ShareLink> links) {
        ShowShareLinksFragment fragment = new ShowShareLinksFragment();
        // Links are held in a field only; onCreate turns them into text.
        fragment.mLinks = links;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved text wins; links are used only when no text was restored.
        if (savedInstanceState != null) {
            mShareText = savedInstanceState.getString(KEY_SHARE_TEXT);
        }
        if (mShareText == null && mLinks != null) {
            mShareText = getShareText(mLinks);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SHARE_TEXT, mShareText);
    }

    //region lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the title on the dialog before the layout is inflated.
        getDialog().setTitle(R.string.sharing_shared_link);

        View view = inflater.inflate(R.layout.fragment_share_links_share, container, false);

        EditText shareLinks = view.findViewById(R.id.share_links);
        TextView ok = view.findViewById(R.id.btn_done);
        ok.setText(R.string.sharing_share);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShareIntent();
            }
        });
        TextView cancel = view.findViewById(R.id.btn_cancel);
        cancel.setText(R.string.done);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        shareLinks.setText(mShareText);

        return view;
    }
    //endregion

    //region send intent
    private void sendShareIntent() {
        // Sends the same plain text shown in the dialog through the system chooser, titled with
        // the share string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_share)));
    }

    private String getShareText(List<ShareLink> links) {
        StringBuilder sb = new StringBuilder();
        for (ShareLink link : links) {
            sb.append(Utilities.getLastName(link.getPath())).append(":\n");
            // Each link adds its last name, a colon and newline, then either its URL or the
            // invalid-link text for "broken" or "expired" status, then a blank line. Two links
            // give two such blocks, with a trailing blank line.
            if ("broken".equals(link.getStatus()) || "expired".equals(link.getStatus())) {
                sb.append(getString(R.string.invalid_link));
            } else {
                sb.append(link.getUrl());
            }
            sb.append("\n\n");
        }
        return sb.toString();
    }
    //endregion
}
