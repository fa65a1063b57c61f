/*
 * Holds a log level for each named component, all set to android.util.Log.ERROR (value 6). create
 * writes these levels to a text file as "name = level" lines. Nothing in the class reads the
 * levels back or changes them after construction, so the written file always lists the same
 * levels.
 */
package com.zalvono.lib.cloudstation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class Debugger {
    /**
     * Component key name to android.util.Log priority; this map is exactly what create writes out.
     */
    private final HashMap<String, Integer> mMap = new HashMap<String, Integer> ();
    
    private static final String KEY_AUTOCONN             = "autoconn_debug";
    private static final String KEY_CHANNEL              = "channel_debug";
    private static final String KEY_CHANNEL_UI           = "channel_ui_debug";
    private static final String KEY_CLIENT               = "client_debug";
    private static final String KEY_CLIENT_TASK_MGR      = "client_task_mgr_debug";
    private static final String KEY_CONFLICT_CHECKER     = "conflict_checker_debug";
    private static final String KEY_DETECTOR             = "detector_debug";
    private static final String KEY_EVENT_DB             = "event_db_debug";
    private static final String KEY_EVENT_LIST           = "event_list_debug";
    private static final String KEY_EXPANDER             = "expander_debug";
    private static final String KEY_FILE_OP              = "file_op_debug";
    private static final String KEY_FLIST                = "flist_debug";
    private static final String KEY_FSTAT_DB             = "fstat_db_debug";
    private static final String KEY_PROTO_CLIENT         = "proto_client_debug";
    private static final String KEY_PROTO_COMMON         = "proto_common_debug";
    private static final String KEY_PROTO_COMP           = "proto_comp_debug";
    private static final String KEY_PROTO_SERVER         = "proto_server_debug";
    private static final String KEY_PROTO_UI             = "proto_ui_debug";
    private static final String KEY_SERVICE_CTRL         = "service_ctrl_debug";
    private static final String KEY_SIGN_MGR             = "sign_mgr_debug";
    private static final String KEY_SYNCD                = "syncd_debug";
    private static final String KEY_SYNCER               = "syncer_debug";
    private static final String KEY_SYNC_SERVER          = "sync_server_debug";
    private static final String KEY_SYNC_TASK            = "sync_task_debug";
    private static final String KEY_SYSINFO              = "sysinfo_mgr";
    private static final String KEY_TASK_MGR             = "task_mgr_debug";
    private static final String KEY_USER_MGR             = "user_mgr_debug";
    private static final String KEY_UI                   = "ui_debug";
    private static final String KEY_UI_MGR               = "ui_mgr_debug";
    private static final String KEY_UTILITY              = "utility_debug";
    private static final String KEY_WORKER               = "worker_debug";
    
    public Debugger(){
        // All 31 components start at Log.ERROR, so with these defaults only error-priority logging
        // is requested for each of them.
        mMap.put(KEY_AUTOCONN          , android.util.Log.ERROR);
        mMap.put(KEY_CHANNEL           , android.util.Log.ERROR);
        mMap.put(KEY_CHANNEL_UI        , android.util.Log.ERROR);
        mMap.put(KEY_CLIENT            , android.util.Log.ERROR);
        mMap.put(KEY_CLIENT_TASK_MGR   , android.util.Log.ERROR);
        mMap.put(KEY_CONFLICT_CHECKER  , android.util.Log.ERROR);
        mMap.put(KEY_DETECTOR          , android.util.Log.ERROR);
        mMap.put(KEY_EVENT_DB          , android.util.Log.ERROR);
        mMap.put(KEY_EVENT_LIST        , android.util.Log.ERROR);
        mMap.put(KEY_EXPANDER          , android.util.Log.ERROR);
        mMap.put(KEY_FILE_OP           , android.util.Log.ERROR);
        mMap.put(KEY_FLIST             , android.util.Log.ERROR);
        mMap.put(KEY_FSTAT_DB          , android.util.Log.ERROR);
        mMap.put(KEY_PROTO_CLIENT      , android.util.Log.ERROR);
        mMap.put(KEY_PROTO_COMMON      , android.util.Log.ERROR);
        mMap.put(KEY_PROTO_COMP        , android.util.Log.ERROR);
        mMap.put(KEY_PROTO_SERVER      , android.util.Log.ERROR);
        mMap.put(KEY_PROTO_UI          , android.util.Log.ERROR);
        mMap.put(KEY_SERVICE_CTRL      , android.util.Log.ERROR);
        mMap.put(KEY_SIGN_MGR          , android.util.Log.ERROR);
        mMap.put(KEY_SYNCD             , android.util.Log.ERROR);
        mMap.put(KEY_SYNCER            , android.util.Log.ERROR);
        mMap.put(KEY_SYNC_SERVER       , android.util.Log.ERROR);
        mMap.put(KEY_SYNC_TASK         , android.util.Log.ERROR);
        mMap.put(KEY_SYSINFO           , android.util.Log.ERROR);
        mMap.put(KEY_TASK_MGR          , android.util.Log.ERROR);
        mMap.put(KEY_USER_MGR          , android.util.Log.ERROR);
        mMap.put(KEY_UI                , android.util.Log.ERROR);
        mMap.put(KEY_UI_MGR            , android.util.Log.ERROR);
        mMap.put(KEY_UTILITY           , android.util.Log.ERROR);
        mMap.put(KEY_WORKER            , android.util.Log.ERROR);
    }
    
    /**
     * Writes one line per map entry, for example "worker_debug = 6". Unlike Config.create, values
     * are not quoted and '=' has spaces around it. Lines follow HashMap iteration order, which is
     * not fixed. Returns false if creating or writing the file throws IOException, and true once
     * the writer is closed.
     */
    public boolean create(String path){
        File file = new File(path);
        
        if(false == file.exists()){
            file.delete();
        }
        
        try {
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            
            for(String key: mMap.keySet()){
                // %d formats the Integer level, so the file holds the numeric priority and not the
                // name ERROR.
                writer.write(String.format("%s = %d\n", key, mMap.get(key)));
            }
            writer.close();
        }catch (IOException e) {
            return false;
        }
        
        return true;
    }
}
