// Stand-in for the app's backend (one PHP-style server under ws/, wss/ and root *.php, not reachable from here) and
// for the URL shortener (create.php) and the geocoder (maps/api/geocode/json) that the app calls: a small HTTP
// server on this machine that keeps accounts, companies, short links and places in memory and computes every
// answer from that state and the request. The sync and
// registration answers are the app's binary command stream (int32 LE command, int32 LE length, payload).
// Run standalone: java -cp target/classes:<gson jar> server.AlertyBackend [port [company-id pin name
// [street number city country lat lng]]]; tests and the start command use
// shared(), which starts it on a free loopback port and points the app's base URL settings at it.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertyBackend {

    /** Command codes of the binary stream, as GenericCommThread reads them. */
    static final int CMD_USER_SETTINGS = 1, CMD_REGISTRATION_REQUIRED = 6, CMD_REGISTRATION_FAILED = 7,
            CMD_REGISTRATION_OK = 8, CMD_CONTACTS = 29;
    /** Error codes of CMD_REGISTRATION_FAILED, as AppConstants.REG_ERR_* names them. */
    static final int REG_ERR_INCORRECT_PASS = 1, REG_ERR_UNKNOWN_EMAIL = 2, REG_ERR_UNKNOWN_ID = 4;

    public static void main(String[] args) throws IOException {
        AlertyBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 3) backend.addCompany(args[1], args[2], args[3]);
        if (args.length > 9) backend.addPlace(args[4], args[5], args[6], args[7], Double.parseDouble(args[8]), Double.parseDouble(args[9]));
        System.out.println("Backend stand-in on " + backend.url());
    }

    private static AlertyBackend shared;

    /**
     * One per class loader, on a free loopback port. Points the system properties that URIConstantsPS reads once
     * (alerty.server, alerty.shortener, alerty.geocoder) at it, so call it before the app's classes load.
     */
    public static synchronized AlertyBackend shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty("alerty.server", shared.url());
            System.setProperty("alerty.shortener", shared.url());
            System.setProperty("alerty.geocoder", shared.url());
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
        String general = "";    // the general (medical) information shown with the user's alerts
        boolean premium;
        List<Contact> contacts = new ArrayList<>();
        String pendingPhone, pendingCode;
        String battery, active;
        double[] lastPosition;  // latitude, longitude
        long lastSeen;
        boolean lastPositionShown = true;   // the last-position switch (lp), on until a sync turns it off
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
    private final List<Place> places = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** Adds a company that business devices register with (its id and PIN). */
    public synchronized Company addCompany(String id, String pin, String name) {
        Company company = new Company(id, pin, name);
        companies.put(id, company);
        return company;
    }

    /** A street address that the geocoder knows. */
    static class Place {
        String street, number, city, country;
        double lat, lng;

        String formatted() {
            return street + " " + number + ", " + city + ", " + country;
        }
    }

    /** Adds a street address at the given point to the geocoder's places. */
    public synchronized void addPlace(String street, String number, String city, String country, double lat, double lng) {
        Place place = new Place();
        place.street = street;
        place.number = number;
        place.city = city;
        place.country = country;
        place.lat = lat;
        place.lng = lng;
        places.add(place);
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
        accounts.put(a.id, a);
        bind(a, imei);
        return a;
    }

    /** The device now belongs to this account only. */
    private void bind(Account a, String imei) {
        for (Account other : accounts.values()) if (other.imei.equals(imei)) other.imei = "";
        a.imei = imei;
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
        endpoints.put("/maps/api/geocode/json", this::geocode);
        addFunctionsEndpoints();
        addHomeEndpoints();
        addSettingsEndpoints();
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

    /** register.php: login with email and the account's PIN (action=login), else business registration with company id and PIN. */
    private Reply register(Map<String, String> p) {
        String imei = p.getOrDefault("imei", "");
        Stream out = new Stream();
        if ("login".equals(p.get("action"))) {
            Account a = byEmail(p.getOrDefault("email", ""));
            String pin = p.getOrDefault("pin", "");
            if (a == null) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(REG_ERR_UNKNOWN_EMAIL)));
            if (a.pin.isEmpty() || !pin.equals(a.pin)) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(REG_ERR_INCORRECT_PASS)));
            bind(a, imei);
            return Reply.binary(out.add(CMD_REGISTRATION_OK, registered(a)));
        }
        Company company = companies.get(p.getOrDefault("id", ""));
        if (company == null) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(REG_ERR_UNKNOWN_ID)));
        if (!company.pin.equals(p.get("pin"))) return Reply.binary(out.add(CMD_REGISTRATION_FAILED, new Payload().int32(REG_ERR_INCORRECT_PASS)));
        Account a = byImei(imei);
        if (a == null || a.company != company) {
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
            bind(a, p.getOrDefault("imei", ""));
            return Reply.text("-1");
        }
        a = newAccount(p.getOrDefault("imei", ""));
        a.email = email;
        a.login = email;
        a.pass = pass;
        return Reply.text("0");
    }

    /** What the user fills in on the web portal: sex (0 unknown, 1 male, 2 female), age, general information. */
    public synchronized void setProfile(int accountId, int sex, int age, String general) {
        Account a = accounts.get(accountId);
        a.sex = sex;
        a.age = age;
        a.general = general;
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
            Alert open = openAlert(a);
            for (String record : data.split("\\|")) {
                String[] fields = record.split(",");
                a.lastPosition = new double[]{Double.parseDouble(fields[0]), Double.parseDouble(fields[1])};
                if (open != null) open.past.track.add(a.lastPosition);
            }
        }
        if (p.containsKey("lp")) a.lastPositionShown = "1".equals(p.get("lp"));
        a.battery = p.get("battery");
        a.active = p.get("active");
        a.lastSeen = System.currentTimeMillis();
        if (p.containsKey("a")) indoorLocations.put(a.id, p.getOrDefault("wifi", "") + "|" + p.get("a")
                + (p.containsKey("c") ? ", " + p.get("c") + ", " + p.get("co") : "") + "|" + p.getOrDefault("map", ""));
        out.add(CMD_USER_SETTINGS, userSettings(a, "business".equals(p.get("type"))));
        contactStates(a);
        out.add(CMD_CONTACTS, contacts(a));
        homeSync(a, p, out);
        return Reply.binary(out);
    }

    /**
     * The location the last sync of each account named: "wifi|a|map" (indoor: place/floor/department, address, floor
     * plan; outdoor: the geocoded "address, city, country" alone).
     */
    private final Map<Integer, String> indoorLocations = new HashMap<>();

    public synchronized String indoorLocation(int accountId) {
        return indoorLocations.get(accountId);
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
        return json(maps);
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

    /** The geocoder: places whose address holds every word of "address", or the nearest place to "latlng". */
    private Reply geocode(Map<String, String> p) {
        List<Place> found = new ArrayList<>();
        if (p.containsKey("latlng")) {
            String[] latLng = p.get("latlng").split(",");
            double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
            Place nearest = null;
            for (Place place : places) {
                if (metres(lat, lng, place) <= GEOCODE_RADIUS_M && (nearest == null || metres(lat, lng, place) < metres(lat, lng, nearest))) nearest = place;
            }
            if (nearest != null) found.add(nearest);
        } else {
            String[] words = p.getOrDefault("address", "").toLowerCase().split("[\\s,]+");
            for (Place place : places) {
                boolean all = words.length > 0 && !words[0].isEmpty();
                for (String word : words) all &= place.formatted().toLowerCase().contains(word);
                if (all) found.add(place);
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Place place : found) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("formatted_address", place.formatted());
            result.put("address_components", List.of(component(place.number, "street_number"), component(place.street, "route"),
                    component(place.city, "locality"), component(place.country, "country")));
            result.put("geometry", Map.of("location", Map.of("lat", place.lat, "lng", place.lng)));
            results.add(result);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(answer);
    }

    /** Reverse geocoding finds places up to this far away. */
    static final double GEOCODE_RADIUS_M = 200;

    private static Map<String, Object> component(String name, String type) {
        return Map.of("long_name", name, "short_name", name, "types", List.of(type));
    }

    private static double metres(double lat, double lng, Place place) {
        double dLat = Math.toRadians(place.lat - lat), dLng = Math.toRadians(place.lng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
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

    // ------------------------------------------------------------------ timer alarm and button tests (Functions tab)

    /** A timer alarm the app sent: its offset (seconds from the request), when it runs out (ms since the epoch), the location and address. */
    public static class TimerAlarm {
        public final long offset, due;
        public final String location, address;

        TimerAlarm(long offset, String location, String address) {
            this.offset = offset;
            this.due = System.currentTimeMillis() + offset * 1000;
            this.location = location;
            this.address = address;
        }
    }

    private final Map<Integer, TimerAlarm> timers = new HashMap<>();
    private final Map<Integer, Integer> flicTests = new HashMap<>();

    private void addFunctionsEndpoints() {
        endpoints.put("/ws/addtimer.php", this::addTimer);
        endpoints.put("/wss/addflictest.php", this::addFlicTest);
    }

    /** An account as sign-in leaves it for this device id; returns its user id. */
    public synchronized int addAccount(String imei) {
        Account a = newAccount(imei);
        a.login = "user" + a.id;
        return a.id;
    }

    /** The account's running timer alarm, null if none. */
    public synchronized TimerAlarm timer(int userId) {
        return timers.get(userId);
    }

    /** How many times the account's button was tested. */
    public synchronized int flicTests(int userId) {
        return flicTests.getOrDefault(userId, 0);
    }

    /** Whether the account's app was in front at its last keepalive ("1"/"0"), null before any. */
    public synchronized String active(int userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.active;
    }

    /** addtimer.php: user, offset (seconds from now; -1 removes the timer), message (the location) and location (the address). */
    private Reply addTimer(Map<String, String> p) {
        Account a = byId(p.get("user"));
        if (a == null) return Reply.notFound();
        long offset = Long.parseLong(p.getOrDefault("offset", "-1"));
        if (offset < 0) timers.remove(a.id);
        else timers.put(a.id, new TimerAlarm(offset, p.get("message"), p.get("location")));
        return Reply.text("");
    }

    /** addflictest.php: counts a button test of the account. */
    private Reply addFlicTest(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        flicTests.merge(a.id, 1, Integer::sum);
        return Reply.text("");
    }

    // ------------------------------------------------------------------ settings tab: password reset, alert history, WLANs

    /** A past alert of an account, as the history screens read it. */
    public static class PastAlert {
        int id, userId, source = -1;
        public String message = "", start = "", end = "", acceptedBy = "", acceptTime = "", video = "";
        public final List<double[]> track = new ArrayList<>();   // latitude, longitude
    }

    /** A WLAN access point (or beacon) placed on the map through addwifi.php. */
    public static class Wlan {
        public int user;
        public String name, info, bssid;
        public double latitude, longitude;
    }

    private final List<PastAlert> pastAlerts = new ArrayList<>();
    private final List<Wlan> wlans = new ArrayList<>();
    private final Map<String, String> sentMails = new HashMap<>();     // email -> last mail text

    private void addSettingsEndpoints() {
        endpoints.put("/wss/resetpwd.php", this::resetPassword);
        endpoints.put("/ws/getpreviousalertsjson.php", this::previousAlerts);
        endpoints.put("/ws/getvideodatajson.php", this::videoData);
        endpoints.put("/ws/addwifi.php", this::addWifi);
    }

    /** A personal account of this device with e-mail, password/PIN and phone; returns its id. */
    public synchronized int addPersonalAccount(String imei, String email, String pin, String phone) {
        int id = addAccount(imei, email, pin, "", phone);
        accounts.get(id).pass = pin;
        return id;
    }

    /** Records an alert of the account (what startalert.php and closesos2.php leave behind). */
    public synchronized PastAlert addPastAlert(int userId, int source) {
        PastAlert alert = new PastAlert();
        alert.id = nextAlertId++;
        alert.userId = userId;
        alert.source = source;
        pastAlerts.add(alert);
        return alert;
    }

    public synchronized String accountFullName(int id) {
        return accounts.get(id).fullName;
    }

    public synchronized String accountPhone(int id) {
        return accounts.get(id).phone;
    }

    public synchronized List<Wlan> wlans() {
        return new ArrayList<>(wlans);
    }

    public synchronized String sentMail(String email) {
        return sentMails.get(email.toLowerCase());
    }

    /** resetpwd.php: a new password for the account of this e-mail, "mailed" to it; 404 for an unknown one. */
    private Reply resetPassword(Map<String, String> p) {
        Account a = byEmail(p.getOrDefault("email", ""));
        if (a == null) return Reply.notFound();
        a.pass = Integer.toString(100000 + random.nextInt(900000));
        sentMails.put(a.email.toLowerCase(), "New password: " + a.pass);
        return Reply.text("");
    }

    /** getpreviousalertsjson.php: the account's alerts, newest first: id, videotitle (the message), date. */
    private Reply previousAlerts(Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (PastAlert alert : pastAlerts) {
            if (!String.valueOf(alert.userId).equals(p.get("userid"))) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", alert.id);
            item.put("videotitle", alert.message.isEmpty() ? null : alert.message);
            item.put("date", alert.start);
            list.add(0, item);
        }
        return json(new GsonBuilder().serializeNulls().create().toJson(list));
    }

    /** getvideodatajson.php: one alert of the account, its track as an encoded polyline (precision 5) from its start. */
    private Reply videoData(Map<String, String> p) {
        for (PastAlert alert : pastAlerts) {
            if (!String.valueOf(alert.id).equals(p.get("id")) || !String.valueOf(alert.userId).equals(p.get("userid"))) continue;
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("alert", alert.message);
            info.put("startdate", alert.start);
            info.put("enddate", alert.end);
            info.put("accepttime", alert.acceptTime);
            info.put("acceptedby", alert.acceptedBy);
            info.put("video", alert.video);
            info.put("polyline", encodePolyline(alert.track));
            info.put("levels", "");
            if (!alert.track.isEmpty()) {
                info.put("lat", alert.track.get(0)[0]);
                info.put("lng", alert.track.get(0)[1]);
            }
            info.put("source", alert.source);
            return json(info);
        }
        return Reply.notFound();
    }

    /** addwifi.php: stores the access point (or beacon) by its BSSID, replacing an earlier one. */
    private Reply addWifi(Map<String, String> p) {
        String bssid = p.getOrDefault("bssid", "");
        if (bssid.isEmpty()) return Reply.text("0");
        wlans.removeIf(w -> w.bssid.equals(bssid));
        Wlan w = new Wlan();
        w.user = Integer.parseInt(p.getOrDefault("user", "-1"));
        w.name = p.getOrDefault("name", "");
        w.info = p.getOrDefault("info", "");
        w.bssid = bssid;
        w.latitude = Double.parseDouble(p.getOrDefault("latitude", "0"));
        w.longitude = Double.parseDouble(p.getOrDefault("longitude", "0"));
        wlans.add(w);
        return Reply.text("1");
    }

    /** The encoded polyline format (precision 5, latitude before longitude). */
    private static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ home screen: alerts and follow-me

    /** An alert: who started it, where, how (source), whom it was sent to, its video room, who accepted it, when it closed. */
    static class Alert {
        int id, source;
        Account user;
        String room, message, name, type;
        double latitude, longitude;
        final List<String> phones = new ArrayList<>();
        long sent, closed;
        Account acceptedBy;
        long accepted;
        boolean acceptReported;
        PastAlert past;                                        // its entry in the user's history
        final List<Integer> screenshots = new ArrayList<>();   // sizes of the uploaded images
    }

    private final Map<Integer, Alert> alerts = new LinkedHashMap<>();
    private final Map<Integer, Long> followMe = new HashMap<>();          // account id -> start of its follow-me
    private final Map<Integer, List<String>> followers = new HashMap<>(); // account id -> phones it shares with
    private int nextAlertId = 100;

    /** An account as a device holds it after sign-in (personal, PIN, phone, name); returns its id. */
    public synchronized int addAccount(String imei, String email, String pin, String name, String phone) {
        for (Account other : accounts.values()) if (other.phone.equals(phone)) other.phone = "";   // the phone confirmed is this account's
        Account a = newAccount(imei);   // the device changed accounts
        a.email = a.login = email;
        a.pin = pin;
        a.fullName = name;
        a.phone = phone;
        return a.id;
    }

    /** An accepted personal alert contact of the account. */
    public synchronized void addContact(int accountId, String phone, String name) {
        Contact c = new Contact();
        c.status = 1;
        c.phone = phone;
        c.name = name;
        accounts.get(accountId).contacts.add(c);
    }

    private void addHomeEndpoints() {
        endpoints.put("/wss/startalert.php", this::startAlert);
        endpoints.put("/wss/closesos2.php", this::closeAlert);
        endpoints.put("/ws/alertinfo.php", this::alertInfo);
        endpoints.put("/wss/alerttoken.php", this::alertToken);
        endpoints.put("/ws/accept.php", this::accept);
        endpoints.put("/screenshot", this::screenshot);
        endpoints.put("/ws/startfollowme.php", p -> followMe(p, true));
        endpoints.put("/ws/stopfollowme.php", p -> followMe(p, false));
        endpoints.put("/ws/followme.php", this::followMeContact);
        endpoints.put("/getposition.php", this::position);
        endpoints.put("/wss/lastposition.php", this::lastPosition);
    }

    private Alert openAlert(Account a) {
        Alert open = null;
        for (Alert alert : alerts.values()) if (alert.user == a && alert.closed == 0) open = alert;
        return open;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** A video room access token: a JWT whose identity grant names the participant (the user id). */
    private String roomToken(Account a, String room) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("room", room);
        Map<String, Object> grants = new LinkedHashMap<>();
        grants.put("identity", String.valueOf(a.id));
        grants.put("video", video);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("grants", grants);
        byte[] signature = new byte[16];
        random.nextBytes(signature);
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(signature);
    }

    /** A JSON answer: the object as Gson writes it (null members left out), or JSON text as it is. */
    private static Reply json(Object o) {
        return json(new Gson().toJson(o));
    }

    private static Reply json(String json) {
        return new Reply(200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * startalert.php: opens an alert of the user (position, message, source, contacts p1/n1...) with its entry in the
     * user's history, answers its room and token.
     */
    private Reply startAlert(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        Alert alert = new Alert();
        alert.source = Integer.parseInt(p.getOrDefault("source", "0"));
        alert.past = addPastAlert(a.id, alert.source);
        alert.id = alert.past.id;
        alert.user = a;
        alert.room = "alert" + alert.id;
        alert.latitude = Double.parseDouble(p.getOrDefault("latitude", "0"));
        alert.longitude = Double.parseDouble(p.getOrDefault("longitude", "0"));
        alert.message = p.getOrDefault("message", "").replace("<URL>", String.format(java.util.Locale.US, "%s/map.php?lat=%.6f&lng=%.6f&l=%s",
                url(), alert.latitude, alert.longitude, p.getOrDefault("lang", "")));   // the server fills the alert's map link
        alert.name = p.getOrDefault("name", a.fullName);
        alert.type = p.get("type");
        for (int i = 1; p.containsKey("p" + i); i++) alert.phones.add(p.get("p" + i));
        for (Contact c : a.contacts) if (!alert.phones.contains(digits(c.phone))) alert.phones.add(digits(c.phone));
        alert.sent = System.currentTimeMillis();
        alerts.put(alert.id, alert);
        a.lastPosition = new double[]{alert.latitude, alert.longitude};
        alert.past.message = alert.message;
        alert.past.start = date(alert.sent);
        alert.past.track.add(a.lastPosition);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("alert", String.valueOf(alert.id));
        answer.put("room", alert.room);
        answer.put("token", roomToken(a, alert.room));
        return json(answer);
    }

    /** closesos2.php: closes the user's open alert (its end in the history). */
    private Reply closeAlert(Map<String, String> p) {
        Account a = byId(p.get("user"));
        Alert alert = a == null ? null : openAlert(a);
        if (alert == null) return Reply.text("0");
        alert.closed = System.currentTimeMillis();
        alert.past.end = date(alert.closed);
        return Reply.text("1");
    }

    private static String date(long millis) {
        return millis == 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
    }

    /** alertinfo.php: the alert, its user and the user's latest position (from the sync while it runs). */
    private Reply alertInfo(Map<String, String> p) {
        Alert alert;
        try {
            alert = alerts.get(Integer.parseInt(p.getOrDefault("id", "")));
        } catch (NumberFormatException e) {
            alert = null;
        }
        if (alert == null) return Reply.notFound();
        Account viewer = byId(p.get("userid"));
        double[] position = alert.user.lastPosition != null ? alert.user.lastPosition : new double[]{alert.latitude, alert.longitude};
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", alert.name);
        user.put("sex", String.valueOf(alert.user.sex));
        user.put("age", String.valueOf(alert.user.age));
        user.put("generalinfo", "");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("source", alert.source);
        info.put("date", date(alert.sent));
        info.put("extra", "");
        info.put("wifi", "");
        info.put("alertsent", date(alert.sent));
        info.put("acceptedby", alert.acceptedBy != null ? alert.acceptedBy.fullName : "");
        info.put("accepted", date(alert.accepted));
        info.put("closed", date(alert.closed));
        info.put("map", 0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latitude", String.valueOf(position[0]));
        answer.put("longitude", String.valueOf(position[1]));
        answer.put("alarmInformation", alert.message);
        answer.put("acceptable", viewer != null && alert.closed == 0 && alert.acceptedBy == null && alert.phones.contains(digits(viewer.phone)));
        answer.put("userinfo", user);
        answer.put("alertinfo", info);
        return json(answer);
    }

    /** alerttoken.php: a token for the alert's room for one of its contacts while it is open. */
    private Reply alertToken(Map<String, String> p) {
        Alert alert = alerts.get(Integer.parseInt(p.getOrDefault("alertId", "0")));
        Account viewer = byId(p.get("userId"));
        if (alert == null || viewer == null || alert.closed != 0 || !alert.phones.contains(digits(viewer.phone))) return Reply.notFound();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("room", alert.room);
        answer.put("token", roomToken(viewer, alert.room));
        return json(answer);
    }

    /** accept.php: a contact takes the open alert on (named in the history); the alerting user hears of it on the next sync. */
    private Reply accept(Map<String, String> p) {
        Alert alert = alerts.get(Integer.parseInt(p.getOrDefault("id", "0")));
        Account viewer = byId(p.get("userid"));
        if (alert == null || viewer == null || alert.closed != 0 || !alert.phones.contains(digits(viewer.phone))) return Reply.text("0");
        if (alert.acceptedBy == null) {
            alert.acceptedBy = viewer;
            alert.accepted = System.currentTimeMillis();
            alert.past.acceptedBy = viewer.fullName;
            alert.past.acceptTime = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(alert.accepted));
        }
        return Reply.text("1");
    }

    /** screenshot: an image (part "image") for the alert (part "alertID"). */
    private Reply screenshot(Map<String, String> p) {
        Alert alert = alerts.get(Integer.parseInt(p.getOrDefault("alertID", "0").trim()));
        if (alert == null || !p.containsKey("image")) return Reply.notFound();
        alert.screenshots.add(p.get("image").length());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("screenshots", alert.screenshots.size());
        return json(answer);
    }

    /** startfollowme.php / stopfollowme.php: the user shares the position (followmap.php link) or stops. */
    private Reply followMe(Map<String, String> p, boolean start) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        if (start) followMe.put(a.id, System.currentTimeMillis());
        else {
            followMe.remove(a.id);
            followers.remove(a.id);
        }
        return Reply.text("1");
    }

    /** followme.php: the user shares the position with the contact of this phone number. */
    private Reply followMeContact(Map<String, String> p) {
        Account a = byId(p.get("userid"));
        if (a == null) return Reply.notFound();
        followMe.put(a.id, System.currentTimeMillis());
        followers.computeIfAbsent(a.id, k -> new ArrayList<>()).add(digits(p.get("p")));
        return Reply.text("");
    }

    /** getposition.php: the latest position of a user who shares it; an empty answer once the sharing ended. */
    private Reply position(Map<String, String> p) {
        Account a = byId(p.get("id"));
        if (a == null || !followMe.containsKey(a.id) || a.lastPosition == null) return Reply.text("");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latitude", a.lastPosition[0]);
        answer.put("longitude", a.lastPosition[1]);
        answer.put("date", date(a.lastSeen));
        return json(answer);
    }

    /** lastposition.php: the last known position of the user with this phone number, unless the user's switch hides it. */
    private Reply lastPosition(Map<String, String> p) {
        String phone = digits(p.get("phone"));
        for (Account a : accounts.values()) {
            if (phone.length() > 0 && phone.equals(digits(a.phone)) && a.lastPosition != null && a.lastPositionShown) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("position_date", date(a.lastSeen));
                answer.put("ago", (int) ((System.currentTimeMillis() - a.lastSeen) / 60000));
                answer.put("latitude", a.lastPosition[0]);
                answer.put("longitude", a.lastPosition[1]);
                answer.put("active", "1".equals(a.active) ? 1 : 0);
                return json(answer);
            }
        }
        return Reply.notFound();
    }

    /**
     * Sync, home part: the open alerts sent to this user (24), the acceptance of the user's own alert (16) and the users
     * who share their position with this user (27: user id and name).
     */
    private void homeSync(Account a, Map<String, String> p, Stream out) {
        for (Alert alert : alerts.values()) {
            if (alert.closed == 0 && alert.user != a && alert.phones.contains(digits(a.phone))) {
                out.add(24, new Payload().int32(alert.id).int32(alert.user.id)
                        .str(alert.message.isEmpty() ? " " : alert.message).str(alert.room).str(roomToken(a, alert.room)).str(alert.name).pad());
            }
        }
        Alert own = openAlert(a);
        if (own != null && own.acceptedBy != null && !own.acceptReported) {
            own.acceptReported = true;
            byte[] name = own.acceptedBy.fullName.getBytes(StandardCharsets.UTF_8);   // the app reads the whole payload as the name
            Payload payload = new Payload();
            payload.write(name, 0, name.length);
            out.add(16, payload);
        }
        for (Map.Entry<Integer, List<String>> shared : followers.entrySet()) {
            Account sharer = accounts.get(shared.getKey());
            if (shared.getValue().contains(digits(a.phone))) out.add(27, new Payload().int32(sharer.id).str(sharer.fullName).pad());
        }
    }

    /** The parts of a multipart/form-data body (ISO-8859-1 text, so a file part keeps its byte count). */
    private static void parseMultipart(Map<String, String> params, String type, String body) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            params.putIfAbsent(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
    }

    // ------------------------------------------------------------------ contacts, calls, ICE

    /** A video call asked for by one account for the account with the phone: its room and the callee's token. */
    static class Call {
        String room, calleeToken, callerName;
    }

    private final Map<String, Call> pendingCalls = new HashMap<>();      // callee phone -> call
    private final Map<Integer, List<String>> iceNotices = new HashMap<>(); // account id -> phones told
    private int nextRoom = 1;

    private void addContactEndpoints() {
        endpoints.put("/ws/sendinvitation.php", this::sendInvitation);
        endpoints.put("/ws/startdirectcalltwilio.php", this::startDirectCall);
        endpoints.put("/ws/canceldirectcalltokbox.php", this::cancelDirectCall);
        endpoints.put("/ws/icecontact.php", this::iceContact);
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

    /** The phones (digits) the account shares its position with (follow-me). */
    public synchronized List<String> followers(int accountId) {
        return followers.getOrDefault(accountId, new ArrayList<>());
    }

    private Account byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (Account a : accounts.values()) if (phone.equals(a.phone)) return a;
        return null;
    }

    /** A contact is online when its account was seen in the last 10 minutes; its last position is known (and shown) or not. */
    private void contactStates(Account a) {
        for (Contact c : a.contacts) {
            Account other = byPhone(c.phone);
            c.online = other != null && System.currentTimeMillis() - other.lastSeen < 10 * 60 * 1000;
            c.lastPosition = other != null && other.lastPosition != null && other.lastPositionShown;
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

    /** The account accepts the invitations of the account with this phone (as its app does). */
    public synchronized void acceptInvitations(int accountId, String inviterPhone) {
        Account a = accounts.get(accountId), inviter = byPhone(inviterPhone);
        for (Contact c : inviter.contacts) if (c.type == 0 && c.phone.equals(a.phone)) c.status = 1;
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
        return json(json);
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

    // ------------------------------------------------------------------ stream payloads

    /** Command 8: "user" + id (the app reads the id after 4 characters) and the company name; no padding. */
    private Payload registered(Account a) {
        return new Payload().str("user" + a.id).str(a.company != null ? a.company.name : "");
    }

    /** Command 1: flags, id, sex, age, full name, general info, user name, [name,] phone, padding, invitations. */
    private Payload userSettings(Account a, boolean business) {
        Payload p = new Payload().int8(0).int8(a.premium ? 1 : 0).int8(0).int8(0)
                .int32(a.id).int32(a.sex).int32(a.age)
                .str(a.fullName).str(a.general).str(a.login);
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
            if (path.equals(unanswered)) return;
            Map<String, String> params = new HashMap<>();
            parseInto(params, exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] raw = in.readAllBytes();
                String body = new String(raw, StandardCharsets.UTF_8);
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseInto(params, body);
                if (type != null && type.startsWith("multipart/form-data")) parseMultipart(params, type, new String(raw, StandardCharsets.ISO_8859_1));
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

    /** Set by a test: requests to this path get no answer, as from a server that is down. */
    public volatile String unanswered;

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
