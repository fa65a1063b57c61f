/*
 * Lists saved profiles through the library base activity, supplying a ProfileManager backed by the
 * app's internal files directory. init adds a "local" action that opens the local file browser. In
 * the customized dialog layout it is a button added to the bottom layout; otherwise it is the
 * status bar's right button.
 */
package com.zalvono.DSfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvono.DSfile.app.AbstractBasicFragmentActivity;
import com.zalvono.lib.app.AbstractProfileListActivity;
import com.zalvono.lib.manager.ProfileManager;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.util.Utils;
import com.zalvono.lib.widget.StatusBarView;

public class ProfileListActivity extends AbstractProfileListActivity
{		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}	

	@Override
	protected ProfileManager getProfileManager() {
		// A new manager is built on each call, always rooted at getFilesDir.
		return new ProfileManager(this.getFilesDir());
	}
	
	@Override
	protected void init()
	{
		if(isCustomizedDialog())
		{
			mTitleTextView.setText(R.string.app_name);
			
			Button local = new Button(this);
			local.setBackgroundResource(R.drawable.bottom_btn);
			local.setText(R.string.local);
			local.setOnClickListener(onLocalButtonClicker);				
			mBottomLayout.addView(local);
		}
		else
		{
			mStatusBar.setTitleText(StatusBarView.LabelIndex.MASTER, R.string.app_name);	
			
			mStatusBar.setButtonText(StatusBarView.ButtonIndex.RIGHT, R.string.local);
			mStatusBar.setOnClickListener(StatusBarView.ButtonIndex.RIGHT, onLocalButtonClicker);
		}
	}
	
	
	private final View.OnClickListener onLocalButtonClicker = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The browser is opened by an implicit action in BROWSE mode. Its path is the local
			// folder split into a hierarchy and its title is the folder's last name component.
			// Request code 0.
			Intent intent = new Intent("com.zalvono.dsfile.LOCALFILELIST");
			Bundle extras = new Bundle();
			String path = Utils.getLocalFolder(ProfileListActivity.this);
			extras.putString("browse_mode", AbstractBasicFragmentActivity.BrowseMode.BROWSE.name());
			extras.putStringArrayList("browse_path", Utilities.getPathHierarchy(path));
			extras.putString("browse_title", Utilities.getLastName(path));
			intent.putExtras(extras);
			startActivityForResult(intent, 0);
		}
	};
	
	
}
