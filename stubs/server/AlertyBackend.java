// Stand-in for the app's backend (one PHP-style server under ws/, wss/ and root *.php, not reachable from here) and
// for the URL shortener the app calls (create.php): a small HTTP server on this machine that keeps accounts,
// companies and short links in memory and computes every answer from that state and the request. The sync and
// registration answers are the app's binary command stream (int32 LE command, int32 LE length, payload).
// Run standalone: java -cp target/classes:<gson jar> server.AlertyBackend [port [company-id pin name]]; tests and the start command use
// shared(), which starts it on a free loopback port and points the app's base URL settings at it.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertyBackend {

    /** Command codes of the binary stream, as GenericCommThread reads them. */
    static final int CMD_USER_SETTINGS = 1, CMD_REGISTRATION_REQUIRED = 6, CMD_REGISTRATION_FAILED = 7,
            CMD_REGISTRATION_OK = 8, CMD_CONTACTS = 29;
    /** Error codes of CMD_REGISTRATION_FAILED. */
    static final int ERROR_UNKNOWN = 1, ERROR_WRONG_PIN = 2;

    public static void main(String[] args) throws IOException {
        AlertyBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 3) backend.addCompany(args[1], args[2], args[3]);
        System.out.println("Backend stand-in on " + backend.url());
    }

    private static AlertyBackend shared;

    /**
     * One per class loader, on a free loopback port. Points the system properties that URIConstantsPS reads once
     * (alerty.server, alerty.shortener) at it, so call it before the app's classes load.
     */
    public static synchronized AlertyBackend shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty("alerty.server", shared.url());
            System.setProperty("alerty.shortener", shared.url());
        }
        return shared;
    }

    public static AlertyBackend start(int port) throws IOException {
        return new AlertyBackend(port);
    }

    // ------------------------------------------------------------------ state

    static class Account {
        int id;
        String login;           // the email of a personal account, "user<id>" for a business one
        String email = "", pass = "", pin = "", fullName = "", phone = "", imei = "";
        Company company;
        int sex, age;
        boolean premium;
        List<Contact> contacts = new ArrayList<>();
        String pendingPhone, pendingCode;
        String battery, active;
        double[] lastPosition;  // latitude, longitude
        long lastSeen;
    }

    /** An alert contact of an account: type 0 personal / 1 company, status, phone and name. */
    static class Contact {
        int type, status;
        String phone, name;
        boolean online, lastPosition;
    }

    public static class Company {
        final String id, pin, name;
        final List<Map<String, Object>> maps = new ArrayList<>();

        Company(String id, String pin, String name) {
            this.id = id;
            this.pin = pin;
            this.name = name;
        }

        /** An indoor map image of the company, its corners and rotation. */
        public synchronized void addMap(int id, String file, String floor, double left, double right, double top, double bottom, double rotation) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("file", file);
            map.put("floor", floor);
            map.put("left", left);
            map.put("right", right);
            map.put("top", top);
            map.put("bottom", bottom);
            map.put("rotation", rotation);
            maps.add(map);
        }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Company> companies = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();   // device id -> push token
    private final Map<String, String> sentCodes = new HashMap<>();    // phone -> last code sent by SMS
    private final List<String> shortLinks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** Adds a company that business devices register with (its id and PIN). */
    public synchronized Company addCompany(String id, String pin, String name) {
        Company company = new Company(id, pin, name);
        companies.put(id, company);
        return company;
    }

    /** The last confirmation code "sent by SMS" to this phone number (the stand-in sends no SMS). */
    public synchronized String sentCode(String phone) {
        return sentCodes.get(phone);
    }

    private Account byImei(String imei) {
        for (Account a : accounts.values()) if (a.imei.equals(imei)) return a;
        return null;
    }

    private Account byEmail(String email) {
        if (email.isEmpty()) return null;
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account byId(String id) {
        try {
            return accounts.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Account newAccount(String imei) {
        Account a = new Account();
        a.id = nextId++;
        a.imei = imei;
        accounts.put(a.id, a);
        return a;
    }

    // ------------------------------------------------------------------ endpoints

    interface Endpoint {
        Reply handle(Map<String, String> params);
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer server;

    private AlertyBackend(int port) throws IOException {
        endpoints.put("/ws/register.php", this::register);
        endpoints.put("/ws/createaccount.php", this::createAccount);
        endpoints.put("/wss/updateuser.php", this::updateUser);
        endpoints.put("/wss/confirmphone.php", this::confirmPhone);
        endpoints.put("/wss/sync_new.php", this::sync);
        endpoints.put("/ws/registertoken.php", this::registerToken);
        endpoints.put("/ws/keepalive.php", this::keepAlive);
        endpoints.put("/wss/maps.php", this::maps);
        endpoints.put("/create.php", this::shorten);
        addContactEndpoints();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** register.php: login with email and PIN (action=login), else business registration with company id and PIN. */
    private Reply register(Map<String, String> p) {
        String imei = p.getOrDefault("imei", "");
        Stream out = new Stream();
        if ("login".equals(p.get("action"))) {
            Account a = byEmail(p.getOrDefault("email", ""));
            String pin = p.getOrDefault("pin", "");
            if (a == null) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(ERROR_UNKNOWN)));
            if (!pin.equals(a.pass) && !pin.equals(a.pin)) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(ERROR_WRONG_PIN)));
            a.imei = imei;
            return Reply.binary(out.add(CMD_REGISTRATION_OK, registered(a)));
        }
        Company company = companies.get(p.getOrDefault("id", ""));
        if (company == null) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(ERROR_UNKNOWN)));
        if (!company.pin.equals(p.get("pin"))) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(ERROR_WRONG_PIN)));
        Account a = byImei(imei);
        if (a == null || a.company != company) {
            if (a != null) a.imei = "";
            a = newAccount(imei);
            a.login = "user" + a.id;
            a.company = company;
        }
        return Reply.binary(out.add(CMD_REGISTRATION_OK, registered(a)));
    }

    /** createaccount.php: "0" new account, "-1" existing account with this password (signed in), "1" failure. */
    private Reply createAccount(Map<String, String> p) {
        String email = p.getOrDefault("email", ""), pass = p.getOrDefault("pass", "");
        if (email.isEmpty() || pass.isEmpty()) return Reply.text("1");
        Account a = byEmail(email);
        if (a != null) {
            if (!a.pass.equals(pass)) return Reply.text("1");
            a.imei = p.getOrDefault("imei", "");
            return Reply.text("-1");
        }
        a = newAccount(p.getOrDefault("imei", ""));
        a.email = email;
        a.login = email;
        a.pass = pass;
        return Reply.text("0");
    }

    /** updateuser.php: stores the fields that came. */
    private Reply updateUser(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        if (p.containsKey("full_name")) a.fullName = p.get("full_name");
        if (p.containsKey("pin")) a.pin = p.get("pin");
        if (p.containsKey("phone_nr")) a.phone = p.get("phone_nr");
        return Reply.text("");
    }

    /**
     * confirmphone.php: without a code it sends a new code for the number ("1": the number belongs to another
     * account, unless force=1); with code and PIN it confirms the number ("1") or not ("0").
     */
    private Reply confirmPhone(Map<String, String> p) {
        Account a = byId(p.get("id"));
        String phone = p.getOrDefault("p", "");
        if (a == null || phone.isEmpty()) return Reply.text("0");
        if (p.containsKey("code")) {
            boolean ok = phone.equals(a.pendingPhone) && p.get("code").equals(a.pendingCode)
                    && (a.pin.isEmpty() || a.pin.equals(p.get("pin")));
            if (!ok) return Reply.text("0");
            for (Account other : accounts.values()) if (phone.equals(other.phone)) other.phone = "";
            a.phone = phone;
            a.pendingPhone = a.pendingCode = null;
            return Reply.text("1");
        }
        for (Account other : accounts.values()) {
            if (other != a && phone.equals(other.phone) && !"1".equals(p.get("force"))) return Reply.text("1");
        }
        a.pendingPhone = phone;
        a.pendingCode = String.format("%04d", random.nextInt(10000));
        sentCodes.put(phone, a.pendingCode);
        System.out.println("[backend] SMS to " + phone + ": code " + a.pendingCode);
        return Reply.text("0");
    }

    /** sync_new.php: stores the device's positions and state, answers with the account's settings and contacts. */
    private Reply sync(Map<String, String> p) {
        Account a = byImei(p.getOrDefault("imei", ""));
        Stream out = new Stream();
        if (a == null) return Reply.binary(out.add(CMD_REGISTRATION_REQUIRED, new Payload()));
        String data = p.get("data");
        if (data != null) {
            String[] records = data.split("\\|");
            String[] last = records[records.length - 1].split(",");
            a.lastPosition = new double[]{Double.parseDouble(last[0]), Double.parseDouble(last[1])};
        }
        a.battery = p.get("battery");
        a.active = p.get("active");
        a.lastSeen = System.currentTimeMillis();
        out.add(CMD_USER_SETTINGS, userSettings(a, "business".equals(p.get("type"))));
        contactStates(a);
        out.add(CMD_CONTACTS, contacts(a));
        return Reply.binary(out);
    }

    private Reply registerToken(Map<String, String> p) {
        pushTokens.put(p.getOrDefault("udid", ""), p.get("token"));
        return Reply.text("");
    }

    /** keepalive.php: GET (id, active) from the service, POST (id, battery, position) on a push. */
    private Reply keepAlive(Map<String, String> p) {
        Account a = byId(p.get("id"));
        if (a == null) return Reply.notFound();
        a.lastSeen = System.currentTimeMillis();
        if (p.containsKey("active")) a.active = p.get("active");
        if (p.containsKey("battery")) a.battery = p.get("battery");
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            a.lastPosition = new double[]{Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude"))};
        }
        return Reply.text("");
    }

    /** maps.php: the indoor maps of the account's company (none for a wrong PIN or a personal account). */
    private Reply maps(Map<String, String> p) {
        Account a = byId(p.get("id"));
        List<Map<String, Object>> maps = new ArrayList<>();
        if (a != null && a.pin.equals(p.getOrDefault("pin", "")) && a.company != null) {
            synchronized (a.company) {
                maps.addAll(a.company.maps);
            }
        }
        return new Reply(200, "application/json", new Gson().toJson(maps).getBytes(StandardCharsets.UTF_8), null);
    }

    /** create.php (the URL shortener): a short link on this server that redirects to the given URL. */
    private Reply shorten(Map<String, String> p) {
        String url = p.getOrDefault("url", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new Reply(400, "text/plain", "Error: Please enter a valid URL to shorten".getBytes(StandardCharsets.UTF_8), null);
        }
        shortLinks.add(url);
        return Reply.text(url() + "/s/" + Integer.toString(shortLinks.size(), 36));
    }

    private Reply followShortLink(String key) {
        int index;
        try {
            index = Integer.parseInt(key, 36) - 1;
        } catch (NumberFormatException e) {
            return Reply.notFound();
        }
        if (index < 0 || index >= shortLinks.size()) return Reply.notFound();
        return new Reply(302, "text/plain", new byte[0], shortLinks.get(index));
    }

    // ------------------------------------------------------------------ contacts, calls, ICE (issue 9)

    /** A video call asked for by one account for the account with the phone: its room and the callee's token. */
    static class Call {
        String room, calleeToken, callerName;
    }

    private final Map<String, Call> pendingCalls = new HashMap<>();      // callee phone -> call
    private final Map<Integer, List<String>> iceNotices = new HashMap<>(); // account id -> phones told
    private final Map<Integer, String> followMe = new HashMap<>();       // account id -> phone followed by
    private int nextRoom = 1;

    private void addContactEndpoints() {
        endpoints.put("/ws/sendinvitation.php", this::sendInvitation);
        endpoints.put("/ws/accept.php", this::accept);
        endpoints.put("/wss/lastposition.php", this::lastPosition);
        endpoints.put("/ws/startdirectcalltwilio.php", this::startDirectCall);
        endpoints.put("/ws/canceldirectcalltokbox.php", this::cancelDirectCall);
        endpoints.put("/ws/icecontact.php", this::iceContact);
        endpoints.put("/ws/followme.php", this::startFollowMe);
    }

    /** An account as if it had signed up on its device with this id and confirmed this phone (which leaves other accounts); its id. */
    public synchronized int addAccount(String imei, String email, String phone) {
        for (Account other : accounts.values()) {
            if (other.imei.equals(imei)) other.imei = "";
            if (other.phone.equals(phone)) other.phone = "";
        }
        Account a = newAccount(imei);
        a.email = email;
        a.login = email;
        a.phone = phone;
        return a.id;
    }

    /** The room of the call waiting for the account with this phone, null when none waits. */
    public synchronized String pendingCall(String phone) {
        Call call = pendingCalls.get(phone);
        return call != null ? call.room : null;
    }

    /** The account's alert contacts as "status:phone". */
    public synchronized List<String> contacts(int accountId) {
        List<String> list = new ArrayList<>();
        for (Contact c : accounts.get(accountId).contacts) list.add(c.status + ":" + c.phone);
        return list;
    }

    /** The push token the device registered, null when none. */
    public synchronized String pushToken(String deviceId) {
        return pushTokens.get(deviceId);
    }

    /** The phone the account was asked to be followed by (follow-me), null when none. */
    public synchronized String followMe(int accountId) {
        return followMe.get(accountId);
    }

    private Account byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (Account a : accounts.values()) if (phone.equals(a.phone)) return a;
        return null;
    }

    /** A contact is online when its account was seen in the last 10 minutes; its last position is known or not. */
    private void contactStates(Account a) {
        for (Contact c : a.contacts) {
            Account other = byPhone(c.phone);
            c.online = other != null && System.currentTimeMillis() - other.lastSeen < 10 * 60 * 1000;
            c.lastPosition = other != null && other.lastPosition != null;
        }
    }

    /** sendinvitation.php: c >= 0 invites p (pending until accepted), c = -1 removes p; "0" ok, "1" unknown user. */
    private Reply sendInvitation(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        String phone = p.getOrDefault("p", "");
        if (a == null || phone.isEmpty()) return Reply.text("1");
        Contact existing = null;
        for (Contact c : a.contacts) if (c.type == 0 && c.phone.equals(phone)) existing = c;
        if ("-1".equals(p.get("c"))) {
            a.contacts.remove(existing);
        } else if (existing == null) {
            Contact c = new Contact();
            c.phone = phone;
            c.name = p.getOrDefault("n", "");
            a.contacts.add(c);
        }
        return Reply.text("0");
    }

    /** accept.php: the account userid accepts the invitations of the account with phone p ("0"), "1" if none. */
    private Reply accept(Map<String, String> p) {
        Account a = byId(p.get("userid")), inviter = byPhone(p.get("p"));
        if (a == null || inviter == null) return Reply.text("1");
        for (Contact c : inviter.contacts) if (c.type == 0 && c.phone.equals(a.phone)) c.status = 1;
        return Reply.text("0");
    }

    /** lastposition.php: the last position the account with this phone sent, {} when none. */
    private Reply lastPosition(Map<String, String> p) {
        Account a = byPhone(p.get("phone"));
        Map<String, Object> json = new LinkedHashMap<>();
        if (a != null && a.lastPosition != null) {
            json.put("position_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(a.lastSeen)));
            json.put("ago", (System.currentTimeMillis() - a.lastSeen) / 1000);
            json.put("latitude", a.lastPosition[0]);
            json.put("longitude", a.lastPosition[1]);
            json.put("active", "1".equals(a.active) ? 1 : 0);
        }
        return new Reply(200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), null);
    }

    /** startdirectcalltwilio.php: a room for the caller (userid) and the account with the phone, {} when no such account. */
    private Reply startDirectCall(Map<String, String> p) {
        Account caller = byId(p.get("userid")), callee = byPhone(p.get("phone"));
        Map<String, Object> json = new LinkedHashMap<>();
        if (caller != null && callee != null) {
            Call call = new Call();
            call.room = "call" + nextRoom++;
            call.calleeToken = "user" + callee.id;
            call.callerName = p.getOrDefault("name", "");
            pendingCalls.put(callee.phone, call);
            json.put("room", call.room);
            json.put("token", "user" + caller.id);
        }
        return new Reply(200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), null);
    }

    /** canceldirectcalltokbox.php: the call waiting for the phone is called off (by its caller or declined). */
    private Reply cancelDirectCall(Map<String, String> p) {
        pendingCalls.remove(p.getOrDefault("phone", ""));
        return Reply.text("");
    }

    /** icecontact.php: the account (id) tells the phone p that it is its ICE contact; "0" ok, "1" unknown user. */
    private Reply iceContact(Map<String, String> p) {
        Account a = byId(p.get("id"));
        if (a == null) return Reply.text("1");
        iceNotices.computeIfAbsent(a.id, k -> new ArrayList<>()).add(p.getOrDefault("p", ""));
        return Reply.text("0");
    }

    /** followme.php: the account (userid) starts follow-me for its contact with phone p. */
    private Reply startFollowMe(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        followMe.put(a.id, p.getOrDefault("p", ""));
        return Reply.text("");
    }

    // ------------------------------------------------------------------ stream payloads

    /** Command 8: "user" + id (the app reads the id after 4 characters) and the company name; no padding. */
    private Payload registered(Account a) {
        return new Payload().str("user" + a.id).str(a.company != null ? a.company.name : "");
    }

    /** Command 1: flags, id, sex, age, full name, general info, user name, [name,] phone, padding, invitations. */
    private Payload userSettings(Account a, boolean business) {
        Payload p = new Payload().int8(0).int8(a.premium ? 1 : 0).int8(0).int8(0)
                .int32(a.id).int32(a.sex).int32(a.age)
                .str(a.fullName).str("").str(a.login);
        if (business) p.str(a.fullName);
        return p.str(a.phone).pad().int32(a.contacts.size());
    }

    /** Command 29: count, then per contact type+status+phone, name, online and last-position flags; padded. */
    private Payload contacts(Account a) {
        Payload p = new Payload().int32(a.contacts.size());
        for (Contact c : a.contacts) {
            p.str(c.type + "" + c.status + c.phone).str(c.name).int8(c.online ? 1 : 0).int8(c.lastPosition ? 1 : 0);
        }
        return p.pad();
    }

    /** A command payload: little-endian numbers, NUL-terminated UTF-8 strings, padding to 4 bytes. */
    static class Payload extends ByteArrayOutputStream {
        Payload int8(int v) {
            write(v);
            return this;
        }

        Payload int32(int v) {
            for (int i = 0; i < 4; i++) write(v >>> (8 * i));
            return this;
        }

        Payload str(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            write(bytes, 0, bytes.length);
            write(0);
            return this;
        }

        Payload pad() {
            while (size() % 4 != 0) write(0);
            return this;
        }
    }

    /** The command stream: each command is its code, its payload length and the payload. */
    static class Stream extends Payload {
        Stream add(int command, Payload payload) {
            int32(command).int32(payload.size());
            write(payload.toByteArray(), 0, payload.size());
            return this;
        }
    }

    // ------------------------------------------------------------------ HTTP

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply binary(Stream stream) {
            return new Reply(200, "application/octet-stream", stream.toByteArray(), null);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", new byte[0], null);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseInto(params, exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseInto(params, body);
            }
            Reply reply;
            synchronized (this) {
                Endpoint endpoint = endpoints.get(path);
                if (path.startsWith("/s/")) reply = followShortLink(path.substring(3));
                else reply = endpoint != null ? endpoint.handle(params) : Reply.notFound();
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Adds the parameters of a query or form body; of a repeated name the first value counts. */
    private static void parseInto(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name, value);
        }
    }
}
