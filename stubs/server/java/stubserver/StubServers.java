/*
 * Stand-in for the servers the app calls, which cannot be had here (see README): the quiz server,
 * the speech token server, the speech scoring WebSocket and the HamiPass open count. It listens
 * with TLS on 127.0.0.1:443 (equiz.example, quiz.example, speech.example, api.example) and
 * 127.0.0.1:7788 (twcc.eztalking.ai), and with plain HTTP on a port given at start, for a server URL
 * typed into the login form. The JVM reaches the names through
 * -Djdk.net.hosts.file and trusts the certificate made here through javax.net.ssl.trustStore.
 */
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StubServers {

    private static StubServers shared;

    private final long accessTokenSeconds;
    public volatile QuizStub quiz;
    public volatile SpeechStub speech;
    public volatile HamiStub hami;
    private final MockWebServer tls = new MockWebServer();
    private final MockWebServer wss = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();

    private StubServers(long accessTokenSeconds) throws Exception {
        this.accessTokenSeconds = accessTokenSeconds;
        reset();
    }

    /** Drops all state and seeds it again from stub-data.json. */
    public synchronized void reset() throws Exception {
        try (InputStream in = StubServers.class.getResourceAsStream("/stub-data.json")) {
            quiz = new QuizStub(new InputStreamReader(in, StandardCharsets.UTF_8), accessTokenSeconds);
        }
        speech = new SpeechStub(accessTokenSeconds);
        hami = new HamiStub();
    }

    /** Starts the stand-ins once for this JVM; the plain HTTP port is chosen free. */
    public static synchronized StubServers shared() throws Exception {
        if (shared == null) {
            shared = new StubServers(3600);
            shared.start(0);
        }
        return shared;
    }

    /** http://127.0.0.1:port/ : the plain HTTP address for a typed server URL and for HamiPass. */
    public String plainUrl() {
        return "http://127.0.0.1:" + plain.getPort() + "/";
    }

    private void start(int plainPort) throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("equiz.example")
                .addSubjectAlternativeName("quiz.example")
                .addSubjectAlternativeName("speech.example")
                .addSubjectAlternativeName("api.example")
                .addSubjectAlternativeName("twcc.eztalking.ai")
                .addSubjectAlternativeName("localhost")
                .signedBy(root).build();
        HandshakeCertificates server = new HandshakeCertificates.Builder()
                .heldCertificate(cert, root.certificate()).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub-root", root.certificate());
        File store = new File("target/stub-trust.p12");
        store.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "stubpass".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        Dispatcher http = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceFirst("^/", "");
                if (path.startsWith("api/device/")) {
                    return speech.dispatch(path, request);
                }
                if (path.startsWith("ews/soap/hami_open.php")) {
                    return hami.dispatch(request);
                }
                return quiz.dispatch(path, request);
            }
        };
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tls.useHttps(server.sslSocketFactory(), false);
        tls.setDispatcher(http);
        tls.start(local, 443);
        wss.useHttps(server.sslSocketFactory(), false);
        wss.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return speech.upgrade(request.getRequestUrl());
            }
        });
        wss.start(local, 7788);
        plain.setDispatcher(http);
        plain.start(local, plainPort);
    }

    /** Runs the stand-ins until stopped: java stubserver.StubServers [plainPort [accessTokenSeconds]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        StubServers s = new StubServers(lifetime);
        s.start(port);
        System.out.println("stand-ins up: https://equiz.example/, https://speech.example and https://api.example on 127.0.0.1:443, "
                + "wss://twcc.eztalking.ai:7788, plain HTTP on " + s.plainUrl());
        Thread.currentThread().join();
    }
}
