/*
 * Backs a list of login profiles with three row kinds: section headers, saved history entries, and
 * servers found on the local network. Each row's kind comes from the profile's type value, which
 * picks both the layout inflated in getView and the ViewHolder fields it fills. History rows carry
 * a popup menu to edit or delete the entry. Edits are written back through ShareHistoryManager,
 * and deletions are removed from the shared list and reported to the hosting ProfileActivity.
 * setWarning marks one account-at-address pair whose row gets a connection-failed suffix on the
 * next redraw.
 */
package com.zalvono.DSfile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileListAdapter extends ArrayAdapter<ProfileModel> {
    private static final String TAG = "ProfileListAdapter";

    private final Context context;
    /**
     * This is the same list handed to ArrayAdapter, so ArrayAdapter.remove and addHeader both
     * change the rows this adapter counts and draws.
     */
    private List<ProfileModel> profiles;
    /**
     * These must equal the values ProfileType.getValue returns, because getView switches on that
     * value against these constants. Any value outside 0 to 2 also falls outside the view-type
     * range that TYPE_MAX_COUNT gives ListView.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HISTORY = 1;
    private static final int TYPE_DS_IN_LAN = 2;
    private static final int TYPE_MAX_COUNT = 3;
    private String warningAccount = "";

    /**
     * Caches the child views of a row so that a recycled row skips findViewById; header rows fill
     * only title.
     */
    public static class ViewHolder {
        TextView title;
        TextView value;
        ImageView shortCut;
    }

    public ProfileListAdapter(Context context, List<ProfileModel> profiles) {
        super(context, R.layout.item_profile, profiles);
        this.context = context;
        this.profiles = profiles;
    }

    /**
     * Appends a header row at the end and returns its index. The list shows it only after
     * notifyDataSetChanged, which this method does not call.
     */
    public int addHeader(String summary) {
        ProfileModel profileModel = new ProfileModel();
        profileModel.setType(ProfileActivity.ProfileType.PROFILE_HEADER);
        profileModel.setName(summary);
        profiles.add(profileModel);
        return profiles.size() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView recycles a convertView only into positions of the same type, which lets getView
        // trust the tag of a recycled view to be the holder for that layout.
        return profiles.get(position).getType().getValue();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount(){
        return profiles.size();
    }

    @Override
    public ProfileModel getItem(int position){
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the id, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int type = getItemViewType(position);
        final ViewHolder holder;

        // A fresh view is inflated by type; history and LAN rows share one layout and differ only
        // in how they are filled below.
        if (convertView == null) {
            holder = new ViewHolder();

            switch (type) {
                case TYPE_HEADER:
                    convertView = inflater.inflate(R.layout.item_profile_header, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.profile_header);
                    break;
                case TYPE_HISTORY:
                case TYPE_DS_IN_LAN:
                    convertView = inflater.inflate(R.layout.item_profile, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.name);
                    holder.value = (TextView) convertView.findViewById(R.id.value);
                    holder.shortCut = (ImageView) convertView.findViewById(R.id.shortcut);
                    break;
            } // END switch (type)

            // A type that matches no case leaves convertView null, so the tag is set only when a
            // layout was inflated.
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ProfileModel profileModel = profiles.get(position);

        switch (type) {
            case TYPE_HEADER:
                holder.title.setText(profileModel.getName());
                break;
            case TYPE_HISTORY:
                // History rows show the address as the title, with the account details in the
                // value line.
                holder.title.setText(profileModel.getAddress());
                holder.shortCut.setVisibility(View.VISIBLE);
                // The listener captures this position's profileModel and is set again on every
                // bind, so a recycled row never acts on the profile it showed before.
                holder.shortCut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(context, view);
                        popupMenu.inflate(R.menu.profile_edit_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.menu_item_edit:
                                        editProfile(profileModel);
                                        return true;
                                    case R.id.menu_item_delete:
                                        new AlertDialog.Builder(context)
                                                .setTitle(R.string.profile)
                                                .setMessage(R.string.delete_one_confirm)
                                                .setPositiveButton(context.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // remove matches with ProfileModel.equals, that is
                                                        // name, address and both ports, so the first row
                                                        // equal on those is taken off. The activity is told
                                                        // next, and the context must be a ProfileActivity
                                                        // for this cast.
                                                        remove(profileModel);
                                                        ((ProfileActivity) context).onDeleteSelectedHistory(profileModel);
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .setNegativeButton(context.getString(R.string.str_no), null)
                                                .show();
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        popupMenu.show();
                    }
                });

                String account = profileModel.getAccount();
                String value = "";

                // The password itself is never shown; a non-empty one adds a fixed mask, so
                // account "admin" with any password reads "admin / ********". An empty account
                // leaves the value blank even when a password exists.
                if (!account.equalsIgnoreCase("")) {
                    value = profileModel.getAccount();

                    if (!profileModel.getPassword().equalsIgnoreCase(""))
                        value += " / ********";
                }

                if (warningAccount.compareToIgnoreCase(profileModel.getAccount() + "@" + profileModel.getAddress()) == 0)
                    value += context.getString(R.string.connection_failed);

                holder.value.setText(value);
                break;
            case TYPE_DS_IN_LAN:
                holder.title.setText(profileModel.getName());
                // LAN rows hide the shortcut, which a recycled history row may have left visible.
                holder.shortCut.setVisibility(View.GONE);
                String address = profileModel.getAddress();
                profileModel.setAddress(address);
                holder.value.setText(address);
                break;
        }

        return convertView;
    }

    /**
     * Opens a dialog prefilled with the profile's account and password. OK rewrites the matching
     * stored history record and the in-memory profile together.
     */
    private void editProfile(final ProfileModel profileModel) {
        String address = profileModel.getAddress();
        String editable = context.getString(R.string.modify_login) + address;

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_login, null);

        build.setMessage(editable).setView(view);

        final TextView loginTextView = (TextView) view.findViewById(R.id.txt_name);
        loginTextView.setText(profileModel.getAccount());

        final TextView passTextView = (TextView) view.findViewById(R.id.password);
        passTextView.setText(profileModel.getPassword());

        build.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(DialogInterface dialog, int id) {
                String login = loginTextView.getText().toString();
                String pass = passTextView.getText().toString();
                ShareHistoryManager manager = ShareHistoryManager.getInstance(context, "com.zalvono.dsfile");
                ArrayList<HistoryRecord> recordList = (ArrayList<HistoryRecord>) manager.getAllHistory();

                // The match uses the profile's account and address before they are overwritten
                // below, so the updates to profileModel must stay after this comparison. Only the
                // first case-insensitive match is changed; with none, nothing is saved and the
                // dialog just closes.
                for (int i = 0; i < recordList.size(); i++) {
                    HistoryRecord record = recordList.get(i);
                    if ((profileModel.getAccount().compareToIgnoreCase(record.getAccount()) == 0)
                            && (profileModel.getAddress().compareToIgnoreCase(record.getDisplayAddress()) == 0)) {
                        // The old record is deleted before the edited one is saved, so the store
                        // holds one entry for this server rather than both the old and the new
                        // login.
                        manager.deleteHistory(record);
                        record.setAccount(login);
                        record.setPassword(pass);
                        manager.saveLoginInfo(record, true);
                        profileModel.setAccount(login);
                        profileModel.setPassword(pass);
                        notifyDataSetChanged();
                        // Tells observers of the document provider's roots that they changed, so
                        // views built from the stored logins are queried again. buildRootsUri
                        // needs API 19, which the TargetApi mark on this method declares.
                        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
                        break;
                    }
                }

                dialog.dismiss();
            }
        });

        build.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Takes effect on the next getView; the list must be refreshed for the suffix to appear.
     */
    public void setWarning(String account) {
        warningAccount = account;
    }
}
