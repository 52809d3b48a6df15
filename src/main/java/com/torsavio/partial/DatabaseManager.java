/*
 * Persists the device list and one SystemInfo record as a single JSON array, in a file plus a copy
 * with .backup appended, and looks devices up by UID and channel. LoadData replaces the inherited
 * _DataList with the file's DeviceInfo entries and routes the entry tagged SystemInfo into the
 * static _SystemInfo. SaveData writes both back, SystemInfo first, to both files. Each load, save,
 * lookup and removal here locks on _DataList, so calls from different threads run one at a time.
 */
package com.torsavio.partial;

import android.util.Log;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.Tools;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资料管理
 */
public class DatabaseManager extends DataManager {
    /**
     * Shared record that LoadData overwrites in place from the tagged entry and SaveData writes as
     * the array's first element.
     */
    public static SystemInfo _SystemInfo = new SystemInfo();

    private DatabaseManager() {
    }

    public static boolean LoadData(String _fn) {
        try {
            synchronized (_DataList) {
                try {
                    loadN++;
                    Log.i("metalog", loadN + "次");//测试用例，无实际作用
                    // The list is emptied before reading, so a failed load leaves it empty instead
                    // of keeping the previous contents.
                    _DataList.clear();
                    byte[] data = Tools.File2Bytes(_fn);
                    JSONArray jsInfos = null;

                    try {
                        if (data != null && data.length > 0) {
                            jsInfos = new JSONArray(new String(data, Charset.defaultCharset()));
                        }
                        else {
                            // Missing or empty data becomes an exception, so it takes the same
                            // backup path as unparsable JSON.
                            throw new java.io.FileNotFoundException(_fn);
                        }
                    }
                    catch (Exception ex) {
                        Tools.Log_2.Print(3, "Load DeviceInfo from Backup : " + _fn);
                        // If the backup is also missing, jsInfos stays null and the method returns
                        // false; if the backup exists but does not parse, the exception reaches
                        // the outer catch and the result is also false.
                        data = Tools.File2Bytes(_fn + ".backup");
                        if (data != null && data.length > 0) {
                            jsInfos = new JSONArray(new String(data, Charset.defaultCharset()));
                        }
                    }
                    if (jsInfos != null) {
                        Tools.Log_2.Print(2, "Try to Load DeviceInfo from : " + _fn);
                        for (int i = 0; i < jsInfos.length(); i++) {
                            try {
                                JSONObject jsInfo = jsInfos.getJSONObject(i);
                                // Entries without DataItemType are treated as devices.
                                String _DataItemType = jsInfo.optString("DataItemType", "");
                                if (_DataItemType.equals("SystemInfo")) {
                                    _SystemInfo.LoadFromJSONObject(jsInfo);
                                }
                                else {
                                    DeviceInfo info = new DeviceInfo(jsInfo);
                                    // Devices with an empty UID are skipped; an entry that fails
                                    // to parse is logged, and the loop continues with the next
                                    // one.
                                    if (info.UID.length() > 0) {
                                        _DataList.add(info);
                                    }
                                }
                            }
                            catch (Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {
                                }.getClass());
                            }
                        }

                        // Success depends only on the array being non-empty, so a file holding
                        // just the SystemInfo entry, or only rejected entries, still returns true.
                        if (jsInfos.length() > 0) {
                            Tools.Log_2.Print(2, "LoadData DeviceInfo to : " + _fn + " Success!");
                            return true;
                        }
                    }
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
                Tools.Log_2.Print(4, "LoadData DeviceInfo to : " + _fn + " fail!");
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return false;
    }
    /**
     * Counts LoadData calls for the log line; it is never reset.
     */
    private static int loadN = 0;

    public static boolean SaveData(String _fn) {
        try {
            synchronized (_DataList) {
                try {
                    JSONArray jsInfos = new JSONArray();
                    {
                        jsInfos.put(_SystemInfo.ToJSONObject());
                    }

                    for (int i = 0; i < _DataList.size(); i++) {
                        AbstractObject.IDataItem item = _DataList.get(i);
                        jsInfos.put(item.ToJSONObject());
                    }

                    // Both files use the platform default charset, which matches the decoding in
                    // LoadData.
                    byte[] data = jsInfos.toString().getBytes(Charset.defaultCharset());
                    // The main file is written first and the backup second, with identical bytes;
                    // if the first write throws, the second is skipped and the backup keeps the
                    // previous contents.
                    Tools.Bytes2File(_fn, data);
                    Tools.Bytes2File(_fn + ".backup", data);

                    Tools.Log_2.Print(0, "Save DeviceInfo to : " + _fn);
                    return true;
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                    Tools.Log_2.Print(4, "Save DeviceInfo to : " + _fn + " fail");
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Runs SaveData on a new thread and returns true at once whatever the outcome, so failures
     * show up only in the log; concurrent saves are serialised by SaveData's lock, but their order
     * is not fixed.
     */
    public static boolean SaveDataAsync(final String _fn) {
        try {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    SaveData(_fn);
                }
            })).start();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return true;
    }

    public static DeviceInfo Get(String _UID, int _ChnNum) {
        try {
            synchronized (_DataList) {
                try {
                    //第一优先获取
                    for (int i = 0; i < _DataList.size(); i++) {
                        DeviceInfo item = (DeviceInfo) _DataList.get(i);
                        if (item != null && item.UID.equals(_UID) && item.ChannelIndex == _ChnNum) {
                            return item;
                        }
                    }
                    //一般情况下获取
                    for (int i = 0; i < _DataList.size(); i++) {
                        DeviceInfo item = (DeviceInfo) _DataList.get(i);
                        if (item != null && item.UID.equals(_UID)) {
                            return item;
                        }
                    }
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    public static DeviceInfo Remove(String _UID, int _ChnNum) {
        try {
            synchronized (_DataList) {
                try {
                    for (int i = 0; i < _DataList.size(); i++) {
                        DeviceInfo item = (DeviceInfo) _DataList.get(i);
                        // A negative channel matches any channel; only the first match is removed,
                        // so dropping every channel of a UID takes repeated calls.
                        if (item != null && item.UID.equals(_UID) && (_ChnNum < 0 || item.ChannelIndex == _ChnNum)) {
                            _DataList.remove(i);
                            return item;
                        }
                    }
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return null;
    }

    public static class SystemInfo extends AbstractObject.IDataItem {
        /**
         * ToJSONObject writes this value into the JSON, and LoadData uses it to tell the system
         * record apart from devices.
         */
        protected String _DataItemType = "SystemInfo";
        public String _Account = "";
        public String _Password = "";
        public String _UDID = "";
        public String _Token = "";
        public String _PrevSelectedDevice = "";
        public String _ServerURL = "www.camera-server.example";
        public String _RemoteDebuggerURL = "debugger.camera-server.example";
        public boolean _IsDebuggerMode = false;
        public boolean _IsAutoLogin = true;
        public int _RemoteDebuggerPort = 1883;
        public JSONObject _ExtObject = null;

        public boolean LoadFromJSONObject(JSONObject item) {
            if (item != null) {
                try {
                    // Each missing key falls back to a default; RemoteDebuggerURL falls back to an
                    // empty string here, not to the field's initial value.
                    _ServerURL = item.optString("ServerURL", "www.camera-server.example");
                    _Account = item.optString("Account", "");
                    _Password = item.optString("Password", "");
                    _Token = item.optString("Token", "");
                    _UDID = item.optString("UDID", "");
                    _PrevSelectedDevice = item.optString("PrevSelectedDevice", "");
                    _IsAutoLogin = item.optBoolean("IsAutoLogin", true);
                    _IsDebuggerMode = item.optBoolean("IsDebuggerMode", false);
                    _RemoteDebuggerURL = item.optString("RemoteDebuggerURL", "");
                    _RemoteDebuggerPort = item.optInt("RemoteDebuggerPort", 1883);
                    _ExtObject = item.optJSONObject("ExtObject");
                    // After a successful load ExtObject is never null, although the field starts
                    // as null until a load runs.
                    if (_ExtObject == null) _ExtObject = new JSONObject();
                    return true;
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                    }.getClass());
                }
            }
            return false;
        }

        public JSONObject ToJSONObject() {
            try {
                JSONObject jsVal = new JSONObject();
                jsVal.put("ServerURL", _ServerURL);
                jsVal.put("Account", _Account);
                jsVal.put("Password", _Password);
                jsVal.put("Token", _Token);
                jsVal.put("UDID", _UDID);
                jsVal.put("DataItemType", _DataItemType);
                jsVal.put("PrevSelectedDevice", _PrevSelectedDevice);
                jsVal.put("IsAutoLogin", _IsAutoLogin);
                jsVal.put("IsDebuggerMode", _IsDebuggerMode);
                jsVal.put("RemoteDebuggerURL", _RemoteDebuggerURL);
                jsVal.put("RemoteDebuggerPort", _RemoteDebuggerPort);
                // A null _ExtObject, as before any load, leaves the key out, because
                // JSONObject.put with a null value removes the mapping.
                jsVal.put("ExtObject", _ExtObject);
                return jsVal;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {

                }.getClass());
            }
            return null;
        }

        public boolean Assign(AbstractObject.IDataItem item) {
            try {
                // Copies only the three debugger fields; any other item type fails the cast, which
                // is logged and gives false.
                SystemInfo systemInfo = (SystemInfo) item;
                _IsDebuggerMode = systemInfo._IsDebuggerMode;
                _RemoteDebuggerURL = systemInfo._RemoteDebuggerURL;
                _RemoteDebuggerPort = systemInfo._RemoteDebuggerPort;
                return true;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            return false;
        }

        public boolean IsEmpty() {
            try {
                return _RemoteDebuggerURL.length() > 0;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            return false;
        }

        @Override
        public boolean Equals(AbstractObject.IDataItem item) {
            return true;
        }
    }
}
