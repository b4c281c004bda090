// Stand-in for EvraLin's media API, which this machine cannot reach: it serves only
// POST /api/v1/media/upload, the endpoint ShareReceiverPlugin.uploadSharedFile posts to.
// It answers 401 without a Bearer token, parses the multipart body, saves the file part under the
// folder it is given and answers JSON naming the saved file, its byte count and the call_metadata
// part it received.
//
// Run on its own: java stubs/MediaApiServer.java <port> <folder>   (binds 127.0.0.1)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaApiServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private MediaApiServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Media API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one), saving uploads under folder. */
    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/media/upload", exchange -> {
            try {
                upload(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange, Path folder) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            answer(exchange, 401, "{\"error\":\"Bearer token required\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"multipart/form-data required\"}");
            return;
        }

        // ISO-8859-1 maps each byte to one char and back, so the file part stays byte for byte.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String metadata = null;
        Path saved = null;
        int bytes = 0;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            // Each part's content ends with the CRLF that precedes the next delimiter.
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILENAME.matcher(headers);
            if (fileName.find()) {
                Path base = Paths.get(fileName.group(1)).getFileName();
                saved = folder.resolve(base == null ? "upload.bin" : base.toString());
                byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
                Files.write(saved, data);
                bytes = data.length;
            } else if (name.find() && "call_metadata".equals(name.group(1))) {
                metadata = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (saved == null) {
            answer(exchange, 400, "{\"error\":\"file part required\"}");
            return;
        }
        answer(exchange, 200, "{\"file\":\"" + jsonEscape(saved.getFileName().toString()) + "\",\"bytes\":" + bytes
            + ",\"call_metadata\":" + (metadata == null ? "null" : metadata) + "}");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
