/*
 * Keeps the sync client's settings as a map of string keys to string values, which the constructor
 * fills with defaults and createFromFile then overlays with key=value lines read from a file.
 * create writes the map back out as key="value" lines, and the typed getters parse the stored
 * strings, returning "", 0 or false for keys that are absent. Several setters create directories
 * on disk as a side effect, so building a Config touches the file system. The static Saved*
 * methods use a separate SharedPreferences store and never read or write the map.
 */
package com.zalvono.lib.cloudstation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.zalvono.DSfile.Common;
import com.zalvono.lib.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class Config {
    
    private static final String KEY_DB_LOCATION      = "db_loc";
    private static final String KEY_WATCH            = "watch";
    private static final String KEY_CACHE_ROOT       = "cache_root";
    private static final String KEY_FILE_SIZE        = "filesize";
    private static final String KEY_FOLDER_SIZE      = "folder_size";
    private static final String KEY_CONNECTION_MODE  = "ConnectionMode";
    private static final String KEY_DS_ID            = "DSID";
    private static final String KEY_CLIENT_NAME      = "client";
    private static final String KEY_PORT             = "port";
    private static final String KEY_PROTO_VERSION    = "proto_version";
    private static final String KEY_SERVER_IP        = "server";
    private static final String KEY_SERVER_ID        = "serverID";
    private static final String KEY_SERVER_NAME      = "serverName";
    private static final String KEY_SESSION          = "session";
    private static final String KEY_USER             = "user";
    private static final String KEY_PASSWORD         = "password";
    private static final String KEY_BLACKLIST_NAME   = "blacklist_name";
    private static final String KEY_FORMAT_ONLY      = "syncByFormat";


    private static final int    DEFAULT_PROTO_VERSION = 40;
    private static final int    DEFAULT_PORT          = 6690;
    private static final String CLOUD_STATION_PREF    = "cloud_station_pref";
    private static final String KEY_WIFI_ONLY         = "wifi_only";


    private static final String CLOUDSTATION_PATH = "/CloudStation"; 

    /**
     * Every setting lives here as text; numbers and booleans are converted on each get and set,
     * and this map is what create serializes.
     */
    private final HashMap<String, String> mConfig = new HashMap<String, String>();
    /**
     * Directory that setDBLocation and setBlackListPath prefix onto their relative arguments; it
     * must be assigned before either is called.
     */
    private String                        mRootFilePath = "";
    
    public enum ConnectionMode{
        UNKNOWN,
        LAN,
    };
    
    public Config(Context context){
        // db, blacklist location will save to internal storage.
        mRootFilePath = context.getFilesDir().getAbsolutePath();
        
        String clientName = Build.MODEL;
        
        setClientName(clientName);
        setProtoVersion(DEFAULT_PROTO_VERSION);
        setWatchFolder(Common.getCloudDefalutPath());
        setConnectionMode(ConnectionMode.LAN);
        setDBLocation("CloudStation/db");
        setBlackListPath("blacklist.conf");
        setCacheRoot(mRootFilePath); 
        // No folder_size key exists yet, so getFolderSize returns 0 and the stored value becomes
        // "0", which a file loaded later may override.
        setFolderSize(getFolderSize());
    }
    
    /**
     * Look for CloudStation folder on sdcard first, if not, create one. 
     */
    public static String getDefaultFolder(Context mContext) {
        // On a device with an SD card the result is, for example, "/sdcard/dsfile/CloudStation";
        // otherwise it is the app files directory plus "/CloudStation".
        String path = "";
        if (Utilities.hasSDCard()) {
            path = Environment.getExternalStorageDirectory().getPath() + "/dsfile";
            File file = new File(path);

            if (false == file.exists()) {
                // mkdir creates only the last path level, so "dsfile" is made here before
                // "CloudStation" can be created inside it.
                file.mkdir();
            }
        } else {
            path = mContext.getFilesDir().getAbsolutePath();
        }

        path += CLOUDSTATION_PATH;

        File file = new File(path);
        if (false == file.exists()) {
            file.mkdir();
        }
        return path;
    }
    
    public static Config createFromFile(Context context, String filePath){
        File file = new File(filePath);
        
        // Returns null rather than a default Config when the path is not a readable regular file.
        if(false == file.isFile() || false == file.canRead()){
            return null;
        }
        
        Config config = null;
        BufferedReader reader = null;
        try {
          //use buffering, reading one line at a time
          reader = new BufferedReader(new FileReader(file));
          String line = null;
          // Created before the loop so that values from the file replace the constructor defaults,
          // and keys that have no default are added alongside them. If the FileReader cannot be
          // opened, this line never runs and null is returned.
          config = new Config(context); //not declared within while loop
          while ((line = reader.readLine()) != null) {
              // The split is at the first '=', so a value may itself contain '='. A line without
              // '=' or one starting with '=' (position 0) is skipped.
              int position = line.indexOf("=");
              if(position > 0){
                  String key = line.substring(0, position);
                  String val = line.substring(position + 1);
                  // Strips one pair of surrounding quotes, matching the format create writes; for
                  // example, port="6690" stores key "port" with value "6690".
                  if(val.startsWith("\"") && val.endsWith("\"")){
                      val = val.substring(1, val.length() - 1);
                  }
                  config.mConfig.put(key, val);
              }
          }
        }
        catch (IOException e){
        } 
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // An IOException during reading still returns the Config holding the lines read so far.
        return config;
    }

    public boolean create(String path) {
        File file = new File(path);
  
        // Any existing file is removed so the output holds only the current map.
        if (file.exists()) {
           file.delete();
        }
  
        FileWriter writer = null;
        try {
            file.createNewFile();
            writer = new FileWriter(file);
  
            // Lines come out in HashMap iteration order, which is not fixed. Entries with empty
            // values are left out, and reading such a file back gives the same "" from getValue
            // for those keys.
            for (String key : mConfig.keySet()) {
               String value = mConfig.get(key);
               if (value.length() > 0) {
                     writer.write(key + "=\"" + mConfig.get(key) + "\"\n");
               }
            }
            writer.close();
        } catch (IOException e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            // Any I/O failure reports false and may leave a partly written file.
            return false;
        }
  
        return true;
    }
    
    public static int getDefaultPort(){
        return DEFAULT_PORT;
    }
    
    /** 
     * Get the display server information. It might be IP or server ID.
     * 
     */ 
    public String getDisplayServerInfo() {
        String     serverInfo = "";
        
        serverInfo = getServerID();
        if (serverInfo.length() == 0) {
            serverInfo = getServerIP();
            if (getDefaultPort() != getPort()) {
                serverInfo += ":" + getPort();
            }
        }
        
        return serverInfo;
    }
    
    public void setConnectionMode(ConnectionMode mode){
        // Stored as the enum constant's name, for example "LAN", which is the form
        // getConnectionMode parses back.
        mConfig.put(KEY_CONNECTION_MODE, mode.name());
    }
    
    public ConnectionMode getConnectionMode(){
        if(mConfig.containsKey(KEY_CONNECTION_MODE)){
            String code = mConfig.get(KEY_CONNECTION_MODE);
            try {
                // valueOf throws for a name that matches no constant, such as a value edited in a
                // loaded file. The throw is caught, so the method returns UNKNOWN instead.
                ConnectionMode mode = ConnectionMode.valueOf(code);
                return mode;
            } 
            catch (Exception e) {}
        }
        return ConnectionMode.UNKNOWN;
    }
    
    public void setDSID(String dsid){
        mConfig.put(KEY_DS_ID, dsid);
    }
    
    public String getDSID(){
        return getValue(KEY_DS_ID);
    }
    
    public void setClientName(String clientName){
        mConfig.put(KEY_CLIENT_NAME, clientName);
    }
    
    public String getClientName(){
        return getValue(KEY_CLIENT_NAME);
    }
    
    public void setDBLocation(String dbPath){
        String cacheRoot = mRootFilePath;
        // The relative path is joined under mRootFilePath. For example, "CloudStation/db" becomes
        // "<files dir>/CloudStation/db", and that absolute path is what gets stored.
        dbPath = cacheRoot +"/"+dbPath;
        //create db folder if not exist
        File dbFile = new File(dbPath);
        if(false == dbFile.exists() || false == dbFile.isDirectory()){
            // mkdirs creates every missing parent, so a nested database path works on the first
            // run.
            dbFile.mkdirs();
        }
        mConfig.put(KEY_DB_LOCATION, dbPath);
    }
    
    public String getDBLocation(){
        return getValue(KEY_DB_LOCATION);
    }
    
    public void setPort(int port){
        mConfig.put(KEY_PORT, String.valueOf(port));
    }
    
    public int getPort(){
        return getInteger(KEY_PORT);
    }
    
    public void setProtoVersion(int version){
        mConfig.put(KEY_PROTO_VERSION, String.valueOf(version));
    }
    
    public int getProtoVersion(){
        return getInteger(KEY_PROTO_VERSION);
    }
    
    public void setServerIP(String ip){
        mConfig.put(KEY_SERVER_IP, ip);
    }
    
    public String getServerIP(){
        return getValue(KEY_SERVER_IP);
    }
    
    public void setServerID(String serverID){
        mConfig.put(KEY_SERVER_ID, serverID);
    }
    
    public String getServerID(){
        return getValue(KEY_SERVER_ID);
    }
    
    public void setServerName(String serverName){
        mConfig.put(KEY_SERVER_NAME, serverName);
    }
    
    public String getServerName(){
        return getValue(KEY_SERVER_NAME);
    }
    
    public void setSessionID(String session){
        mConfig.put(KEY_SESSION, session);
    }
    
    public String getSessionID(){
        return getValue(KEY_SESSION);
    }

    public void setUserName(String user){
        mConfig.put(KEY_USER, user);
    }
    
    public String getUserName(){
        return getValue(KEY_USER);
    }

    public void setPassword(String passwd){
        mConfig.put(KEY_PASSWORD, passwd);
    }
    
    public String getPassword(){
        return getValue(KEY_PASSWORD);
    }
    
    public void setWatchFolder(String watch){
        File watchFile =new File(watch);
        if (false == watchFile.exists() || false == watchFile.isDirectory()) {
            // The folder is created with all its parents if it is missing. The path is stored as
            // given, not made absolute.
            watchFile.mkdirs();
        }
        
        mConfig.put(KEY_WATCH, watch);
    }
    
    public String getWatchFolder(){
        return getValue(KEY_WATCH);
    }
    
    public void setCacheRoot(String cache_root){
        mConfig.put(KEY_CACHE_ROOT, cache_root);
    }
    
    public String getCacheRoot(){
        return getValue(KEY_CACHE_ROOT);
    }
    
    public void setFileSize(int fileSize){
        mConfig.put(KEY_FILE_SIZE, String.valueOf(fileSize));
    }
    
    public int getFileSize(){
        return getInteger(KEY_FILE_SIZE);
    }

    public void setFolderSize(int size){
        mConfig.put(KEY_FOLDER_SIZE, String.valueOf(size));
    }
    
    public int getFolderSize(){
        return getInteger(KEY_FOLDER_SIZE);
    }

    public void setFormatOnly(boolean enable){
        mConfig.put(KEY_FORMAT_ONLY, String.valueOf(enable));
    }
    
    public boolean getFormatOnly(){
        return getBoolean(KEY_FORMAT_ONLY);
    }
    
    public void setBlackListPath(String blackListPath){
        String cacheRoot = mRootFilePath;
        // The stored value is root + "/" + name, but only the root directory is created here; the
        // blacklist file itself is not created.
        String blacklistPath = cacheRoot +"/"+blackListPath;
        File file = new File(mRootFilePath);
        
        if(false == file.exists() || false == file.isDirectory()){
            //create root folder if not exist
            file.mkdirs();
        }
        mConfig.put(KEY_BLACKLIST_NAME, blacklistPath);
    }
    
    public String getBlackListPath(){
        return getValue(KEY_BLACKLIST_NAME);
    }
    
    private String getValue(String key){
        // A missing key reads as "", so callers test length() rather than null.
        return mConfig.containsKey(key) ? mConfig.get(key) : "";
    }
    
    private int getInteger(String key){
        // A missing key gives 0. A stored value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        return mConfig.containsKey(key) ? Integer.valueOf(mConfig.get(key)) : 0;
    }
    
    private boolean getBoolean(String key){
        // Boolean.valueOf yields true only for "true" in any letter case; every other string, and
        // a missing key, gives false.
        return mConfig.containsKey(key) ? Boolean.valueOf(mConfig.get(key)) : false;
    }
    
    public static void setSavedFileSize(Context context, int savedFileSize) {
        // The preferences file "cloud_station_pref" reuses the map's key names but is a separate
        // store; commit writes synchronously.
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        pref.edit().putInt(KEY_FILE_SIZE, savedFileSize).commit();
    }

    public static int getSavedFileSize(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        // Falls back to FileSize's default entry (10) when nothing was saved.
        return pref.getInt(KEY_FILE_SIZE, FileSize.getDefalutValue());
    }

    public static void setSavedFolderSize(Context context, int savedFolderSize) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        pref.edit().putInt(KEY_FOLDER_SIZE, savedFolderSize).commit();
    }

    public static int getSavedFolderSize(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        // Falls back to FolderSize's default, its last entry (1000).
        return pref.getInt(KEY_FOLDER_SIZE, FolderSize.getDefalutValue());
    }
    
    public static void setSavedWifiOnly(Context context, boolean onlyWifi) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_WIFI_ONLY, onlyWifi).commit();
    }
    
    public static void setSavedFormatOnly(Context context, boolean onlyFormat) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_FORMAT_ONLY, onlyFormat).commit();
    }

    public static boolean getSavedWifiOnly(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        // Wi-Fi-only defaults to true, while format-only defaults to false below.
        return pref.getBoolean(KEY_WIFI_ONLY, true);
    }
    
    public static boolean getSavedFormatOnly(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CLOUD_STATION_PREF, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_FORMAT_ONLY, false);
    }
}
