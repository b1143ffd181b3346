/*
 * Holds process-wide app state and helpers in static members. Mode, type, level, tag and server
 * values are written by setters and read back by getters anywhere in the app, so the last caller
 * to set a value wins for every reader. Some values are kept in persistent storage instead,
 * through SPUtils or named SharedPreferences files: the base URL, the post-service time, HamiPass
 * cache IDs and check results. The rest are standalone utilities: copying bundled assets to disk,
 * MD5 hex digests, network and version checks, and a device identifier built from a chain of
 * fallbacks.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.blankj.utilcode.util.SPUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import readspeaker.vtapi.VTReadSpeaker;

public class ConstValue {

    public static final int NOT_ENTERPRISE_EXAM = 0;
    public static final int IS_ENTERPRISE_EXAM = 1;
    /**
     * Starts as NOT_ENTERPRISE_EXAM (0), and only setEnterpriseExam changes it.
     */
    private static int mEnterpriseExam = NOT_ENTERPRISE_EXAM;

    public static final String KEY_ACCESS_TOKEN = "USER_TOKEN";
    public static final String KEY_REFRESH_TOKEN = "USER_REFRESH_TOKEN";
    public static final String KEY_USER_NAME = "USER_NAME";
    public static final String KEY_USER_PW = "USER_PW";
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_COMPANY_ID = "COMPANY_ID";
    public static final String KEY_COMPANY_NAME = "COMPANY_NAME";
    public static final String KEY_COMPANY_CODE = "COMPANY_CODE";
    public static final String KEY_USER_LOGIN_IN_TIME = "KEY_USER_LOGIN_IN_TIME";
    public static final String KEY_SERVER = "KEY_SERVER";
    public static final String KEY_USER_NET_ERROR_TIME = "KEY_USER_NET_ERROR_TIME";

    /**
     * Mutable default token; setTokenDefault replaces it for every later reader.
     */
    public static  String TOKEN_DEFAULT = "";
    public static  void setTokenDefault(String token){
        TOKEN_DEFAULT = token;
    }

    /**
     * Relative paths with no leading slash, so they need a base that ends in '/', which is the
     * form setBaseUrl stores.
     */
    public static final String URL_CURVE = "api/v1/exercise/curve_fit/curve_type/6/user/";
    public static final String NEW_WORD_URL = "api/v1/dictionary/word_note/user/";
    /**
     * Each of these three ends in "w=" so the word can be appended raw. DictContent loads
     * SEARCH_URL and matches the other two as prefixes of clicked links.
     */
    public static final String SEARCH_URL = "https://dicts.example/dict_new/dict_mobile_quiz.php?addnote=1&w=";
    public static final String RELATED_TEST_URL = "https://dicts.example/quiz/practice?w=";
    public static final String ADD_NOTE_URL = "https://dicts.example/quiz/addnote?w=";


    /**
     * Mutable default server, initially the same address as SERVER_PROD; setServerDefault replaces
     * it and leaves mBaseUrl untouched.
     */
    public static  String SERVER_DEFAULT = "https://quiz.example/";
    public static  void setServerDefault(String url){
        SERVER_DEFAULT = url;
    }

    /**
     * These mode and category codes are plain non-final ints. QUESTIONS_BROWSE_MODE (4) shares its
     * value with QUESTIONS_COMMON_SPEAK, so a bare 4 only means something next to the field it
     * came from.
     */
    public static int QUESTIONS_BROWSE_MODE = 4;
    public static int QUESTIONS_TEST_COUNT = 1;
    public static int QUESTIONS_TEST_ITEM = 0;
    public static int QUESTIONS_TEST_OFFSET = 0;
    public static int QUESTIONS_TEST_SORT = 0;
    public static int QUESTIONS_BROWSE_SORT = 1;
    public static int QUESTIONS_MODE = 1;
    public static int QUESTIONS_COMMON_LISTEN = 1;
    public static int QUESTIONS_COMMON_GRAMMAR = 2;
    public static int QUESTIONS_COMMON_COMPREHENSION = 3;
    public static int QUESTIONS_COMMON_SPEAK = 4;
    /**
     * RELATED_TEST_MODE and USER_QUESTIONS both hold 5, so comparing a stored mode against either
     * one matches both.
     */
    public static int RELATED_TEST_MODE = 5;
    public static int USER_QUESTIONS = 5;
    public static int WRONG_QUESTIONS = 6;
    public static int AI_QUESTIONS = 7;
    public static int LEVEL_TAG_MODE = 8;
    public static int SPECIAL_HOT_TAG_MODE = 9;

    public static int USER_NO_SEX = 0;
    public static int USER_MALE = 1;
    public static int USER_FEMALE = 2;

    /**
     * Answer states 1 to 3; a question not yet answered is 3, not 0.
     */
    public static int STATUS_CORRECT = 1;
    public static int STATUS_WRONG = 2;
    public static int STATUS_NOT_DONE = 3;

    /**
     * Base page size of 10; setQuestionBrowseCount starts its search here.
     */
    private static int QUESTIONS_BROWSE_COUNT = 10;

    public final static int SERVER_FORMAL = 0;
    public final static int SERVER_BETA = 1;

    public final static String SERVER_PROD = "https://quiz.example/";
    /**
     * Unlike SERVER_PROD, this address has no trailing slash.
     */
    public final static String SERVER_SPEECH = "https://aiinfo.cc";
    public static String mSpeechToken = "";
    /**
     * Starts at SERVER_PROD, which already ends in '/', the same form that setBaseUrl keeps.
     */
    private static String mBaseUrl = SERVER_PROD;

    /**
     * EXAM_MODE, ANALYZE_MODE and EXAM_ANALYZE_MODE are values for mExamMode. The EXAM_TYPE_ codes
     * 1 to 4 go to mExamType, whose initial 0 matches none of them.
     */
    public static int EXAM_MODE = 0;
    public static int EXAM_TYPE_TEST = 1;
    public static int EXAM_TYPE_LISTEN = 2;
    public static int EXAM_TYPE_READING = 3;
    public static int EXAM_TYPE_TEN_MIN = 4;
    public static int ANALYZE_MODE = 2;
    public static int EXAM_ANALYZE_MODE = 3;
    private static int mExamMode = EXAM_MODE;
    private static int mExamType = 0;

    public static final int EXERCISE_TYPE_LISTEN = 1;
    public static final int EXERCISE_TYPE_LISTEN_TIZU = 2;



    private static int mTagId = 0;
    private static int mLevelId = 0;
    private static int mUserDegree = 0;
    private static String mHotWord = null;
    /**
     * Single shared speech engine reference; it is null until setVTReadSpeaker runs, so callers of
     * getVTReadSpeaker must handle null.
     */
    private static VTReadSpeaker mVTReadSpeaker = null;

    public static VTReadSpeaker getVTReadSpeaker() {
        return mVTReadSpeaker;
    }

    public static void setVTReadSpeaker(VTReadSpeaker readSpeaker) {
        mVTReadSpeaker = readSpeaker;
    }

    /**
     * mSpeechToken is also public, so it can be read or written without going through these
     * accessors.
     */
    public static void setSpeechToken(String speechToken) {
        mSpeechToken = speechToken;
    }

    public static String getSpeechToken() {
        return mSpeechToken;
    }

    public static void setBaseUrl(String baseUrl) {
        if(baseUrl.endsWith("/")){
            mBaseUrl = baseUrl;
        }else{
            mBaseUrl = baseUrl + "/";
        }
    }

    public static String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Stores the string under "BaseUrl" exactly as given, without the slash normalization that
     * setBaseUrl applies.
     */
    public static void saveBaseUrl(String str) {
        SPUtils.getInstance().put("BaseUrl",str);
    }

    /**
     * Returns the saved "BaseUrl" entry, or the in-memory mBaseUrl when nothing has been saved.
     */
    public static String readBaseUrl() {
        return SPUtils.getInstance().getString("BaseUrl", mBaseUrl);
    }

    public static void setExamMode(int examMode) {
        mExamMode = examMode;
    }

    public static int getExamMode() {
        return mExamMode;
    }

    public static void setExamType(int examType) {
        mExamType = examType;
    }

    public static int getExamType() {
        return mExamType;
    }

    public static void setLevelId(int levelId) {
        mLevelId = levelId;
    }

    public static int getLevelId() {
        return mLevelId;
    }

    public static void setTagId(int tagId) {
        mTagId = tagId;
    }

    public static int getTagId() {
        return mTagId;
    }

    public static int getUserDegree() {
        return mUserDegree;
    }

    public static void setUserDegree(int uid) {
        mUserDegree = uid;
    }

    public static String getHotWord() {
        return mHotWord;
    }

    /**
     * mHotWord stays null until this is called.
     */
    public static void setHotWord(String word) {
        mHotWord = word;
    }

    public static void setEnterpriseExam(int examType) {
        mEnterpriseExam = examType;
    }

    public static int getEnterpriseExam() {
        return mEnterpriseExam;
    }

    // Grows the page size while the count would leave a single item on the last page
    public static void setQuestionBrowseCount(int count){
        // A count of 1 is handled separately because 1 % n is 1 for every n above 1, so the loop
        // below would never end; this case keeps 10.
        if(count == 1){
            mQuestionBrowseCount = QUESTIONS_BROWSE_COUNT;
        }else{
            mQuestionBrowseCount = QUESTIONS_BROWSE_COUNT;
            // Example: count 21 gives 21 % 10 = 1, so the size grows to 11, where 21 % 11 = 10 and
            // the loop stops at 11. Count 20 gives 0 and keeps 10.
            while (count%mQuestionBrowseCount == 1){
                mQuestionBrowseCount = mQuestionBrowseCount + 1;
            }
        }

    }

    public static int getQuestionsBrowseCount(){
        return mQuestionBrowseCount;
    }

    /**
     * Stays 0 until setQuestionBrowseCount runs, so getQuestionsBrowseCount returns 0 before then.
     */
    private static int mQuestionBrowseCount = 0;


    /**
     * 将assets中的所有文件复制到目录
     */
    public static boolean copyAllAssetsInDir(Context context, String assetsDir, String destDir, boolean isCover) throws IOException {

        String[] fileNames;
        try {
            // A listing failure returns false before anything is created on disk.
            fileNames = context.getAssets().list(assetsDir);
        } catch (IOException e) {
            return false;
        }
        File destDirFile = new File(destDir);
        // Creates the destination tree when it is missing and returns false when it can't be
        // created.
        if ((!destDirFile.exists()) && (!destDirFile.mkdirs())) {
            return false;
        }
        for (int i = 0; i < fileNames.length; i++) {
            try {
                // Names are classified by a dot alone: a name without '.' is treated as a
                // subdirectory and recursed into, and a name with one is copied as a file.
                String fileName = fileNames[i];

                // 如果是目录
                if (!fileName.contains(".")) {

                    // Makes destDir end in '/' before a child name is appended; the change carries
                    // over to later iterations.
                    if (destDir.endsWith("/")) {
                    } else {
                        destDir = destDir + "/";
                    }

                    // An empty assetsDir is the assets root, so no leading slash is added to child
                    // paths. A subdirectory that fails to copy ends the walk with false.
                    if (assetsDir.length() == 0) {
                        if (!copyAllAssetsInDir(context, fileName, destDir + fileName, isCover)) {
                            return false;
                        }
                    } else {
                        if (!copyAllAssetsInDir(context, assetsDir + "/" + fileName, destDir + fileName, isCover)) {
                            return false;
                        }
                    }

                    continue;
                } // 如果是文件
                else {
                    String assetFilePath;

                    // Assets at the root are opened by bare name, and nested ones as "dir/name".
                    if (assetsDir.length() != 0) {
                        assetFilePath = assetsDir + "/" + fileName;
                    } else {
                        assetFilePath = fileName;
                    }
                    if (!destDir.endsWith("/")) {
                        destDir = destDir + "/";
                    }
                    String destFilePath = destDir + fileName;

                    // The walk stops at the first file that fails to copy, and files already
                    // written are left in place.
                    if (!ConstValue.copyAssetsFile(context, assetFilePath, destFilePath, isCover)) {
                        return false;
                    }
                }
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException is caught here. The recursive calls are declared to
                // throw IOException, which would pass up to the caller.
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    public static boolean copyAssetsFile(Context context, String assetsFileSrc, String destFilePathDest, boolean isCover) {

        File file = new File(destFilePathDest);
        File dir = file.getParentFile();
        // The destination's parent directory is created first, and a failure to create it returns
        // false.
        if ((!dir.exists()) && (!dir.mkdirs())) {
            return false;
        }

        // With isCover, an existing file is deleted and rewritten. Without it, the existing file
        // counts as success and nothing is copied.
        if (file.exists()) {
            if (isCover) {
                file.delete();
            } else {
                return true;
            }
        }

        // Both streams are closed on every path, the error path included.
        try (InputStream is = context.getAssets().open(assetsFileSrc);
             OutputStream os = new FileOutputStream(file)) {
            // Copies in 1 KB chunks until read reports the end of the stream with -1.
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

            return true;
        } catch (IOException e) {

            // Deletes the partly written file so that a later call without isCover won't treat it
            // as a finished copy.
            file.delete();

            e.printStackTrace();

            return false;
        }


    }


    public static int getScreenWidth(Context context) {

        // Converts the pixel width to dp, truncates it, then subtracts 35 dp. For example, 1080 px
        // at density 3.0 gives 360 - 35 = 325.
        return (int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density) - 35;

    }


    /**
     * Stored as a string under "PostServicetime"; getPostServiceTime reads it back with no
     * fallback value supplied.
     */
    public static void setPostServiceTime(String time) {
        SPUtils.getInstance().put("PostServicetime",time);
    }

    public static String getPostServiceTime() {
        return SPUtils.getInstance().getString("PostServicetime");
    }


    /**
     * Returns the digest as 32 lowercase hex characters, encoding the string with the platform
     * default charset. Returns "" if MD5 is unavailable.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Pads values below 0x10 so every byte yields two digits; 0x0A becomes "0a" rather
            // than "a".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    // HamiPass
    public static void RemoveHamipassCache(String cacheid){
        SharedPreferences sp = TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass-Cache", Context.MODE_PRIVATE);
        Set<String> cacheList = sp.getStringSet("day", null);
        if(cacheList!=null){
            if(cacheList.remove(cacheid)){
                // The key is cleared and then a new TreeSet copy is written, each with a
                // synchronous commit, so the stored set is replaced by a separate instance holding
                // the reduced contents.
                sp.edit().remove("day").commit();
                Set<String> list = new TreeSet<String>(cacheList);
                sp.edit().putStringSet("day", list).commit();
            }
        }
    }

    /**
     * Returns whichever ID comes first in the returned set's iteration order, or null when the set
     * is missing or empty.
     */
    public static String GetHamipassCache(){
        SharedPreferences sp = TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass-Cache", Context.MODE_PRIVATE);
        Set<String> cacheList = sp.getStringSet("day", null);
        if(cacheList!=null&&cacheList.size()>0){
            return (String) cacheList.toArray()[0];
        }else{
            return null;
        }
    }

    /**
     * Adds an ID to the cached set and creates the set when it is absent; an ID already present
     * leaves the contents unchanged. Writes use apply, so they finish asynchronously.
     */
    public static void SetStartupHamiCache(String id){
        SharedPreferences sp = TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass-Cache", Context.MODE_PRIVATE);
        Set<String> cacheList = sp.getStringSet("day", null);
        Set<String> list = null;
        if(cacheList==null){
            list = new TreeSet<String>();
        }else{
            sp.edit().remove("day").apply();
            list = new TreeSet<String>(cacheList);
        }
        list.add(id);
        sp.edit().putStringSet("day", list).apply();
    }

    /**
     * Returns 1 when the stored "checkTime" equals today's date as formatted here, and 0
     * otherwise. Every call also overwrites "result" with -99, replacing whatever
     * setHamiPassChecked stored.
     */
    public static int getHamiPassChecked(){
        SharedPreferences sp = TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass", Context.MODE_PRIVATE);
        // The format is locale-dependent (date, year, abbreviated month), so a stored checkTime
        // matches only if it was produced in the same format.
        String nowTime = DateUtils.formatDateTime(TestAPP.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        String last = sp.getString("checkTime", "");
        int ret = 0;
        if(last.equals(nowTime)){
            ret = 1;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("result", -99);
        editor.apply();
        return ret;
    }

    /**
     * Does nothing when date equals the stored checkTime. Only a result of 0 records the date; a
     * nonzero result is stored without marking the day as checked. For example, result 0 with
     * today's date in the matching format makes the next getHamiPassChecked return 1.
     */
    public static void setHamiPassChecked(int result, String date){
        SharedPreferences sp = TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass", Context.MODE_PRIVATE);
        if(date.equals(sp.getString("checkTime",""))){
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if(result==0){
            editor.putString("checkTime", date);
        }
        editor.putInt("result", result);
        editor.apply();
    }

    public static void setHamiPassSubNo(String subno){
        SPUtils.getInstance().put("HamiPassSubNo",subno);
    }

    public static String getHamiPassSubNo(){
        return SPUtils.getInstance().getString("HamiPassSubNo");
    }

    /**
     * 判断网络是否可用的方法，需要访问网络权限
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false both when there is no active network and when the active one is reported
        // unavailable.
        boolean netState = false;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null) {
            netState = info.isAvailable();
        }
        return netState;
    }

    /**
     * 获得APP版本
     */
    public static String getAPPVersion(Context context) {
        // Returns "" when the package lookup fails; a null versionName would be appended as the
        // text "null".
        String verString = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verString = verString + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verString;
    }

    /**
     * Returns the first usable identifier from four sources, in order: hardware serial, IMEI,
     * Wi-Fi MAC, Android ID; if none works, it returns "". A stage throws when its value is null,
     * blank, or "unknown" or "null" in any case, or when its system call throws, and that hands
     * control to the next catch.
     */
    public static String getDeviceId(Context activity) {
        try {
            // try the hardware serial
            String _id = Build.SERIAL;
            if(_id!=null && !TextUtils.isEmpty(_id.trim()) && !_id.toLowerCase().equals("unknown") && !_id.toLowerCase().equals("null")) {
                _id.replaceAll(":", "-");
                return _id;
            }else {
                throw new Exception();
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                // try the IMEI
                TelephonyManager mTelManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String _id = mTelManager.getDeviceId();   //IMEI
                if(_id!=null && !TextUtils.isEmpty(_id.trim()) && !_id.toLowerCase().equals("unknown") && !_id.toLowerCase().equals("null")) {
                    _id.replaceAll(":", "-");
                    return _id;
                }else {
                    throw new Exception();
                }
            }catch (Exception e1){
                e1.printStackTrace();
                try {
                    WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                    //wlan0
                    WifiInfo info = manager.getConnectionInfo();
                    String _id = info == null ? null : info.getMacAddress();
                    // a missing address throws here and falls through to the Android ID
                    if (_id.equals("02:00:00:00:00:00")) {
                        _id = getMacAddress();
                    }
                    // Colons become dashes, so "0A:1B:2C:3D:4E:5F" becomes "0A-1B-2C-3D-4E-5F".
                    // This stage applies no blank or "unknown" check.
                    _id = _id.replaceAll(":", "-");
                    return _id;
                }catch (Exception e2){
                    e2.printStackTrace();
                    try{
                        // ANDROID_ID is returned without colon replacement.
                        String _id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(_id!=null && !TextUtils.isEmpty(_id.trim()) && !_id.toLowerCase().equals("unknown") && !_id.toLowerCase().equals("null")) {
                            return _id;
                        }else {
                            throw new Exception();
                        }
                    }catch (Exception e3) {
                        e3.printStackTrace();
                        return "";
                    }
                }
            }
        }
    }

    /**
     * Looks up the interface named wlan0, in any letter case, and formats its hardware address as
     * colon-separated uppercase hex; bytes 0x0A and 0xFF give "0A:FF". Returns "" when the
     * interface list, the interface or its address is unavailable.
     */
    public static String getMacAddress(){
        try{
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface nif: all){
                if(nif.getName().equalsIgnoreCase("wlan0")){
                    byte[] macbit = nif.getHardwareAddress();
                    if(macbit==null){
                        break;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for(byte b: macbit){
                        res1.append(String.format("%02X:",b));
                    }
                    if(res1.length()>0){
                        // Drops the colon that follows the last byte.
                        res1.deleteCharAt(res1.length()-1);
                    }
                    return res1.toString();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
