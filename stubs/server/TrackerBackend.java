/*
 * Stand-in for the app's backend, which can't be had here: the real one signs users in, bills them
 * and commands GPS trackers. This one answers the same routes from the state in State, over plain
 * HTTP on 127.0.0.1, using only the JDK.
 *
 * Requests: POST http://127.0.0.1:<port>/?loc=<route> with form fields (UTF-8); query fields are read
 * too. Every API request carries key_api; routes after sign-in also carry token. Replies are
 * {"status", "code", "message", "result"}: status 0 = done, status 1 = refused (401 bad key or
 * session, 402 blocked account, 404 unknown route, 400 wrong input). A refusal has no "result".
 * The account page (loc=user_auth_token&token=...), the pay page (loc=pay) and the receipt page
 * (loc=receipt) answer small HTML pages. Codes that a real backend would send by SMS are printed.
 * It also serves the trackers' icons (/media/map_icons/<name>.png) and stands in for the reverse
 * geocoder (/reverse.php?lon=..&lat=..&format=json: the nearest of State.PLACES as display_name).
 *
 * Run alone: java -cp <classes> server.TrackerBackend [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class TrackerBackend {
    public static final String DEFAULT_KEY_API = "gpsonline-android";

    static final List<String> PRE_LOGIN = Arrays.asList("auth", "register", "register_confirm",
            "change_pass_init", "repair_pass", "repair_pass_confirm");
    static final List<String> AFTER_LOGIN = Arrays.asList("get_user_settings", "get_tracker_settings",
            "get_tracker_data_light", "get_tracker_data_detail", "get_tracker_history", "get_mileage",
            "get_com_list", "send_com", "get_liqpay_link", "user_payments_history", "add_helpdesk",
            "get_timezones", "update_user_params", "change_login", "change_login_confirm",
            "change_command_pass", "change_command_pass_confirm", "change_phone_number",
            "change_phone_number_confirm", "change_pass", "get_user_trackers", "get_trackers_models",
            "get_trackers_images", "add_tracker", "update_tracker", "del_tracker", "get_tracker_disable",
            "get_tracker_enable", "msg_list", "note_list", "get_social_users", "note_add", "note_update",
            "note_del");
    /** Routes of the map screen that a blocked account is refused with code 402. */
    static final List<String> BLOCKABLE = Arrays.asList("get_tracker_settings", "get_tracker_data_light",
            "get_tracker_data_detail");

    public final String keyApi;
    /** All data; hold its lock (synchronized (backend.state)) to read it while the server runs. */
    public volatile State state = new State();

    private HttpServer server;
    private ExecutorService pool;
    private int port;

    public TrackerBackend(String keyApi) {
        this.keyApi = keyApi;
    }

    public TrackerBackend() {
        this(DEFAULT_KEY_API);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tracker-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Drops every change and starts again from the seeded data. */
    public void reset() {
        state = new State();
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TrackerBackend backend = new TrackerBackend(DEFAULT_KEY_API);
        backend.start(port);
        System.out.println("[backend] listening on " + backend.url() + " (key_api " + backend.keyApi + ")");
        System.out.println("[backend] demo/demo123 (3 trackers, command password cmd123), debtor/debt123 (debt),"
                + " blocked/block123 (blocked), driver/driver123");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> p = new HashMap<>(query);
            try (InputStream in = ex.getRequestBody()) {
                p.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/map_icons/") && path.endsWith(".png")) {
                icon(ex, path.substring("/media/map_icons/".length(), path.length() - ".png".length()));
                return;
            }
            if (path.equals("/reverse.php")) {
                String place = State.placeNear(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
                send(ex, "application/json; charset=utf-8", Json.write(Json.obj("display_name", place)));
                return;
            }
            String loc = query.getOrDefault("loc", "");
            if (!path.equals("/")) {
                loc = "";
            }
            if (loc.equals("user_auth_token") || loc.equals("pay") || loc.equals("receipt")) {
                String html;
                synchronized (state) {
                    html = loc.equals("pay") ? payPage(p) : loc.equals("receipt") ? receiptPage(p) : accountPage(p);
                }
                send(ex, "text/html; charset=utf-8", html);
                return;
            }
            Map<String, Object> reply;
            synchronized (state) {
                reply = route(loc, p);
            }
            send(ex, "application/json; charset=utf-8", Json.write(reply));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8", Json.write(fail(500, "Internal error")));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An icon that State.ICONS names, as a 32 px PNG placeholder: one solid circle in iconColour.
     */
    private static void icon(HttpExchange ex, String name) throws IOException {
        if (!State.ICONS.contains(name)) {
            send(ex, 404, "text/plain", "No such icon".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(iconColour(name)));
        g.fillOval(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /**
     * The opaque ARGB colour of an icon in State.ICONS: the colour that its name holds (red, green,
     * blue, grey), else one of its own.
     */
    public static int iconColour(String name) {
        int colour = Color.HSBtoRGB(State.ICONS.indexOf(name) / (float) State.ICONS.size(), 0.8f, 0.7f);
        String[] words = {"red", "green", "blue", "grey"};
        int[] colours = {0xFFD32F2F, 0xFF388E3C, 0xFF1976D2, 0xFF757575};
        for (int i = 0; i < words.length; i++) {
            if (name.contains(words[i])) {
                colour = colours[i];
            }
        }
        return colour;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, Object> ok(Object result) {
        return Json.obj("status", 0, "code", 200, "message", "OK", "result", result);
    }

    static Map<String, Object> fail(int code, String message) {
        return Json.obj("status", 1, "code", code, "message", message);
    }

    static Map<String, Object> wrong(String message) {
        return fail(400, message);
    }

    // ---------------------------------------------------------------- routing

    Map<String, Object> route(String loc, Map<String, String> p) {
        boolean pre = PRE_LOGIN.contains(loc);
        if (!pre && !AFTER_LOGIN.contains(loc)) return fail(404, "Unknown route: " + loc);
        if (!keyApi.equals(p.get("key_api"))) return fail(401, "Wrong API key");
        switch (loc) {
            case "auth": return auth(p);
            case "register": return register(p);
            case "register_confirm": return registerConfirm(p);
            case "repair_pass": return repairPass(p);
            case "repair_pass_confirm": return repairPassConfirm(p);
            default: break;
        }
        State.Account a = state.accountByToken(p.get("token"));
        if (a == null) return fail(401, "The session has ended, please sign in again");
        if (a.blocked && BLOCKABLE.contains(loc)) return fail(402, "The account is blocked, please top up the balance");
        switch (loc) {
            case "change_pass_init": return changePassInit(a, p);
            case "get_user_settings": return ok(settings(a));
            case "get_tracker_settings": return trackerSettings(a);
            case "get_tracker_data_light": return light(a);
            case "get_tracker_data_detail": return detail(a, p);
            case "get_tracker_history": return history(a, p);
            case "get_mileage": return mileage(a, p);
            case "get_com_list": return commandList(a, p);
            case "send_com": return sendCommand(a, p);
            case "get_liqpay_link": return payLink(a, p);
            case "user_payments_history": return paymentHistory(a, p);
            case "add_helpdesk": return helpdesk(a, p);
            case "get_timezones":
                return ok(Json.obj("Europe", State.TZ_EUROPE, "America", State.TZ_AMERICA, "Asia", State.TZ_ASIA));
            case "update_user_params": return updateUserParams(a, p);
            case "change_login": return changeLogin(a, p);
            case "change_login_confirm": return changeLoginConfirm(a, p);
            case "change_command_pass": return changeCommandPass(a, p);
            case "change_command_pass_confirm": return changeCommandPassConfirm(a, p);
            case "change_phone_number": return changePhone(a, p);
            case "change_phone_number_confirm": return changePhoneConfirm(a, p);
            case "change_pass": return changePass(a, p);
            case "get_user_trackers": return userTrackers(a, p);
            case "get_trackers_models": return models();
            case "get_trackers_images": return ok(new ArrayList<>(State.ICONS));
            case "add_tracker": return addTracker(a, p);
            case "update_tracker": return updateTracker(a, p);
            case "del_tracker": return deleteTracker(a, p);
            case "get_tracker_disable": return blockTracker(a, p, true);
            case "get_tracker_enable": return blockTracker(a, p, false);
            case "msg_list": return messages(a, p);
            case "note_list": return noteList(a, p);
            case "get_social_users": return socialUsers(a);
            case "note_add": return saveNote(a, p, null);
            case "note_update": return updateNote(a, p);
            case "note_del": return deleteNote(a, p);
            default: return fail(404, "Unknown route: " + loc);
        }
    }

    // ---------------------------------------------------------------- before sign-in

    Map<String, Object> auth(Map<String, String> p) {
        String login = str(p, "login").trim();
        String pass = p.get("pass");
        String md5 = p.get("pass_md5");
        if (login.isEmpty() || (isEmpty(pass) && isEmpty(md5))) return wrong("Enter the login and the password");
        State.Account a = state.account(login);
        if (a == null) return wrong("Unknown login");
        if (a.password == null) return wrong("The registration of this login is not finished");
        boolean match = pass != null ? pass.equals(a.password) : md5.equalsIgnoreCase(State.md5(a.password));
        if (!match) return wrong("Wrong password");
        return ok(Json.obj("token", state.newToken(a), "user_login", a.login));
    }

    Map<String, Object> register(Map<String, String> p) {
        String phone = str(p, "user_phone").trim();
        if (!phone.matches("\\+?[0-9]{10,15}")) return wrong("Wrong phone number");
        State.Account known = state.accountByPhone(phone);
        if ((known != null && known.password != null) || state.account(phone) != null && state.account(phone).password != null) {
            return wrong("This phone number is already registered");
        }
        state.issueCode("register", phone, 0, null, 4);
        return ok(Json.obj("user_phone", phone));
    }

    Map<String, Object> registerConfirm(Map<String, String> p) {
        String phone = str(p, "user_phone").trim();
        State.Code code = state.findCode("register", phone, 0, p.get("confirm_code"));
        if (code == null) return wrong("Wrong or expired code");
        state.codes.remove(code);
        State.Account a = state.account(phone);
        if (a == null) {
            a = new State.Account();
            a.id = state.nextId();
            a.login = phone;
            a.phone = phone;
            state.accounts.add(a);
        }
        a.tokens.clear();
        return ok(Json.obj("token", state.newToken(a)));
    }

    Map<String, Object> changePassInit(State.Account a, Map<String, String> p) {
        if (a.password != null) return wrong("The registration is already finished");
        String check = checkNewPassword(p.get("pass1"), p.get("pass2"));
        if (check != null) return wrong(check);
        a.password = p.get("pass1");
        a.name = str(p, "user_name").trim();
        a.email = str(p, "user_email").trim();
        a.tokens.clear();
        return ok(Json.obj("token", state.newToken(a)));
    }

    Map<String, Object> repairPass(Map<String, String> p) {
        String login = str(p, "user_login").trim();
        if (login.isEmpty()) return wrong("Enter the login");
        State.Account a = state.account(login);
        a = a == null && State.digits(login).length() >= 10 ? state.accountByPhone(login) : a;
        if (a == null || a.password == null) return wrong("Unknown login");
        state.issueCode("repair", login, a.id, null, 4);
        return ok(Json.obj());
    }

    Map<String, Object> repairPassConfirm(Map<String, String> p) {
        String login = str(p, "user_login").trim();
        State.Code code = null;
        for (State.Account a : state.accounts) {
            code = code != null ? code : state.findCode("repair", login, a.id, p.get("confirm_code"));
        }
        if (code == null) return wrong("Wrong or expired code");
        String check = checkNewPassword(p.get("pass1"), p.get("pass2"));
        if (check != null) return wrong(check);
        state.codes.remove(code);
        State.Account a = state.accountById(code.accountId);
        a.password = p.get("pass1");
        a.tokens.clear();
        return ok(Json.obj());
    }

    static String checkNewPassword(String pass1, String pass2) {
        if (pass1 == null || pass1.length() < 6) return "The password must have at least 6 characters";
        if (!pass1.equals(pass2)) return "The passwords do not match";
        return null;
    }

    // ---------------------------------------------------------------- map

    Map<String, Object> settings(State.Account a) {
        int fee = state.trackersOf(a.id).stream().filter(t -> t.disableLvl.equals("0"))
                .mapToInt(t -> Integer.parseInt(t.payRate)).sum();
        return Json.obj("user_id", a.id, "user_login", a.login, "user_name", a.name, "user_phone", a.phone,
                "user_email", a.email, "user_company", a.company, "user_balance", a.balance,
                "payments", Json.obj("trackers", fee, "voip", a.voipFee, "total", (fee + a.voipFee) + ".00"),
                "timezone", a.timezone, "lang", a.lang);
    }

    Map<String, Object> trackerSettings(State.Account a) {
        List<Object> list = new ArrayList<>();
        for (State.Tracker t : state.trackersOf(a.id)) {
            String[] m = State.model(t.modelId);
            list.add(Json.obj("tracker_id", String.valueOf(t.id), "tracker_sn", t.sn, "tracker_name", t.name,
                    "tracker_model", m[1], "tracker_model_type", m[2], "tracker_img_name", t.imgName,
                    "tracker_img_size", t.imgSize, "user_id", t.ownerId));
        }
        return ok(list);
    }

    Map<String, Object> light(State.Account a) {
        List<Object> list = new ArrayList<>();
        for (State.Tracker t : state.trackersOf(a.id)) {
            if (!t.disableLvl.equals("0") || !t.hasPosition) continue;
            state.updatePosition(t);
            String colour = statusColour(t);
            list.add(Json.obj("sn", t.sn, "longitude", t.lon, "latitude", t.lat, "image", t.imgName,
                    "cmd", pendingCommands(t), "cource", t.course, "label", Arrays.asList(t.name, "", colour),
                    "panel", panel(a, t)));
        }
        return ok(list);
    }

    List<Object> panel(State.Account a, State.Tracker t) {
        String status = statusText(a, t);
        return Arrays.asList(t.name, status, status, statusColour(t));
    }

    String statusText(State.Account a, State.Tracker t) {
        switch (state.status(t)) {
            case "moving": return tr(a, "Движется", "Рухається", "Moving");
            case "parked": return tr(a, "Стоянка", "Стоянка", "Parked");
            default: return tr(a, "Нет данных", "Немає даних", "No data");
        }
    }

    String statusColour(State.Tracker t) {
        switch (state.status(t)) {
            case "moving": return "#008000";
            case "parked": return "#0000ff";
            default: return "#808080";
        }
    }

    /** Commands sent to the tracker in the last minute. */
    int pendingCommands(State.Tracker t) {
        LocalDateTime since = LocalDateTime.now().minusMinutes(1);
        return (int) state.commands.stream().filter(c -> c.sn.equals(t.sn) && c.time.isAfter(since)).count();
    }

    static String tr(State.Account a, String ru, String ua, String en) {
        return a.lang.equals("en") ? en : a.lang.equals("ua") ? ua : ru;
    }

    State.Tracker own(State.Account a, String sn) {
        State.Tracker t = state.tracker(sn == null ? "" : sn);
        return t != null && t.ownerId == a.id ? t : null;
    }

    Map<String, Object> detail(State.Account a, Map<String, String> p) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        state.updatePosition(t);
        boolean moving = state.status(t).equals("moving");
        int speed = moving ? 42 : 0;
        LocalDateTime now = LocalDateTime.now();
        List<Object> popup = new ArrayList<>();
        popup.add(row(tr(a, "Статус", "Статус", "Status"), statusText(a, t)));
        popup.add(row(tr(a, "Скорость", "Швидкість", "Speed"), speed + " km/h"));
        popup.add(row(tr(a, "Обновлено", "Оновлено", "Updated"),
                t.lastSeen == null ? "-" : t.lastSeen.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))));
        popup.add(row(tr(a, "Координаты", "Координати", "Coordinates"), String.format(Locale.ROOT, "%.5f, %.5f", t.lat, t.lon)));
        popup.add(row(tr(a, "Спутники", "Супутники", "Satellites"), moving ? "11" : "7"));
        popup.add(row(tr(a, "Пробег сегодня", "Пробіг сьогодні", "Mileage today"),
                String.format(Locale.ROOT, "%.1f km", state.mileage(t, LocalDate.now().atStartOfDay(), now))));
        popup.add(row(tr(a, "Модель", "Модель", "Model"), State.model(t.modelId)[1]));
        return ok(Json.obj("sn", t.sn, "popup", popup));
    }

    static Map<String, Object> row(String title, String value) {
        return Json.obj("title", title, "value", value);
    }

    Map<String, Object> history(State.Account a, Map<String, String> p) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        LocalDate day = parseDate(p.get("date"));
        if (day == null) return wrong("Wrong date");
        List<Map<String, Object>> points = state.trackPoints(t, day);
        return ok(Json.obj("points", points, "parkactions", state.parkActions(points)));
    }

    Map<String, Object> mileage(State.Account a, Map<String, String> p) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        LocalDateTime from = parseDateTime(p.get("sdate"));
        LocalDateTime to = parseDateTime(p.get("edate"));
        if (from == null || to == null) return wrong("Wrong date");
        if (from.isAfter(to)) return wrong("The start of the period is after its end");
        return ok(Json.obj("mileage", String.format(Locale.ROOT, "%.1f %s", state.mileage(t, from, to), tr(a, "км", "км", "km"))));
    }

    List<String[]> commandsFor(State.Tracker t) {
        String type = State.model(t.modelId)[2];
        boolean engine = type.equals("car") || type.equals("RV101");
        return Arrays.stream(State.COMMANDS).filter(c -> engine || !c[0].startsWith("engine")).collect(Collectors.toList());
    }

    Map<String, Object> commandList(State.Account a, Map<String, String> p) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        List<Object> list = new ArrayList<>();
        if (t.disableLvl.equals("0")) {
            for (String[] c : commandsFor(t)) {
                list.add(Json.obj("id", c[0], "name", tr(a, c[1], c[2], c[3])));
            }
        }
        return ok(list);
    }

    Map<String, Object> sendCommand(State.Account a, Map<String, String> p) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        String[] command = commandsFor(t).stream().filter(c -> c[0].equals(p.get("cmd"))).findFirst().orElse(null);
        if (command == null) return wrong("This tracker has no such command");
        if (a.commandPassword.isEmpty()) return wrong("Set a command password in the profile first");
        if (!a.commandPassword.equals(p.get("com_pass"))) return wrong("Wrong command password");
        if (!t.disableLvl.equals("0")) return ok(Json.obj("query_id", -1));
        State.SentCommand c = new State.SentCommand();
        c.queryId = state.nextId();
        c.login = a.login;
        c.sn = t.sn;
        c.cmd = command[0];
        c.pushToken = str(p, "push_token");
        c.time = LocalDateTime.now().withNano(0);
        state.commands.add(c);
        state.notify(a.id, t, "cmd", "Command \"" + command[3] + "\" sent", c.time);
        return ok(Json.obj("query_id", c.queryId));
    }

    // ---------------------------------------------------------------- money and help

    Map<String, Object> payLink(State.Account a, Map<String, String> p) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(str(p, "amount").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return wrong("Wrong amount");
        }
        if (amount.signum() <= 0 || amount.compareTo(BigDecimal.valueOf(100000)) > 0) return wrong("Wrong amount");
        State.Payment pay = new State.Payment();
        pay.id = state.nextId();
        pay.ownerId = a.id;
        pay.amount = State.kopecks(amount.toPlainString());
        pay.balanceBefore = State.kopecks(a.balance);
        pay.balanceAfter = pay.balanceBefore;
        pay.status = "wait";
        pay.description = "Balance top-up by card (waiting for payment)";
        pay.date = LocalDateTime.now().withNano(0);
        state.payments.add(pay);
        return ok(Json.obj("link", url() + "?loc=pay&order=" + pay.id));
    }

    Map<String, Object> paymentHistory(State.Account a, Map<String, String> p) {
        List<State.Payment> mine = state.payments.stream().filter(x -> x.ownerId == a.id).collect(Collectors.toList());
        mine.sort(Comparator.comparing((State.Payment x) -> x.date).thenComparing(x -> x.id).reversed());
        int page = intParam(p, "page", 1);
        int limit = 10;
        List<Object> rows = new ArrayList<>();
        for (State.Payment pay : page(mine, page, limit)) {
            rows.add(Json.obj("id", String.valueOf(pay.id), "date", pay.date.format(State.DATE_TIME),
                    "description", pay.description, "amount", pay.amount, "balance_before", pay.balanceBefore,
                    "balance_after", pay.balanceAfter, "status", pay.status, "vchasno", pay.receipt ? "1" : "0",
                    "vchasno_qr", pay.receipt ? url() + "?loc=receipt&id=" + pay.id : ""));
        }
        return ok(paged(rows, page, limit, mine.size()));
    }

    Map<String, Object> helpdesk(State.Account a, Map<String, String> p) {
        String text = str(p, "text").trim();
        if (text.isEmpty()) return wrong("The message is empty");
        State.HelpRequest h = new State.HelpRequest();
        h.id = state.nextId();
        h.login = a.login;
        h.platform = str(p, "platform");
        h.text = text;
        h.time = LocalDateTime.now().withNano(0);
        state.helpRequests.add(h);
        return ok(Json.obj("id", h.id));
    }

    // ---------------------------------------------------------------- profile

    Map<String, Object> updateUserParams(State.Account a, Map<String, String> p) {
        String lang = p.get("lang");
        if (lang != null && !Arrays.asList("ru", "ua", "en").contains(lang)) return wrong("Unknown language");
        String tz = p.get("timezone");
        if (!isEmpty(tz) && !State.TZ_EUROPE.contains(tz) && !State.TZ_AMERICA.contains(tz) && !State.TZ_ASIA.contains(tz)) {
            return wrong("Unknown time zone");
        }
        String email = p.get("user_email");
        if (!isEmpty(email) && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return wrong("Wrong e-mail");
        a.lang = lang != null ? lang : a.lang;
        a.timezone = !isEmpty(tz) ? tz : a.timezone;
        a.email = email != null ? email.trim() : a.email;
        a.name = p.containsKey("user_name") ? p.get("user_name").trim() : a.name;
        a.company = p.containsKey("user_company") ? p.get("user_company").trim() : a.company;
        return ok(settings(a));
    }

    Map<String, Object> changeLogin(State.Account a, Map<String, String> p) {
        String login = str(p, "user_login").trim();
        if (login.length() < 3 || !login.matches("[A-Za-z0-9_.@+-]+")) {
            return wrong("The login must have at least 3 letters, digits or _ . @ + -");
        }
        if (state.account(login) != null) return wrong("This login is taken");
        state.issueCode("login", login, a.id, login, 3);
        return ok(Json.obj());
    }

    Map<String, Object> changeLoginConfirm(State.Account a, Map<String, String> p) {
        String login = str(p, "user_login").trim();
        State.Code code = state.findCode("login", login, a.id, p.get("confirm_code"));
        if (code == null) return wrong("Wrong or expired code");
        if (state.account(login) != null) return wrong("This login is taken");
        state.codes.remove(code);
        a.login = login;
        a.tokens.clear();
        return ok(Json.obj("token", state.newToken(a), "user_login", a.login));
    }

    Map<String, Object> changeCommandPass(State.Account a, Map<String, String> p) {
        String pass = str(p, "password");
        if (pass.length() < 6) return wrong("The command password must have at least 6 characters");
        state.issueCode("command_pass", a.login, a.id, pass, 3);
        return ok(Json.obj());
    }

    Map<String, Object> changeCommandPassConfirm(State.Account a, Map<String, String> p) {
        State.Code code = state.findCode("command_pass", a.login, a.id, p.get("confirm_code"));
        if (code == null) return wrong("Wrong or expired code");
        if (!code.extra.equals(p.get("password"))) return wrong("The password is not the one the code was sent for");
        state.codes.remove(code);
        a.commandPassword = code.extra;
        return ok(Json.obj());
    }

    Map<String, Object> changePhone(State.Account a, Map<String, String> p) {
        String phone = str(p, "user_phone").trim();
        if (!phone.matches("\\+?[0-9]{10,15}")) return wrong("Wrong phone number");
        State.Account other = state.accountByPhone(phone);
        if (other != null && other != a) return wrong("This phone number belongs to another account");
        state.issueCode("phone", phone, a.id, phone, 3);
        return ok(Json.obj());
    }

    Map<String, Object> changePhoneConfirm(State.Account a, Map<String, String> p) {
        String phone = str(p, "user_phone").trim();
        State.Code code = state.findCode("phone", phone, a.id, p.get("confirm_code"));
        if (code == null) return wrong("Wrong or expired code");
        state.codes.remove(code);
        a.phone = phone;
        return ok(Json.obj("user_phone", phone));
    }

    Map<String, Object> changePass(State.Account a, Map<String, String> p) {
        if (a.password == null || !a.password.equals(p.get("old_pass"))) return wrong("Wrong current password");
        String check = checkNewPassword(p.get("pass1"), p.get("pass2"));
        if (check != null) return wrong(check);
        a.password = p.get("pass1");
        a.tokens.clear();
        return ok(Json.obj("token", state.newToken(a)));
    }

    // ---------------------------------------------------------------- trackers

    Map<String, Object> userTrackers(State.Account a, Map<String, String> p) {
        String search = str(p, "search").trim().toLowerCase();
        List<State.Tracker> found = state.trackersOf(a.id).stream().filter(t -> search.isEmpty()
                || t.name.toLowerCase().contains(search) || t.sn.contains(search) || t.phone.contains(search)
                || t.comment.toLowerCase().contains(search)).collect(Collectors.toList());
        int page = intParam(p, "page", 1);
        int limit = Math.min(100, intParam(p, "limit", 50));
        List<Object> rows = new ArrayList<>();
        for (State.Tracker t : page(found, page, limit)) {
            rows.add(trackerRow(a, t));
        }
        return ok(paged(rows, page, limit, found.size()));
    }

    Map<String, Object> trackerRow(State.Account a, State.Tracker t) {
        String[] m = State.model(t.modelId);
        Map<String, Object> row = Json.obj("tracker_id", String.valueOf(t.id), "tracker_sn", t.sn,
                "tracker_name", t.name, "tracker_pass", t.pass, "tracker_img_name", t.imgName,
                "acc_control", t.accControl, "agro", t.agro, "tracker_default_view_rout", t.defaultViewRoute,
                "tracker_default_view", t.defaultView, "timezone", t.timezone, "sim", t.sim,
                "disable_lvl", t.disableLvl, "tracker_overspeed", t.overspeed, "tracker_fuel", t.fuel,
                "tracker_phone", t.phone, "tracker_phone_2", t.phone2, "tracker_model", m[1],
                "tracker_model_id", m[0], "tracker_model_type", m[2], "tracker_img_size", t.imgSize,
                "rv_engine_id", t.engineId, "acc_control_timeout", t.accControlTimeout,
                "tracker_comment", t.comment, "pay_rate", t.payRate);
        if (t.disableLvl.equals("0")) {
            state.updatePosition(t);
            row.put("data_location", Json.obj("panel", panel(a, t)));
        }
        return row;
    }

    Map<String, Object> models() {
        return ok(Arrays.stream(State.MODELS).map(m -> Json.obj("id", m[0], "name", m[1], "type", m[2]))
                .collect(Collectors.toList()));
    }

    Map<String, Object> addTracker(State.Account a, Map<String, String> p) {
        String sn = str(p, "tracker_sn").trim();
        if (!sn.matches("[0-9A-Za-z]{5,20}")) return wrong("Wrong IMEI");
        if (state.tracker(sn) != null) return wrong("A tracker with this IMEI is already registered");
        State.Tracker t = new State.Tracker();
        t.sn = sn;
        t.ownerId = a.id;
        String error = applyTracker(t, p);
        if (error != null) return wrong(error);
        t.id = state.nextId();
        state.trackers.add(t);
        return ok(Json.obj("tracker_id", String.valueOf(t.id)));
    }

    Map<String, Object> updateTracker(State.Account a, Map<String, String> p) {
        State.Tracker t = trackerById(a, p.get("tracker_id"));
        if (t == null) return wrong("Unknown tracker");
        State.Tracker copy = new State.Tracker();
        copy.name = t.name;
        String error = applyTracker(copy, p);
        if (error != null) return wrong(error);
        applyTracker(t, p);
        return ok(Json.obj("tracker_id", String.valueOf(t.id)));
    }

    /** Checks and copies the editor's fields; returns the first error or null. */
    static String applyTracker(State.Tracker t, Map<String, String> p) {
        String name = p.containsKey("tracker_name") ? p.get("tracker_name").trim() : t.name;
        if (name == null || name.isEmpty()) return "Enter the tracker's name";
        if (p.containsKey("tracker_model_id") && State.model(p.get("tracker_model_id")) == null) {
            return "Unknown tracker model";
        }
        if (p.containsKey("tracker_img_name") && !State.ICONS.contains(p.get("tracker_img_name"))) {
            return "Unknown icon";
        }
        if (p.containsKey("tracker_img_size") && !Arrays.asList("small", "normal", "big").contains(p.get("tracker_img_size"))) {
            return "Unknown icon size";
        }
        for (String key : new String[] {"tracker_overspeed", "tracker_fuel", "acc_control_timeout", "rv_engine_id"}) {
            if (p.containsKey(key) && !p.get(key).trim().matches("[0-9]+([.,][0-9]+)?")) return "Wrong value of " + key;
        }
        for (String key : new String[] {"tracker_phone", "tracker_phone_2"}) {
            if (p.containsKey(key) && !p.get(key).matches("[0-9]*")) return "Wrong phone number";
        }
        if (p.containsKey("timezone")) {
            try {
                int tz = Integer.parseInt(p.get("timezone").trim());
                if (tz < -13 || tz > 12) return "Wrong time zone";
            } catch (NumberFormatException e) {
                return "Wrong time zone";
            }
        }
        t.name = name;
        t.modelId = p.getOrDefault("tracker_model_id", t.modelId);
        t.imgName = p.getOrDefault("tracker_img_name", t.imgName);
        t.imgSize = p.getOrDefault("tracker_img_size", t.imgSize);
        t.overspeed = p.getOrDefault("tracker_overspeed", t.overspeed).trim();
        t.fuel = p.getOrDefault("tracker_fuel", t.fuel).trim();
        t.accControlTimeout = p.getOrDefault("acc_control_timeout", t.accControlTimeout).trim();
        t.engineId = p.getOrDefault("rv_engine_id", t.engineId).trim();
        t.phone = p.getOrDefault("tracker_phone", t.phone);
        t.phone2 = p.getOrDefault("tracker_phone_2", t.phone2);
        t.timezone = String.valueOf(Integer.parseInt(p.getOrDefault("timezone", t.timezone).trim()));
        t.pass = p.getOrDefault("tracker_pass", t.pass);
        t.comment = p.getOrDefault("tracker_comment", t.comment);
        t.accControl = "1".equals(p.getOrDefault("acc_control", t.accControl)) ? "1" : "0";
        t.agro = "1".equals(p.getOrDefault("agro", t.agro)) ? "1" : "";
        t.defaultView = "1".equals(p.getOrDefault("tracker_default_view", t.defaultView)) ? "1" : "";
        t.defaultViewRoute = "1".equals(p.getOrDefault("tracker_default_view_rout", t.defaultViewRoute)) ? "1" : "";
        return null;
    }

    State.Tracker trackerById(State.Account a, String id) {
        return state.trackersOf(a.id).stream().filter(t -> String.valueOf(t.id).equals(id)).findFirst().orElse(null);
    }

    Map<String, Object> deleteTracker(State.Account a, Map<String, String> p) {
        State.Tracker t = trackerById(a, p.get("tracker_id"));
        if (t == null) return wrong("Unknown tracker");
        if (a.balance.startsWith("-")) return wrong("A tracker cannot be deleted while the balance is negative");
        if (t.sim.equals("1")) return wrong("A tracker with the service's SIM card cannot be deleted");
        state.trackers.remove(t);
        return ok(Json.obj());
    }

    Map<String, Object> blockTracker(State.Account a, Map<String, String> p, boolean block) {
        State.Tracker t = own(a, p.get("sn"));
        if (t == null) return wrong("Unknown tracker");
        if (block) {
            if (!t.disableLvl.equals("0")) return wrong("The tracker is already blocked");
            t.disableLvl = "2";
        } else {
            if (t.disableLvl.equals("1")) return wrong("The tracker is blocked for debt, please top up the balance");
            if (t.disableLvl.equals("0")) return wrong("The tracker is not blocked");
            t.disableLvl = "0";
        }
        return ok(Json.obj("sn", t.sn, "disable_lvl", t.disableLvl));
    }

    // ---------------------------------------------------------------- notifications

    Map<String, Object> messages(State.Account a, Map<String, String> p) {
        String sn = p.getOrDefault("sn", "-1");
        String type = p.getOrDefault("type", "all");
        LocalDate from = parseDate(prefix(p.get("sdate")));
        LocalDate to = parseDate(prefix(p.get("edate")));
        List<State.Notification> found = state.notifications.stream().filter(n -> n.ownerId == a.id
                && (sn.equals("-1") || sn.isEmpty() || n.sn.equals(sn))
                && (type.equals("all") || type.isEmpty() || n.type.equals(type))
                && (from == null || !n.date.toLocalDate().isBefore(from))
                && (to == null || !n.date.toLocalDate().isAfter(to))).collect(Collectors.toList());
        found.sort(Comparator.comparing((State.Notification n) -> n.date).thenComparing(n -> n.id).reversed());
        int page = intParam(p, "page", 1);
        int limit = 20;
        List<Object> rows = new ArrayList<>();
        for (State.Notification n : page(found, page, limit)) {
            State.Tracker t = state.tracker(n.sn);
            rows.add(Json.obj("id", String.valueOf(n.id), "date", n.date.format(State.DATE_TIME),
                    "tracker_name", t != null ? t.name : n.trackerName, "sn", n.sn, "type", n.type,
                    "message", n.message));
        }
        return ok(paged(rows, page, limit, found.size()));
    }

    // ---------------------------------------------------------------- notes

    Map<String, Object> noteList(State.Account a, Map<String, String> p) {
        String sn = p.getOrDefault("sn", "-1");
        int userId = intParam(p, "user_id", a.id);
        boolean allowed = userId == a.id || a.socialUserIds.contains(userId);
        List<State.Note> found = state.notes.stream().filter(n -> allowed && n.ownerId == userId
                && (sn.equals("-1") || n.sn.equals(sn))).collect(Collectors.toList());
        found.sort(Comparator.comparing((State.Note n) -> n.date).thenComparing(n -> n.id).reversed());
        int page = intParam(p, "page", 1);
        int limit = 5;
        List<Object> rows = new ArrayList<>();
        for (State.Note n : page(found, page, limit)) {
            rows.add(noteRow(n));
        }
        return ok(paged(rows, page, limit, found.size()));
    }

    Map<String, Object> noteRow(State.Note n) {
        boolean byDate = n.remind.equals("1") || n.remind.equals("3");
        boolean byDistance = n.remind.equals("2") || n.remind.equals("3");
        String dateLess = !byDate ? "-"
                : String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(n.dateRemind, State.DATE)));
        State.Tracker t = state.tracker(n.sn);
        long odometer = t != null && t.odometer > 0 ? t.odometer : number(n.distance);
        String distanceLess = byDistance ? String.valueOf(number(n.distanceRemind) - odometer) : "-";
        return Json.obj("id", String.valueOf(n.id), "remind", n.remind, "date", n.date, "subject", n.subject,
                "note", n.note, "distance", n.distance, "income", n.income, "cost", n.cost, "sn", n.sn,
                "distance_remind", n.distanceRemind, "date_remind", n.dateRemind, "date_less", dateLess,
                "distance_less", distanceLess);
    }

    Map<String, Object> socialUsers(State.Account a) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int id : a.socialUserIds) {
            State.Account u = state.accountById(id);
            if (u != null) {
                result.put(String.valueOf(u.id), Arrays.asList(u.id, u.name, u.login));
            }
        }
        if (result.isEmpty()) {
            // The app cannot take an empty object here, so a user without others lists only himself.
            result.put(String.valueOf(a.id), Arrays.asList(a.id, a.name, a.login));
        }
        return ok(result);
    }

    Map<String, Object> saveNote(State.Account a, Map<String, String> p, State.Note n) {
        String subject = str(p, "subject").trim();
        if (subject.isEmpty()) return wrong("Enter the note's subject");
        LocalDate date = parseDate(p.get("date"));
        if (date == null) return wrong("Wrong date");
        String remind = p.getOrDefault("remind", "0");
        if (!remind.matches("[0-3]")) return wrong("Wrong reminder");
        String sn = p.getOrDefault("tracker_sn", n == null ? "0" : n.sn);
        if (!sn.equals("0") && own(a, sn) == null) return wrong("Unknown tracker");
        LocalDate dateRemind = parseDate(p.get("date_remind"));
        if (dateRemind == null) {
            if (remind.equals("1") || remind.equals("3")) return wrong("Wrong reminder date");
            dateRemind = date;
        }
        for (String key : new String[] {"distance", "distance_remind", "cost"}) {
            if (!str(p, key).trim().matches("[0-9]*([.,][0-9]+)?")) return wrong("Wrong value of " + key);
        }
        if (n == null) {
            n = new State.Note();
            n.id = state.nextId();
            n.ownerId = a.id;
            state.notes.add(n);
        }
        n.subject = subject;
        n.note = str(p, "note");
        n.date = date.format(State.DATE);
        n.dateRemind = dateRemind.format(State.DATE);
        n.remind = remind;
        n.sn = sn;
        n.distance = orZero(str(p, "distance").trim());
        n.distanceRemind = orZero(str(p, "distance_remind").trim());
        n.cost = orZero(str(p, "cost").trim());
        return ok(Json.obj("id", String.valueOf(n.id)));
    }

    State.Note ownNote(State.Account a, String id) {
        return state.notes.stream().filter(n -> String.valueOf(n.id).equals(id) && n.ownerId == a.id)
                .findFirst().orElse(null);
    }

    Map<String, Object> updateNote(State.Account a, Map<String, String> p) {
        State.Note n = ownNote(a, p.get("id"));
        return n == null ? wrong("Unknown note") : saveNote(a, p, n);
    }

    Map<String, Object> deleteNote(State.Account a, Map<String, String> p) {
        State.Note n = ownNote(a, p.get("id"));
        if (n == null) return wrong("Unknown note");
        state.notes.remove(n);
        return ok(Json.obj());
    }

    // ---------------------------------------------------------------- pages

    String accountPage(Map<String, String> p) {
        State.Account a = state.accountByToken(p.get("token"));
        if (a == null) return html("Account", "<p>The session was not found. Please sign in again.</p>");
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Login: ").append(esc(a.login)).append("<br>Name: ").append(esc(a.name))
                .append("<br>Balance: ").append(esc(a.balance)).append(" UAH</p><ul>");
        for (State.Tracker t : state.trackersOf(a.id)) {
            sb.append("<li>").append(esc(t.name)).append(" (").append(esc(t.sn)).append(")</li>");
        }
        return html("Account", sb.append("</ul>").toString());
    }

    String payPage(Map<String, String> p) {
        for (State.Payment pay : state.payments) {
            if (String.valueOf(pay.id).equals(p.get("order"))) {
                State.Account a = state.accountById(pay.ownerId);
                return html("Payment", "<p>Order " + pay.id + ": top-up of " + State.money(pay.amount) + " UAH for "
                        + esc(a == null ? "?" : a.login) + ".</p><p>This test backend takes no payments;"
                        + " the order stays unpaid and the balance does not change.</p>");
            }
        }
        return html("Payment", "<p>Unknown order.</p>");
    }

    String receiptPage(Map<String, String> p) {
        for (State.Payment pay : state.payments) {
            if (String.valueOf(pay.id).equals(p.get("id")) && pay.receipt) {
                return html("Receipt", "<p>Receipt " + pay.id + "<br>" + pay.date.format(State.DATE_TIME) + "<br>"
                        + esc(pay.description) + ": " + State.money(pay.amount) + " UAH</p>");
            }
        }
        return html("Receipt", "<p>Unknown receipt.</p>");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- small helpers

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long number(String s) {
        try {
            return Math.round(Double.parseDouble(s.replace(',', '.')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String orZero(String s) {
        return s.isEmpty() ? "0" : s;
    }

    static String prefix(String date) {
        return date == null || date.length() < 10 ? date : date.substring(0, 10);
    }

    static LocalDate parseDate(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim(), State.DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDateTime parseDateTime(String s) {
        try {
            return s == null ? null : LocalDateTime.parse(s.trim(), State.DATE_TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        int from = Math.max(0, (page - 1) * limit);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + limit));
    }

    static Map<String, Object> paged(List<Object> rows, int page, int limit, int total) {
        return Json.obj("rows", rows, "params", Json.obj("page", page, "limit", limit), "total_rows", total);
    }
}
