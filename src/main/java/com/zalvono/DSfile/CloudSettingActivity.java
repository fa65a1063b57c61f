/*
 * Shows the cloud sync settings: a file size limit and a folder size limit, both in MB and chosen
 * from spinners, plus a Wi-Fi option and a format option, each a checkbox. onCreate fills each
 * spinner from the FileSize or FolderSize array and then selects the saved value. doSave maps the
 * chosen positions back through the same arrays and writes all four settings to Config. It returns
 * RESULT_OK with a boolean telling the caller whether sync-relevant settings changed. Cancel
 * returns RESULT_CANCELED and saves nothing.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zalvono.lib.cloudstation.Config;
import com.zalvono.lib.cloudstation.FileSize;
import com.zalvono.lib.cloudstation.FolderSize;
import com.zalvono.lib.util.DeviceInfo;

public class CloudSettingActivity extends Activity 
{

	private Button mButtonCancel;
	private Button mButtonOk;
	
	private Spinner	mFileSpinner;
	private Spinner	mFolderSpinner;
	
	private CheckBox mWifiCheckBox;
	private CheckBox mFormatCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DeviceInfo mDeviceInfo = new DeviceInfo(this);
		
		// Tablets get a dialog theme; setTheme must run before setContentView so the layout is
		// inflated with it.
		if(mDeviceInfo.isTablet())
		{
			setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		
		this.setContentView(R.layout.cloud_setting_page);
		this.setTitle(R.string.cloud_station);
				
		mFileSpinner = (Spinner) findViewById(R.id.CloudSettingPage_FileSizeSpinner);
		mFolderSpinner = (Spinner) findViewById(R.id.CloudSettingPage_FolderSizeSpinner);
		mWifiCheckBox = (CheckBox) findViewById(R.id.CloudSettingPage_WifiCheckBox);
		mFormatCheckBox = (CheckBox) findViewById(R.id.CloudSettingPage_FormatCheckBox);
		
		mButtonOk = (Button) findViewById(R.id.CloudSettingPage_Btn_Ok);
		mButtonCancel = (Button) findViewById(R.id.CloudSettingPage_Btn_Cancel);

		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				doSave();
			}
		});
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);				
				finish();
			}
		});
		
		mFileSpinner.setAdapter(new SizeAdapter(this, FileSize.getArray()));
		mFolderSpinner.setAdapter(new SizeAdapter(this, FolderSize.getArray()));
		
		
		// The spinner position is found from the saved value with getPos. Positions line up with
		// array indices because the adapter was built from that same array.
		mFileSpinner.setSelection(FileSize.getPos(Config.getSavedFileSize(this)));
		mFolderSpinner.setSelection(FolderSize.getPos(Config.getSavedFolderSize(this)));

		mWifiCheckBox.setChecked(Config.getSavedWifiOnly(this));
		mFormatCheckBox.setChecked(Config.getSavedFormatOnly(this));
		
	}
	
	private void doSave()
	{
		// Only a change to the file size, folder size or format option sets the flag; toggling
		// Wi-Fi only does not ask the caller to reload.
		boolean isReloadConfig = false;
		
		// The selected position indexes the array the adapter was built from, so position 2 yields
		// getArray()[2].
		int fileSize = FileSize.getArray()[mFileSpinner.getSelectedItemPosition()];
		int folderSize = FolderSize.getArray()[mFolderSpinner.getSelectedItemPosition()];
		
		if(fileSize != Config.getSavedFileSize(this))
			isReloadConfig = true;
		
		if(folderSize != Config.getSavedFolderSize(this))
			isReloadConfig = true;
		
		if(mFormatCheckBox.isChecked() != Config.getSavedFormatOnly(this))
			isReloadConfig = true;
		
		// All comparisons above read the saved values before these writes; saving first would make
		// every comparison equal and the flag always false.
		Config.setSavedFormatOnly(this, mFormatCheckBox.isChecked());
		Config.setSavedWifiOnly(this, mWifiCheckBox.isChecked());
		Config.setSavedFileSize(this, fileSize);
		Config.setSavedFolderSize(this, folderSize);
		
		Intent intent = getIntent();
		Bundle extras = new Bundle();
		// The receiving activity must read this exact key string to see the flag.
		extras.putBoolean("relad_config", isReloadConfig);
		intent.putExtras(extras);
		setResult(RESULT_OK, intent);

		finish();
	}
	
	
	/**
	 * Spinner adapter that turns each int size into a label, so the value 8 becomes "8 MB".
	 * mEntryValues keeps the raw numbers at the same indices as the labels.
	 */
	class SizeAdapter extends ArrayAdapter<String>
	{
    	int[]  mEntryValues;
    	String[] mEntries;
		
		public SizeAdapter(Context context, int[] sizeValues)
		{
			// The closed spinner uses simple_spinner_item, and the open list uses the dropdown
			// layout set on the next line.
			super(context, android.R.layout.simple_spinner_item);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			int count = sizeValues.length;
			
			mEntries = new String[count];
			mEntryValues = new int[count];
			for(int i=0; i<count; ++i)
			{
				mEntryValues[i] = sizeValues[i];
				mEntries[i] = String.format("%d MB", sizeValues[i]);
			}
			
			this.addAll(mEntries);
		}
	}
	
	
}
