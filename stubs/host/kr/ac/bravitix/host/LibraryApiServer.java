package kr.ac.bravitix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the library's REST API server, which can't be had here: the JDK's HTTP server on
 * 127.0.0.1 at the port the app's URL strings name, answering {"success", "code", "data"} from
 * stubs/api-data.json (users by access token with their unread notices; the beacon table,
 * major -> minor -> [{id, notifyInterval, boundary, messageType}]). The user's token comes in the
 * pyxis-auth-token header.
 * - GET /api/notices/unread-count: data.totalCount; code "success.noRecord" for none; an unknown
 *   token gets success false.
 * - GET /api/beacons: the beacon table.
 * - POST /api/beacons/{id}/notification and /api/beacons/{id}/recommendation: records the
 *   beacon for the user; an unknown beacon gets "success.noRecord".
 */
public final class LibraryApiServer {
    public static final int PORT = 18080;
    private static final Pattern RECOMMEND = Pattern.compile("/api/beacons/(\\d+)/(notification|recommendation)");
    private static LibraryApiServer running;

    private final JSONObject users;
    private final JSONObject beacons;
    /** Access token -> the beacon ids posted for that user, in order. */
    public final Map<String, List<Long>> recommendations = new ConcurrentHashMap<>();

    private LibraryApiServer(String dataFile) throws IOException, ParseException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            JSONObject data = (JSONObject) new JSONParser().parse(reader);
            users = (JSONObject) data.get("users");
            beacons = (JSONObject) data.get("beacons");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the server once for this process, on stubs/api-data.json. */
    public static synchronized LibraryApiServer start() throws IOException, ParseException {
        if (running == null) {
            running = new LibraryApiServer("stubs/api-data.json");
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("pyxis-auth-token");
        JSONObject user = token == null ? null : (JSONObject) users.get(token);
        Matcher recommend = RECOMMEND.matcher(path);
        JSONObject answer;
        if ("GET".equals(method) && path.equals("/api/beacons")) {
            answer = answer(true, "success", beacons);
        } else if ("GET".equals(method) && path.equals("/api/notices/unread-count")) {
            long unread = user == null ? 0 : (Long) user.get("unreadNotices");
            JSONObject data = new JSONObject();
            data.put("totalCount", unread);
            answer = user == null ? answer(false, "error.auth", null) : answer(true, unread == 0 ? "success.noRecord" : "success", data);
        } else if ("POST".equals(method) && recommend.matches()) {
            long beaconId = Long.parseLong(recommend.group(1));
            if (user == null) {
                answer = answer(false, "error.auth", null);
            } else if (!hasBeacon(beaconId)) {
                answer = answer(true, "success.noRecord", null);
            } else {
                recommendations.computeIfAbsent(token, key -> new CopyOnWriteArrayList<>()).add(beaconId);
                answer = answer(true, "success", null);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean hasBeacon(long beaconId) {
        for (Object minors : beacons.values()) {
            for (Object settings : ((JSONObject) minors).values()) {
                for (Object setting : (JSONArray) settings) {
                    if (((Long) ((JSONObject) setting).get("id")) == beaconId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static JSONObject answer(boolean success, String code, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("code", code);
        answer.put("data", data);
        return answer;
    }
}
