// Stand-in for the survey server the survey library asks (URLBuilder's base URL): HTTPS on 127.0.0.1 with a
// certificate keytool makes into target/ at start. <base>/participant invites a device from the samples below unless
// it opted out; <base>/measure records each measure point (form-encoded POST).
package de.peltezo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SurveyServer {

    public static final String CONTEXT = "/agof-qds/v3";

    /** Samples by app identifier; blocking times in milliseconds (0: a device is asked at every session). */
    private static final String SAMPLES = "{\"eut\": {\"sampleIdentifier\": \"eut-sample-1\", \"isActive\": true,"
            + " \"sampleConfiguration\": {\"surveyURL\": \"https://127.0.0.1/survey/eut-sample-1\","
            + " \"invitationTitle\": \"Ihre Meinung ist gefragt\","
            + " \"invitationText\": \"Nehmen Sie an einer kurzen Umfrage zu dieser App teil?\","
            + " \"participateButtonText\": \"Teilnehmen\", \"doNotParticipateButtonText\": \"Jetzt nicht\","
            + " \"optOutButtonText\": \"Nie teilnehmen\", \"blockingTime\": 0, \"optOutBlockingTime\": 0}}}";

    /** Each measure point received, as its form fields. */
    public static final List<Map<String, String>> measures = Collections.synchronizedList(new ArrayList<>());
    /** The survey invitation ids handed out, in order. */
    public static final List<String> invitations = Collections.synchronizedList(new ArrayList<>());
    /** The query of each participant request. */
    public static final List<String> participantRequests = Collections.synchronizedList(new ArrayList<>());

    private static SSLContext sslContext;
    private final HttpsServer server;

    private SurveyServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts a server on a free port; url() is its base URL. */
    public static SurveyServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(CONTEXT + "/participant", handler(SurveyServer::participant));
        server.createContext(CONTEXT + "/measure", handler(SurveyServer::measure));
        server.start();
        return new SurveyServer(server);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's key and the trust in it, from a keystore keytool makes once per JVM in target/. */
    public static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            File file = new File("target", "survey-server.p12");
            file.getParentFile().mkdirs();
            file.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "survey", "-alias", "survey",
                    "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, "survey".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "survey".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            sslContext = context;
        }
        return sslContext;
    }

    /** Invites a device of an app with a sample unless one of its identifiers opted out. */
    private static String participant(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        participantRequests.add(query);
        Map<String, List<String>> params = parse(query);
        JSONObject sample = new JSONObject(SAMPLES).optJSONObject(first(params, "appIdentifier"));
        List<String> ids = params.getOrDefault("participantIdentifier", Collections.emptyList());
        long optedOut = 0;
        synchronized (measures) {
            for (Map<String, String> m : measures) {
                if ("OPT_OUT".equals(m.get("measureEventType")) && ids.contains(m.get("participantIdentifier"))) {
                    optedOut = Long.parseLong(m.get("dateCreated"));
                }
            }
        }
        JSONObject answer = new JSONObject();
        if (sample == null || ids.isEmpty() || optedOut != 0) {
            return answer.put("doNotAskUntil", optedOut).toString();
        }
        String invitation = first(params, "appIdentifier") + "-" + (invitations.size() + 1);
        invitations.add(invitation);
        long blockingTime = sample.getJSONObject("sampleConfiguration").getLong("blockingTime");
        return answer.put("participant", new JSONObject().put("participantIdentifier", ids.get(0)))
                .put("sample", sample).put("surveyInvitationId", invitation)
                .put("doNotAskUntil", System.currentTimeMillis() + blockingTime).toString();
    }

    private static String measure(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        parse(body).forEach((key, values) -> fields.put(key, values.get(0)));
        measures.add(fields);
        return "";
    }

    private interface Body {
        String make(HttpExchange exchange) throws Exception;
    }

    /** Answers with the body and 200, or 405 when it is null, or 500 when making it threw. */
    private static HttpHandler handler(Body body) {
        return exchange -> {
            int status = 200;
            String text;
            try {
                text = body.make(exchange);
                if (text == null) {
                    status = 405;
                    text = "";
                }
            } catch (Exception e) {
                status = 500;
                text = String.valueOf(e);
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private static Map<String, List<String>> parse(String form) throws Exception {
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? "" : values.get(0);
    }
}
