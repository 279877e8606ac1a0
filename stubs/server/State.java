/*
 * Stand-in for the app's backend, which can't be had here: the backend's state, kept in memory and
 * seeded at start. Every read or write of it holds this object's lock (synchronized (state)).
 * Tracks are worked out from a fixed route through Kyiv, so "today" is the day of the request.
 */
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class State {
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static class Account {
        public int id;
        public int voipFee;
        /** password is null until registration is finished (change_pass_init). */
        public String login, password, phone, commandPassword = "";
        /** Text such as "150.00"; a leading '-' is a debt. */
        public String balance = "0.00";
        public String name = "", email = "", company = "", lang = "ru", timezone = "Europe/Kiev";
        /** Map routes answer status 1, code 402. */
        public boolean blocked;
        public final List<String> tokens = new ArrayList<>();
        public final List<Integer> socialUserIds = new ArrayList<>();

        /** The newest session token, or null. */
        public String token() {
            return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
        }
    }

    public static class Tracker {
        public int id, ownerId;
        public String sn, name, modelId = "1", pass = "123456", imgName = "car1", imgSize = "normal";
        public String accControl = "0", accControlTimeout = "120", agro = "", defaultView = "1", defaultViewRoute = "1";
        public String timezone = "2", sim = "0", overspeed = "90", fuel = "8", phone = "", phone2 = "";
        public String engineId = "0", comment = "", payRate = "60";
        /** "0" active, "1" blocked for debt, "2" blocked by the user. */
        public String disableLvl = "0";
        /** Last known position; none for a new tracker. */
        public boolean hasPosition;
        public double lat, lon;
        public int course;
        public LocalDateTime lastSeen;
        /** Drives the route loop, so its position changes with the clock. */
        public boolean moving;
        public int odometer;
        /** Days with a track: 0 = today, 1 = yesterday. */
        public final Set<Integer> trackDays = new HashSet<>();
    }

    /** Dates are yyyy-MM-dd; remind "0" none, "1" by date, "2" by distance, "3" both. */
    public static class Note {
        public int id, ownerId;
        public String sn = "0", subject = "", note = "", date, dateRemind, remind = "0";
        public String distance = "0", distanceRemind = "0", cost = "0", income = "0";
    }

    public static class Notification {
        public int id, ownerId;
        public String sn, trackerName, type, message;
        public LocalDateTime date;
    }

    /** Amounts in kopecks; status "success" / "pay" = done, "wait" / "failure" = not done. */
    public static class Payment {
        public int id, ownerId, amount, balanceBefore, balanceAfter;
        public String status, description;
        public boolean receipt;
        public LocalDateTime date;
    }

    public static class SentCommand {
        public int queryId;
        public String login, sn, cmd, pushToken;
        public LocalDateTime time;
    }

    public static class HelpRequest {
        public int id;
        public String login, platform, text;
        public LocalDateTime time;
    }

    /** extra is the new login, phone or command password the code confirms. */
    public static class Code {
        public int accountId;
        public String purpose, key, value, extra;
        public Instant expires;
    }

    public static final String[][] MODELS = {
            {"1", "GT06", "car"}, {"2", "TK103", "car"}, {"3", "TK102", "personal"},
            {"4", "RV101", "RV101"}, {"5", "GL300", "beacon"}};
    /** Command id, then its name in ru, ua, en. */
    public static final String[][] COMMANDS = {
            {"position", "Запросить координаты", "Запитати координати", "Request position"},
            {"engine_stop", "Заглушить двигатель", "Заглушити двигун", "Stop the engine"},
            {"engine_start", "Разрешить запуск двигателя", "Дозволити запуск двигуна", "Allow the engine to start"},
            {"reboot", "Перезагрузить трекер", "Перезавантажити трекер", "Reboot the tracker"}};
    public static final List<String> ICONS = Arrays.asList("car1", "car2", "car3", "truck1", "truck2", "bus1",
            "moto1", "person1", "car_red", "car_green", "car_blue", "car_grey");
    public static final List<String> TZ_EUROPE = Arrays.asList("Europe/Kiev", "Europe/London", "Europe/Berlin",
            "Europe/Warsaw", "Europe/Paris", "Europe/Istanbul", "Europe/Minsk");
    public static final List<String> TZ_AMERICA = Arrays.asList("America/New_York", "America/Chicago",
            "America/Denver", "America/Los_Angeles", "America/Toronto", "America/Sao_Paulo");
    public static final List<String> TZ_ASIA = Arrays.asList("Asia/Tbilisi", "Asia/Dubai", "Asia/Almaty",
            "Asia/Tashkent", "Asia/Bangkok", "Asia/Tokyo");
    /** The geocoder's places beside the seeded positions: name, latitude, longitude. */
    public static final Object[][] PLACES = {
            {"Khreshchatyk, Kyiv", 50.4501, 30.5234}, {"Vydubychi, Kyiv", 50.4020, 30.5900},
            {"Obolon, Kyiv", 50.5010, 30.4980}, {"Podil, Kyiv", 50.4650, 30.5150},
            {"Solomianka, Kyiv", 50.4380, 30.4700}, {"Poznyaky, Kyiv", 50.4000, 30.6300}};
    /** Khreshchatyk to Vydubychi, through the centre of Kyiv. */
    static final double[][] ROUTE = {
            {50.4501, 30.5234}, {50.4410, 30.5200}, {50.4265, 30.5383},
            {50.4170, 30.5530}, {50.4080, 30.5700}, {50.4020, 30.5900}};

    public final List<Account> accounts = new ArrayList<>();
    public final List<Tracker> trackers = new ArrayList<>();
    public final List<Note> notes = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<SentCommand> commands = new ArrayList<>();
    public final List<HelpRequest> helpRequests = new ArrayList<>();
    public final List<Code> codes = new ArrayList<>();
    /** The last code issued, by the phone or login it was sent for. */
    public final Map<String, String> lastCodes = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    public State() {
        seed();
    }

    public synchronized int nextId() {
        return nextId++;
    }

    // ---------------------------------------------------------------- look-ups

    public synchronized Account account(String login) {
        return accounts.stream().filter(a -> a.login.equals(login)).findFirst().orElse(null);
    }

    public synchronized Account accountById(int id) {
        return accounts.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    public synchronized Account accountByPhone(String phone) {
        return accounts.stream().filter(a -> digits(a.phone).equals(digits(phone))).findFirst().orElse(null);
    }

    public synchronized Account accountByToken(String token) {
        return accounts.stream().filter(a -> a.tokens.contains(token)).findFirst().orElse(null);
    }

    public synchronized Tracker tracker(String sn) {
        return trackers.stream().filter(t -> t.sn.equals(sn)).findFirst().orElse(null);
    }

    public synchronized List<Tracker> trackersOf(int ownerId) {
        return trackers.stream().filter(t -> t.ownerId == ownerId).collect(Collectors.toList());
    }

    public synchronized String lastCode(String key) {
        return lastCodes.get(key);
    }

    public static String[] model(String id) {
        return Arrays.stream(MODELS).filter(m -> m[0].equals(id)).findFirst().orElse(null);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ---------------------------------------------------------------- tokens, codes, money

    synchronized String newToken(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        a.tokens.add(HexFormat.of().formatHex(bytes));
        return a.token();
    }

    /** Issues a code of the given number of digits, keeps it for 15 minutes and prints it. */
    synchronized String issueCode(String purpose, String key, int accountId, String extra, int digits) {
        codes.removeIf(c -> c.purpose.equals(purpose) && c.key.equals(key) && c.accountId == accountId);
        int low = (int) Math.pow(10, digits - 1);
        Code c = new Code();
        c.purpose = purpose;
        c.key = key;
        c.value = String.valueOf(low + random.nextInt(9 * low));
        c.accountId = accountId;
        c.extra = extra;
        c.expires = Instant.now().plus(15, ChronoUnit.MINUTES);
        codes.add(c);
        lastCodes.put(key, c.value);
        System.out.println("[backend] code for " + key + ": " + c.value);
        return c.value;
    }

    /** The matching code that has not expired, or null. It stays until removed. */
    synchronized Code findCode(String purpose, String key, int accountId, String value) {
        String typed = value == null ? "" : value.trim();
        return codes.stream().filter(c -> c.purpose.equals(purpose) && c.key.equals(key) && c.accountId == accountId
                && c.value.equals(typed) && Instant.now().isBefore(c.expires)).findFirst().orElse(null);
    }

    static int kopecks(String amount) {
        return new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    static String money(int kopecks) {
        return new BigDecimal(kopecks).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- positions and tracks

    /** "moving", "parked" or "nodata". */
    String status(Tracker t) {
        if (!t.hasPosition || t.lastSeen == null || t.lastSeen.isBefore(LocalDateTime.now().minusDays(1))) {
            return "nodata";
        }
        return t.moving ? "moving" : "parked";
    }

    /** Moves a moving tracker to where the 20-minute loop of the route puts it now. */
    void updatePosition(Tracker t) {
        if (!t.moving || !t.hasPosition) {
            return;
        }
        double[][] loop = new double[ROUTE.length * 2 - 1][];
        for (int i = 0; i < ROUTE.length; i++) {
            loop[i] = ROUTE[i];
            loop[loop.length - 1 - i] = ROUTE[i];
        }
        double total = 0;
        for (int i = 1; i < loop.length; i++) {
            total += km(loop[i - 1], loop[i]);
        }
        double left = total * ((System.currentTimeMillis() / 1000 + t.id * 97L) % 1200) / 1200.0;
        for (int i = 1; i < loop.length; i++) {
            double leg = km(loop[i - 1], loop[i]);
            if (left <= leg || i == loop.length - 1) {
                double f = leg == 0 ? 0 : Math.min(1, left / leg);
                t.lat = round(loop[i - 1][0] + (loop[i][0] - loop[i - 1][0]) * f);
                t.lon = round(loop[i - 1][1] + (loop[i][1] - loop[i - 1][1]) * f);
                t.course = bearing(loop[i - 1], loop[i]);
                break;
            }
            left -= leg;
        }
        t.lastSeen = LocalDateTime.now().withNano(0);
    }

    /** The points of a day's track: out along the route, 25 minutes parked, and back. */
    public List<Map<String, Object>> trackPoints(Tracker t, LocalDate day) {
        List<Map<String, Object>> points = new ArrayList<>();
        int offset = (int) ChronoUnit.DAYS.between(day, LocalDate.now());
        if (!t.trackDays.contains(offset)) return points;
        LocalDateTime time = offset == 0 ? day.atTime(8, 0) : day.atTime(17, 30);
        double[][] out = ROUTE.clone();
        if (t.id % 2 == 0) {
            java.util.Collections.reverse(Arrays.asList(out));
        }
        time = drive(points, t, out, time);
        double[] end = out[out.length - 1];
        int course = bearing(out[out.length - 2], out[out.length - 1]);
        for (int i = 0; i <= 5; i++) {
            points.add(point(t, end, time, course, 0, "park"));
            time = time.plusMinutes(5);
        }
        double[][] back = out.clone();
        java.util.Collections.reverse(Arrays.asList(back));
        drive(points, t, back, time.minusMinutes(5));
        return points;
    }

    /** The parking stops of a day's track, taken from its runs of "park" points. */
    public List<Map<String, Object>> parkActions(List<Map<String, Object>> points) {
        List<Map<String, Object>> parks = new ArrayList<>();
        Map<String, Object> first = null;
        Map<String, Object> last = null;
        for (int i = 0; i <= points.size(); i++) {
            Map<String, Object> p = i < points.size() ? points.get(i) : null;
            if (p != null && "park".equals(p.get("action"))) {
                if (first == null) {
                    first = p;
                }
                last = p;
            } else if (first != null) {
                LocalDateTime b = LocalDateTime.parse((String) first.get("date"), DATE_TIME);
                LocalDateTime e = LocalDateTime.parse((String) last.get("date"), DATE_TIME);
                long minutes = ChronoUnit.MINUTES.between(b, e);
                parks.add(Json.obj("lat", first.get("lat"), "lon", first.get("lon"),
                        "date_begin", first.get("date"), "date_end", last.get("date"),
                        "time_length", String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)));
                first = null;
            }
        }
        return parks;
    }

    /** Kilometres driven between two times, summed over the day tracks in between. */
    public double mileage(Tracker t, LocalDateTime from, LocalDateTime to) {
        double sum = 0;
        LocalDate day = from.toLocalDate();
        for (int n = 0; !day.isAfter(to.toLocalDate()) && n < 400; n++, day = day.plusDays(1)) {
            List<Map<String, Object>> points = trackPoints(t, day);
            double[] prev = null;
            for (Map<String, Object> p : points) {
                LocalDateTime time = LocalDateTime.parse((String) p.get("date"), DATE_TIME);
                double[] here = {(Double) p.get("lat"), (Double) p.get("lon")};
                if (time.isBefore(from) || time.isAfter(to)) {
                    prev = null;
                    continue;
                }
                if (prev != null) {
                    sum += km(prev, here);
                }
                prev = here;
            }
        }
        return sum;
    }

    private LocalDateTime drive(List<Map<String, Object>> points, Tracker t, double[][] route, LocalDateTime time) {
        double seconds = 0;
        for (int leg = 1; leg < route.length; leg++) {
            double[] a = route[leg - 1];
            double[] b = route[leg];
            double d = km(a, b);
            int steps = Math.max(1, (int) Math.ceil(d / 0.25));
            boolean fast = leg == 3;
            int course = bearing(a, b);
            for (int k = 0; k < steps; k++) {
                double f = (double) k / steps;
                int speed = fast ? 104 + k % 9 : 38 + (k * 7) % 17;
                double[] here = {round(a[0] + (b[0] - a[0]) * f), round(a[1] + (b[1] - a[1]) * f)};
                points.add(point(t, here, time.plusSeconds((long) seconds), course, speed, fast ? "overspeed" : "move"));
                seconds += (d / steps) / speed * 3600;
            }
        }
        return time.plusSeconds((long) seconds);
    }

    private Map<String, Object> point(Tracker t, double[] at, LocalDateTime time, int course, int speed, String action) {
        return Json.obj("lat", at[0], "lon", at[1], "date", time.format(DATE_TIME), "tracker_img_name", t.imgName,
                "cource", course, "speed", String.valueOf(speed), "action", action);
    }

    /** The name of the place in PLACES nearest to the position. */
    public static String placeNear(double lat, double lon) {
        return (String) Arrays.stream(PLACES).min(Comparator.comparingDouble(
                place -> km(new double[] {lat, lon}, new double[] {(Double) place[1], (Double) place[2]})))
                .get()[0];
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static int bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0]))
                - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        Account demo = account(1, "demo", "demo123", "380501234567", "150.00");
        demo.commandPassword = "cmd123";
        demo.name = "Demo User";
        demo.email = "demo@example.com";
        demo.company = "Demo Logistics";
        demo.voipFee = 20;
        demo.socialUserIds.add(4);
        Account debtor = account(2, "debtor", "debt123", "380671112233", "-35.50");
        debtor.commandPassword = "cmd123";
        debtor.name = "Debtor";
        Account blocked = account(3, "blocked", "block123", "380931112233", "-420.00");
        blocked.commandPassword = "cmd123";
        blocked.name = "Blocked";
        blocked.blocked = true;
        Account driver = account(4, "driver", "driver123", "380991112233", "10.00");
        driver.name = "Ivan Petrenko";
        driver.lang = "ua";

        LocalDateTime now = LocalDateTime.now().withNano(0);
        Tracker van = tracker(1, 1, "864000000000001", "Ford Transit", "1", "car1", "normal", 50.4501, 30.5234);
        van.moving = true;
        van.phone = "380631110001";
        van.accControl = "1";
        van.odometer = 84210;
        van.trackDays.addAll(Arrays.asList(0, 1));
        van.lastSeen = now;
        Tracker car = tracker(2, 1, "864000000000002", "Skoda Octavia", "2", "car_blue", "small", 50.5010, 30.4980);
        car.course = 135;
        car.odometer = 153400;
        car.trackDays.add(1);
        car.lastSeen = now.minusMinutes(40);
        car.comment = "Office car";
        Tracker courier = tracker(3, 1, "864000000000003", "Courier Ivan", "3", "person1", "big", 50.4650, 30.5150);
        courier.payRate = "45";
        courier.sim = "1";
        courier.lastSeen = now.minusDays(3);
        Tracker debtCar = tracker(4, 2, "864000000000004", "Debt car", "1", "car_grey", "normal", 50.4380, 30.4700);
        debtCar.lastSeen = now.minusMinutes(15);
        Tracker blockedCar = tracker(5, 3, "864000000000005", "Blocked truck", "1", "truck1", "normal", 50.4000, 30.6300);
        blockedCar.disableLvl = "1";
        blockedCar.lastSeen = now.minusDays(2);

        // Payment history, oldest first: kopecks, status, days ago.
        payments(demo, new Object[][] {
                {60000, "success", 330}, {-18500, "pay", 300}, {-18500, "pay", 270}, {50000, "success", 240},
                {-18500, "pay", 210}, {-18500, "pay", 180}, {20000, "failure", 165}, {-18500, "pay", 150},
                {30000, "success", 120}, {-18500, "pay", 90}, {20000, "success", 75}, {-18500, "pay", 60},
                {-18500, "pay", 30}});
        payments(debtor, new Object[][] {{10000, "success", 90}, {-6000, "pay", 60}, {-6000, "pay", 30},
                {-1550, "pay", 1}});
        payments(blocked, new Object[][] {{-12000, "pay", 120}, {-15000, "pay", 90}, {-15000, "pay", 60}});
        payments(driver, new Object[][] {{1000, "success", 10}});

        LocalDate today = LocalDate.now();
        note(1, "864000000000001", "Oil change", "Engine oil and filter", today.minusDays(20), "3", "84000", "92000",
                today.plusDays(40), "1850");
        note(1, "864000000000001", "Insurance", "Renew the policy", today.minusDays(60), "1", "82100", "0",
                today.plusDays(12), "4200");
        note(1, "864000000000002", "Winter tyres", "Swap to winter tyres", today.minusDays(3), "2", "153000", "155000",
                today.minusDays(3), "1200");
        note(1, "864000000000002", "Car wash", "", today.minusDays(1), "0", "153380", "0", today.minusDays(1), "250");
        note(1, "0", "Office parking", "Monthly parking fee", today.minusDays(7), "1", "0", "0", today.plusDays(23), "900");
        note(1, "864000000000003", "Phone top-up", "SIM card of the courier tracker", today.minusDays(10), "0", "0", "0",
                today.minusDays(10), "100");
        note(4, "0", "Brake pads", "Front pads", today.minusDays(15), "2", "61000", "70000", today.minusDays(15), "2300");
        note(4, "0", "Service", "Yearly service", today.minusDays(30), "1", "60500", "0", today.plusDays(5), "3500");

        // Notifications every four hours back from now, so two pages at 20 a page.
        String[] types = {"overspeed", "engine", "polygon", "cmd", "note", "alert"};
        for (int i = 0; i < 30; i++) {
            Tracker t = trackers.get(i % 3);
            String type = types[i % types.length];
            String message;
            switch (type) {
                case "overspeed": message = "Speed " + (104 + i) + " km/h, limit " + t.overspeed + " km/h"; break;
                case "engine": message = i % 2 == 0 ? "Engine started" : "Engine stopped"; break;
                case "polygon": message = "Left the zone \"Office\""; break;
                case "cmd": message = "Command \"Request position\" done"; break;
                case "note": message = "Reminder: Oil change"; break;
                default: message = "SOS button pressed"; break;
            }
            notify(1, t, type, message, now.minusHours(4L * i).minusMinutes(7));
        }
        notify(2, debtCar, "alert", "Balance is negative, top up to keep tracking", now.minusHours(3));
        notify(3, blockedCar, "alert", "Tracking is blocked for debt", now.minusDays(1));
    }

    private Account account(int id, String login, String password, String phone, String balance) {
        Account a = new Account();
        a.id = id;
        a.login = login;
        a.password = password;
        a.phone = phone;
        a.balance = balance;
        accounts.add(a);
        return a;
    }

    private Tracker tracker(int id, int owner, String sn, String name, String model, String img, String size,
                            double lat, double lon) {
        Tracker t = new Tracker();
        t.id = id;
        t.ownerId = owner;
        t.sn = sn;
        t.name = name;
        t.modelId = model;
        t.imgName = img;
        t.imgSize = size;
        t.lat = lat;
        t.lon = lon;
        t.hasPosition = true;
        trackers.add(t);
        return t;
    }

    private void payments(Account a, Object[][] ops) {
        int balance = kopecks(a.balance);
        for (Object[] op : ops) {
            if (!"failure".equals(op[1])) {
                balance -= (Integer) op[0];
            }
        }
        for (Object[] op : ops) {
            int delta = (Integer) op[0];
            Payment p = new Payment();
            p.id = nextId();
            p.ownerId = a.id;
            p.amount = Math.abs(delta);
            p.balanceBefore = balance;
            if (!"failure".equals(op[1])) {
                balance += delta;
            }
            p.balanceAfter = balance;
            p.status = (String) op[1];
            p.receipt = delta > 0 && "success".equals(op[1]);
            p.description = delta > 0 ? "Balance top-up by card" : "Monthly fee for trackers";
            p.date = LocalDateTime.now().withNano(0).minusDays((Integer) op[2]).withHour(10).withMinute(15);
            payments.add(p);
        }
    }

    private void note(int owner, String sn, String subject, String text, LocalDate date, String remind,
                      String distance, String distanceRemind, LocalDate dateRemind, String cost) {
        Note n = new Note();
        n.id = nextId();
        n.ownerId = owner;
        n.sn = sn;
        n.subject = subject;
        n.note = text;
        n.date = date.format(DATE);
        n.remind = remind;
        n.distance = distance;
        n.distanceRemind = distanceRemind;
        n.dateRemind = dateRemind.format(DATE);
        n.cost = cost;
        notes.add(n);
    }

    void notify(int owner, Tracker t, String type, String message, LocalDateTime date) {
        Notification n = new Notification();
        n.id = nextId();
        n.ownerId = owner;
        n.sn = t.sn;
        n.trackerName = t.name;
        n.type = type;
        n.message = message;
        n.date = date;
        notifications.add(n);
    }
}
