/*
 * Serves one request per connection: start binds a loopback socket and submits an accept loop to a
 * cached pool of daemon threads, and each accepted socket goes to handle on another pool thread.
 * handle reads the head byte by byte up to the blank line (at most 65536 characters), skips any
 * body by Content-Length and records the hit. It then picks the file by path: spotAnswer for /ad,
 * fixed names for /config and /v2/users/me, and otherwise the decoded path, dropped if it falls
 * outside the canonical ads folder. respond writes the head in ISO-8859-1 with Content-Length and
 * Connection: close, and leaves out the body for HEAD. stop closes the socket, which ends the
 * accept loop, and interrupts the workers; baseUrl needs start to have run first. An error in a
 * request is printed, and that connection is closed.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad service the SDK talks to (ad answers, master config, CDN files, trackers,
 * UID service). It is not that service: it serves fixed answers from a folder on 127.0.0.1 so
 * the SDK's requests can run, and logs every hit to stdout ("adserver: GET /path?query {hdr=v}"),
 * keeping the same lines in memory for hits().
 *
 * The ads folder:
 *   SPOT/ad.xml | ad.json | ad.html   the answer body for ad spot SPOT (first one found)
 *   SPOT/headers.properties           response headers sent with that answer, names exactly as
 *                                     the SDK reads them: Content-Type (default from the body's
 *                                     extension), at (ad type: 5 VAST, 7 native, 10 dynamic),
 *                                     skd (close delay), rwin (reward), X-Jio-FCAP, fcr,
 *                                     X-Jio-CampaignId, X-Jio-AdId, med (mediation), blk (block
 *                                     minutes), X-Jio-PGMExpiry (epoch ms), cls, ae, mim, mid,
 *                                     adseq, strm, im, ls, vce, cid, oia, ao, X-Jio-Data
 *   config.json                       the master config
 *   uid.json                          the UID service's answer
 *   media/..., prism/..., preprodprism/..., mdt/...   files served as they are
 * In text answers "{{BASE}}" becomes baseUrl(), so fixtures work on any port.
 *
 * Endpoints:
 *   GET|POST /ad?adspot=SPOT        SPOT's answer; a spot with no folder or no body answers
 *                                     200 with an empty body (the SDK's "no fill")
 *   GET /config                       config.json
 *   GET /v2/users/me                  uid.json
 *   GET /any/file/under/the/folder    that file, with its Content-Type and Cache-Control
 *                                     max-age=86400; missing under media/, prism/,
 *                                     preprodprism/ or mdt/: 404
 *   anything else (impression, tracking, click, error, beacon): 200, empty body
 *
 * Header names are written as given, since the SDK looks them up case-sensitively; the JDK's
 * com.sun.net.httpserver would rewrite them ("X-jio-fcap"), so this answers on a plain socket.
 */
public final class AdServerStandIn {
    private static final List<String> CDN_FOLDERS = List.of("media", "prism", "preprodprism", "mdt");
    private static final List<String> BODY_FILES = List.of("ad.xml", "ad.json", "ad.html");

    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private File adsDir;

    public synchronized void start(int port, File adsDir) throws IOException {
        this.adsDir = adsDir.getCanonicalFile();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "adserver");
            thread.setDaemon(true);
            return thread;
        });
        ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    workers.execute(() -> handle(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        if (workers != null) workers.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Every hit so far, oldest first, as logged without the "adserver: " prefix. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) return;
            String method = requestLine[0];
            String target = requestLine[1];
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) requestHeaders.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            String length = header(requestHeaders, "Content-Length");
            if (length != null) in.readNBytes(Integer.parseInt(length));
            log(method, target, requestHeaders);

            Map<String, String> responseHeaders = new LinkedHashMap<>();
            int status = 200;
            byte[] body = new byte[0];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            File file = null;
            if (path.equals("/ad")) {
                String spot = queryParam(query < 0 ? "" : target.substring(query + 1), "adspot");
                if (spot != null && spot.matches("[A-Za-z0-9_.-]+")) file = spotAnswer(spot, responseHeaders);
            } else if (path.equals("/config")) {
                file = new File(adsDir, "config.json");
            } else if (path.equals("/v2/users/me")) {
                file = new File(adsDir, "uid.json");
            } else {
                file = new File(adsDir, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
                if (!file.toPath().startsWith(adsDir.toPath())) file = null;
                if (file == null || !file.isFile()) {
                    String folder = path.length() > 1 ? path.substring(1).split("/")[0] : "";
                    if (CDN_FOLDERS.contains(folder)) status = 404;
                    file = null;
                } else {
                    responseHeaders.put("Cache-Control", "max-age=86400");
                }
            }
            if (file != null && file.isFile()) {
                responseHeaders.putIfAbsent("Content-Type", contentType(file.getName()));
                body = Files.readAllBytes(file.toPath());
                if (isText(responseHeaders.get("Content-Type"))) {
                    body = withBase(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
            }
            respond(socket.getOutputStream(), status, responseHeaders, body, !method.equals("HEAD"));
        } catch (IOException | RuntimeException e) {
            System.out.println("adserver: error " + e);
        }
    }

    /** The spot's body file, with its headers.properties put into responseHeaders; null for no fill. */
    private File spotAnswer(String spot, Map<String, String> responseHeaders) throws IOException {
        File spotDir = new File(adsDir, spot);
        for (String name : BODY_FILES) {
            File body = new File(spotDir, name);
            if (body.isFile()) {
                File headersFile = new File(spotDir, "headers.properties");
                if (headersFile.isFile()) {
                    Properties properties = new Properties();
                    try (InputStream headersIn = Files.newInputStream(headersFile.toPath())) {
                        properties.load(headersIn);
                    }
                    for (String headerName : properties.stringPropertyNames()) {
                        responseHeaders.put(headerName, withBase(properties.getProperty(headerName)));
                    }
                }
                return body;
            }
        }
        return null;
    }

    private void log(String method, String target, Map<String, String> requestHeaders) {
        Map<String, String> shown = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            String name = entry.getKey().toLowerCase();
            boolean transport = name.equals("host") || name.equals("connection") || name.equals("accept")
                    || name.equals("accept-encoding") || name.equals("content-length")
                    || (name.equals("user-agent") && entry.getValue().startsWith("Java/"));
            if (!transport) shown.put(entry.getKey(), entry.getValue());
        }
        String line = method + " " + target + (shown.isEmpty() ? "" : " " + shown);
        hits.add(line);
        System.out.println("adserver: " + line);
    }

    private static void respond(OutputStream out, int status, Map<String, String> headers, byte[] body, boolean sendBody)
            throws IOException {
        String reason = status == 200 ? "OK" : "Not Found";
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (sendBody) out.write(body);
        out.flush();
    }

    /** Reads up to the blank line that ends the request head. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && head.length() < 65536) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
        }
        return head.toString().trim();
    }

    private static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }

    private static String queryParam(String query, String name) {
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private String withBase(String text) {
        return text.replace("{{BASE}}", baseUrl());
    }

    private static boolean isText(String contentType) {
        return contentType.startsWith("text/") || contentType.contains("xml") || contentType.contains("json")
                || contentType.contains("javascript");
    }

    private static String contentType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "xml": return "application/xml; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "m3u8": return "application/x-mpegURL";
            case "mp3": return "audio/mpeg";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            default: return "application/octet-stream";
        }
    }

    /** Runs the stand-in by hand: java AdServerStandIn.java [port] [ads folder]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File adsDir = new File(args.length > 1 ? args[1] : "stubs/server/ads");
        AdServerStandIn server = new AdServerStandIn();
        server.start(port, adsDir);
        System.out.println("adserver: serving " + adsDir + " at " + server.baseUrl());
        new CountDownLatch(1).await();
    }
}
