// Stand-in for the YouTube Data API v3 and the update service, which no machine here reaches.
// It answers from a JSON data file that it reads again on every request:
// {"key": ..., "version": ..., "updateUrl": ..., "channels": {ID: subscribers},
//  "videos": {VIDEO ID: [{"channel": ID, "text": ..., "time": "2026-12-17T10:00:00Z"}]}}
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class ApiStandIn {
    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            JSONObject body = new JSONObject();
            try {
                JSONObject d = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
                Map<String, String> query = new HashMap<>();
                for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String path = exchange.getRequestURI().getPath();
                JSONArray items = new JSONArray();
                if (path.startsWith("/v2/")) {
                    body.put("updateUrl", d.get("updateUrl"));
                    body.put("version", d.get("version"));
                } else if (!String.valueOf(d.get("key")).equals(query.get("key"))) {
                    status = 400;
                    body = error(status, "API key not valid. Please pass a valid API key.");
                } else if (path.endsWith("/commentThreads")) {
                    // Ignores part, maxResults and pageToken, and returns every comment newest
                    // first in one response without nextPageToken, where the real API pages
                    // results, 20 per page by default.
                    JSONArray comments = (JSONArray) ((JSONObject) d.get("videos")).get(query.get("videoId"));
                    if (comments == null) {
                        status = 404;
                        body = error(status, "The video identified by the videoId parameter could not be found.");
                    } else {
                        comments.sort((a, b) -> ((String) ((JSONObject) b).get("time")).compareTo((String) ((JSONObject) a).get("time")));
                        for (Object c : comments) {
                            JSONObject comment = (JSONObject) c;
                            JSONObject snippet = new JSONObject();
                            snippet.put("authorChannelUrl", "http://www.youtube.com/channel/" + comment.get("channel"));
                            snippet.put("authorChannelId", object("value", comment.get("channel")));
                            snippet.put("textOriginal", comment.get("text"));
                            snippet.put("publishedAt", comment.get("time"));
                            items.add(object("snippet", object("topLevelComment", object("snippet", snippet))));
                        }
                        body.put("items", items);
                    }
                } else if (path.endsWith("/channels")) {
                    // Looks up a single id only, where the real endpoint also accepts a
                    // comma-separated list of ids.
                    Object subscribers = ((JSONObject) d.get("channels")).get(query.get("id"));
                    if (subscribers != null) {
                        items.add(object("statistics", object("subscriberCount", String.valueOf(subscribers))));
                    }
                    body.put("items", items);
                } else {
                    status = 404;
                    body = error(status, "Not found");
                }
            } catch (Exception e) {
                status = 500;
                body = error(status, String.valueOf(e));
            }
            byte[] out = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(out);
            }
        });
        server.start();
        return server;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    private static JSONObject error(int code, String message) {
        JSONObject error = object("code", code);
        error.put("message", message);
        return object("error", error);
    }

    /** java -cp STAND-IN.jar standin.ApiStandIn PORT DATA.json */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("API stand-in on port " + server.getAddress().getPort() + " with " + args[1]);
    }
}
