package backend;

import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.models.Violations;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend servers, which can't be had. It serves every host the app names
 * (mapped to this machine by stubs/backend/hosts) over HTTPS on 127.0.0.1:8443 and :443, keeps
 * everything in memory, seeded from stubs/backend/data, and answers each endpoint from what the
 * app sends. Plate recognition and reverse geocoding are plain stand-ins; payments answer unpaid.
 * It exits with the process that started it.
 *
 * Usage: java backend.Backend DATA_DIR KEYSTORE
 */
public class Backend {

    private static final String STORE_PASSWORD = "backend";
    private static final String[] HOSTS = {"backend.example", "server.example", "service.example", "app.example",
            "company.example", "store.example", "cam.service.example", "images.example"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern CLIP_NAME = Pattern.compile("pol-(.*)-lat-(.*)lon-(.*)dt-.*\\.mp4");

    private final Map<String, Map<String, String>> usersByEmail = new HashMap<>();
    private final List<String[]> cities = new ArrayList<>();
    private final List<Violation> violations = new ArrayList<>();
    private final List<String[]> sessions = new ArrayList<>();
    private final List<Map<String, Object>> subscriptions = new ArrayList<>();
    private final Map<String, Challan> catalogue = new HashMap<>();
    private int lastChallanId = 5000, lastOrderId;

    private static class Violation {
        int id;
        String postedBy, lat, lon, city, location, videoFileName, reviewedBy, rating, comment = "", status = "PENDING";
        LocalDateTime postedOn, reviewedOn;
        byte[] video;
        final List<ChallanRecord> challans = new ArrayList<>();
    }

    private static class ChallanRecord {
        int id, amount;
        String submittedBy, vehicleNo, captureTime;
        byte[] vehicleImage, plateImage;
        LocalDateTime submittedOn;
        final List<String> ids = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(new File(args[0]));
        SSLContext ssl = sslContext(new File(args[1]));
        for (int port : new int[]{8443, 443}) {
            HttpsServer server = bind(port);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Backend stand-in serving on 127.0.0.1:8443 and :443");
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
    }

    /**
     * Binds port, waiting up to 10 s for a stand-in of an earlier run to let go of it.
     */
    private static HttpsServer bind(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (attempt == 20) throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * The self-signed key for every host, made with keytool on first start.
     */
    private static SSLContext sslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            StringBuilder names = new StringBuilder("SAN=");
            for (String host : HOSTS) names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=backend.example", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private Backend(File data) throws IOException {
        String[] userFields = {"email", "password", "userId", "userName", "cityMapping", "offenceMapping", "mobile", "address"};
        for (String[] user : rows(new File(data, "users.tsv"))) {
            Map<String, String> fields = new HashMap<>();
            for (int i = 0; i < userFields.length; i++) fields.put(userFields[i], user[i]);
            usersByEmail.put(user[0], fields);
        }
        cities.addAll(rows(new File(data, "cities.tsv")));
        for (String[] row : rows(new File(data, "violations.tsv"))) {
            Violation violation = report(row[0], row[1], row[2], row[3], row[4], row[5]);
            violation.postedOn = LocalDateTime.parse(row[6], TIME);
            File video = new File(data, "videos/" + row[5]);
            if (video.exists()) violation.video = Files.readAllBytes(video.toPath());
        }
        Violations all = new Violations(true, "1,2,3,4,5,6");
        for (List<Challan> group : List.of(all.driving, all.dangerousDriving, all.motorVehicle, all.commercial, all.dangerousCommercial, all.parking)) {
            for (Challan challan : group) catalogue.put(challan.id, challan);
        }
    }

    private static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, Object> in = Http.fields(exchange);
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                if (path.contains("/rest/service/")) service(exchange, name, in);
                else if (path.startsWith("/api/payment/")) payment(exchange, path.substring("/api/payment/".length()), in);
                else if (path.equals("/getAddress.php")) Http.sendJson(exchange, address(string(in, "latlon")));
                else if (path.startsWith("/challan_tutorials/")) Http.send(exchange, 200, "image/jpeg", tutorialImage(name.replace(".jpg", "")));
                else if (path.startsWith("/videos/")) sendVideo(exchange, name);
                else Http.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Http.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String string(Map<String, Object> in, String name) {
        Object value = in.get(name);
        return value == null ? null : value.toString().trim();
    }

    private static Map<String, Object> ok(String message, Object responseObject) {
        return Http.map("errorCode", "0", "errorMessage", message, "responseObject", responseObject);
    }

    private static Map<String, Object> error(String message) {
        return Http.map("errorCode", "1", "errorMessage", message);
    }

    private void service(HttpExchange exchange, String name, Map<String, Object> in) throws IOException {
        Object answer;
        switch (name) {
            case "loginSpecialist": answer = login(string(in, "email"), string(in, "password")); break;
            case "getNextViolationVideoForSpecialist": answer = nextVideo(string(in, "cityId")); break;
            case "submitChallan": answer = submitChallan(in); break;
            case "submitVideo": answer = submitVideo(in); break;
            case "logSpecialistSession": answer = logSessions(string(in, "sessions")); break;
            case "getSpecialistDetails": answer = specialistDetails(string(in, "specialistID"), string(in, "violationID"), string(in, "startTime")); break;
            case "recognizeNumberPlate": answer = error("Number plate not detected"); break;
            case "reportViolation": answer = reportViolation(in); break;
            case "uploadAppRecordingDump":
                // Its clients read only the HTTP status, so a refused upload is a 400.
                answer = upload(string(in, "file"), (byte[]) in.get("file.bytes"));
                if (!"0".equals(((Map<?, ?>) answer).get("errorCode"))) {
                    Http.send(exchange, 400, "application/json", Http.json(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                break;
            case "getDailyViolations": answer = dailyViolations(string(in, "userId"), string(in, "date")); break;
            case "getWeeklyEarningForUser": answer = weeklyEarning(string(in, "userId")); break;
            case "setUserSubscription": answer = subscribe(in); break;
            default:
                Http.send(exchange, 404, "text/plain", ("No service " + name).getBytes(StandardCharsets.UTF_8));
                return;
        }
        Http.sendJson(exchange, answer);
    }

    private Object login(String email, String password) {
        Map<String, String> user = usersByEmail.get(email);
        if (user == null || !user.get("password").equals(password)) return error("Invalid email or password");
        Map<String, Object> fields = new HashMap<>(user);
        fields.remove("password");
        return ok("Signed in", fields);
    }

    private Violation violation(String id) {
        for (Violation violation : violations) if (String.valueOf(violation.id).equals(id)) return violation;
        return null;
    }

    private Violation violationByFile(String videoFileName) {
        for (Violation violation : violations) if (violation.videoFileName.equals(videoFileName)) return violation;
        return null;
    }

    /**
     * The oldest unreviewed violation in one of the specialist's cities that has its video.
     */
    private Object nextVideo(String cityMapping) {
        List<String> cityIds = List.of(String.valueOf(cityMapping).split(","));
        for (Violation violation : violations) {
            if (violation.reviewedBy == null && violation.video != null && cityIds.contains(violation.city)) {
                return ok("", Http.map("violationInstanceId", String.valueOf(violation.id), "violationVideoURL", videoUrl(violation)));
            }
        }
        return error("No videos left to review");
    }

    private static String videoUrl(Violation violation) {
        return "https://backend.example:8443/videos/" + violation.videoFileName;
    }

    private Object submitChallan(Map<String, Object> in) {
        Violation violation = violation(string(in, "violationID"));
        if (violation == null) return error("Unknown violation");
        ChallanRecord challan = new ChallanRecord();
        challan.submittedBy = string(in, "userId");
        challan.submittedOn = LocalDateTime.now();
        challan.vehicleNo = string(in, "vehicleNo");
        challan.amount = Integer.parseInt(string(in, "amount"));
        challan.captureTime = string(in, "captureTime");
        challan.vehicleImage = Base64.getDecoder().decode(String.valueOf(in.getOrDefault("file1", "")));
        challan.plateImage = Base64.getDecoder().decode(String.valueOf(in.getOrDefault("file2", "")));
        for (String pair : string(in, "challans").split(",")) if (!pair.isEmpty()) challan.ids.add(pair);
        if (challan.vehicleImage.length == 0 || challan.plateImage.length == 0) return error("Vehicle and plate photos are needed");
        challan.id = ++lastChallanId;
        violation.challans.add(challan);
        return ok("Challan " + challan.id + " submitted", null);
    }

    /**
     * Trash rejects the video with its reasons; otherwise it is approved when it has challans and
     * void when it has none.
     */
    private Object submitVideo(Map<String, Object> in) {
        Violation violation = violation(string(in, "violationID"));
        if (violation == null) return error("Unknown violation");
        violation.reviewedBy = string(in, "userId");
        violation.reviewedOn = LocalDateTime.now();
        violation.comment = string(in, "comment");
        if ("1".equals(string(in, "trash"))) {
            violation.status = "REJECTED";
        } else {
            violation.status = violation.challans.isEmpty() ? "VOID" : "APPROVED";
            violation.rating = string(in, "rating");
        }
        return ok("Video submitted", null);
    }

    private Object logSessions(String entries) {
        if (entries == null || entries.isEmpty()) return error("No sessions");
        for (String entry : entries.split(",")) sessions.add(entry.split("&"));
        return ok("Sessions logged", null);
    }

    /**
     * Counts since the session start, today, this week, this month and ever: videos reviewed,
     * challans submitted, and completed session time in milliseconds (without "now") before the
     * session start, as the app adds the time since then.
     */
    private Object specialistDetails(String specialistId, String violationId, String startTime) {
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = startTime == null ? now : LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Long.parseLong(startTime)), java.time.ZoneId.systemDefault());
        LocalDateTime[] since = {start, today.atStartOfDay(), today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(),
                today.withDayOfMonth(1).atStartOfDay(), LocalDateTime.MIN};
        long[] videos = new long[5], challans = new long[5], sessionMillis = new long[5];
        for (Violation violation : violations) {
            for (int i = 0; i < 5; i++) {
                if (specialistId.equals(violation.reviewedBy) && !violation.reviewedOn.isBefore(since[i])) videos[i]++;
                for (ChallanRecord challan : violation.challans) {
                    if (specialistId.equals(challan.submittedBy) && !challan.submittedOn.isBefore(since[i])) challans[i] += challan.ids.size();
                }
            }
        }
        LocalDateTime loggedIn = null;
        for (String[] entry : sessions) {
            if (!entry[0].equals(specialistId)) continue;
            LocalDateTime time = LocalDateTime.parse(entry[2], TIME);
            if (entry[1].equals("LOG-IN")) {
                loggedIn = time;
            } else if (loggedIn != null) {
                // Entries are whole seconds, so the start is too.
                LocalDateTime end = time.isAfter(start) ? start.withNano(0) : time;
                for (int i = 1; i < 5; i++) {
                    LocalDateTime from = loggedIn.isBefore(since[i]) ? since[i] : loggedIn;
                    if (from.isBefore(end)) sessionMillis[i] += java.time.Duration.between(from, end).toMillis();
                }
                loggedIn = null;
            }
        }
        Violation violation = violation(violationId);
        return ok("", Http.map("address", violation == null ? "NA" : violation.location, "videos", join(videos, 0),
                "challans", join(challans, 0), "sessions", join(sessionMillis, 1)));
    }

    private static String join(long[] values, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < values.length; i++) text.append(i > from ? "," : "").append(values[i]);
        return text.toString();
    }

    private Violation report(String postedBy, String lat, String lon, String city, String location, String videoFileName) {
        Violation violation = new Violation();
        violation.id = 1000 + violations.size() + 1;
        violation.postedBy = postedBy;
        violation.lat = lat.trim();
        violation.lon = lon.trim();
        violation.city = city;
        violation.location = location;
        violation.videoFileName = videoFileName;
        violation.postedOn = LocalDateTime.now();
        violations.add(violation);
        return violation;
    }

    private Object reportViolation(Map<String, Object> in) {
        String fileName = string(in, "videoFileName");
        if (fileName == null || string(in, "postedBy") == null) return error("Missing violation details");
        if (violationByFile(fileName) == null) {
            report(string(in, "postedBy"), string(in, "lat"), string(in, "lon"), string(in, "city"), string(in, "location"), fileName);
        }
        return ok("Violation reported", null);
    }

    /**
     * A CSV dump's rows (lat;lon;postedBy;userType;videoFileName) become reported violations; an
     * mp4 becomes the video of the violation with its file name, which its name describes.
     */
    private Object upload(String fileName, byte[] bytes) {
        if (fileName == null || bytes == null) return error("No file");
        if (fileName.endsWith(".csv")) {
            List<String[]> rows = new ArrayList<>();
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
            for (int i = 1; i < lines.length; i++) {
                String[] row = lines[i].trim().split(";");
                if (row.length != 5 || address(row[0] + "," + row[1]).get("my_city") == null) return error("Bad row " + i + ": " + lines[i]);
                rows.add(row);
            }
            for (String[] row : rows) if (violationByFile(row[4]) == null) addReported(row[2], row[0], row[1], row[4]);
            return ok("Records synced", null);
        }
        Matcher clip = CLIP_NAME.matcher(fileName);
        if (!clip.matches()) return error("Unknown file " + fileName);
        Violation violation = violationByFile(fileName);
        if (violation == null) violation = addReported(clip.group(1), clip.group(2), clip.group(3), fileName);
        violation.video = bytes;
        return ok("Video uploaded", null);
    }

    private Violation addReported(String postedBy, String lat, String lon, String fileName) {
        Map<String, Object> place = address(lat.trim() + "," + lon.trim());
        return report(postedBy, lat, lon, (String) place.get("my_city"), (String) place.get("ext"), fileName);
    }

    /**
     * Reverse geocoding can't be had: the nearest city of data/cities.tsv and the coordinates.
     */
    private Map<String, Object> address(String latlon) {
        try {
            String[] parts = latlon.split(",");
            double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] city : cities) {
                double distance = Math.hypot(lat - Double.parseDouble(city[1]), lon - Double.parseDouble(city[2]));
                if (distance < best) {
                    best = distance;
                    nearest = city;
                }
            }
            return Http.map("ext", String.format("Near %.4f, %.4f, %s", lat, lon, nearest[0]), "my_city", nearest[0]);
        } catch (RuntimeException e) {
            return Http.map("ext", "null");
        }
    }

    private int total(ChallanRecord challan) {
        int total = 0;
        for (String pair : challan.ids) {
            Challan known = catalogue.get(pair.split("-")[0]);
            if (known != null) total += known.amount;
        }
        return total;
    }

    /**
     * The driver earns 6% of the challan totals of a violation, as the detail screen shows.
     */
    private int earning(Violation violation) {
        int total = 0;
        for (ChallanRecord challan : violation.challans) total += total(challan);
        return (int) (total * 0.06f);
    }

    private Object dailyViolations(String userId, String date) {
        if (userId == null || date == null) return error("Missing user or date");
        List<Object> day = new ArrayList<>();
        for (Violation violation : violations) {
            if (!violation.postedBy.equals(userId) || !violation.postedOn.toLocalDate().toString().equals(date)) continue;
            List<Object> challans = new ArrayList<>();
            List<String> descriptions = new ArrayList<>();
            for (ChallanRecord challan : violation.challans) {
                List<Object> offences = new ArrayList<>();
                for (String pair : challan.ids) {
                    Challan known = catalogue.get(pair.split("-")[0]);
                    if (known == null) continue;
                    offences.add(Http.map("description", known.description, "amount", String.valueOf(known.amount)));
                    descriptions.add(known.description);
                }
                challans.add(Http.map("echallanId", String.valueOf(challan.id), "echallanTotal", String.valueOf(total(challan)), "challansList", offences));
            }
            day.add(Http.map("id", String.valueOf(violation.id), "lat", violation.lat, "lon", violation.lon,
                    "isApproved", String.valueOf(violation.status.equals("APPROVED")), "postedOn", violation.postedOn.format(TIME),
                    "violationDescription", String.join(", ", descriptions), "adminComment", violation.comment,
                    "location", violation.location, "violationStatus", violation.status, "videoURL", videoUrl(violation),
                    "rating", violation.rating, "earningAmount", String.valueOf(earning(violation)), "challanDetails", challans));
        }
        return Http.map("errorCode", 0, "errorMessage", "", "responseObject", day);
    }

    /**
     * Monday to Sunday of the current week, each day with the driver's summed earnings.
     */
    private Object weeklyEarning(String userId) {
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        List<Object> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate date = monday.plusDays(i);
            int amount = 0;
            for (Violation violation : violations) {
                if (violation.postedBy.equals(userId) && violation.postedOn.toLocalDate().equals(date)) amount += earning(violation);
            }
            week.add(Http.map("date", date.toString(), "amount", String.valueOf(amount)));
        }
        return Http.map("errorCode", 0, "errorMessage", "", "responseObject", week);
    }

    private Object subscribe(Map<String, Object> in) {
        if (string(in, "userId") == null || string(in, "amount") == null || string(in, "days") == null) return error("Missing subscription details");
        subscriptions.add(Http.map("userId", string(in, "userId"), "amount", string(in, "amount"), "days", string(in, "days")));
        return ok("Subscription recorded", null);
    }

    /**
     * Billing stand-in: an order's payload, then every status check answers unpaid.
     */
    private void payment(HttpExchange exchange, String call, Map<String, Object> in) throws Exception {
        if (call.equals("processPayment")) {
            Map<String, Object> payload = Http.map("REQUEST_TYPE", "DEFAULT", "MID", "STANDIN", "ORDER_ID", "ORDER" + (++lastOrderId),
                    "CUST_ID", string(in, "userId"), "TXN_AMOUNT", string(in, "txnAmount"), "CHANNEL_ID", "WAP", "INDUSTRY_TYPE_ID", "Retail",
                    "WEBSITE", "APPSTAGING", "MOBILE_NO", "", "CALLBACK_URL", "https://store.example/api/payment/callback");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Http.json(payload).getBytes(StandardCharsets.UTF_8));
            payload.put("CHECKSUMHASH", HexFormat.of().formatHex(digest));
            Http.sendJson(exchange, payload);
        } else if (call.equals("verifyTransaction")) {
            Http.sendJson(exchange, Http.map("verified", false));
        } else {
            Http.sendJson(exchange, Http.map("responseMsg", Http.map("status", "failure", "message", "Payment not received")));
        }
    }

    private static byte[] tutorialImage(String challanId) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1A237E));
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        graphics.drawString("Offence " + challanId, 60, 130);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void sendVideo(HttpExchange exchange, String fileName) throws IOException {
        Violation violation = violationByFile(fileName);
        if (violation == null || violation.video == null) Http.send(exchange, 404, "text/plain", "No such video".getBytes(StandardCharsets.UTF_8));
        else Http.send(exchange, 200, "video/mp4", violation.video);
    }
}
