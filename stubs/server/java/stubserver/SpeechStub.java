/*
 * Stand-in for the speech token server (api/device/register and api/device/token, a sign-in
 * service) and the speech scoring WebSocket (wss://twcc.eztalking.ai:7788/client/ws/speech).
 * The socket reads prompt, user-id and token from the query; a bad or expired token answers
 * {"status": 9}. Binary frames are 16 kHz 16-bit little-endian PCM; "EOS" ends the take: silence
 * answers {"status": 1}, else {"status": 0, "final": true, "avg_score", "hyp": [...]} with one
 * entry per prompt word, each scored from the loudness of that word's share of the samples.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public final class SpeechStub {

    /** Root-mean-square amplitude below which a take counts as silence. */
    static final double SILENCE_RMS = 200;
    /** Root-mean-square amplitude that scores 100. */
    static final double FULL_RMS = 8000;

    private final long lifetimeSeconds;
    private final Map<String, Long> accessTokens = new HashMap<>(); // token -> expiry millis
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> device
    private final List<String> prompts = new ArrayList<>();

    SpeechStub(long lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /** Lets every speech access token run out now. */
    public synchronized void expireTokens() {
        accessTokens.replaceAll((k, v) -> 0L);
    }

    /** Forgets every refresh token, so a refresh is refused. */
    public synchronized void forgetRefreshTokens() {
        refreshTokens.clear();
    }

    /** The prompts the socket was opened with, in order. */
    public synchronized List<String> prompts() {
        return new ArrayList<>(prompts);
    }

    synchronized MockResponse dispatch(String path, RecordedRequest request) {
        JsonObject in = new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject();
        String device;
        if (path.startsWith("api/device/register")) {
            device = in.get("DeviceSN").getAsString();
        } else if (path.startsWith("api/device/token")) {
            device = refreshTokens.remove(in.get("RefreshToken").getAsString());
            if (device == null) {
                JsonObject r = new JsonObject();
                r.addProperty("message", "invalid refresh token");
                return QuizStub.json(401, r);
            }
        } else {
            return new MockResponse().setResponseCode(404);
        }
        String access = "sa-" + UUID.randomUUID(), refresh = "sr-" + UUID.randomUUID();
        accessTokens.put(access, System.currentTimeMillis() + lifetimeSeconds * 1000);
        refreshTokens.put(refresh, device);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", access);
        r.addProperty("refresh_token", refresh);
        r.addProperty("expires_in", lifetimeSeconds);
        return QuizStub.json(200, r);
    }

    synchronized MockResponse upgrade(HttpUrl url) {
        String prompt = url.queryParameter("prompt") == null ? "" : url.queryParameter("prompt").trim();
        String token = url.queryParameter("token");
        Long expiry = token == null ? null : accessTokens.get(token);
        boolean valid = expiry != null && expiry > System.currentTimeMillis();
        prompts.add(prompt);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private final Buffer audio = new Buffer();

            @Override
            public void onOpen(WebSocket ws, okhttp3.Response response) {
                if (!valid) {
                    ws.send("{\"status\": 9}");
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                audio.write(bytes);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (valid && "EOS".equals(text)) {
                    ws.send(score(prompt, audio.readByteArray()).toString());
                }
            }
        });
    }

    static JsonObject score(String prompt, byte[] pcm) {
        int samples = pcm.length / 2;
        JsonObject r = new JsonObject();
        if (samples == 0 || rms(pcm, 0, samples) < SILENCE_RMS) {
            r.addProperty("status", 1);
            return r;
        }
        String[] words = prompt.isEmpty() ? new String[]{""} : prompt.split(" +");
        JsonArray hyp = new JsonArray();
        double sum = 0;
        for (int i = 0; i < words.length; i++) {
            int from = samples * i / words.length, to = Math.max(from + 1, samples * (i + 1) / words.length);
            double s = Math.min(100, 100 * rms(pcm, from, Math.min(to, samples)) / FULL_RMS);
            sum += s;
            JsonObject w = new JsonObject();
            w.addProperty("input_word", words[i]);
            w.addProperty("avg_score", s);
            hyp.add(w);
        }
        r.addProperty("status", 0);
        r.addProperty("final", true);
        r.addProperty("avg_score", sum / words.length);
        r.add("hyp", hyp);
        return r;
    }

    private static double rms(byte[] pcm, int from, int to) {
        double acc = 0;
        for (int i = from; i < to; i++) {
            short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            acc += (double) v * v;
        }
        return to > from ? Math.sqrt(acc / (to - from)) : 0;
    }
}
