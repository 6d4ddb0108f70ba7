/*
 * Stand-in for the servers the app talks to, all on this machine: the model file server (http, port
 * 80), the user's HTTPS POST picture server, Telegram's Bot API, Google's sign-in, token endpoint
 * and Gmail API (one https server, port 443, told apart by path), and an FTP server (Apache
 * FtpServer, port 21). stubs/hosts points the app's fixed host names at 127.0.0.1 and the build's
 * trust store holds this server's self-signed certificate. What each request brought is written
 * under the record folder: models.log, post/<file>, telegram.log, token.log, gmail.log, ftp/<path>.
 * Run as a program (arguments: record folder, key store) or through start() in a test.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String FTP_LOGIN = "camsecure";
    public static final String FTP_PASSWORD = "secret";
    /** The two model files and the lengths that CheckModules expects. */
    static final Map<String, Long> MODELS = new HashMap<>();
    static {
        MODELS.put("shape_predictor_5_face_landmarks.dat", 9150489L);
        MODELS.put("dlib_face_recognition_resnet_model_v1.dat", 22466066L);
    }

    private final File records;
    private HttpServer http;
    private HttpsServer https;
    private FtpServer ftp;

    private StubServer(File records) {
        this.records = records;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("stub server: http :80, https :443, ftp :21, records in " + args[0]);
        Thread.currentThread().join();
    }

    /** Starts the three servers; FTP files land in records/ftp, under the home of FTP_LOGIN. */
    public static StubServer start(File records, File keyStore) throws Exception {
        StubServer server = new StubServer(records);
        new File(records, "post").mkdirs();
        new File(records, "ftp").mkdirs();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.http.createContext("/facerecognition/", server::model);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();

        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        server.https.createContext("/", server::https);
        server.https.setExecutor(Executors.newCachedThreadPool());
        server.https.start();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_LOGIN);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(new File(records, "ftp").getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server.ftp = factory.createServer();
        server.ftp.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        ftp.stop();
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void record(String name, String line) throws IOException {
        Files.write(new File(records, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /facerecognition/<name>: zeros of the model's exact length. */
    private void model(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/facerecognition/".length());
        Long length = MODELS.get(name);
        if (length == null) {
            answer(exchange, 404, "text/plain", "no such file");
            return;
        }
        record("models.log", name);
        exchange.sendResponseHeaders(200, length);
        byte[] block = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = length; left > 0; left -= block.length) {
                out.write(block, 0, (int) Math.min(block.length, left));
            }
        }
    }

    private void https(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        Matcher telegram = Pattern.compile("/bot([^/]+)/sendMessage").matcher(path);
        try {
            if (path.equals("/upload")) {
                upload(exchange, body);
            } else if (telegram.matches()) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                // This stub reads only the query string, so a chat_id or text sent in a POST body
                // is logged as null. Telegram's Bot API also takes parameters from the body.
                record("telegram.log", "token=" + telegram.group(1) + " chat_id=" + query.get("chat_id") + " text=" + query.get("text"));
                // The reply holds only message_id, the chat id and the text, while a real Bot API
                // message also carries the date and the sender.
                answer(exchange, 200, "application/json", "{\"ok\":true,\"result\":{\"message_id\":1,\"chat\":{\"id\":"
                        + query.get("chat_id") + "},\"text\":\"" + query.get("text") + "\"}}");
            } else if (path.equals("/o/oauth2/auth")) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                // This stub redirects at once with a random code, checks no client and drops
                // state. Google's sign-in takes the user through its own pages first and sends
                // state back.
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + UUID.randomUUID());
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else if (path.equals("/token")) {
                Map<String, String> values = form(new String(body, StandardCharsets.UTF_8));
                // Any grant type, code or refresh token is accepted, and a new refresh token comes
                // back every time. Google's token endpoint answers invalid grants with an error.
                record("token.log", "grant_type=" + values.get("grant_type"));
                answer(exchange, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID()
                        + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
            } else if (path.equals("/gmail/v1/users/me/messages/send")) {
                gmail(exchange, body);
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The multipart part "picture" is kept under its file name. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("name=\"picture\";\\s*filename=\"([^\"]+)\"").matcher(text);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (!name.find() || start < 0 || end < start) {
            answer(exchange, 400, "text/plain", "no picture");
            return;
        }
        byte[] picture = new byte[end - start - 4];
        System.arraycopy(body, start + 4, picture, 0, picture.length);
        Files.write(new File(new File(records, "post"), new File(name.group(1)).getName()).toPath(), picture);
        answer(exchange, 200, "text/plain", "ok");
    }

    /** Decodes the raw base64url message and records To, Subject and the body. */
    private void gmail(HttpExchange exchange, byte[] body) throws Exception {
        Matcher raw = Pattern.compile("\"raw\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(body, StandardCharsets.UTF_8));
        if (!raw.find()) {
            answer(exchange, 400, "application/json", "{\"error\":\"no raw\"}");
            return;
        }
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw.group(1))));
        record("gmail.log", "to=" + message.getHeader("To", ",") + " subject=" + message.getSubject()
                + " body=" + String.valueOf(message.getContent()).trim());
        // threadId is always 1 and labelIds are missing, unlike the Gmail API's answer.
        answer(exchange, 200, "application/json", "{\"id\":\"" + UUID.randomUUID() + "\",\"threadId\":\"1\"}");
    }
}
