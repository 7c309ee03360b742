/*
 * Keeps the app's configuration and lookup data in static fields shared by the whole process. init
 * stores the context and loads Settings.csv, then MngInfo.csv and UserInfo.csv from the app files
 * directory, and when either of those local reads fails it downloads that file by HTTP or FTP as
 * chosen by the server_mode setting. Each CSV line becomes a key/value pair in one of three maps,
 * which getters expose directly and typed accessors such as getServer read by key. Every reader
 * logs through the stored context, so init must run before any of them. Other screens also park
 * lookup lists, maps and the current command, menu and action type here through plain setters.
 */
package com.valbetor.ht_ydt.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.valbetor.ht_ydt.ListData.Data;
import com.valbetor.ht_ydt.ListData.Item_list;
import com.valbetor.ht_ydt.ListData.Location_list;
import com.valbetor.ht_ydt.ListData.Supplier_list;
import com.valbetor.ht_ydt.R;
import com.valbetor.ht_ydt.lib.common.AsyncFtpClient;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.FileUtil;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {

    /**
     * Relative folder names handed out by getLogPath and getSettingPath; nothing in this class
     * uses them itself.
     */
    private final static String LOG_PATH = "log";

    private final static String SETTING_PATH = "skt";

    /**
     * These CSV names serve both as local file names in the files directory and as file names on
     * the server.
     */
    private final static String MANAGEMENT_INFO = "MngInfo.csv";

    private final static String SETTING_INFO = "Settings.csv";

    private final static String USER_INFO = "UserInfo.csv";

    /**
     * Set only by init; every reader and every download callback calls getString on it, so a
     * reader called before init throws on the null field.
     */
    private static Context context;

    /**
     * Lookup collections filled by other code through the setters; each setter replaces the
     * reference, so a collection obtained earlier from a getter still points at the old object.
     */
    private static ArrayList<Data> data_supplier = new ArrayList<>();
    private static ArrayList<Data> data_part_no = new ArrayList<>();
    private static Map<String, Supplier_list> map_supplier = new HashMap<>();
    private static Map<String, Location_list> map_location = new HashMap<>();
    private static Map<String, Location_list> map_location_ok = new HashMap<>();
    private static Map<String, Location_list> map_location_ng = new HashMap<>();
    private static Map<String, Item_list> map_item = new HashMap<>();

    /**
     * Current command, menu and action type, kept as plain strings for screens to share; nothing
     * in this class parses them.
     */
    private static String CMD;
    private static String MENU;
    private static String ACTION_TYPE;

    /**
     * Pairs parsed from MngInfo.csv, first field of a line mapped to its second field.
     */
    private static Map<String, String> mgmtList = new HashMap<String, String>();

    /**
     * Pairs from Settings.csv; the typed accessors below read keys such as server_mode, server,
     * user, password and path from this map.
     */
    private static Map<String, String> settingList = new HashMap<String, String>();

    /**
     * Pairs from UserInfo.csv.
     */
    private static Map<String, String> usrList = new HashMap<String, String>();

    private static User loginUser;

    private static List<String> list_location = new ArrayList<>();
    private static List<String> list_location_ok = new ArrayList<>();
    private static List<String> list_location_ng = new ArrayList<>();
    private static List<String> list_category = new ArrayList<>();

    public static List<String> getList_category() {
        return list_category;
    }

    public static void setList_category(List<String> list_category) {
        Settings.list_category = list_category;
    }

    /**
     * Replaces mgmtList with the file's pairs and throws IOException when the file cannot be read
     * or no line yields two fields, which init takes as the cue to download. Example: line a,b,c
     * stores a to b and ignores c; line a or a, gives one field because split drops trailing empty
     * strings, so fields[1] throws, the line is logged and not counted.
     */
    public static void readManagementFile(File androidFileDirectory) throws IOException {

        try {
            // Cleared before reading, so a failed read leaves the map empty instead of holding old
            // values.
            mgmtList.clear();
            String csv = FileUtil.readFile(MANAGEMENT_INFO, androidFileDirectory.getAbsolutePath());
            String[] split_csv = csv.split(System.getProperty("line.separator"));
            int i_succ = 0;
            for (String line : split_csv) {
                Log.d(context.getString(R.string.tag), "read line:" + line);
                String[] fields = line.split(",");
                try {
                    mgmtList.put(fields[0], fields[1]);
                    i_succ++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }
            // split drops trailing empty strings, so a file holding only line separators gives
            // length zero, and a file where no line has a second field gives i_succ zero; both
            // count as a bad file.
            if (split_csv.length == 0 || i_succ == 0) {
                throw new IOException("file format error");
            }
        } catch (IOException ex) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
            // Rethrown after logging so init can fall back to a download.
            throw ex;
        }
    }

    /**
     * Unlike the File version, this reader does not clear the map, so it merges into the existing
     * entries. A line with no comma is skipped.
     */
    public static void readManagementFile(DocumentFile androidFileDirectory, ContentResolver resolver) {
        // Open the file
        Log.d(context.getString(R.string.tag), "open file:" + MANAGEMENT_INFO);
        // findFile returns null when the tree has no entry of that name; a missing or unreadable
        // file is only logged and the map is left as it was.
        DocumentFile myFile = androidFileDirectory.findFile(MANAGEMENT_INFO);
        if (myFile != null && myFile.exists() && myFile.canRead()) {
            try {
                String text = FileUtil.readTextFromUri(myFile.getUri(), resolver);
                Log.d(context.getString(R.string.tag), "file content:" + text);
                String[] split_text = text.split(System.getProperty("line.separator"));
                for (String line : split_text) {
                    String[] element = line.split(",");
                    if (element.length < 2) continue;
                    mgmtList.put(element[0], element[1]);
                }
            } catch (IOException ex) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + MANAGEMENT_INFO + "]");
        }
    }

    /**
     * Same parsing as the management reader, but every failure is only logged and never thrown, so
     * init goes on with whatever settingList holds, possibly nothing.
     */
    public static void readSettingFile(File androidFileDirectory) {

        try {
            // Cleared first: when the file is missing, settingList stays empty and getServerMode
            // later returns null in init.
            settingList.clear();
            String csv = FileUtil.readFile(SETTING_INFO, androidFileDirectory.getAbsolutePath());
            String[] split_csv = csv.split(System.getProperty("line.separator"));
            int i_succ = 0;
            for (String line : split_csv) {
                // only the key is logged, the settings hold the server password
                Log.d(context.getString(R.string.tag), "read line:" + line.split(",")[0]);
                String[] fields = line.split(",");
                try {
                    settingList.put(fields[0], fields[1]);
                    i_succ++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }
            if (split_csv.length == 0 || i_succ == 0) {
                throw new IOException("file format error");
            }
        } catch (IOException ex) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
        }
    }

    /**
     * Merges pairs from the document tree into settingList without clearing it, so keys absent
     * from the file keep their old values, and a later line overwrites an earlier one with the
     * same key.
     */
    public static void readSettingFile(DocumentFile androidFileDirectory, ContentResolver resolver) {
        // Open the file
        Log.d(context.getString(R.string.tag), "open file:" + SETTING_INFO);
        DocumentFile myFile = androidFileDirectory.findFile(SETTING_INFO);
        if (myFile != null && myFile.exists() && myFile.canRead()) {
            try {
                String text = FileUtil.readTextFromUri(myFile.getUri(), resolver);
                // Logs only the length, unlike the other document readers, so setting values stay
                // out of the log.
                Log.d(context.getString(R.string.tag), "file content length:" + text.length());
                String[] split_text = text.split(System.getProperty("line.separator"));
                for (String line : split_text) {
                    String[] element = line.split(",");
                    if (element.length < 2) continue;
                    settingList.put(element[0], element[1]);
                }
            } catch (IOException ex) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + SETTING_INFO + "]");
        }
    }

    /**
     * Same contract as readManagementFile(File): clears usrList, fills it from UserInfo.csv and
     * throws when nothing usable was read, letting init download the file instead.
     */
    public static void readUserInfoFile(File androidFileDirectory) throws IOException {

        try {
            usrList.clear();
            String csv = FileUtil.readFile(USER_INFO, androidFileDirectory.getAbsolutePath());
            String[] split_csv = csv.split(System.getProperty("line.separator"));
            int i_succ = 0;
            for (String line : split_csv) {
                Log.d(context.getString(R.string.tag), "read line:" + line);
                String[] fields = line.split(",");
                try {
                    usrList.put(fields[0], fields[1]);
                    i_succ++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }
            if (split_csv.length == 0 || i_succ == 0) {
                throw new IOException("file format error");
            }
        } catch (IOException ex) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Merges UserInfo.csv from a document tree into usrList without clearing it; lines with fewer
     * than two fields are skipped and read errors are only logged.
     */
    public static void readUserInfoFile(DocumentFile androidFileDirectory, ContentResolver resolver) {
        Log.d(context.getString(R.string.tag), "open file:" + USER_INFO);
        DocumentFile myFile = androidFileDirectory.findFile(USER_INFO);
        if (myFile != null && myFile.exists() && myFile.canRead()) {
            try {
                String text = FileUtil.readTextFromUri(myFile.getUri(), resolver);
                Log.d(context.getString(R.string.tag), "file content:" + text);
                String[] split_text = text.split(System.getProperty("line.separator"));
                for (String line : split_text) {
                    String[] element = line.split(",");
                    if (element.length < 2) continue;
                    usrList.put(element[0], element[1]);
                }
            } catch (IOException ex) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + ex.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + USER_INFO + "]");
        }
    }

    /**
     * Adopts the caller's map as settingList, so later changes to that map change the settings
     * too.
     */
    public static void updateSettingsFile(Map<String, String> setting, String path) {
        // The map is adopted before the write, so even when writing fails the in-memory settings
        // already hold the new values.
        settingList = setting;
        Log.d(context.getString(R.string.tag), "write settings file...");
        try {
            // Utils.mapToCsv builds the text stored as Settings.csv under path; nothing here reads
            // the file back.
            FileUtil.writeFile(SETTING_INFO, path, Utils.mapToCsv(setting));
        } catch (IOException ex) {
            Log.d(context.getString(R.string.tag), "cannot write file, error:" + ex.getMessage());
        }
    }

    /**
     * Settings are read first because both fallback downloads take server_mode, server, user,
     * password and path from settingList. The downloads run asynchronously, so init returns before
     * their callbacks run, and mgmtList or usrList can still be empty right after it.
     */
    public static void init(Context con) {
        context = con;

        // Never throws: a missing Settings.csv only leaves settingList empty.
        readSettingFile(context.getFilesDir());
        // Local target for FTP downloads: files directory D gives D/MngInfo.csv and
        // D/UserInfo.csv.
        final String device_path = context.getFilesDir().getAbsolutePath();
        try {
            readManagementFile(context.getFilesDir());
        } catch (Exception e) {
            // local file missing or invalid: download it from the server
            try {
                // With no server_mode read, getServerMode returns null, this call throws and the
                // outer catch logs the failed download; any value other than http, in any letter
                // case, selects FTP.
                if (getServerMode().equalsIgnoreCase("http")) {
                    // The URL is built as server/path/file, so server S and path P request
                    // S/P/MngInfo.csv.
                    new AsyncHttpClient(context, getServer() + "/" + getPath() + "/" + getManagementInfo(), "") {
                        @Override
                        public void onFinished(String result, int status) {
                            Log.d(context.getString(R.string.tag), "response: " + result);
                            Log.d(context.getString(R.string.tag), "write management info file...");
                            // Only a found file is written; an error reply leaves the local file
                            // as it was.
                            if (status != 200) return;
                            try {
                                // As in the FTP branch, the file is read back, so mgmtList holds
                                // the fetched values at once.
                                FileUtil.writeFile(MANAGEMENT_INFO, context.getFilesDir().getAbsolutePath(), result);
                                readManagementFile(context.getFilesDir());
                            } catch (IOException ex) {
                                Log.d(context.getString(R.string.tag), "cannot write file, error:" + ex.getMessage());
                            }
                        }
                    }.execute();
                } else {
                    // Arguments are server, user, password, the download command, the local target
                    // and the remote source path/MngInfo.csv. The listener re-reads the local file
                    // whatever result holds, so a failed download shows up as a logged read error.
                    new AsyncFtpClient(new AsyncFtpClient.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            try {
                                readManagementFile(context.getFilesDir());
                            } catch (IOException e) {
                                Log.d(context.getString(R.string.tag), "read Manager file error");
                            }
                        }
                    }).execute(getServer(), getUser(), getPassword(), "download",
                            device_path + "/" + MANAGEMENT_INFO, settingList.get("path") + "/" + MANAGEMENT_INFO);
                }
            } catch (Exception nex) {
                Log.d(context.getString(R.string.tag), "download file failed");
            }
        }
        // Runs whether or not the management download was started, so both downloads can be in
        // flight at once.
        try {
            readUserInfoFile(context.getFilesDir());
        } catch (Exception e) {
            try {
                if (getServerMode().equalsIgnoreCase("http")) {
                    new AsyncHttpClient(context, getServer() + "/" + getPath() + "/" + getUserInfo(), "") {
                        @Override
                        public void onFinished(String result, int status) {
                            Log.d(context.getString(R.string.tag), "response: " + result);
                            Log.d(context.getString(R.string.tag), "write user info file...");
                            if (status != 200) return;
                            try {
                                // Unlike the management branch, the fetched file is only written,
                                // not read back; readUserInfoFile has already cleared usrList, so
                                // it stays empty until the file is read again.
                                FileUtil.writeFile(USER_INFO, context.getFilesDir().getAbsolutePath(), result);
                            } catch (IOException ex) {
                                Log.d(context.getString(R.string.tag), "cannot write file, error:" + ex.getMessage());
                            }
                        }
                    }.execute();
                } else {
                    new AsyncFtpClient(new AsyncFtpClient.TaskListener() {
                        @Override
                        public void onFinished(String result) {
                            try {
                                // The toast asking for a restart shows whatever result holds,
                                // before the local file is re-read.
                                Toast.makeText(context, "Config files updated. Restart required!", Toast.LENGTH_LONG).show();
                                readUserInfoFile(context.getFilesDir());
                            } catch (IOException e) {
                                Log.d(context.getString(R.string.tag), "read User info file error");
                            }
                        }
                    }).execute(getServer(), getUser(), getPassword(), "download",
                            device_path + "/" + USER_INFO, settingList.get("path") + "/" + USER_INFO);
                }
            } catch (Exception nex) {
                Log.d(context.getString(R.string.tag), "download file failed");
            }
        }
    }

    /**
     * The location list getters and setters hand out and replace the shared references; callers
     * change shared state by mutating what they receive.
     */
    public static List<String> getList_location_ok() {
        return list_location_ok;
    }

    public static void setList_location_ok(List<String> list_location_ok) {
        Settings.list_location_ok = list_location_ok;
    }

    public static List<String> getList_location() {
        return list_location;
    }

    public static void setList_location(List<String> list_location) {
        Settings.list_location = list_location;
    }

    public static Map<String, Location_list> getMap_location() {
        return map_location;
    }

    public static void setMap_location(Map<String, Location_list> map_location) {
        Settings.map_location = map_location;
    }

    public static List<String> getList_location_ng() {
        return list_location_ng;
    }

    public static void setList_location_ng(List<String> list_location_ng) {
        Settings.list_location_ng = list_location_ng;
    }

    public static Map<String, Supplier_list> getMap_supplier() {
        return map_supplier;
    }

    public static void setMap_supplier(Map<String, Supplier_list> map_supplier) {
        Settings.map_supplier = map_supplier;
    }

    public static Map<String, Location_list> getMap_location_ok() {
        return map_location_ok;
    }

    public static void setMap_location_ok(Map<String, Location_list> map_location_ok) {
        Settings.map_location_ok = map_location_ok;
    }

    public static Map<String, Location_list> getMap_location_ng() {
        return map_location_ng;
    }

    public static void setMap_location_ng(Map<String, Location_list> map_location_ng) {
        Settings.map_location_ng = map_location_ng;
    }

    public static Map<String, Item_list> getMap_item() {
        return map_item;
    }

    public static void setMap_item(Map<String, Item_list> map_item) {
        Settings.map_item = map_item;
    }

    public static String getCMD() {
        return CMD;
    }

    public static void setCMD(String cmd) {
        CMD = cmd;
    }

    public static String getMENU() {
        return MENU;
    }

    public static void setMENU(String menu) {
        MENU = menu;
    }

    public static String getActionType() {
        return ACTION_TYPE;
    }

    public static void setActionType(String action_type) {
        ACTION_TYPE = action_type;
    }

    /**
     * Returns the live map, so changes made by a caller are seen by every other user of mgmtList.
     */
    public static Map<String, String> getMgmtList() {
        return mgmtList;
    }

    public static Map<String, String> getSettingList() {
        return settingList;
    }

    public static void setSettingList(Map<String, String> settingList) {
        Settings.settingList = settingList;
    }

    public static Map<String, String> getUsrList() {
        return usrList;
    }

    public static User getLoginUser() {
        return loginUser;
    }

    public static void setLoginUser(User loginUser) {
        Settings.loginUser = loginUser;
    }

    /**
     * Typed accessors read or write one key in settingList and return null when the key is absent;
     * the setters change memory only, and updateSettingsFile is what writes Settings.csv.
     */
    public static String getDeviceNo() {
        return settingList.get("device_no");
    }

    public static void setDeviceNo(String device_no) {
        settingList.put("device_no", device_no);
    }

    public static String getSettingPath() {
        return SETTING_PATH;
    }

    public static String getLogPath() {
        return LOG_PATH;
    }

    public static String getServerMode() {
        return settingList.get("server_mode");
    }

    public static void setServerMode(String mode) {
        settingList.put("server_mode", mode);
    }

    public static String getServer() {
        return settingList.get("server");
    }

    public static void setServer(String server) {
        settingList.put("server", server);
    }

    public static String getUser() {
        return settingList.get("user");
    }

    public static void setUser(String user) {
        settingList.put("user", user);
    }

    public static String getPassword() {
        return settingList.get("password");
    }

    public static void setPassword(String password) {
        settingList.put("password", password);
    }

    public static String getPath() {
        return settingList.get("path");
    }

    public static void setPath(String path) {
        settingList.put("path", path);
    }

    public static String getManagementInfo() {
        return MANAGEMENT_INFO;
    }

    public static String getSettingInfo() {
        return SETTING_INFO;
    }

    public static String getUserInfo() {
        return USER_INFO;
    }

    public static String getPrinter() {
        return settingList.get("printer");
    }

    public static String getFactory() {
        return settingList.get("factory");
    }

    public static void setPrinter(String printer) {
        settingList.put("printer", printer);
    }

    public static ArrayList<Data> getData_supplier() {
        return data_supplier;
    }

    public static void setData_supplier(ArrayList<Data> data_supplier) {
        Settings.data_supplier = data_supplier;
    }

    public static ArrayList<Data> getData_part_no() {
        return data_part_no;
    }

    public static void setData_part_no(ArrayList<Data> data_part_no) {
        Settings.data_part_no = data_part_no;
    }

    /**
     * Deletes the three CSV files in path; a missing file is skipped and a failed delete is only
     * logged, while the in-memory maps are left untouched.
     */
    public static void removeAllFile(File path) {
        String[] file_name = {USER_INFO, MANAGEMENT_INFO, SETTING_INFO};
        for (String name : file_name) {
            File file = new File(path, name);
            if (file.exists()) {
                boolean del = file.delete();
                if (del) {
                    Log.i("SKT", "file removed :" + name);
                } else {
                    Log.i("SKT", "remove failed :" + name);
                }
            }
        }
    }

    /**
     * Keeps Settings.csv, so the next init still has the server details it needs to download the
     * other two files again.
     */
    public static void removeAllFileExceptSettings(File path) {
        String[] file_name = {USER_INFO, MANAGEMENT_INFO};
        for (String name : file_name) {
            File file = new File(path, name);
            if (file.exists()) {
                boolean del = file.delete();
                if (del) {
                    Log.i("SKT", "file removed :" + name);
                } else {
                    Log.i("SKT", "remove failed :" + name);
                }
            }
        }
    }

}
