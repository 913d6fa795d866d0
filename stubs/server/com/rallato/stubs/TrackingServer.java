/*
 * Stand-in for the GPS fleet-tracking server that the app is a client of, which cannot be had
 * here. A plain HTTP + WebSocket server on 127.0.0.1, built on OkHttp's MockWebServer, that
 * answers only the calls the app makes (APIService/WebService, the Basic-auth PUT of the user,
 * the socket). Its data is kept in memory, loaded at start from a JSON data file
 * (stubs/server/data.json is a sample); nothing is written back.
 *
 * Run: TrackingServer <port> <data file>
 */
package com.rallato.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TrackingServer {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final Pattern ID = Pattern.compile("(.*)/(\\d+)");
    // Lists of the data file; missing ones start empty. "commands" collects the commands sent.
    private static final String[] KINDS = {"devices", "positions", "geofences", "maintenance", "notifications",
            "commandTypes", "events", "trips", "stops", "permissions", "feed", "commands"};
    // Dates that the app may send as epoch milliseconds; they are kept as ISO-8601 text.
    private static final String[] DATES = {"lastUpdate", "fixTime", "deviceTime", "serverTime", "startTime", "endTime"};

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode data;
    private final Set<String> sessions = new HashSet<>();
    private final List<WebSocket> sockets = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private ScheduledExecutorService feed;
    private int fed;

    public TrackingServer(InputStream in) throws IOException {
        data = (ObjectNode) mapper.readTree(in);
        for (String kind : KINDS) {
            if (!data.has(kind)) {
                data.putArray(kind);
            }
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (TrackingServer.this) {
                    try {
                        return answer(request);
                    } catch (IOException | RuntimeException e) {
                        return status(400);
                    }
                }
            }
        });
    }

    // Starts on 127.0.0.1 (port 0: a free one) and returns the base URL, e.g. http://127.0.0.1:8082
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    // Stops the feed, closes the sockets (code 1000; waits up to 0.5 s for clients to answer the
    // close) and the server.
    public void shutdown() throws IOException, InterruptedException {
        synchronized (this) {
            if (feed != null) {
                feed.shutdownNow();
            }
            for (WebSocket socket : sockets) {
                socket.close(1000, null);
            }
            long end = System.currentTimeMillis() + 500;
            while (!sockets.isEmpty() && System.currentTimeMillis() < end) {
                wait(100);
            }
        }
        server.shutdown();
    }

    // A copy of the data as it is now (user, devices, links in "permissions", "commands" sent...).
    public synchronized ObjectNode data() {
        return data.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(new FileInputStream(args[1]));
        System.out.println("Tracking server at " + server.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        long id = 0;
        Matcher matcher = ID.matcher(path);
        if (matcher.matches()) {
            id = Long.parseLong(matcher.group(2));
            path = matcher.group(1) + "/{id}";
        }
        String call = request.getMethod() + " " + path;
        if (call.equals("POST /api/session")) {
            return session(request);
        }
        if (!authorized(request)) {
            return status(401);
        }
        // As the real server: a report is a spreadsheet unless the request accepts JSON.
        if (path.startsWith("/api/reports/") && !String.valueOf(request.getHeader("Accept")).contains("application/json")) {
            // The reply body is just these two fixed bytes, whatever the report or its query, not
            // a whole workbook built from the data as the real server sends, so a client can test
            // the content type but cannot open the file as a spreadsheet.
            return new MockResponse().setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").setBody("PK");
        }
        switch (call) {
            case "GET /api/socket":
                return socket();
            case "GET /api/devices":
                return json(data.get("devices"));
            case "PUT /api/devices/{id}":
                ObjectNode device = update("devices", id, body(request), "status", "positionId", "lastUpdate");
                if (device != null) {
                    broadcast("devices", mapper.createArrayNode().add(device));
                }
                return json(device);
            case "GET /api/positions":
                return json(positions(url.queryParameter("id")));
            case "GET /api/commands/types":
                return json(data.get("commandTypes"));
            case "POST /api/commands/send":
                JsonNode command = body(request);
                ((ArrayNode) data.get("commands")).add(command);
                return json(command);
            case "GET /api/reports/route":
                return json(report(url, "positions", "fixTime"));
            case "GET /api/reports/events":
                return json(report(url, "events", "serverTime"));
            case "GET /api/reports/trips":
                return json(report(url, "trips", "startTime"));
            case "GET /api/reports/stops":
                return json(report(url, "stops", "startTime"));
            case "GET /api/reports/summary":
                return json(summary(url));
            case "GET /api/geofences":
                return json(linked(url, "geofences", "geofenceId"));
            case "POST /api/geofences":
                return json(create("geofences", body(request)));
            case "PUT /api/geofences/{id}":
                return json(update("geofences", id, body(request)));
            case "DELETE /api/geofences/{id}":
                return delete("geofences", "geofenceId", id);
            case "GET /api/maintenance":
                return json(linked(url, "maintenance", "maintenanceId"));
            case "POST /api/maintenance":
                return json(create("maintenance", body(request)));
            case "DELETE /api/maintenance/{id}":
                return delete("maintenance", "maintenanceId", id);
            case "POST /api/permissions":
                JsonNode link = body(request);
                if (indexOf(link) < 0) {
                    ((ArrayNode) data.get("permissions")).add(link);
                }
                return status(204);
            case "DELETE /api/permissions":
                int index = indexOf(body(request));
                if (index >= 0) {
                    ((ArrayNode) data.get("permissions")).remove(index);
                }
                return status(204);
            case "GET /api/notifications":
                return json(data.get("notifications"));
            case "PUT /api/notifications/{id}":
                return json(update("notifications", id, body(request)));
            case "PUT /api/users/{id}":
                return updateUser(id, (ObjectNode) body(request));
            default:
                return status(404);
        }
    }

    // Sign-in with form fields email and password: the user and a session cookie.
    private MockResponse session(RecordedRequest request) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : request.getBody().readUtf8().split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        JsonNode user = data.get("user");
        if (!user.path("email").asText().equals(form.get("email")) || !user.path("password").asText().equals(form.get("password"))) {
            return status(401);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        return json(user()).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    // A session cookie from the sign-in, or Basic credentials of the user.
    private boolean authorized(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";\\s*")) {
                if (part.startsWith("JSESSIONID=") && sessions.contains(part.substring(11))) {
                    return true;
                }
            }
        }
        JsonNode user = data.get("user");
        return Credentials.basic(user.path("email").asText(), user.path("password").asText()).equals(request.getHeader("Authorization"));
    }

    // The user as sent out: without the password.
    private JsonNode user() {
        ObjectNode user = data.get("user").deepCopy();
        return user.without("password");
    }

    // Keeps what is sent; a missing or null password keeps the old one.
    private MockResponse updateUser(long id, ObjectNode body) {
        ObjectNode user = (ObjectNode) data.get("user");
        if (user.path("id").asLong() != id) {
            return status(404);
        }
        JsonNode password = user.get("password");
        user.setAll(body);
        if (!user.path("password").isTextual()) {
            user.set("password", password);
        }
        user.put("id", id);
        return json(user());
    }

    // With an id, that position; else the latest position of each device.
    private ArrayNode positions(String id) {
        ArrayNode found = mapper.createArrayNode();
        if (id != null) {
            JsonNode position = find("positions", Long.parseLong(id));
            if (position != null) {
                found.add(position);
            }
        } else {
            for (JsonNode device : data.get("devices")) {
                JsonNode position = latest(device);
                if (position != null) {
                    found.add(position);
                }
            }
        }
        return found;
    }

    // The device's position named by its positionId, else its last one by fix time.
    private JsonNode latest(JsonNode device) {
        JsonNode latest = null;
        for (JsonNode position : data.get("positions")) {
            if (position.path("deviceId").asLong() == device.path("id").asLong()) {
                if (position.path("id").asLong() == device.path("positionId").asLong()) {
                    return position;
                }
                if (latest == null || time(position, "fixTime").isAfter(time(latest, "fixTime"))) {
                    latest = position;
                }
            }
        }
        return latest;
    }

    // Entries of the devices in deviceId (repeatable) whose time lies in [from, to], by time.
    private ArrayNode report(HttpUrl url, String kind, final String timeKey) {
        List<String> devices = url.queryParameterValues("deviceId");
        Instant from = OffsetDateTime.parse(url.queryParameter("from")).toInstant();
        Instant to = OffsetDateTime.parse(url.queryParameter("to")).toInstant();
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode entry : data.get(kind)) {
            Instant time = time(entry, timeKey);
            if (devices.contains(entry.path("deviceId").asText()) && !time.isBefore(from) && !time.isAfter(to)) {
                found.add(entry);
            }
        }
        found.sort(new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return time(a, timeKey).compareTo(time(b, timeKey));
            }
        });
        return mapper.createArrayNode().addAll(found);
    }

    // Summary of the device's route in the window: speeds in knots, odometer and distance in
    // metres, engine hours in ms, from the positions' attributes totalDistance and hours.
    private ArrayNode summary(HttpUrl url) {
        ArrayNode route = report(url, "positions", "fixTime");
        JsonNode device = find("devices", Long.parseLong(url.queryParameter("deviceId")));
        double speeds = 0;
        double maxSpeed = 0;
        for (JsonNode position : route) {
            speeds += position.path("speed").asDouble();
            maxSpeed = Math.max(maxSpeed, position.path("speed").asDouble());
        }
        JsonNode first = route.path(0).path("attributes");
        JsonNode last = route.path(route.size() - 1).path("attributes");
        ObjectNode summary = mapper.createObjectNode();
        summary.put("deviceId", device.path("id").asLong());
        summary.put("deviceName", device.path("name").asText());
        summary.put("averageSpeed", route.size() == 0 ? 0 : speeds / route.size());
        summary.put("maxSpeed", maxSpeed);
        summary.put("startOdometer", first.path("totalDistance").asDouble());
        summary.put("endOdometer", last.path("totalDistance").asDouble());
        summary.put("distance", last.path("totalDistance").asDouble() - first.path("totalDistance").asDouble());
        summary.put("engineHours", last.path("hours").asLong() - first.path("hours").asLong());
        return mapper.createArrayNode().add(summary);
    }

    // All of a kind, or with ?deviceId= those linked to that device.
    private ArrayNode linked(HttpUrl url, String kind, String key) {
        String device = url.queryParameter("deviceId");
        if (device == null) {
            return (ArrayNode) data.get(kind);
        }
        ArrayNode found = mapper.createArrayNode();
        for (JsonNode link : data.get("permissions")) {
            if (link.path("deviceId").asText().equals(device) && link.has(key)) {
                JsonNode entry = find(kind, link.get(key).asLong());
                if (entry != null) {
                    found.add(entry);
                }
            }
        }
        return found;
    }

    private JsonNode create(String kind, JsonNode body) {
        long id = 0;
        for (JsonNode entry : data.get(kind)) {
            id = Math.max(id, entry.path("id").asLong());
        }
        ObjectNode entry = (ObjectNode) body;
        entry.put("id", id + 1);
        dates(entry);
        ((ArrayNode) data.get(kind)).add(entry);
        return entry;
    }

    // Merges what is sent into the stored entry; the kept fields stay as they were.
    private ObjectNode update(String kind, long id, JsonNode body, String... kept) {
        ArrayNode list = (ArrayNode) data.get(kind);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path("id").asLong() == id) {
                ObjectNode entry = list.get(i).deepCopy();
                entry.setAll((ObjectNode) body);
                for (String key : kept) {
                    entry.set(key, list.get(i).get(key));
                }
                entry.put("id", id);
                dates(entry);
                list.set(i, entry);
                return entry;
            }
        }
        return null;
    }

    // Deletes the entry and its links to devices.
    private MockResponse delete(String kind, String key, long id) {
        JsonNode entry = find(kind, id);
        if (entry == null) {
            return status(404);
        }
        ((ArrayNode) data.get(kind)).remove(indexIn(data.get(kind), entry));
        for (int i = data.get("permissions").size() - 1; i >= 0; i--) {
            if (data.get("permissions").get(i).path(key).asLong(-1) == id) {
                ((ArrayNode) data.get("permissions")).remove(i);
            }
        }
        return status(204);
    }

    // Index of the link with the same fields and values, or -1.
    private int indexOf(JsonNode link) {
        ArrayNode links = (ArrayNode) data.get("permissions");
        for (int i = 0; i < links.size(); i++) {
            boolean same = links.get(i).size() == link.size();
            for (Map.Entry<String, JsonNode> field : link.properties()) {
                same = same && links.get(i).path(field.getKey()).asText().equals(field.getValue().asText());
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    private int indexIn(JsonNode list, JsonNode entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == entry) {
                return i;
            }
        }
        return -1;
    }

    private JsonNode find(String kind, long id) {
        for (JsonNode entry : data.get(kind)) {
            if (entry.path("id").asLong() == id) {
                return entry;
            }
        }
        return null;
    }

    private JsonNode body(RecordedRequest request) throws IOException {
        return mapper.readTree(request.getBody().readUtf8());
    }

    private Instant time(JsonNode entry, String key) {
        return OffsetDateTime.parse(entry.path(key).asText()).toInstant();
    }

    private void dates(ObjectNode entry) {
        for (String key : DATES) {
            if (entry.path(key).isNumber()) {
                entry.put(key, ISO.format(Instant.ofEpochMilli(entry.get(key).asLong()).atOffset(ZoneOffset.UTC)));
            }
        }
    }

    private MockResponse json(JsonNode node) {
        if (node == null) {
            return status(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(node.toString());
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    // The socket: devices and latest positions on open, then device changes and the feed.
    private MockResponse socket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (TrackingServer.this) {
                    sockets.add(webSocket);
                    webSocket.send(frame("devices", data.get("devices")).toString());
                    webSocket.send(frame("positions", positions(null)).toString());
                    startFeed();
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                forget(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }
        });
    }

    private synchronized void forget(WebSocket webSocket) {
        sockets.remove(webSocket);
        notifyAll();
    }

    // A frame in the shape of Model/Update: {"devices":[...]} or {"positions":[...]}.
    private ObjectNode frame(String key, JsonNode list) {
        ObjectNode frame = mapper.createObjectNode();
        frame.set(key, list);
        return frame;
    }

    private void broadcast(String key, JsonNode list) {
        for (WebSocket socket : sockets) {
            socket.send(frame(key, list).toString());
        }
    }

    // Every "feedSeconds" (default 3) the next position of "feed", stamped now, becomes its
    // device's latest and is sent with the device.
    private void startFeed() {
        if (feed != null || data.get("feed").size() == 0) {
            return;
        }
        feed = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "TrackingServer feed");
                thread.setDaemon(true);
                return thread;
            }
        });
        long seconds = data.path("feedSeconds").asLong(3);
        feed.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (TrackingServer.this) {
                    ObjectNode position = data.get("feed").get(fed++ % data.get("feed").size()).deepCopy();
                    position.remove("id");
                    String now = ISO.format(OffsetDateTime.now(ZoneOffset.UTC));
                    position.put("fixTime", now).put("deviceTime", now).put("serverTime", now);
                    create("positions", position);
                    ObjectNode device = (ObjectNode) find("devices", position.path("deviceId").asLong());
                    if (device != null) {
                        device.put("positionId", position.get("id").asLong()).put("lastUpdate", now);
                        broadcast("devices", mapper.createArrayNode().add(device));
                    }
                    broadcast("positions", mapper.createArrayNode().add(position));
                }
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }
}
