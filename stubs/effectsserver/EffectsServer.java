/*
 * Stand-in for the two remote effects services (not rebuilt): a small HTTP server on 127.0.0.1.
 * Catalogue (RetrofitHelper.baseUrl = base + "/aieffects/"): live-portraits.php and category.php?category=NAME,
 * answered from effects.json, whose "{base}" is replaced by this server's address.
 * Effect API (OfficialRetrofitHelper.baseUrl = base + "/v1/effects/"): POST create -> task id;
 * GET result/{id} -> processing once, then done with a file_link served here. No effect is applied:
 * the result is the input file. Sample media under /media/ are made by ffmpeg on first request.
 * Run: java ... effectsserver.EffectsServer [effects.json]; prints the base URL.
 */
package effectsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class EffectsServer {
    private final HttpServer server;
    private final String json;
    private final File mediaDir;
    /** task id -> {input path, polls so far} */
    private final Map<String, Object[]> tasks = new ConcurrentHashMap<>();
    public final String base;

    public EffectsServer(File effectsJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        json = new String(Files.readAllBytes(effectsJson.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
        mediaDir = Files.createTempDirectory("effects-media").toFile();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static EffectsServer start(String jsonPath) throws IOException {
        return new EffectsServer(new File(jsonPath));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/aieffects/live-portraits.php")) {
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/aieffects/category.php")) {
                category(ex);
            } else if (path.equals("/v1/effects/create") && ex.getRequestMethod().equals("POST")) {
                create(ex);
            } else if (path.startsWith("/v1/effects/result/")) {
                result(ex, path.substring("/v1/effects/result/".length()));
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (path.startsWith("/results/")) {
                Object[] task = tasks.get(path.substring("/results/".length()).replace(".mp4", ""));
                if (task == null) send(ex, 404, "text/plain", "no such result".getBytes());
                else send(ex, 200, "video/mp4", Files.readAllBytes(new File((String) task[0]).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes());
        }
    }

    private void category(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String name = "";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("category=")) name = URLDecoder.decode(kv.substring(9), "UTF-8");
        }
        JsonObject all = new JsonParser().parse(json).getAsJsonObject();
        JsonArray kept = new JsonArray();
        for (JsonElement c : all.getAsJsonArray("data")) {
            if (c.getAsJsonObject().get("type").getAsString().equals(name)) kept.add(c);
        }
        all.add("data", kept);
        all.addProperty("total_categories", kept.size());
        send(ex, 200, "application/json", all.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void create(HttpExchange ex) throws IOException {
        JsonObject body = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String link = body.has("file_link") ? body.get("file_link").getAsString() : "";
        if (link.startsWith("file://")) link = link.substring(7);
        if (link.isEmpty() || !new File(link).isFile()) {
            sendJson(ex, 400, "{\"code\":400,\"msg\":\"file_link not readable\",\"data\":null}");
            return;
        }
        String id = Long.toHexString(System.nanoTime());
        tasks.put(id, new Object[]{link, 0});
        sendJson(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"task_id\":\"" + id + "\"}}");
    }

    /** status 1 = processing, 2 = done. */
    private void result(HttpExchange ex, String id) throws IOException {
        Object[] task = tasks.get(id);
        if (task == null) {
            sendJson(ex, 404, "{\"code\":404,\"msg\":\"task not found\",\"data\":null}");
            return;
        }
        int polls = (Integer) task[1];
        task[1] = polls + 1;
        String data = polls == 0
                ? "{\"status\":1,\"file_link\":\"\",\"file_path\":\"\",\"wait_time\":1}"
                : "{\"status\":2,\"file_link\":\"" + base + "/results/" + id + ".mp4\",\"file_path\":\"results/" + id + ".mp4\"}";
        sendJson(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}");
    }

    /** NAME.mp4: a 2 s test clip; NAME.png: one frame of it. Made once with ffmpeg, colour from the name. */
    private void media(HttpExchange ex, String name) throws Exception {
        File out = new File(mediaDir, name.replaceAll("[^A-Za-z0-9_.]", ""));
        synchronized (this) {
            if (!out.exists()) {
                String hue = String.valueOf(Math.abs(name.replaceAll("\\..*", "").hashCode()) % 360);
                String src = "testsrc2=size=180x320:rate=15:duration=2,hue=h=" + hue;
                ProcessBuilder pb = name.endsWith(".png")
                        ? new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src, "-frames:v", "1", out.getPath())
                        : new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", src, "-f", "lavfi", "-i",
                        "sine=duration=2", "-pix_fmt", "yuv420p", "-shortest", out.getPath());
                pb.inheritIO().start().waitFor();
            }
        }
        if (!out.exists()) send(ex, 404, "text/plain", "no media".getBytes());
        else send(ex, 200, name.endsWith(".png") ? "image/png" : "video/mp4", Files.readAllBytes(out.toPath()));
    }

    private static void sendJson(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        EffectsServer s = start(args.length > 0 ? args[0] : "stubs/effectsserver/effects.json");
        System.out.println(s.base);
    }
}
