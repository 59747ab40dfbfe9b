// Stand-in for the app's backend: an in-memory HTTP server (JDK HttpServer + Gson) seeded from seed.json.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final JsonObject data;
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Random random = new SecureRandom();
    private int uploads = 0;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        data = loadSeed(base);
        if (data.has("files")) {
            for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("files").entrySet()) {
                files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
            }
            data.remove("files");
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("backend stand-in could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** A token for the operator with this e-mail, as auth/email issues it; for tests and the start command. */
    public String tokenFor(String email) {
        Req r = new Req();
        r.params.put("email", email);
        return authEmail(r).get("token").getAsString();
    }

    public JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.base + "/");
        new CountDownLatch(1).await();
    }

    private static JsonObject loadSeed(String base) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/seed.json");
        if (in == null) throw new IOException("resource /stubs/backend/seed.json not found");
        String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{{BASE}}", base);
        return new JsonParser().parse(text).getAsJsonObject();
    }

    // ---------------------------------------------------------------- request plumbing

    private static class Part {
        String name, filename;
        byte[] bytes;
    }

    private static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        JsonObject body = new JsonObject();
        JsonObject user;

        String p(String name) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? null : v;
        }

        Integer i(String name) {
            return toInt(p(name));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Req req = new Req();
            parseParams(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(body, StandardCharsets.UTF_8), req.params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else if (type.startsWith("application/json") && body.length > 0) {
                req.body = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String route = method + " " + path;
            System.out.println("backend: " + route + " " + req.params.keySet());
            JsonObject reply;
            synchronized (this) {
                if (!route.equals("POST /auth/mobile") && !route.equals("POST /auth/email") && !route.equals("POST /auth/otp")) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    String id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                    req.user = id == null ? null : find("operators", "id", id);
                    if (req.user == null) {
                        send(ex, 401, obj("status", false, "message", "Unauthorised: sign in again"));
                        return;
                    }
                }
                reply = dispatch(route, req);
            }
            if (reply == null) {
                send(ex, 404, obj("status", false, "message", "No such endpoint: " + route));
            } else {
                send(ex, 200, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, obj("status", false, "message", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private JsonObject dispatch(String route, Req r) {
        switch (route) {
            case "POST /auth/mobile": return authMobile(r);
            case "POST /auth/email": return authEmail(r);
            case "POST /auth/otp": return authOtp(r);
            case "GET /user": return user(r);
            case "GET /app/update": return appUpdate(r);
            case "GET /regions": return obj("status", true, "message", "OK", "regions", data.get("regions").deepCopy());
            case "GET /routes": return routes(r);
            case "GET /bookings": return bookings(r);
            case "GET /bookings/acceptance": return acceptance(r);
            case "GET /rides/search": return rideSearch(r);
            case "GET /rides/daily": return ridesDaily(r);
            case "GET /cash/vehicle": return cashVehicle(r);
            case "GET /vehicles/inactive": return inactive(r);
            case "GET /vehicles/route-wise": return routeWise(r);
            case "GET /vehicles/profile": return profile(r);
            case "GET /passes/earnings": return passEarnings(r);
            case "GET /passes": return passes(r);
            case "POST /passes/order": return passOrder(r);
            case "POST /passes/order/verify": return passOrderVerify(r);
            case "POST /passes/order/otp": return passOrderOtp(r);
            case "GET /wallet/summary": return walletSummary(r);
            case "GET /wallet/rider": return walletRider(r);
            case "POST /wallet/payment": return walletPayment(r);
            case "GET /wallet/transaction": return walletTransaction(r);
            case "POST /wallet/rider/otp": return walletRiderOtp(r);
            case "POST /wallet/rider/verify": return walletRiderVerify(r);
            case "POST /riders/otp": return riderOtp(r);
            case "POST /riders/register": return riderRegister(r);
            case "POST /riders/card": return riderCard(r);
            case "GET /riders/lookup": return riderLookup(r);
            case "GET /tickets/quote": return ticket(r, false);
            case "POST /tickets": return ticket(r, true);
            case "POST /documents/upload": return documentUpload(r);
            case "GET /sanitization/vehicles": return sanitizationVehicles(r);
            case "POST /sanitization/detail": return sanitizationDetail(r);
            case "POST /sanitization/upload": return sanitizationUpload(r);
            case "POST /sanitization/action": return sanitizationAction(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- sign-in and profile

    private JsonObject authMobile(Req r) {
        String mobile = r.p("mobile");
        if (find("operators", "mobile", mobile) == null) {
            return obj("status", false, "code", 1, "message", "This mobile number is not registered");
        }
        newOtp(mobile, 6);
        return obj("status", true, "code", 0, "message", "OTP sent to " + mobile);
    }

    private JsonObject authOtp(Req r) {
        String mobile = r.p("mobile");
        JsonObject op = find("operators", "mobile", mobile);
        if (op == null) return obj("status", false, "code", 1, "message", "This mobile number is not registered");
        if (!checkOtp(mobile, r.p("otp"))) return obj("status", false, "code", 2, "message", "Invalid OTP");
        return obj("status", true, "code", 0, "message", "Login successful", "token", issueToken(op));
    }

    private JsonObject authEmail(Req r) {
        String email = r.p("email");
        for (JsonObject op : list("operators")) {
            if (email != null && str(op, "email").equalsIgnoreCase(email.trim())) {
                return obj("status", true, "code", 0, "message", "Login successful", "token", issueToken(op));
            }
        }
        return obj("status", false, "code", 1, "message", "This e-mail is not registered");
    }

    private String issueToken(JsonObject op) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(op, "id"));
        return token;
    }

    private JsonObject user(Req r) {
        JsonObject u = r.user;
        if (u.has("disabled") && u.get("disabled").getAsBoolean()) return obj("status", false, "message", "This account is disabled");
        return obj("status", true, "message", "OK", "id", str(u, "id"), "mac_id", str(u, "mac_id"),
                "f_name", str(u, "f_name"), "l_name", str(u, "l_name"), "email", str(u, "email"),
                "mobile", str(u, "mobile"), "emp_id", str(u, "emp_id"));
    }

    private JsonObject appUpdate(Req r) {
        JsonObject policy = data.getAsJsonObject("appVersion");
        Integer vc = r.i("version_code");
        int code = vc == null ? 0 : vc;
        boolean force = code < policy.get("minVersionCode").getAsInt();
        boolean soft = !force && code < policy.get("latestVersionCode").getAsInt();
        String message = force ? "Please update the app to continue" : soft ? "A new version of the app is available" : "The app is up to date";
        return obj("status", true, "message", message, "force_update", force, "soft_update", soft, "app_url", str(policy, "appUrl"));
    }

    // ---------------------------------------------------------------- regions, routes, bookings

    private JsonObject routes(Req r) {
        Integer region = r.i("region_id");
        JsonArray routes = new JsonArray();
        for (JsonObject route : list("routes")) {
            if (region == null || region == num(route, "regionId")) {
                routes.add(obj("id", num(route, "id"), "name", str(route, "name")));
            }
        }
        return obj("status", true, "message", "OK", "routes", routes, "rideModes", data.get("rideModes").deepCopy());
    }

    private JsonObject bookings(Req r) {
        Integer region = r.i("region_id"), route = r.i("route_id"), limit = r.i("limit");
        if (region != null && find("regions", "id", String.valueOf(region)) == null) {
            return obj("status", false, "message", "Region " + region + " is not served");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : list("bookings")) {
            if ((region == null || region == num(b, "regionId")) && (route == null || route == num(b, "routeId"))) found.add(b);
        }
        found.sort((a, b) -> str(b, "bookedAt").compareTo(str(a, "bookedAt")));
        JsonArray out = new JsonArray();
        for (JsonObject b : found) {
            if (limit != null && out.size() >= limit) break;
            out.add(b.deepCopy());
        }
        return obj("status", true, "message", out.size() == 0 ? "No bookings found" : "OK", "data", out);
    }

    private JsonObject acceptance(Req r) {
        String date = r.p("date");
        List<JsonObject> vehicles = new ArrayList<>();
        if (r.p("vbn") != null) {
            JsonObject v = vehicleByVbn(r.p("vbn"));
            if (v == null) return obj("status", false, "message", "No vehicle found with VBN " + r.p("vbn"));
            vehicles.add(v);
        } else {
            Integer region = r.i("region_id");
            if (region == null) return obj("status", false, "message", "Please select a region");
            if (find("regions", "id", String.valueOf(region)) == null) return obj("status", false, "message", "Region " + region + " is not served");
            vehicles = page(regionVehicles(region), r.i("page"), 10);
        }
        JsonArray out = new JsonArray();
        for (JsonObject v : vehicles) {
            int vid = num(v, "vehicleId"), offered = 0, accepted = 0;
            for (JsonObject b : list("bookings")) {
                if (date != null && !str(b, "bookedAt").startsWith(date)) continue;
                boolean wasOffered = false;
                for (JsonElement o : b.getAsJsonArray("offeredTo")) wasOffered |= o.getAsInt() == vid;
                if (wasOffered) offered++;
                if (b.has("acceptedBy") && num(b, "acceptedBy") == vid) accepted++;
            }
            out.add(obj("vbn", str(v, "oyeNumber"), "mobNumber", str(v, "driverMobile"), "vehicleId", String.valueOf(vid),
                    "driverId", num(v, "driverId"), "totalBooking", String.valueOf(offered), "acceptedBooking", String.valueOf(accepted),
                    "rejectedBooking", String.valueOf(offered - accepted),
                    "acceptancePercentage", (offered == 0 ? 0 : Math.round(accepted * 100f / offered)) + "%"));
        }
        return obj("status", true, "message", "OK", "data", out);
    }

    // ---------------------------------------------------------------- rides and vehicles

    private JsonObject rideSearch(Req r) {
        String crn = r.p("crn");
        for (JsonObject ride : list("rides")) {
            if (crn != null && str(ride, "crn").equalsIgnoreCase(crn.trim())) {
                JsonObject v = find("vehicles", "vehicleId", String.valueOf(num(ride, "vehicleId")));
                JsonObject out = ride.deepCopy();
                out.addProperty("status", true);
                out.addProperty("message", "OK");
                out.addProperty("error_code", 0);
                out.addProperty("driver_name", str(v, "driverFirstName") + " " + str(v, "driverLastName"));
                out.addProperty("driver_mobno", str(v, "driverMobile"));
                out.addProperty("owner_name", str(v, "ownerName"));
                out.addProperty("owner_mobno", str(v, "ownerMobile"));
                out.addProperty("vehicle_brandno", str(v, "oyeNumber"));
                out.addProperty("vehicle_chassisno", str(v, "chassisNo"));
                out.addProperty("transport_type", str(v, "transportType"));
                return out;
            }
        }
        return obj("status", false, "error_code", 1, "message", "No ride found for CRN " + crn);
    }

    private JsonObject ridesDaily(Req r) {
        Integer region = r.i("region_id"), route = r.i("route_id"), mode = r.i("ride_mode_id");
        String vbn = r.p("vbn");
        Integer vid = null;
        if (vbn != null) {
            JsonObject v = vehicleByVbn(vbn);
            vid = v == null ? -1 : num(v, "vehicleId");
        }
        TreeMap<String, Integer> perDate = new TreeMap<>(Collections.reverseOrder());
        for (JsonObject ride : list("rides")) {
            if (region != null && region != num(ride, "regionId")) continue;
            if (route != null && route != num(ride, "routeId")) continue;
            if (mode != null && mode != num(ride, "rideModeId")) continue;
            if (vid != null && vid != num(ride, "vehicleId")) continue;
            perDate.merge(str(ride, "start_date"), 1, Integer::sum);
        }
        JsonArray rides = new JsonArray();
        for (Map.Entry<String, Integer> e : perDate.entrySet()) rides.add(obj("date", e.getKey(), "rides", e.getValue()));
        return obj("status", true, "message", "OK", "regions", obj("region_id", region == null ? 0 : region, "rides", rides));
    }

    private JsonObject cashVehicle(Req r) {
        JsonObject v = vehicleByVbn(r.p("vbn"));
        if (v == null) return obj("status", false, "message", "No vehicle found with VBN " + r.p("vbn"));
        Integer region = r.i("region_id"), start = r.i("start_time"), end = r.i("end_time");
        if (region != null && region != 0 && region != num(v, "regionId")) {
            return obj("status", false, "message", "Vehicle " + str(v, "oyeNumber") + " is not in the selected region");
        }
        if (start == null || end == null || r.p("date") == null) return obj("status", false, "message", "Please choose a date and a time slot");
        JsonArray rows = new JsonArray();
        for (int h = start; h < end; h++) {
            int rides = 0, cash = 0;
            for (JsonObject ride : ridesOf(num(v, "vehicleId"), r.p("date"), h)) {
                rides++;
                cash += num(ride, "cash");
            }
            rows.add(obj("time", hourLabel(h), "rides", String.valueOf(rides), "cash", String.valueOf(cash)));
        }
        JsonObject reg = find("regions", "id", String.valueOf(num(v, "regionId")));
        return obj("status", true, "message", "OK", "region", str(reg, "name"), "ride_cash", rows);
    }

    private JsonObject inactive(Req r) {
        Integer region = r.i("region_id"), start = r.i("start_time"), end = r.i("end_time");
        if (region == null || start == null || end == null || r.p("date") == null) {
            return obj("status", false, "message", "Please choose a region, a date and a time slot");
        }
        JsonArray groups = new JsonArray();
        for (int h = start; h < end; h++) {
            JsonArray idle = new JsonArray();
            for (JsonObject v : regionVehicles(region)) {
                if (ridesOf(num(v, "vehicleId"), r.p("date"), h).isEmpty()) {
                    idle.add(obj("oye_number", str(v, "oyeNumber"), "mobile", str(v, "driverMobile")));
                }
            }
            if (idle.size() > 0) groups.add(obj("time", hourLabel(h), "vehicles", idle));
        }
        return obj("status", true, "message", "OK", "inactive", groups);
    }

    private JsonObject routeWise(Req r) {
        Integer region = r.i("region_id");
        if (region == null) return obj("status", false, "message", "Please select a region");
        JsonArray out = new JsonArray();
        for (JsonObject route : list("routes")) {
            if (num(route, "regionId") != region) continue;
            JsonArray vs = new JsonArray();
            for (JsonObject v : list("vehicles")) {
                if (num(v, "routeId") == num(route, "id")) vs.add(obj("oyeNumber", str(v, "oyeNumber"), "mobile", str(v, "driverMobile")));
            }
            out.add(obj("route", str(route, "name"), "count", String.valueOf(vs.size()), "vehicles", vs));
        }
        return obj("status", true, "message", "OK", "data", out);
    }

    private JsonObject profile(Req r) {
        List<JsonObject> vehicles = new ArrayList<>();
        if (r.p("vbn") != null) {
            JsonObject v = vehicleByVbn(r.p("vbn"));
            if (v == null) return obj("status", false, "message", "No vehicle found with VBN " + r.p("vbn"));
            vehicles.add(v);
        } else {
            Integer region = r.i("region_id");
            if (region == null) return obj("status", false, "message", "Please select a region");
            vehicles = page(regionVehicles(region), r.i("page"), 8);
        }
        JsonArray out = new JsonArray();
        for (JsonObject v : vehicles) {
            int count = 0;
            String last = "";
            for (JsonObject ride : list("rides")) {
                if (num(ride, "vehicleId") != num(v, "vehicleId")) continue;
                count++;
                if (str(ride, "start_date").compareTo(last) > 0) last = str(ride, "start_date");
            }
            out.add(obj("driverId", num(v, "driverId"), "firstName", str(v, "driverFirstName"), "lastName", str(v, "driverLastName"),
                    "mobNumber", str(v, "driverMobile"), "vehicleId", String.valueOf(num(v, "vehicleId")), "vbn", str(v, "oyeNumber"),
                    "onboardingDate", str(v, "onboardingDate"), "lastRideDate", last.isEmpty() ? "NA" : last,
                    "lifetimeRideCount", String.valueOf(count), "lastDutyOn", str(v, "lastDutyOn")));
        }
        return obj("status", true, "message", "OK", "data", out);
    }

    // ---------------------------------------------------------------- passes

    private JsonObject passes(Req r) {
        Integer region = r.i("region_id");
        JsonArray out = new JsonArray();
        for (JsonObject p : list("passes")) {
            if (region == null || region == num(p, "regionId")) {
                out.add(obj("id", num(p, "id"), "name", str(p, "name"), "code", str(p, "code"), "max_rides", str(p, "max_rides"),
                        "price", str(p, "price"), "sell_price", str(p, "sell_price"), "duration", str(p, "duration")));
            }
        }
        return obj("status", true, "code", 0, "message", "OK", "subscriptions", out);
    }

    private JsonObject passOrder(Req r) {
        String mobile = r.p("mobile");
        JsonObject pass = find("passes", "id", r.p("pass_id"));
        if (mobile == null) return obj("status", false, "id", "", "message", "Please enter the mobile number", "mobile", "");
        if (pass == null) return obj("status", false, "id", "", "message", "Please choose a pass", "mobile", mobile);
        String orderId = "PO" + (1001 + data.getAsJsonArray("passOrders").size());
        data.getAsJsonArray("passOrders").add(obj("orderId", orderId, "passId", num(pass, "id"), "mobile", mobile,
                "sellerId", str(r.user, "id"), "date", LocalDate.now().toString(), "verified", false));
        newOtp(mobile, 6);
        return obj("status", true, "id", orderId, "message", "OTP sent to " + mobile, "mobile", mobile);
    }

    private JsonObject passOrderOtp(Req r) {
        String mobile = r.p("mobile");
        JsonObject order = find("passOrders", "orderId", r.p("order_id"));
        if (order == null || !str(order, "mobile").equals(mobile)) return obj("status", false, "id", "", "message", "Order not found", "mobile", "");
        newOtp(mobile, 6);
        return obj("status", true, "id", str(order, "orderId"), "message", "OTP sent to " + mobile, "mobile", mobile);
    }

    private JsonObject passOrderVerify(Req r) {
        String mobile = r.p("mobile");
        JsonObject order = find("passOrders", "orderId", r.p("order_id"));
        if (order == null || !str(order, "mobile").equals(mobile)) return bill(false, "Order not found", null, null);
        if (!checkOtp(mobile, r.p("otp"))) return bill(false, "Invalid OTP", null, null);
        order.addProperty("verified", true);
        return bill(true, "OTP verified", order, find("passes", "id", String.valueOf(num(order, "passId"))));
    }

    private static JsonObject bill(boolean ok, String message, JsonObject order, JsonObject pass) {
        if (!ok) return obj("status", false, "id", "", "message", message, "mobile", "", "pass_price", "", "discount", "", "total_bill", "");
        int price = num(pass, "price"), sell = num(pass, "sell_price");
        return obj("status", true, "id", str(order, "orderId"), "message", message, "mobile", str(order, "mobile"),
                "pass_price", String.valueOf(price), "discount", String.valueOf(price - sell), "total_bill", String.valueOf(sell));
    }

    private JsonObject passEarnings(Req r) {
        Map<String, int[]> perSeller = new LinkedHashMap<>();
        for (JsonObject o : list("passOrders")) {
            if (!o.get("verified").getAsBoolean() || !str(o, "date").equals(r.p("date"))) continue;
            JsonObject pass = find("passes", "id", String.valueOf(num(o, "passId")));
            int[] sum = perSeller.computeIfAbsent(str(find("operators", "id", str(o, "sellerId")), "emp_id"), k -> new int[2]);
            sum[0]++;
            sum[1] += num(pass, "sell_price");
        }
        return obj("status", true, "message", "OK", "ninjas", tally(perSeller, "id", "pass_sold", "cash"));
    }

    /** One row per key of a per-day count and sum, under the names that the screen reads. */
    private static JsonArray tally(Map<String, int[]> sums, String keyName, String countName, String sumName) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            out.add(obj(keyName, e.getKey(), countName, String.valueOf(e.getValue()[0]), sumName, String.valueOf(e.getValue()[1])));
        }
        return out;
    }

    // ---------------------------------------------------------------- wallet (Oye Money Plus)

    private JsonObject walletSummary(Req r) {
        Map<String, int[]> perEmployee = new LinkedHashMap<>();
        for (JsonObject t : list("walletTopups")) {
            if (!str(t, "date").equals(r.p("date"))) continue;
            int[] sum = perEmployee.computeIfAbsent(str(t, "employeeId"), k -> new int[2]);
            sum[0]++;
            sum[1] += num(t, "amount");
        }
        return obj("status", true, "message", "OK", "data", tally(perEmployee, "employeeId", "totalTxn", "totalAmount"));
    }

    private JsonObject walletRider(Req r) {
        JsonObject rider = find("riders", "id", r.p("rider_id"));
        if (rider == null) return obj("status", false, "message", "Rider not found");
        return obj("status", true, "message", "OK", "rider_id", str(rider, "id"), "balance", str(rider, "balance"),
                "offers", data.get("offers").deepCopy());
    }

    private JsonObject walletPayment(Req r) {
        JsonObject rider = find("riders", "id", r.p("rider_id"));
        Integer amount = r.i("amount");
        if (rider == null) return obj("status", false, "message", "Rider not found");
        if (amount == null || amount <= 0) return obj("status", false, "message", "Please enter a valid amount");
        String txnId = "TXN" + (1001 + data.getAsJsonArray("walletTopups").size());
        String today = LocalDate.now().toString();
        data.getAsJsonArray("walletTopups").add(obj("txnId", txnId, "riderId", str(rider, "id"), "amount", amount,
                "employeeId", str(r.user, "emp_id"), "date", today));
        rider.addProperty("balance", num(rider, "balance") + amount);
        return obj("status", true, "message", "Rs " + amount + " added to the wallet", "txn_id", txnId, "rider_id", str(rider, "id"),
                "amount", String.valueOf(amount), "balance", str(rider, "balance"), "date", today);
    }

    private JsonObject walletTransaction(Req r) {
        JsonObject t = find("walletTopups", "txnId", r.p("txn_id"));
        if (t == null || !str(t, "riderId").equals(r.p("rider_id"))) return obj("status", false, "message", "Transaction not found");
        return obj("status", true, "message", "Transaction successful", "txn_id", str(t, "txnId"), "amount", str(t, "amount"),
                "txn_status", "SUCCESS", "balance", str(find("riders", "id", str(t, "riderId")), "balance"));
    }

    private JsonObject walletRiderOtp(Req r) {
        if (r.p("mobile") == null) return obj("status", false, "message", "Please enter the mobile number");
        newOtp(r.p("mobile"), 6);
        return obj("status", true, "message", "OTP sent to " + r.p("mobile"));
    }

    private JsonObject walletRiderVerify(Req r) {
        if (!checkOtp(r.p("mobile"), r.p("otp"))) return obj("status", false, "message", "Invalid OTP");
        JsonObject rider = find("riders", "mobile", r.p("mobile"));
        if (rider == null) return obj("status", false, "message", "Rider not registered");
        return obj("status", true, "message", "OTP verified", "rider_id", str(rider, "id"));
    }

    // ---------------------------------------------------------------- riders and tickets

    private JsonObject riderOtp(Req r) {
        if (r.p("mobile") == null) return obj("status", false, "code", 2, "message", "Please enter the mobile number");
        newOtp(r.p("mobile"), 6);
        return obj("status", true, "code", 0, "message", "OTP sent to " + r.p("mobile"));
    }

    private JsonObject riderRegister(Req r) {
        String mobile = r.p("mobile");
        if (!checkOtp(mobile, r.p("otp"))) return obj("status", false, "code", 2, "message", "Invalid OTP");
        if (find("riders", "mobile", mobile) != null) return obj("status", true, "code", 1, "message", "Rider already registered");
        addRider(mobile);
        return obj("status", true, "code", 1, "message", "Rider registered");
    }

    private JsonObject riderCard(Req r) {
        String mobile = r.p("mobile"), card = r.p("card_identifier");
        if (card == null) return obj("status", false, "code", 2, "message", "Card not read, please punch again");
        if (!checkOtp(mobile, r.p("otp"))) return obj("status", false, "code", 2, "message", "Invalid OTP");
        JsonObject rider = find("riders", "mobile", mobile);
        if (rider == null) rider = addRider(mobile);
        boolean linked = false;
        for (JsonElement c : rider.getAsJsonArray("cards")) linked |= c.getAsString().equals(card);
        if (!linked) rider.getAsJsonArray("cards").add(card);
        return obj("status", true, "code", 1, "message", "Card linked to " + mobile);
    }

    private JsonObject addRider(String mobile) {
        JsonObject rider = obj("id", "R" + (1001 + data.getAsJsonArray("riders").size()), "mobile", mobile, "cards", new JsonArray(), "balance", 0);
        data.getAsJsonArray("riders").add(rider);
        return rider;
    }

    private JsonObject riderLookup(Req r) {
        JsonObject rider = find("riders", "mobile", r.p("mobile"));
        if (rider == null) return obj("status", false, "message", "Rider not registered");
        return obj("status", true, "message", "OK", "rider_id", str(rider, "id"));
    }

    private JsonObject ticket(Req r, boolean sell) {
        String mobile = r.p("mobile");
        Integer from = r.i("from_stop"), to = r.i("to_stop"), count = r.i("count");
        if (count == null) count = 1;
        if (find("riders", "mobile", mobile) == null) {
            return obj("status", false, "code", 3, "message", "Rider " + mobile + " is not registered, please register first");
        }
        if (from == null || to == null || from.equals(to)) return obj("status", false, "code", 2, "message", "Please choose two different stops");
        Integer fare = null;
        for (JsonObject f : list("fares")) {
            if ((num(f, "from") == from && num(f, "to") == to) || (num(f, "from") == to && num(f, "to") == from)) fare = num(f, "fare");
        }
        if (fare == null) return obj("status", false, "code", 2, "message", "No fare between these stops");
        if (count < 1) return obj("status", false, "code", 4, "message", "Invalid number of tickets");
        String price = String.valueOf(fare * count);
        JsonObject out = obj("status", true, "code", 0, "message", "OK", "boarding", String.valueOf(from), "destination", String.valueOf(to),
                "ticket_price", price, "discount", "0", "total_bill", price, "mobile", mobile);
        if (sell) {
            String id = "TKT" + (1001 + data.getAsJsonArray("tickets").size());
            String otp = digits(4);
            out.addProperty("ticket_id", id);
            out.addProperty("ticket_otp", otp);
            out.addProperty("message", "Ticket booked");
            data.getAsJsonArray("tickets").add(obj("ticketId", id, "otp", otp, "isReturn", "true".equals(r.p("is_return")),
                    "routeId", r.i("route_id"), "fromStop", from, "toStop", to, "count", count, "mobile", mobile, "amount", fare * count,
                    "sellerId", str(r.user, "id"), "date", LocalDate.now().toString()));
        }
        return out;
    }

    // ---------------------------------------------------------------- uploads and sanitization

    private JsonObject documentUpload(Req r) {
        Part file = r.files.get("picFile");
        if (file == null) return obj("status", false, "code", 1, "message", "No picture received");
        String url = saveFile(file);
        data.getAsJsonArray("documents").add(obj("url", url, "lat", r.p("lat"), "lon", r.p("lon"), "type", r.p("type"),
                "uploadedBy", str(r.user, "id"), "uploadedAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        return obj("status", true, "code", 0, "message", "Pamphlet picture uploaded");
    }

    private JsonObject sanitizationVehicles(Req r) {
        String by = r.p("filter_by"), value = r.p("filter_value");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : list("vehicles")) {
            if ("self".equals(by)) {
                // "ninja" is the only value the self filter knows: the signed-in operator's vehicles.
                if (!"ninja".equals(value)) return obj("status", false, "message", "Unknown self filter value " + value);
                if (str(v, "ninjaId").equals(str(r.user, "id"))) found.add(v);
            } else if ("region".equals(by)) {
                if (value != null && String.valueOf(num(v, "regionId")).equals(value.trim())) found.add(v);
            } else if ("oyeNumber".equals(by)) {
                if (value != null && str(v, "oyeNumber").equalsIgnoreCase(value.trim())) found.add(v);
            } else {
                return obj("status", false, "message", "Unknown filter " + by);
            }
        }
        Integer size = r.i("page_size");
        JsonArray out = new JsonArray();
        for (JsonObject v : page(found, r.i("page"), size == null ? 20 : size)) out.add(vehicleJson(v));
        return obj("status", true, "code", 0, "message", "OK", "data", obj("vehicles", out));
    }

    private JsonObject sanitizationDetail(Req r) {
        JsonObject v = find("vehicles", "vehicleId", bodyValue(r, "vehicleId"));
        if (v == null) return obj("status", false, "message", "Vehicle not found");
        if (!v.has("images")) return obj("status", false, "code", 1, "message", "No sanitization record yet");
        return obj("status", true, "code", 0, "message", "OK", "data", vehicleJson(v));
    }

    private JsonObject sanitizationUpload(Req r) {
        Part file = r.files.get("image");
        String name = r.p("imageName");
        JsonObject v = find("vehicles", "vehicleId", r.p("vehicleId"));
        if (v == null) return obj("status", false, "message", "Vehicle not found");
        if (file == null) return obj("status", false, "message", "No picture received");
        if (!"driver_temperature".equals(name) && !"vehicle_sanitization".equals(name)) return obj("status", false, "message", "Unknown image " + name);
        if ("driver_temperature".equals(name) && !plausibleTemperature(r.p("driverTemperature"), r.p("tempUnit"))) {
            return obj("status", false, "message", "Body temperature " + r.p("driverTemperature") + " " + r.p("tempUnit") + " is not plausible");
        }
        String url = saveFile(file);
        JsonArray images = v.has("images") ? new JsonParser().parse(str(v, "images")).getAsJsonArray() : new JsonArray();
        JsonObject entry = null;
        for (JsonElement e : images) if (name.equals(str(e.getAsJsonObject(), "name"))) entry = e.getAsJsonObject();
        if (entry == null) {
            entry = obj("name", name);
            images.add(entry);
        }
        entry.addProperty("url", url);
        entry.addProperty("enabled", true);
        entry.addProperty("state", 2);
        v.addProperty("images", images.toString());
        if (!v.has("sanitizationState")) v.addProperty("sanitizationState", 1);
        v.addProperty("formEnabled", true);
        if (name.equals("driver_temperature")) {
            v.addProperty("bodyTempImageUrl", url);
            if (r.p("driverTemperature") != null) v.addProperty("driverTemperature", r.p("driverTemperature"));
            if (r.p("tempUnit") != null) v.addProperty("tempUnit", r.p("tempUnit"));
        } else {
            v.addProperty("vehicleSanitizeImageUrl", url);
        }
        return obj("status", true, "message", "Picture uploaded", "data", obj("imageName", name, "url", url));
    }

    /** A human body temperature: 30-45 in C, 86-113 in F (the app's default unit). */
    private static boolean plausibleTemperature(String value, String unit) {
        try {
            double t = Double.parseDouble(value);
            return "C".equals(unit) ? t >= 30 && t <= 45 : t >= 86 && t <= 113;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JsonObject sanitizationAction(Req r) {
        JsonObject v = find("vehicles", "vehicleId", bodyValue(r, "vehicleId"));
        if (v == null) return obj("status", false, "message", "Vehicle not found");
        if (!"5".equals(bodyValue(r, "action"))) return obj("status", false, "message", "Unknown action " + bodyValue(r, "action"));
        v.addProperty("sanitizationState", 2);
        return obj("status", true, "message", "Sanitization details sent for approval");
    }

    private JsonObject vehicleJson(JsonObject v) {
        JsonObject region = find("regions", "id", String.valueOf(num(v, "regionId")));
        JsonObject out = obj("vehicleId", num(v, "vehicleId"), "driverId", num(v, "driverId"), "oyeNumber", str(v, "oyeNumber"),
                "driverMobile", str(v, "driverMobile"), "driverImage", v.has("driverImage") ? str(v, "driverImage") : null,
                "regionId", String.valueOf(num(v, "regionId")), "regionName", str(region, "name"),
                "formEnabled", v.has("formEnabled") && v.get("formEnabled").getAsBoolean());
        for (String k : new String[]{"sanitizationState", "sanitizationExpiredAt", "bodyTempImageUrl", "vehicleSanitizeImageUrl",
                "driverTemperature", "tempUnit", "images"}) {
            if (v.has(k)) out.add(k, v.get(k).deepCopy());
        }
        return out;
    }

    private String saveFile(Part part) {
        String original = part.filename == null ? "upload" : part.filename;
        original = original.substring(original.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = "upload-" + (++uploads) + "-" + original;
        files.put(name, part.bytes);
        return base + "/files/" + name;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            send(ex, 404, obj("status", false, "message", "No such file"));
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void newOtp(String mobile, int length) {
        String otp;
        do otp = digits(length); while (otp.equals(otps.get(mobile))); // a resend always replaces the old OTP
        otps.put(mobile, otp);
        System.out.println("OTP for " + mobile + ": " + otp);
    }

    private boolean checkOtp(String mobile, String otp) {
        if (mobile == null || otp == null || !otp.trim().equals(otps.get(mobile))) return false;
        otps.remove(mobile);
        return true;
    }

    private String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < length; k++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    /** First object in data[key] whose field equals value (compared as text). */
    private JsonObject find(String key, String field, String value) {
        if (value == null) return null;
        for (JsonObject o : list(key)) {
            if (o.has(field) && o.get(field).getAsString().equals(value.trim())) return o;
        }
        return null;
    }

    private JsonObject vehicleByVbn(String vbn) {
        if (vbn == null) return null;
        for (JsonObject v : list("vehicles")) if (str(v, "oyeNumber").equalsIgnoreCase(vbn.trim())) return v;
        return null;
    }

    private List<JsonObject> regionVehicles(int region) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : list("vehicles")) if (num(v, "regionId") == region) out.add(v);
        out.sort((a, b) -> str(a, "oyeNumber").compareTo(str(b, "oyeNumber")));
        return out;
    }

    private List<JsonObject> ridesOf(int vehicleId, String date, int hour) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ride : list("rides")) {
            if (num(ride, "vehicleId") == vehicleId && str(ride, "start_date").equals(date)
                    && Integer.parseInt(str(ride, "start_time").substring(0, 2)) == hour) out.add(ride);
        }
        return out;
    }

    private static String hourLabel(int h) {
        return String.format("%02d:00 - %02d:00", h, h + 1);
    }

    private static List<JsonObject> page(List<JsonObject> all, Integer page, int size) {
        int from = ((page == null || page < 1) ? 0 : page - 1) * size;
        return from >= all.size() ? new ArrayList<JsonObject>() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static String bodyValue(Req r, String key) {
        return r.body.has(key) && !r.body.get(key).isJsonNull() ? r.body.get(key).getAsString() : null;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Builds a JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            String key = (String) kv[k];
            Object v = kv[k + 1];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Boolean) o.add(key, new JsonPrimitive((Boolean) v));
            else if (v instanceof Number) o.add(key, new JsonPrimitive((Number) v));
            else o.addProperty(key, v.toString());
        }
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body; file parts go to req.files, text parts to req.params. */
    private static void parseMultipart(byte[] body, String contentType, Req req) {
        String boundary = null;
        for (String s : contentType.split(";")) {
            s = s.trim();
            if (s.startsWith("boundary=")) boundary = s.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher m = NAME.matcher(headers);
            part.name = m.find() ? m.group(1) : "";
            m = FILENAME.matcher(headers);
            part.filename = m.find() ? m.group(1) : null;
            int from = headerEnd + blank.length, to = Math.max(from, next - 2);
            part.bytes = new byte[to - from];
            System.arraycopy(body, from, part.bytes, 0, to - from);
            if (part.filename != null) req.files.put(part.name, part);
            else req.params.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = from; k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) if (data[k + j] != pattern[j]) continue outer;
            return k;
        }
        return -1;
    }
}
