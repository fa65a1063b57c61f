/*
 * Turns server replies into results for the UI: getHttpStatusMessage maps an HTTP status code to a
 * localized message, and getResponseFromJson reduces a JSON reply to a Common.JsonResponse value.
 */
package com.zalvono.lib.util;

import android.content.Context;
import android.content.res.Resources;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Translator {
	
	public static String SUCCESS = "success";
	public static String ERRORINFO = "errinfo";
	public static String KEY = "key";
	public static String KEY_ID_NOT_FOUND = "id_not_found";
	
	public static String getHttpStatusMessage(Context context, int status) {
		Resources res = context.getResources();

		int msgId = -1;
		switch (status) {
			// Status 0 is shown as a task still processing; codes not listed leave msgId at -1.
			case 0:
				msgId = R.string.task_processing;
				break;

			case 403:
				msgId = com.zalvono.lib.R.string.error_privilege_not_enough;
				break;

			case 404:
				msgId = R.string.error_no_path;
				break;

			case 405:
				msgId = com.zalvono.lib.R.string.error_privilege_not_enough;
				break;

			case 408:
				msgId = R.string.error_connection_interrupt;
				break;

			case 409:
				msgId = R.string.already_existed;
				break;

			case 412:
				msgId = R.string.already_existed;
				break;

			case 423:
				msgId = R.string.error_file_lock;;
				break;

			case 507:
				msgId = R.string.dest_no_space;
				break;
		}

		// Any 2xx code maps to the success message, overriding the switch.
		if (200 <= status && 300 > status) {
			msgId = R.string.success;
		}

		String message;
		if (-1 == msgId) {
			// Unmapped codes fill the generic template, e.g. 500 replaces [__STATUS__] with 500.
			message = res.getString(R.string.error_webdav_response).replace("[__STATUS__]", String.valueOf(status));
		} else {
			message = res.getString(msgId);
		}

		return message;
	}
	
	/**
	 * SUCCESS only for success true; ID_NOT_FOUND only for success false with errinfo.key equal to
	 * id_not_found; every other shape, parse error or null input ends as DEFAULT_ERROR through the
	 * catch blocks.
	 */
	public static Common.JsonResponse getResponseFromJson(String response) {
		Common.JsonResponse jsonRes = Common.JsonResponse.DEFAULT_ERROR;
		try {
			String res = response.replaceAll("\n", "");
			
			// expected shape: {"success": false, "errinfo": {"key": "id_not_found"}}
			JSONObject jsonObj = new JSONObject(res);
			if (jsonObj.has(SUCCESS)) {
				if (jsonObj.getBoolean(SUCCESS)) {
					jsonRes = Common.JsonResponse.SUCCESS;
				} else {
					if (jsonObj.has(ERRORINFO)) {
						JSONObject jsonErr = jsonObj.getJSONObject(ERRORINFO);
						if (jsonErr.has(KEY)) {
							String key = jsonErr.getString(KEY);
							if (KEY_ID_NOT_FOUND.compareTo(key) == 0) {
								jsonRes = Common.JsonResponse.ID_NOT_FOUND;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			jsonRes = Common.JsonResponse.DEFAULT_ERROR;
		} catch (Exception e) {
			jsonRes = Common.JsonResponse.DEFAULT_ERROR;
		}
		
		return jsonRes;
	}
}
