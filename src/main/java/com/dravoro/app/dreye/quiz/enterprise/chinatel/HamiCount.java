/*
 * Reports one app open to a remote endpoint. It takes the subscriber number and type from an Auth,
 * stamps the call with the current time, signs number plus time, and posts an XML string in a
 * form-style body. The response body comes back as a string, or null when the Auth has no
 * subscriber number or the request fails. The timestamp is passed to ConstValue.setPostServiceTime
 * before the number is checked, so it is recorded even when nothing is sent.
 */
package com.dravoro.app.dreye.quiz.enterprise.chinatel;

import android.text.TextUtils;

import com.dravoro.app.dreye.quiz.enterprise.ConstValue;
import com.dravoro.app.dreye.quiz.enterprise.TestAPP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HamiCount {

    static String hami_open_url = "https://api.example/ews/soap/hami_open.php";

    public static String hamipassOpenCount(Auth auth) {
        String msisdn;
        String url = hami_open_url.replaceAll(" ", "%20");

        // Local time to the second in the form yyyy-MM-dd HH:mm:ss. The same string goes into both
        // the signature and the Salt element, so both must use this one value.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String salt = formatter.format(curDate);
        ConstValue.setPostServiceTime(salt);

        String msisdnInfo = auth.subNo;
        String subType = auth.subType;

        // TextUtils.isEmpty is true for both null and "", so a missing subNo returns null without
        // making any request.
        if (!TextUtils.isEmpty(msisdnInfo)) {
            msisdn = msisdnInfo;
            String md5Str = ConstValue.md5(msisdn + salt + "SIGN_SECRET_PLACEHOLDER");

            // Values are joined in as plain strings, so a null subType is written as the text
            // null; OpenCount is always 1.
            String reg = "<HamiOpen><SubNo>" + msisdn + "</SubNo><SubType>"+subType+"</SubType><Platform>Android</Platform><AppName>" + TestAPP.getContext().getPackageName() + "</AppName><OpenCount>"+1+"</OpenCount><Salt>" + salt + "</Salt><Sign>" + md5Str + "</Sign></HamiOpen>";

            return postService(url, reg);
        }
        return null;
    }

    /**
     * POSTs the literal prefix data= followed by content, encoded as UTF-8, with a 7000 ms connect
     * timeout, and returns the response body. Any exception is printed and leaves result null;
     * this includes the IOException that getInputStream throws on an error status.
     */
    private static String postService(String url, String content) {
        String result = null;
        try {
            URL reqUrl = new URL(url);
            HttpURLConnection reqConn = (HttpURLConnection) reqUrl.openConnection();
            reqConn.setRequestMethod("POST");
            reqConn.setDoOutput(true);
            reqConn.setConnectTimeout(7000);
            StringBuffer buffer = new StringBuffer("data=");
            buffer.append(content);
            // the streams are closed and the connection let go on the error path too
            try (OutputStream os = reqConn.getOutputStream()) {
                os.write(buffer.toString().getBytes("UTF-8"));
            }
            try (InputStream is = reqConn.getInputStream()) {
                result = inputStream2String(is);
            } finally {
                reqConn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw e;
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies one byte at a time until read returns -1, then decodes the whole buffer with the
     * platform default charset.
     */
    private static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = -1;
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        return baos.toString();
    }
}
