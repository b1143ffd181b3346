/*
 * Stand-in for the HamiPass open-count service (ews/soap/hami_open.php). It takes the form body
 * data=<HamiOpen>..., checks Sign = md5(SubNo + Salt + "SIGN_SECRET_PLACEHOLDER"), counts the opens
 * of each SubNo and answers a small XML result; a bad sign is refused in the XML.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class HamiStub {

    private final Map<String, Integer> opens = new HashMap<>();

    synchronized MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        if (body.startsWith("data=")) {
            body = body.substring(5);
        }
        String subNo = tag(body, "SubNo"), salt = tag(body, "Salt"), sign = tag(body, "Sign");
        String xml;
        if (subNo.isEmpty() || !md5(subNo + salt + "SIGN_SECRET_PLACEHOLDER").equals(sign)) {
            xml = "<HamiOpenResult><Code>1</Code><Message>bad sign</Message></HamiOpenResult>";
        } else {
            int n = opens.merge(subNo, Math.max(1, parse(tag(body, "OpenCount"))), Integer::sum);
            xml = "<HamiOpenResult><Code>0</Code><SubNo>" + subNo + "</SubNo><OpenCount>" + n
                    + "</OpenCount></HamiOpenResult>";
        }
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(xml);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
