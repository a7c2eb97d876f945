/*
 * Stand-in for the app's backend, which cannot be had: a small in-memory HTTP server on the
 * loopback (127.0.0.1, port 8765 by default) that answers the app's WebService from its own state.
 * Protocol: POST /<action> with the params as a JSON object, the session id in the "Session"
 * header (from the "Authenticate" action) and the language in "Accept-Language". It answers 200
 * with the result as JSON, {"error":{"fault":n}} when the action failed, 403 for an unknown
 * session and 404 for an unknown action. GET /images/<kind>/<id> serves images. JSON names follow
 * the app's AppFieldNamingPolicy (userID, sessionID); dates are milliseconds since 1970. Its course
 * is read from stubs/server/data; accounts and sessions live in memory.
 * Run: java -cp <gson.jar>:<classes> com.zenradex.server.StandInServer [port]
 */
package com.zenradex.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] SERVICES = {"Facebook", "Google"};
    /** An action's answer holding this (base64) is sent as the raw image bytes it holds. */
    static final String BINARY = "binary";

    private final HttpServer http;
    private final File dataDir = new File("stubs/server/data");
    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private int nextAccountId = 1;
    /** The actions of each area beside the accounts and the course, asked in turn. */
    private final List<Actions> areas = new ArrayList<>();
    private final Set<String> withdrawnImages = new HashSet<>();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ProgressActions progress = new ProgressActions(this);
        ChallengeActions challenges = new ChallengeActions(this);
        areas.add(new ProfileActions(this, progress, challenges));
        areas.add(progress);
        areas.add(new PlaygroundActions(this));
        areas.add(new DiscussionActions(this));
        areas.add(new LessonCommentActions(this));
        areas.add(challenges);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, error(0, String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: the image kind/id is no longer served. */
    public void withdrawImage(String kind, int id) {
        withdrawnImages.add(kind + "/" + id);
    }

    /** For tests: whether a device registered this push token. */
    public boolean hasPushToken(String token) {
        for (Session session : sessions.values())
            if (token.equals(session.pushToken))
                return true;
        return false;
    }

    /** For tests: the devices' locations, {latitude, longitude}, of the sessions that sent one. */
    public List<double[]> getDeviceLocations() {
        List<double[]> locations = new ArrayList<>();
        for (Session session : sessions.values())
            if (session.locationDate != 0)
                locations.add(new double[]{session.latitude, session.longitude});
        return locations;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + port + "/");
    }

    /** A failed action: the fault bits the app tests with ServiceError.hasFault. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int fault;

        Fault(int fault) {
            super("fault " + fault);
            this.fault = fault;
        }
    }

    static class Session {
        final String id = UUID.randomUUID().toString();
        Account account;
        String language = "en";
        double latitude;
        double longitude;
        long locationDate;
        String pushToken;
    }

    static class Account {
        int id;
        String name;
        String email;
        String password;
        boolean isActivated = true;
        byte[] avatar;
        final Map<String, String> services = new HashMap<>();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("images/")) {
            serveImage(exchange, path.split("/"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error(0, "POST expected"));
            return;
        }
        JsonObject params = readParams(exchange.getRequestBody());
        Session session;
        if (path.equals("Authenticate")) {
            session = null;
        } else {
            session = sessions.get(exchange.getRequestHeaders().getFirst("Session"));
            if (session == null) {
                send(exchange, 403, error(1, "Unknown session"));
                return;
            }
            String language = exchange.getRequestHeaders().getFirst("Accept-Language");
            if (language != null && !language.isEmpty())
                session.language = language;
        }
        try {
            JsonObject result = run(path, session, params);
            if (result == null)
                send(exchange, 404, error(0, "Unknown action: " + path));
            else if (result.has(BINARY))
                sendImage(exchange, Base64.getDecoder().decode(result.get(BINARY).getAsString()));
            else
                send(exchange, 200, result);
        } catch (Fault fault) {
            send(exchange, 200, error(fault.fault, null));
        }
    }

    /** Runs one action; null when there is no such action. */
    private JsonObject run(String action, Session session, JsonObject params) throws Fault {
        JsonObject result = new JsonObject();
        switch (action) {
            case "Authenticate":
                return authenticate(params);
            case "GetSession":
                result.add("user", userJson(signedIn(session)));
                return result;
            case "AuthenticateExternal":
                Session external = new Session();
                external.account = requireUser(session);
                sessions.put(external.id, external);
                result.addProperty("sessionID", external.id);
                return result;
            case "GetCourse":
                result.add("course", readCourse(session.language));
                return result;
            case "SetDeviceLocation":
                session.latitude = number(params, "latitude");
                session.longitude = number(params, "longitude");
                session.locationDate = (long) number(params, "date");
                return result;
            case "RegisterDevice":
                session.pushToken = string(params, "token");
                return result;
            case "Login":
                Account account = login(string(params, "email"), string(params, "password"));
                if (!account.isActivated)
                    throw new Fault(2);
                return signIn(session, account);
            case "Register":
                return register(session, params);
            case "LoginWithAccessToken":
                return loginWithAccessToken(session, params);
            case "ChangeEmail":
                return changeEmail(session, params);
            case "UpdateProfile":
                updateProfile(signedIn(session), params);
                return result;
            case "Logout":
                session.account = null;
                return result;
            case "ForgotPassword":
                if (findByEmail(string(params, "email")) == null)
                    throw new Fault(4);
                return result;
            case "DisconnectService":
                requireUser(session).services.remove(string(params, "service"));
                return result;
            default:
                for (Actions area : areas) {
                    JsonObject answer = area.run(action, session, params);
                    if (answer != null)
                        return answer;
                }
                return null;
        }
    }

    /** One area's actions: run answers null for an action that is not its own. */
    interface Actions {
        JsonObject run(String action, Session session, JsonObject params) throws Fault;
    }

    private JsonObject authenticate(JsonObject params) throws Fault {
        if (string(params, "clientID") == null || string(params, "clientSecret") == null)
            throw new Fault(1);
        Session session = new Session();
        Session previous = sessions.get(string(params, "sessionID"));
        if (previous != null) {
            session.account = previous.account;
            session.language = previous.language;
            sessions.remove(previous.id);
        }
        sessions.put(session.id, session);
        JsonObject result = new JsonObject();
        result.addProperty("sessionID", session.id);
        return result;
    }

    /** The signed-in account of a session: fault 1 when none. */
    Account signedIn(Session session) throws Fault {
        if (session.account == null)
            throw new Fault(1);
        return session.account;
    }

    /** The signed-in, activated account of a session: fault 1 when none, 2 when not activated. */
    Account requireUser(Session session) throws Fault {
        if (!signedIn(session).isActivated)
            throw new Fault(2);
        return session.account;
    }

    private Account login(String email, String password) throws Fault {
        Account account = findByEmail(email);
        if (account == null || account.password == null || !account.password.equals(password))
            throw new Fault(1);
        return account;
    }

    private JsonObject signIn(Session session, Account account) {
        session.account = account;
        JsonObject result = new JsonObject();
        result.add("user", userJson(account));
        return result;
    }

    private JsonObject register(Session session, JsonObject params) throws Fault {
        String name = string(params, "name");
        String email = string(params, "email");
        String password = string(params, "password");
        int fault = checkEmail(email, null) | checkName(name) | checkPassword(password);
        if (fault != 0)
            throw new Fault(fault);
        Account account = new Account();
        account.id = nextAccountId++;
        account.name = name.trim();
        account.email = email.trim();
        account.password = password;
        accounts.put(account.id, account);
        return signIn(session, account);
    }

    /**
     * Tokens cannot be checked here: an account is found by its service and token. Signed in, the
     * token is linked to the account (fault 128 when another account holds it); signed out, the
     * account holding it signs in, or a new one is made (the service's email is not known here, so
     * it gets a placeholder address).
     */
    private JsonObject loginWithAccessToken(Session session, JsonObject params) throws Fault {
        String service = string(params, "service");
        String token = string(params, "accessToken");
        if (token == null || !(SERVICES[0].equals(service) || SERVICES[1].equals(service)))
            throw new Fault(1);
        Account holder = null;
        for (Account account : accounts.values())
            if (token.equals(account.services.get(service)))
                holder = account;
        Account account = session.account;
        if (account != null) {
            if (holder != null && holder != account)
                throw new Fault(128);
            account.services.put(service, token);
            return signIn(session, account);
        }
        if (holder == null) {
            holder = new Account();
            holder.id = nextAccountId++;
            holder.name = service + " user " + holder.id;
            holder.email = service.toLowerCase() + holder.id + "@social.temp";
            holder.services.put(service, token);
            accounts.put(holder.id, holder);
        }
        return signIn(session, holder);
    }

    private JsonObject changeEmail(Session session, JsonObject params) throws Fault {
        String oldEmail = string(params, "oldEmail");
        Account account = oldEmail != null ? login(oldEmail, string(params, "password")) : session.account;
        if (account == null)
            throw new Fault(1);
        String email = string(params, "email");
        int fault = checkEmail(email, account);
        if (fault != 0)
            throw new Fault(fault);
        // The activation link goes to the new address: the account stays as activated as it was
        account.email = email.trim();
        return signIn(session, account);
    }

    private void updateProfile(Account account, JsonObject params) throws Fault {
        String email = string(params, "email");
        String name = string(params, "name");
        String password = string(params, "password");
        int fault = checkEmail(email, account) | checkName(name) | (password != null ? checkPassword(password) : 0);
        if (fault != 0)
            throw new Fault(fault);
        account.email = email.trim();
        account.name = name.trim();
        if (password != null)
            account.password = password;
    }

    private int checkEmail(String email, Account owner) {
        if (email == null || !EMAIL.matcher(email.trim()).matches())
            return 4;
        Account holder = findByEmail(email);
        return holder != null && holder != owner ? 16 : 0;
    }

    /** The app's InputValidator rules: a name of 1 to 50 characters, a password of 6 or more. */
    private static int checkName(String name) {
        return name == null || name.trim().isEmpty() || name.trim().length() > 50 ? 8 : 0;
    }

    private static int checkPassword(String password) {
        return password == null || password.length() < 6 ? 32 : 0;
    }

    /** For tests only: marks the account of an email activated or not (as opening its activation link would). */
    public void setActivated(String email, boolean activated) {
        findByEmail(email).isActivated = activated;
    }

    Account account(int id) {
        return accounts.get(id);
    }

    Account findByEmail(String email) {
        if (email == null)
            return null;
        for (Account account : accounts.values())
            if (account.email.equalsIgnoreCase(email.trim()))
                return account;
        return null;
    }

    JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        user.addProperty("hasAvatar", account.avatar != null);
        return user;
    }

    /** The course in the session's language, else the English one. */
    JsonElement readCourse(String language) {
        File file = new File(dataDir, "course-" + language + ".json");
        if (!file.isFile())
            file = new File(dataDir, "course-en.json");
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), UTF8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private List<Integer> courseIds() {
        List<Integer> ids = new ArrayList<>();
        File[] files = dataDir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().startsWith("course-"))
                    ids.add(readCourse(file.getName().substring(7, file.getName().length() - 5)).getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    /**
     * images/<kind>/<id>: a file data/images/<kind>/<id>.png when there is one; else an uploaded
     * avatar, or a plain drawn icon for a course (course, course-white); else 404.
     */
    private void serveImage(HttpExchange exchange, String[] path) throws IOException {
        byte[] image = null;
        if (path.length == 3 && path[2].matches("\\d+") && !withdrawnImages.contains(path[1] + "/" + path[2])) {
            int id = Integer.parseInt(path[2]);
            File file = new File(dataDir, "images/" + path[1] + "/" + id + ".png");
            if (file.isFile())
                image = Files.readAllBytes(file.toPath());
            else if (path[1].equals("avatar") && accounts.containsKey(id))
                image = accounts.get(id).avatar;
            else if ((path[1].equals("course") || path[1].equals("course-white")) && courseIds().contains(id))
                image = drawIcon(path[1].equals("course") ? new Color(0x2E7D32) : Color.WHITE);
        }
        if (image == null) {
            send(exchange, 404, error(0, "No image"));
            return;
        }
        sendImage(exchange, image);
    }

    private static void sendImage(HttpExchange exchange, byte[] image) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", image.length > 0 && image[0] == (byte) 0xFF ? "image/jpeg" : "image/png");
        exchange.sendResponseHeaders(200, image.length);
        OutputStream out = exchange.getResponseBody();
        out.write(image);
        out.close();
    }

    private static byte[] drawIcon(Color color) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(color);
        graphics.fillOval(8, 8, 80, 80);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject readParams(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; )
            body.write(buffer, 0, count);
        String text = new String(body.toByteArray(), UTF8).trim();
        if (text.isEmpty())
            return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    static String string(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static double number(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static JsonObject error(int fault, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("fault", fault);
        if (message != null)
            error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
