/*
 * Maps server replies to app-level results. getHttpStatusMessage turns an HTTP status code into a
 * localized message. getResponseFromJson reduces a JSON reply to SUCCESS, ID_NOT_FOUND or
 * DEFAULT_ERROR, and falls back to DEFAULT_ERROR whenever the expected fields are missing or
 * unreadable.
 */
package com.zalvono.DSfile.util;

import android.content.Context;
import android.content.res.Resources;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Translator {

    public static String ERRORINFO = "errinfo";
    public static String KEY = "key";
    public static String KEY_ID_NOT_FOUND = "id_not_found";
    public static String SUCCESS = "success";

    public static String getHttpStatusMessage(Context context, int code) {
        Resources resources = context.getResources();
        String msg;
        int msgID = -1;
        // Status 0 is treated as still processing; any code not listed keeps -1.
        switch(code) {
            case 0:
                msgID = R.string.task_processing;
                break;
            case 404:
                msgID = R.string.error_no_path;
                break;
            case 412:
            case 409:
                msgID = R.string.already_existed;
                break;
            case 423:
                msgID = R.string.error_file_lock;
                break;
            case 507:
                msgID = R.string.dest_no_space;
                break;
            case 405:
            case 403:
                msgID = R.string.error_privilege_not_enough;
                break;
            case 408:
                msgID = R.string.error_connection_interrupt;
                break;
            case 401:
                msgID = R.string.error_noprivilege;
                break;
            default:
                msgID = -1;
                break;
        }
        // Runs after the switch, so a 2xx code such as 204 that fell through to default still maps
        // to success.
        if(200 <= code && 300 > code) {
            msgID = R.string.success;
        }
        // For an unmapped code such as 500, the generic message has its [__STATUS__] placeholder
        // replaced, giving text that contains "500".
        if(-1 == msgID) {
            msg = resources.getString(R.string.error_webdav_response).replace("[__STATUS__]", String.valueOf(code));
        } else {
            msg = resources.getString(msgID);
        }
        return msg;
    }

    public static Common.JsonResponse getResponseFromJson(String result) {

        Common.JsonResponse response = Common.JsonResponse.DEFAULT_ERROR;
        JSONObject obj = null;
        try {
            // Only "\n" is stripped before parsing. A null result throws here and, like a success
            // field that is not a boolean, is caught below and returned as DEFAULT_ERROR.
            String trimStr = result.replaceAll("\n", "");
            obj = new JSONObject(trimStr);
            if(obj.has(SUCCESS) == false)
                return response;
            Boolean bSuccess = obj.getBoolean(SUCCESS);
            if(bSuccess) {
                response = Common.JsonResponse.SUCCESS;
            }
            else {
                if(obj.has(ERRORINFO) == false)
                    return response;
                JSONObject errinfo = obj.getJSONObject(ERRORINFO);
                if(errinfo.has(KEY) == false)
                    return response;
                String keyResponse = errinfo.getString(KEY);
                // Only the exact key id_not_found is recognized; any other error key, or success
                // false without errinfo, stays DEFAULT_ERROR.
                if(KEY_ID_NOT_FOUND.compareTo(keyResponse) == 0) {
                    response = Common.JsonResponse.ID_NOT_FOUND;
                }
            }
        } catch(JSONException ex) {
            response = Common.JsonResponse.DEFAULT_ERROR;
        } catch(Exception e) {
            response = Common.JsonResponse.DEFAULT_ERROR;
        }
        return response;
    }
}
