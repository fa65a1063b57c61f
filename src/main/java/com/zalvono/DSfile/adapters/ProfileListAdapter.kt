/*
 * Lists connection profiles under header rows. Each row's kind comes from the item's type value.
 * Saved-history rows show a masked login summary and a popup menu for editing or deleting the
 * entry, while other rows show name and address. getView picks or recycles a holder by row kind
 * through restoreViewHolder, then fills it from the ProfileItem. Edits and deletes go through
 * dialogs: edits are written back to ShareHistoryManager, deletes are reported to a
 * ProfileActivity host, and both refresh the list. setWarning marks one account@address pair so
 * its row shows a failure message instead of the login.
 */
package com.zalvono.DSfile.adapters

import android.content.Context
import android.content.DialogInterface
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.ProfileActivity
import com.zalvono.DSfile.databinding.DialogLoginBinding
import com.zalvono.DSfile.databinding.ItemProfileBinding
import com.zalvono.DSfile.databinding.ItemProfileHeaderBinding
import com.zalvono.DSfile.item.ProfileItem
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.sylib.history.ShareHistoryManager

class ProfileListAdapter(private val mContext: Context, private val mInflater: LayoutInflater, private val mProfiles: MutableList<ProfileItem>) : ArrayAdapter<ProfileItem>(mContext, R.layout.item_profile, mProfiles) {
    /**
     * Holds an "account@address" key set by setWarning; it is empty until then, so no row matches
     * it.
     */
    private var warningAccount = ""

    /**
     * Appends a header item to the backing list without calling notifyDataSetChanged, so the
     * caller must refresh the list after adding.
     */
    fun addHeader(title: String) {
        val item = ProfileItem(ProfileActivity.ProfileType.PROFILE_HEADER)
        item.name = title
        mProfiles.add(item)
    }

    /**
     * The enum value of each item's type must fall in 0..2 to match TYPE_HEADER, TYPE_HISTORY or
     * TYPE_DS_IN_LAN and stay below TYPE_MAX_COUNT.
     */
    override fun getItemViewType(position: Int) = mProfiles[position].type.value

    override fun getCount(): Int = mProfiles.size

    override fun getItem(position: Int): ProfileItem = mProfiles[position]

    /**
     * Row ids are just positions, so an id changes whenever earlier rows are added or removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount() = TYPE_MAX_COUNT

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val type = getItemViewType(position)
        val profileModel: ProfileItem = getItem(position)

        return when (type) {
            TYPE_HEADER -> restoreViewHolder(convertView) { HeaderViewHolder(ItemProfileHeaderBinding.inflate(mInflater, parent, false)) }
                    .apply { title.text = profileModel.name }
            else -> restoreViewHolder(convertView) { ItemViewHolder(ItemProfileBinding.inflate(mInflater, parent, false)) }
                    .apply {
                        // History rows are titled by address and get the menu button; every other
                        // non-header type is titled by name and shows the address underneath.
                        when (type) {
                            TYPE_HISTORY -> {
                                title.text = profileModel.address
                                shortCut.visibility = View.VISIBLE
                                // The listener captures this position's profileModel, so it is set
                                // again on every bind; a recycled view would otherwise act on its
                                // old profile.
                                shortCut.setOnClickListener { v: View ->
                                    val popup = PopupMenu(mContext, v)
                                    popup.inflate(R.menu.profile_edit_menu)
                                    popup.setOnMenuItemClickListener { menuItem: MenuItem -> onMenuClick(menuItem.itemId, profileModel) }
                                    popup.show()
                                }
                                value.text = getInformation(profileModel)
                            }
                            else -> {
                                title.text = profileModel.name
                                shortCut.visibility = View.GONE
                                profileModel.address = profileModel.address
                                value.text = profileModel.address
                            }
                        }
                    }
        }.view
    }

    /**
     * Same reuse rule as elsewhere: the tag is reused only if it holds the needed holder class,
     * otherwise a new view is inflated and tagged.
     */
    private inline fun <reified T: ViewHolder> restoreViewHolder(convertView: View?, noRecordAction: () -> T): T =
            convertView?.tag as? T
                    ?: noRecordAction().apply { view.tag = this }

    /**
     * A null account or address counts as "". The warning match ignores case, so a warning
     * "USER@host" matches account "user" at "host" and shows the failure text. Otherwise the row
     * shows the account alone when there is no password, or the account followed by "/ ********".
     */
    private fun getInformation(profileModel: ProfileItem): String {
        val account = profileModel.account ?: ""
        val address = profileModel.address ?: ""
        return when {
            warningAccount.equals("$account@$address", ignoreCase = true) -> mContext.getString(R.string.connection_failed)
            profileModel.password.isNullOrEmpty() -> account
            else -> "$account / ********"
        }
    }

    /**
     * Returns true only for the delete and edit ids, so any other menu id is left unhandled.
     */
    private fun onMenuClick(id: Int, profileModel: ProfileItem): Boolean {
        return when (id) {
            R.id.menu_item_delete -> {
                ObjectProvider.providerAlertDialogBuilder(mContext).run {
                    setTitle(R.string.profile)
                            .setMessage(R.string.delete_one_confirm)
                            .setPositiveButton(R.string.str_yes) { dialog: DialogInterface?, which: Int ->
                                remove(profileModel)
                                // Only a ProfileActivity host learns about the deletion; in any
                                // other context the row is removed from the adapter alone.
                                if (mContext is ProfileActivity) {
                                    mContext.onDeleteSelectedHistory(profileModel)
                                }
                                notifyDataSetChanged()
                            }
                            .setNegativeButton(R.string.str_no, null)
                            .show()
                }

                true
            }
            R.id.menu_item_edit -> {
                editProfile(profileModel)
                true
            }
            else -> false
        }
    }

    /**
     * Opens a login dialog prefilled with the current account and password. On OK, the matching
     * stored history entry is rewritten and the row is updated.
     */
    private fun editProfile(profileModel: ProfileItem) {
        val title = mContext.getString(R.string.modify_login) + profileModel.address
        val mBuilder = ObjectProvider.providerAlertDialogBuilder(mContext)
        val binding = DialogLoginBinding.inflate(mInflater).apply {
            txtName.setText(profileModel.account)
            password.setText(profileModel.password)
        }

        mBuilder.setMessage(title)
                .setView(binding.root)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val name = binding.txtName.text.toString()
                    val pass = binding.password.text.toString()
                    with (ShareHistoryManager.getInstance(mContext, "com.zalvono.dsfile")) {
                        val curAccount = profileModel.account ?: ""
                        val curAddress = profileModel.address ?: ""
                        // The stored entry is found by the profile's old account and display
                        // address; if none matches, the dialog closes with nothing saved and the
                        // row left unchanged.
                        val history = allHistory.find {
                            it.account == curAccount && it.displayAddress == curAddress
                        } ?: return@setPositiveButton

                        // The entry is deleted while it still carries the old account, and only
                        // then renamed and saved again as a new record.
                        deleteHistory(history)
                        history.account = name
                        history.setPassword(pass)
                        saveLoginInfo(history, true)
                        profileModel.account = name
                        profileModel.password = pass
                        notifyDataSetChanged()
                        // Signals a change on the roots URI for that document provider authority,
                        // so anything observing the provider's roots can reload them.
                        mContext.contentResolver.notifyChange(DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }

    /**
     * Expects the same "account@address" form that getInformation builds, compared without case.
     */
    fun setWarning(w: String) { warningAccount = w }

    abstract class ViewHolder(val view: View)

    class HeaderViewHolder(binding: ItemProfileHeaderBinding): ViewHolder(binding.root) {
        val title: TextView = binding.profileHeader
    }

    class ItemViewHolder(binding: ItemProfileBinding): ViewHolder(binding.root) {
        val title: TextView = binding.name
        val value: TextView = binding.value
        val shortCut: ImageView = binding.shortcut
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_HISTORY = 1
        private const val TYPE_DS_IN_LAN = 2
        private const val TYPE_MAX_COUNT = 3
    }
}
