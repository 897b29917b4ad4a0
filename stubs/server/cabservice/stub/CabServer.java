/*
 * Every request goes through handle, which holds the server's monitor for the whole call. The
 * run-facing methods and the WebSocket callbacks take the same lock, and awaitSocket waits on it
 * until onOpen calls notifyAll. A handler stops early by throwing Answer, whose ready reply the
 * dispatcher in start returns; any other runtime exception comes back as a 500 carrying the
 * exception's text. Misuse on the run's side, such as an unknown trip id or canceling a trip that
 * has ended, throws to the run instead of producing a reply.
 */
package cabservice.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavel.meritcabsdriver.services.MapsServiceFactory;
import com.veldavel.meritcabsdriver.services.RetrofitService;
import com.veldavel.meritcabsdriver.services.ServerEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the cab service's server, its realtime channel, Google Directions and the payment
 * pages, none of which can be reached here. It runs on 127.0.0.1 inside the test JVM (OkHttp's
 * mockwebserver), keeps its state in memory, serves only what the app calls, and computes every
 * answer from what it was sent and what the run seeded.
 * <p>
 * A run calls {@link #start()} (which points the app's ServerEnvironment url, RetrofitService.baseUrl
 * and MapsServiceFactory.baseUrl at it), seeds a driver with {@link #seedDriver}, then books rides
 * ({@link #book}, {@link #prebook}, {@link #offer}), pushes rider events ({@link #cancelByRider},
 * {@link #changeDrop}, {@link #cancelPrebook}), reads state through the public
 * fields of {@link Driver}, {@link Trip} and {@link Payment}, and decides payments with
 * {@link #markNextPaymentPaid()}.
 * <p>
 * Realtime channel: the app opens a WebSocket on path "socket" with "Authorization: bearer token".
 * The server sends {"action": PushAction name, "data": ...} text frames. Pushes made while the driver has no open socket wait and go out when one opens.
 * <p>
 * Errors are non-2xx replies with {"message": text} and change nothing. The app's client resends a
 * GET or PUT that gets a non-2xx reply, and a driver may press twice, so a repeated ride action,
 * pre-booking answer or payment result answers as before instead of acting again.
 */
public final class CabServer {

    /** Keys of GET driver/android/version; the app reads them through R.string.param_version and param_mandatory. */
    public static final String VERSION_KEY = "version", MANDATORY_KEY = "mandatory";

    /** Version code GET driver/android/version reports; above the installed one means an update. */
    public volatile int appVersion = 1;
    public volatile boolean appUpdateMandatory;
    /** GET driver/independent/citylist. */
    public final List<String> cities = new ArrayList<>(Arrays.asList("Chennai", "Coimbatore", "Madurai"));
    /** Fare: minFare covers the first minKm and freeWaitMinutes; then ratePerKm and waitChargePerMinute. */
    public volatile double minFare = 100, minKm = 4, ratePerKm = 15, freeWaitMinutes = 5, waitChargePerMinute = 2;
    /** Seconds a driver has to answer a pre-booking (the offer's "timeout"). */
    public volatile int prebookTimeoutSeconds = 30;

    /** A driver account. The run seeds the first group of fields; the app's calls set the rest. */
    public static final class Driver {
        public final String phone, id;
        public String password, name, vehicleId, vehicleNumber;
        public boolean active = true, walletEnabled = true;
        public double rating = 4.5;
        public double walletBalance = 1000, registrationFee, minimumRecharge = 100, minBalance = 100, lowBalanceThreshold = 500;
        public boolean paytmLinked;
        public String paytmAccount;
        // set by the app's calls
        public boolean online;
        public Double lat, lng;
        public double accuracy;
        public String deviceId, fcmToken, passwordOtp, paytmOtp, profilePicUrl;
        public byte[] avatar;
        final List<String> tokens = new ArrayList<>();
        final List<WebSocket> sockets = new ArrayList<>();
        final List<String> waiting = new ArrayList<>(), pushes = new ArrayList<>();
        String paytmPhone, paytmState;

        Driver(String phone, String password, String id) {
            this.phone = phone;
            this.password = password;
            this.id = id;
            String last4 = phone.length() > 4 ? phone.substring(phone.length() - 4) : phone;
            name = "Driver " + last4;
            vehicleId = "V" + id;
            vehicleNumber = "TN 01 AB " + last4;
        }
    }

    /** A ride offered to one driver. Times are epoch milliseconds, 0 until reached. */
    public static final class Trip {
        public final String id, orderId, driverPhone;
        public String status = "processing";
        public double pickupLat, pickupLng, dropLat, dropLng;
        public String pickupAddress, dropAddress, riderName = "Rider", riderPhone = "9000000001";
        public String paymentType = "cash", outstationType, extraInfo, specialAssistance, flightNumber;
        public boolean prebooked, packageBooking;
        public long bookedAt, pickupAt, acceptedAt, arrivedAt, startedAt, endedAt, completedAt, canceledAt;
        public String prebookResponse, outstationStart, outstationEnd;
        public boolean acknowledged;
        public Double startLat, startLng, endLat, endLng;
        /** Sent with end_ride: km driven and seconds waited; fare and invoice computed from them. */
        public Double distanceKm, fare, paidFare;
        public long waitSeconds;
        public String htmlInvoice;

        Trip(String id, String orderId, String driverPhone) {
            this.id = id;
            this.orderId = orderId;
            this.driverPhone = driverPhone;
        }
    }

    /** A wallet payment: seeded, or made through paytm/driver/makePayment. */
    public static final class Payment {
        public final String billNumber;
        public final double amount;
        public long paidAt;
        public String mode = "Paytm", status = "PENDING";

        Payment(String billNumber, double amount, long paidAt) {
            this.billNumber = billNumber;
            this.amount = amount;
            this.paidAt = paidAt;
        }
    }

    private final MockWebServer web = new MockWebServer();
    private String base;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, List<Payment>> payments = new HashMap<>();
    private final Map<String, JsonObject> registrations = new LinkedHashMap<>();
    private final Map<String, MockResponse> files = new HashMap<>();
    private final Map<String, List<JsonElement>> errorLogs = new LinkedHashMap<>();
    private final Map<String, Integer> served = new HashMap<>();
    private final Random random = new Random();
    private boolean payNext;
    private int sequence;

    private CabServer() {
    }

    /** Starts on a free port of 127.0.0.1 and points the app's three host settings at it. */
    public static CabServer start() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        CabServer server = new CabServer();
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return server.handle(request);
                } catch (Answer a) {
                    return a.response;
                } catch (RuntimeException e) {
                    return error(500, String.valueOf(e));
                }
            }
        });
        server.web.start(InetAddress.getByName("127.0.0.1"), 0);
        server.base = "http://127.0.0.1:" + server.web.getPort() + "/";
        pointApp(server.base);
        return server;
    }

    /** Sets ServerEnvironment.DEFAULT.url, RetrofitService.baseUrl and MapsServiceFactory.baseUrl. */
    static void pointApp(String url) {
        ServerEnvironment.DEFAULT.url = url;
        RetrofitService.baseUrl = url;
        MapsServiceFactory.baseUrl = url;
    }

    /** The base url, "http://127.0.0.1:port/". */
    public String url() {
        return base;
    }

    /** Closes the realtime channels and stops serving (not under the lock: closing channels take it). */
    public void shutdown() throws IOException {
        List<WebSocket> open = new ArrayList<>();
        synchronized (this) {
            for (Driver d : drivers.values()) open.addAll(d.sockets);
        }
        for (WebSocket s : open) s.close(1001, "server stopped");
        web.shutdown();
    }

    // ---- what a run calls -------------------------------------------------------------------

    /** Adds an active account with a wallet of 1000 (thresholds 100/500); change its fields freely. */
    public synchronized Driver seedDriver(String phone, String password) {
        Driver d = new Driver(phone, password, String.valueOf(1001 + drivers.size()));
        drivers.put(phone, d);
        return d;
    }

    public synchronized Driver driver(String phone) {
        return drivers.get(phone);
    }

    /** A trip for the driver, not yet offered: set its fields, then {@link #offer} it. */
    public synchronized Trip newTrip(String driverPhone, double pickupLat, double pickupLng, double dropLat, double dropLng) {
        if (!drivers.containsKey(driverPhone)) throw new IllegalArgumentException("no driver " + driverPhone);
        int n = ++sequence;
        Trip t = new Trip("T" + n, "ORD" + (10000 + n), driverPhone);
        t.pickupLat = pickupLat;
        t.pickupLng = pickupLng;
        t.dropLat = dropLat;
        t.dropLng = dropLng;
        t.pickupAddress = String.format(Locale.US, "%.5f, %.5f", pickupLat, pickupLng);
        t.dropAddress = String.format(Locale.US, "%.5f, %.5f", dropLat, dropLng);
        t.bookedAt = t.pickupAt = now();
        return t;
    }

    /** Stores the trip and pushes booking_request (or prebook_request when prebooked) to its driver. */
    public synchronized Trip offer(Trip t) {
        trips.put(t.id, t);
        push(t.driverPhone, message(t.prebooked ? "prebook_request" : "booking_request", tripJson(t)));
        return t;
    }

    public Trip book(String driverPhone, double pickupLat, double pickupLng, double dropLat, double dropLng) {
        return offer(newTrip(driverPhone, pickupLat, pickupLng, dropLat, dropLng));
    }

    /** A pre-booking for pickup at pickupAt (epoch ms). */
    public synchronized Trip prebook(String driverPhone, double pickupLat, double pickupLng, double dropLat, double dropLng, long pickupAt) {
        Trip t = newTrip(driverPhone, pickupLat, pickupLng, dropLat, dropLng);
        t.prebooked = true;
        t.pickupAt = pickupAt;
        return offer(t);
    }

    public synchronized Trip trip(String id) {
        return trips.get(id);
    }

    /** The rider cancels: status rider_canceled, push rider_canceled with the trip id. */
    public synchronized void cancelByRider(String id) {
        Trip t = cancelable(id);
        t.status = "rider_canceled";
        t.canceledAt = now();
        JsonObject m = new JsonObject();
        m.addProperty("action", "rider_canceled");
        m.addProperty("data", t.id);
        push(t.driverPhone, m);
    }

    /** The rider cancels a pre-booking: status rider_canceled, push prebook_cancel with the trip. */
    public synchronized void cancelPrebook(String id) {
        Trip t = cancelable(id);
        t.status = "rider_canceled";
        t.canceledAt = now();
        push(t.driverPhone, message("prebook_cancel", tripJson(t)));
    }

    /** The rider changes the drop: push TRIP_UPDATE with the trip. */
    public synchronized void changeDrop(String id, double lat, double lng, String address) {
        Trip t = known(id);
        t.dropLat = lat;
        t.dropLng = lng;
        t.dropAddress = address;
        push(t.driverPhone, message("TRIP_UPDATE", tripJson(t)));
    }

    /** Waits until the driver's app has the realtime channel open. */
    public synchronized boolean awaitSocket(String driverPhone, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Driver d = drivers.get(driverPhone);
        while (d.sockets.isEmpty() && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return !d.sockets.isEmpty();
    }

    /** Every message pushed to the driver, as sent. */
    public synchronized List<String> pushes(String driverPhone) {
        return new ArrayList<>(drivers.get(driverPhone).pushes);
    }

    /** The next payment page that reaches its result page is paid; otherwise payments fail. */
    public synchronized void markNextPaymentPaid() {
        payNext = true;
    }

    public synchronized Payment seedPayment(String driverPhone, double amount, long paidAt, String mode, String status) {
        Payment p = new Payment("BILL" + (++sequence), amount, paidAt);
        p.mode = mode;
        p.status = status;
        paymentsOf(driverPhone).add(p);
        return p;
    }

    public synchronized List<Payment> payments(String driverPhone) {
        return new ArrayList<>(paymentsOf(driverPhone));
    }

    /** The server ends the driver's sessions: later calls with their tokens get 401. */
    public synchronized void endSessions(String driverPhone) {
        drivers.get(driverPhone).tokens.clear();
    }

    /** The fields registration stored under the phone (with its "token" and "pics"), or null. */
    public synchronized JsonObject registration(String phone) {
        JsonObject r = registrations.get(phone);
        return r == null ? null : r.deepCopy();
    }

    /** Bytes of a registration document (type as the app names it, e.g. "DLFRONT"), or null. */
    public synchronized byte[] document(String phone, String type) {
        MockResponse r = files.get("files/doc/" + phone + "/" + type.toLowerCase(Locale.US));
        return r == null ? null : r.getBody().readByteArray();
    }

    /** Rows POST driver/errorlog received under the key. */
    public synchronized List<JsonElement> errorLogs(String key) {
        List<JsonElement> rows = errorLogs.get(key);
        return rows == null ? new ArrayList<JsonElement>() : new ArrayList<>(rows);
    }

    /** How many requests "METHOD path" (the path without its leading slash and query) reached it. */
    public synchronized int served(String request) {
        return served.getOrDefault(request, 0);
    }

    // ---- serving ----------------------------------------------------------------------------

    private synchronized MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath().substring(1), method = r.getMethod();
        served.merge(method + " " + path, 1, Integer::sum);
        String[] seg = path.split("/");
        if (path.equals("maps/api/directions/json"))
            return json(200, Directions.answer(url.queryParameter("origin"), url.queryParameter("destination")));
        if (path.startsWith("files/")) return files.containsKey(path) ? copy(files.get(path)) : error(404, "No such file");
        if (path.equals("paytm/driver/makePaymemntResp")) return paymentResult(r);
        if (method.equals("POST") && path.equals("driver/login")) return login(form(r));
        if (method.equals("GET") && seg.length == 3 && path.startsWith("driver/getotp/")) return sendPasswordOtp(seg[2]);
        if (method.equals("POST") && path.equals("driver/password/update")) return updatePassword(form(r));
        if (method.equals("GET") && path.equals("driver/independent/citylist")) {
            JsonObject o = new JsonObject();
            JsonArray list = new JsonArray();
            for (String c : cities) list.add(c);
            o.add("cities", list);
            return json(200, o);
        }
        if (method.equals("GET") && path.equals("driver/android/version")) {
            JsonObject o = new JsonObject();
            o.addProperty(VERSION_KEY, appVersion);
            o.addProperty(MANDATORY_KEY, appUpdateMandatory);
            return json(200, o);
        }
        if (method.equals("POST") && path.equals("driver/independent/register")) return register(body(r));
        if (method.equals("POST") && seg.length == 3 && path.startsWith("driver/independent/")) return uploadDocument(r, seg[2]);

        String token = tokenOf(r);
        Driver d = token == null ? null : driverByToken(token);
        if (d == null) return error(401, "Unauthorized");
        if (path.equals("socket")) return new MockResponse().withWebSocketUpgrade(new Channel(d));
        switch (method + " " + path) {
            case "PUT driver/workStatus": return workStatus(d, body(r));
            case "PUT driver/updateLocation": {
                JsonObject b = body(r);
                d.lat = number(b, "lat");
                d.lng = number(b, "lng");
                Double accuracy = number(b, "accuracy");
                d.accuracy = accuracy == null ? 0 : accuracy;
                return message(200, "Location updated");
            }
            case "POST driver/logout": {
                JsonObject b = body(r);
                d.online = false;
                if (number(b, "lat") != null) d.lat = number(b, "lat");
                if (number(b, "lng") != null) d.lng = number(b, "lng");
                d.tokens.remove(token);
                return message(200, "Logged out");
            }
            case "POST driver/update/fcmtoken":
                d.fcmToken = form(r).get("token");
                return message(200, "FCM token updated");
            case "GET driver/fcm/clear":
                d.fcmToken = null;
                return message(200, "FCM token cleared");
            case "GET driver/activestatus": {
                JsonObject o = new JsonObject();
                o.addProperty("status", d.active);
                o.addProperty("message", d.active ? "Your account is active" : "Your account has been deactivated. Please contact support.");
                return json(200, o);
            }
            case "POST driver/rideactions": return rideAction(d, body(r));
            case "POST driver/ride/history": return history(d, body(r));
            case "GET vendor/scheduledRides": return scheduledRides(d, url);
            case "GET driver/payment/wallet": return json(200, wallet(d));
            case "GET driver/payment/history": return paymentHistory(d, url);
            case "POST paytm/sendOTP": return sendPaytmOtp(d, form(r));
            case "POST paytm/validateOTP": return validatePaytmOtp(d, form(r));
            case "GET paytm/signOut": {
                String text = d.paytmLinked ? "Paytm account unlinked" : "No Paytm account was linked";
                d.paytmLinked = false;
                d.paytmAccount = null;
                return message(200, text);
            }
            case "POST paytm/driver/makePayment": return makePayment(d, body(r));
            case "POST driver/errorlog": {
                JsonObject b = body(r);
                String key = b.has("key") && !b.get("key").isJsonNull() ? b.get("key").getAsString() : "";
                List<JsonElement> rows = errorLogs.get(key);
                if (rows == null) errorLogs.put(key, rows = new ArrayList<>());
                JsonArray log = b.has("log") && b.get("log").isJsonArray() ? b.getAsJsonArray("log") : new JsonArray();
                for (JsonElement e : log) rows.add(e);
                return message(200, "Received " + log.size() + " rows");
            }
            case "POST driver/avatar": return uploadAvatar(d, r);
        }
        if (method.equals("GET") && seg.length == 4 && path.startsWith("driver/trip/ack/")) {
            Trip t = ownTrip(d, seg[3]);
            t.acknowledged = true;
            return json(200, statusOf(t));
        }
        if (method.equals("GET") && seg.length == 4 && path.startsWith("driver/trip/status/")) return json(200, tripJson(ownTrip(d, seg[3])));
        if (method.equals("GET") && seg.length == 3 && path.startsWith("driver/trip/")) {
            Trip t = ownTrip(d, seg[2]);
            return json(200, message(t.status, tripJson(t)));
        }
        if (method.equals("GET") && seg.length == 5 && path.startsWith("driver/prebook/response/")) return prebookResponse(d, seg[3], seg[4]);
        return error(404, "Not found: " + method + " /" + path);
    }

    private MockResponse login(Map<String, String> f) {
        Driver d = drivers.get(f.get("userName"));
        if (d == null || d.password == null || !d.password.equals(f.get("password")))
            return error(401, "Invalid mobile number or password");
        // A deactivated account gets its session with active false and no token: the app refuses it.
        String token = null;
        if (d.active) {
            // Each login adds a fresh random token and keeps the older ones, and nothing expires
            // them. Only logout, which drops that one token, or endSessions, which drops all of
            // them, makes later calls with them get 401.
            token = UUID.randomUUID().toString();
            d.tokens.add(token);
        }
        JsonObject o = new JsonObject();
        o.addProperty("phone", d.phone);
        o.addProperty("token", token);
        o.addProperty("name", d.name);
        JsonObject driver = new JsonObject();
        driver.addProperty("id", d.id);
        o.add("driver", driver);
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("id", d.vehicleId);
        vehicle.addProperty("number", d.vehicleNumber);
        o.add("vehicle", vehicle);
        o.addProperty("device_id", d.deviceId);
        o.addProperty("fcm_token", d.fcmToken);
        o.addProperty("active", d.active);
        o.addProperty("online", d.online);
        o.addProperty("wallet_enabled", d.walletEnabled);
        o.addProperty("profile_pic_url", d.profilePicUrl);
        o.addProperty("rating", d.rating);
        return json(200, o);
    }

    private MockResponse workStatus(Driver d, JsonObject b) {
        boolean online = b.has("online") && b.get("online").getAsBoolean();
        if (online && !d.active) return error(403, "Your account has been deactivated. Please contact support.");
        d.online = online;
        if (number(b, "lat") != null) d.lat = number(b, "lat");
        if (number(b, "lng") != null) d.lng = number(b, "lng");
        if (text(b, "device_id") != null) d.deviceId = text(b, "device_id");
        if (text(b, "fcm_token") != null) d.fcmToken = text(b, "fcm_token");
        JsonObject out = b.deepCopy();
        out.addProperty("online", d.online);
        out.addProperty("vehicle_no", d.vehicleNumber);
        return json(200, out);
    }

    private MockResponse sendPasswordOtp(String phone) {
        Driver d = drivers.get(phone);
        if (d == null) return error(404, "No account for this mobile number");
        // No message is sent anywhere. The code exists only in passwordOtp, where a run reads it,
        // and asking again replaces it, so only the latest code passes updatePassword.
        d.passwordOtp = otp();
        return message(200, "OTP sent to " + phone);
    }

    private MockResponse updatePassword(Map<String, String> f) {
        Driver d = drivers.get(f.get("phone"));
        if (d == null) return error(404, "No account for this mobile number");
        if (d.passwordOtp == null || !d.passwordOtp.equals(f.get("otp"))) return error(400, "Invalid OTP");
        String password = f.get("password");
        if (password == null || password.isEmpty()) return error(400, "Password is required");
        d.password = password;
        d.passwordOtp = null;
        return message(200, "Password updated");
    }

    private MockResponse register(JsonObject b) {
        String phone = b.has("phone") && !b.get("phone").isJsonNull() ? b.get("phone").getAsString() : null;
        if (phone == null || phone.isEmpty()) return error(400, "Phone number is required");
        // Registering never creates a Driver, so a registered phone cannot log in until a run
        // seeds it. Repeating the call for the same phone merges the new fields into the stored
        // record and keeps its token and pics.
        if (drivers.containsKey(phone)) return error(409, "This mobile number is already registered");
        JsonObject rec = registrations.get(phone);
        if (rec == null) {
            registrations.put(phone, rec = new JsonObject());
            rec.addProperty("token", "reg-" + UUID.randomUUID());
            rec.add("pics", new JsonObject());
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet())
            if (!e.getKey().equals("token") && !e.getKey().equals("pics")) rec.add(e.getKey(), e.getValue());
        return json(200, rec.deepCopy());
    }

    private MockResponse uploadDocument(RecordedRequest r, String type) {
        String phone = null;
        for (String value : r.getHeaders().values("Authorization"))
            for (Map.Entry<String, JsonObject> e : registrations.entrySet())
                if (value.equalsIgnoreCase("bearer " + e.getValue().get("token").getAsString())) phone = e.getKey();
        if (phone == null) return error(401, "Unauthorized");
        Forms.Part part = firstFile(r);
        if (part == null) return error(400, "No file in the upload");
        String key = type.toLowerCase(Locale.US), path = "files/doc/" + phone + "/" + key;
        files.put(path, fileResponse(part));
        registrations.get(phone).getAsJsonObject("pics").addProperty(key, base + path);
        JsonObject doc = new JsonObject(), extra = new JsonObject();
        extra.addProperty("Location", base + path);
        doc.addProperty("type", type);
        doc.addProperty("size", part.bytes.length);
        doc.add("extra", extra);
        JsonArray out = new JsonArray();
        out.add(doc);
        return json(200, out);
    }

    private MockResponse uploadAvatar(Driver d, RecordedRequest r) {
        Forms.Part part = firstFile(r);
        if (part == null) return error(400, "No file in the upload");
        String path = "files/avatar/" + d.id;
        files.put(path, fileResponse(part));
        d.avatar = part.bytes;
        d.profilePicUrl = base + path;
        JsonObject o = new JsonObject();
        o.addProperty("message", "Profile picture updated");
        o.addProperty("profile_pic_url", d.profilePicUrl);
        return json(200, o);
    }

    // ---- trips ------------------------------------------------------------------------------

    /** For each ride action: the states it may follow. Repeating the current state answers again. */
    private static final Map<String, List<String>> FROM = new HashMap<>();

    static {
        FROM.put("accepted", Arrays.asList("processing"));
        FROM.put("rejected", Arrays.asList("processing"));
        FROM.put("time_out", Arrays.asList("processing"));
        FROM.put("arrived", Arrays.asList("accepted", "scheduled"));
        FROM.put("start_ride", Arrays.asList("accepted", "scheduled", "arrived"));
        FROM.put("end_ride", Arrays.asList("start_ride"));
        FROM.put("ride_complete", Arrays.asList("end_ride"));
        FROM.put("driver_canceled", Arrays.asList("accepted", "scheduled", "arrived"));
    }

    private MockResponse rideAction(Driver d, JsonObject b) {
        String action = text(b, "response");
        Trip t = ownTrip(d, text(b, "request_id"));
        List<String> from = FROM.get(action);
        if (from == null) return error(400, "Unknown ride action: " + action);
        if (!action.equals(t.status)) {
            if (t.status.equals("rider_canceled")) return error(409, "The rider canceled this trip");
            if (!from.contains(t.status)) return error(409, "Cannot send " + action + " for a trip that is " + t.status);
            long now = now();
            Double lat = number(b, "latitude"), lng = number(b, "longitude");
            switch (action) {
                case "accepted": t.acceptedAt = now; break;
                case "arrived": t.arrivedAt = now; break;
                case "start_ride":
                    t.startedAt = now;
                    t.startLat = lat;
                    t.startLng = lng;
                    t.outstationStart = text(b, "outstation");
                    break;
                case "end_ride":
                    t.endedAt = now;
                    t.endLat = lat;
                    t.endLng = lng;
                    t.outstationEnd = text(b, "outstation");
                    String km = text(b, "distance"), wait = text(b, "extra");
                    // A comma is read as the decimal point, so "12,5" counts as 12.5 km. A missing
                    // distance counts as 0 km, and a missing or empty extra counts as 0 seconds.
                    t.distanceKm = km == null ? 0 : Double.parseDouble(km.replace(',', '.'));
                    t.waitSeconds = wait == null || wait.isEmpty() ? 0 : Long.parseLong(wait.trim());
                    bill(t);
                    break;
                case "ride_complete":
                    t.completedAt = now;
                    if (text(b, "payment_type") != null) t.paymentType = text(b, "payment_type");
                    t.paidFare = number(b, "fare");
                    break;
                case "driver_canceled": t.canceledAt = now; break;
            }
            t.status = action;
        }
        return json(200, action.equals("end_ride") ? billJson(t) : statusOf(t));
    }

    /** Fare from the distance and wait time the app sent, and the invoice the bill screen shows. */
    private void bill(Trip t) {
        // The fare depends only on the five tariff fields, with no city or vehicle factor. With
        // the defaults, 10 km and 600 s give extraKm 6 and a distance charge of 90. waitMin is 10
        // and extraWait is 5, for a wait charge of 10, so the fare is 100 + 90 + 10 = 200.
        double extraKm = Math.max(0, t.distanceKm - minKm), waitMin = t.waitSeconds / 60.0;
        double extraWait = Math.max(0, waitMin - freeWaitMinutes);
        double distanceCharge = round2(extraKm * ratePerKm), waitCharge = round2(extraWait * waitChargePerMinute);
        t.fare = round2(minFare + distanceCharge + waitCharge);
        t.htmlInvoice = "<html><body><h3>Order " + t.orderId + "</h3><table>"
                + row("Distance", money(t.distanceKm) + " km") + row("Wait time", money(waitMin) + " min")
                + row("Minimum fare (" + money(minKm) + " km)", "&#8377; " + money(minFare))
                + row("Distance charge (" + money(extraKm) + " km x " + money(ratePerKm) + ")", "&#8377; " + money(distanceCharge))
                + row("Wait charge (" + money(extraWait) + " min x " + money(waitChargePerMinute) + ")", "&#8377; " + money(waitCharge))
                + row("<b>Total</b>", "<b>&#8377; " + money(t.fare) + "</b>") + "</table></body></html>";
    }

    private static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    private JsonObject billJson(Trip t) {
        JsonObject o = statusOf(t);
        o.addProperty("order_id", t.orderId);
        o.addProperty("distance", t.distanceKm);
        o.addProperty("wait_time", t.waitSeconds);
        o.addProperty("fare", t.fare);
        o.addProperty("amount", money(t.fare));
        o.addProperty("htmlInvoice", t.htmlInvoice);
        return o;
    }

    private MockResponse prebookResponse(Driver d, String id, String response) {
        Trip t = ownTrip(d, id);
        if (!t.prebooked) return error(400, "Not a pre-booking");
        String next = response.equals("accepted") ? "scheduled" : response;
        if (!Arrays.asList("accepted", "rejected", "time_out").contains(response)) return error(400, "Unknown response: " + response);
        if (!response.equals(t.prebookResponse)) {
            if (t.status.equals("rider_canceled")) return error(409, "The rider canceled this pre-booking");
            if (!t.status.equals("processing")) return error(409, "This pre-booking was already answered: " + t.prebookResponse);
            t.prebookResponse = response;
            t.status = next;
            if (next.equals("scheduled")) t.acceptedAt = now();
        }
        return json(200, statusOf(t));
    }

    private MockResponse history(Driver d, JsonObject f) {
        Long from = parseTime(text(f, "fromDate")), to = parseTime(text(f, "toDate"));
        if (from == null || to == null) return error(400, "fromDate and toDate are required (yyyy-MM-ddTHH:mmZ)");
        long end = to + 24L * 3600 * 1000; // toDate names the last day of the range
        List<Trip> ended = new ArrayList<>();
        for (Trip t : trips.values())
            if (t.driverPhone.equals(d.phone) && t.endedAt != 0 && t.endedAt >= from && t.endedAt < end) ended.add(t);
        Collections.sort(ended, new Comparator<Trip>() {
            @Override
            public int compare(Trip a, Trip b) {
                return Long.compare(b.endedAt, a.endedAt);
            }
        });
        JsonArray list = new JsonArray();
        double km = 0, earned = 0;
        for (Trip t : ended) {
            km += t.distanceKm == null ? 0 : t.distanceKm;
            earned += t.fare == null ? 0 : t.fare;
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("order_id", t.orderId);
            o.addProperty("status", t.status);
            o.addProperty("createdAt", iso(t.endedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            o.add("pickup", location(t.pickupLat, t.pickupLng));
            o.add("destination", location(t.endLat != null ? t.endLat : t.dropLat, t.endLng != null ? t.endLng : t.dropLng));
            o.addProperty("trip_time", tripTime(t));
            o.addProperty("prebooked", t.prebooked);
            o.add("vendor", new JsonObject());
            o.add("receipt", new JsonObject());
            JsonArray times = new JsonArray();
            if (t.startedAt != 0) times.add(iso(t.startedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            times.add(iso(t.endedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            o.add("ride_times", times);
            o.add("waypoints", new JsonArray());
            o.addProperty("invoice", t.htmlInvoice);
            list.add(o);
        }
        String period = "d".equals(text(f, "type")) ? "Daily" : "w".equals(text(f, "type")) ? "Weekly" : "Monthly";
        JsonObject overview = new JsonObject();
        overview.addProperty("html", "<html><body><h3>" + period + " summary</h3><p>Rides: " + ended.size()
                + "</p><p>Distance: " + money(km) + " km</p><p>Earnings: &#8377; " + money(earned) + "</p></body></html>");
        JsonObject out = new JsonObject();
        out.add("overview", overview);
        out.add("history", list);
        return json(200, out);
    }

    private MockResponse scheduledRides(Driver d, HttpUrl url) {
        Long start = parseDay(url.queryParameter("startDate"), "yyyy-MM-dd"), end = parseDay(url.queryParameter("endDate"), "yyyy-MM-dd");
        if (start == null || end == null) return error(400, "startDate and endDate are required (yyyy-MM-dd)");
        List<Trip> rides = new ArrayList<>();
        for (Trip t : trips.values())
            if (t.driverPhone.equals(d.phone) && t.prebooked && Arrays.asList("accepted", "scheduled", "arrived").contains(t.status)
                    && t.pickupAt >= start && t.pickupAt < end + 24L * 3600 * 1000) rides.add(t);
        final boolean desc = "desc".equalsIgnoreCase(url.queryParameter("order"));
        Collections.sort(rides, new Comparator<Trip>() {
            @Override
            public int compare(Trip a, Trip b) {
                return desc ? Long.compare(b.pickupAt, a.pickupAt) : Long.compare(a.pickupAt, b.pickupAt);
            }
        });
        int limit = intParam(url, "limit", 50), page = Math.max(1, intParam(url, "page", 1));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(rides.size(), page * limit); i++) {
            Trip t = rides.get(i);
            JsonObject o = new JsonObject(), location = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("status", t.status);
            o.addProperty("order_id", t.orderId);
            o.addProperty("trip_time", tripTime(t));
            location.addProperty("start_address", t.pickupAddress);
            location.addProperty("drop_address", t.dropAddress);
            o.add("location", location);
            if (t.outstationType != null) {
                JsonObject outstation = new JsonObject();
                outstation.addProperty("type", t.outstationType);
                o.add("outstation", outstation);
            }
            data.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return json(200, out);
    }

    /** A trip as the app reads it (TripResponse / TripRequest keys). */
    private JsonObject tripJson(Trip t) {
        Driver d = drivers.get(t.driverPhone);
        double toPickup = d != null && d.lat != null && d.lng != null ? Directions.metres(d.lat, d.lng, t.pickupLat, t.pickupLng) : 0;
        JsonObject o = new JsonObject();
        o.addProperty("requestId", t.id);
        o.addProperty("orderId", t.orderId);
        o.addProperty("status", t.status);
        o.add("pickup_location", location(t.pickupLat, t.pickupLng));
        o.add("drop_location", location(t.dropLat, t.dropLng));
        JsonObject address = new JsonObject();
        address.addProperty("requestId", t.id);
        address.addProperty("pickup_address", t.pickupAddress);
        address.addProperty("drop_address", t.dropAddress);
        o.add("address", address);
        o.addProperty("distance", Math.round(toPickup));
        o.addProperty("eta", (int) Math.ceil(Directions.seconds(toPickup) / 60.0));
        o.addProperty("name", t.riderName);
        o.addProperty("phone", t.riderPhone);
        o.addProperty("tripTime", tripTime(t));
        o.addProperty("prebooked", t.prebooked);
        o.addProperty("ongoing", Arrays.asList("accepted", "scheduled", "arrived", "start_ride").contains(t.status));
        o.addProperty("is_package_booking", t.packageBooking);
        o.addProperty("outstationType", t.outstationType);
        o.addProperty("outstationStart", t.outstationStart);
        o.addProperty("outstationEnd", t.outstationEnd);
        o.addProperty("special_assistance", t.specialAssistance);
        o.addProperty("flight_number", t.flightNumber);
        o.addProperty("extraInfo", t.extraInfo);
        o.addProperty("paymentType", t.paymentType);
        if (t.prebooked) o.addProperty("timeout", prebookTimeoutSeconds);
        if (t.startLat != null && t.startLng != null) {
            JsonObject start = new JsonObject();
            start.addProperty("lat", String.valueOf(t.startLat));
            start.addProperty("lng", String.valueOf(t.startLng));
            o.add("start_location", start);
        }
        if (t.fare != null) {
            o.addProperty("amount", money(t.fare));
            o.addProperty("htmlInvoice", t.htmlInvoice);
        }
        return o;
    }

    private static JsonObject statusOf(Trip t) {
        JsonObject o = new JsonObject();
        o.addProperty("status", t.status);
        o.addProperty("request_id", t.id);
        return o;
    }

    private Trip ownTrip(Driver d, String id) {
        Trip t = id == null ? null : trips.get(id);
        if (t == null) throw new Answer(error(404, "No such trip: " + id));
        if (!t.driverPhone.equals(d.phone)) throw new Answer(error(403, "This trip is not yours"));
        return t;
    }

    private Trip known(String id) {
        Trip t = trips.get(id);
        if (t == null) throw new IllegalArgumentException("no trip " + id);
        return t;
    }

    private Trip cancelable(String id) {
        Trip t = known(id);
        if (!Arrays.asList("processing", "accepted", "scheduled", "arrived").contains(t.status))
            throw new IllegalStateException("trip " + id + " is " + t.status);
        return t;
    }

    // ---- payments ---------------------------------------------------------------------------

    private JsonObject wallet(Driver d) {
        JsonObject o = new JsonObject(), wallet = new JsonObject(), paytm = new JsonObject();
        wallet.addProperty("balance", d.walletBalance);
        o.add("wallet", wallet);
        o.addProperty("registration_fee", d.registrationFee);
        o.addProperty("minimum_recharge", d.minimumRecharge);
        o.addProperty("min_balance", d.minBalance);
        o.addProperty("low_balance_threshold", d.lowBalanceThreshold);
        paytm.addProperty("linked", d.paytmLinked);
        paytm.addProperty("account_number", d.paytmAccount);
        o.add("paytm_account", paytm);
        return o;
    }

    private MockResponse paymentHistory(Driver d, HttpUrl url) {
        Long start = parseDay(url.queryParameter("start_date"), "yyyy-M-d"), end = parseDay(url.queryParameter("end_date"), "yyyy-M-d");
        if (start == null || end == null) return error(400, "start_date and end_date are required (yyyy-M-d)");
        List<Payment> list = new ArrayList<>();
        for (Payment p : paymentsOf(d.phone)) if (p.paidAt >= start && p.paidAt < end + 24L * 3600 * 1000) list.add(p);
        Collections.sort(list, new Comparator<Payment>() {
            @Override
            public int compare(Payment a, Payment b) {
                return Long.compare(b.paidAt, a.paidAt);
            }
        });
        JsonArray out = new JsonArray();
        for (Payment p : list) {
            JsonObject o = new JsonObject();
            o.addProperty("bill_number", p.billNumber);
            o.addProperty("amount", p.amount);
            o.addProperty("paid_date", iso(p.paidAt, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            o.addProperty("mode", p.mode);
            o.addProperty("status", p.status);
            out.add(o);
        }
        return json(200, out);
    }

    private MockResponse sendPaytmOtp(Driver d, Map<String, String> f) {
        String phone = f.get("phone");
        if (phone == null || !phone.matches("\\d{10}")) return error(400, "Enter a valid 10 digit mobile number");
        d.paytmPhone = phone;
        // As with the password OTP, nothing is delivered. validatePaytmOtp compares against the
        // stored paytmOtp, and the state value ties that check to this request's phone.
        d.paytmOtp = otp();
        d.paytmState = UUID.randomUUID().toString();
        JsonObject o = new JsonObject();
        o.addProperty("state", d.paytmState);
        o.addProperty("message", "OTP sent to " + phone);
        return json(200, o);
    }

    /** Success is a reply without "status"; a rejection is 200 with status and message, as PaytmAuthActivity reads. */
    private MockResponse validatePaytmOtp(Driver d, Map<String, String> f) {
        if (d.paytmState == null || !d.paytmState.equals(f.get("state")) || !d.paytmPhone.equals(f.get("phone"))
                || !d.paytmOtp.equals(f.get("otp"))) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "FAILURE");
            o.addProperty("message", "Invalid OTP");
            return json(200, o);
        }
        d.paytmLinked = true;
        d.paytmAccount = d.paytmPhone;
        d.paytmOtp = d.paytmState = null;
        JsonObject o = new JsonObject();
        o.addProperty("message", "Paytm account linked");
        o.addProperty("account_number", d.paytmAccount);
        return json(200, o);
    }

    private MockResponse makePayment(Driver d, JsonObject b) {
        Double amount = number(b, "total_amount");
        if (amount == null || amount <= 0) return error(400, "total_amount must be above 0");
        Payment p = new Payment("PAY" + (++sequence), amount, now());
        paymentsOf(d.phone).add(p);
        // No payment gateway is involved. The page's onload submits the form straight to this
        // server's makePaymemntResp path, where the order is settled according to payNext.
        String html = "<html><body onload=\"document.forms[0].submit()\"><h3>Add &#8377; " + money(amount) + " to your wallet</h3>"
                + "<form method=\"post\" action=\"" + base + "paytm/driver/makePaymemntResp\">"
                + "<input type=\"hidden\" name=\"ORDERID\" value=\"" + p.billNumber + "\">"
                + "<input type=\"hidden\" name=\"TXNAMOUNT\" value=\"" + money(amount) + "\">"
                + "<button type=\"submit\">Pay</button></form></body></html>";
        JsonObject o = new JsonObject();
        o.addProperty("data", html);
        o.addProperty("order_id", p.billNumber);
        return json(200, o);
    }

    /** The gateway's return page: settles the order once (paid only when marked) and reports it in input#state. */
    private MockResponse paymentResult(RecordedRequest r) {
        String order = r.getRequestUrl().queryParameter("ORDERID");
        if (order == null) order = form(r).get("ORDERID");
        Payment found = null;
        String owner = null;
        for (Map.Entry<String, List<Payment>> e : payments.entrySet())
            for (Payment p : e.getValue()) if (p.billNumber.equals(order)) { found = p; owner = e.getKey(); }
        if (found != null && found.status.equals("PENDING")) {
            found.paidAt = now();
            found.status = payNext ? "SUCCESS" : "FAILED";
            // Only a successful settlement adds to the wallet balance. Any settlement clears
            // payNext, so one markNextPaymentPaid pays exactly one order. A later result for an
            // order that is already settled changes nothing.
            if (payNext) drivers.get(owner).walletBalance += found.amount;
            payNext = false;
        }
        boolean paid = found != null && found.status.equals("SUCCESS");
        String html = "<html><body><h3>" + (found == null ? "Unknown order " + order : paid ? "Payment successful" : "Payment failed")
                + "</h3>" + (found == null ? "" : "<p>Order " + found.billNumber + ": &#8377; " + money(found.amount) + "</p>")
                + "<input type=\"hidden\" id=\"state\" value=\"" + paid + "\"></body></html>";
        return new MockResponse().setResponseCode(found == null ? 404 : 200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    private List<Payment> paymentsOf(String phone) {
        List<Payment> list = payments.get(phone);
        if (list == null) payments.put(phone, list = new ArrayList<>());
        return list;
    }

    // ---- realtime channel -------------------------------------------------------------------

    private final class Channel extends WebSocketListener {
        private final Driver d;

        Channel(Driver d) {
            this.d = d;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (CabServer.this) {
                d.sockets.add(socket);
                for (String text : d.waiting) socket.send(text);
                d.waiting.clear();
                CabServer.this.notifyAll();
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            gone(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            gone(socket);
        }

        private void gone(WebSocket socket) {
            synchronized (CabServer.this) {
                d.sockets.remove(socket);
            }
        }
    }

    private void push(String driverPhone, JsonObject message) {
        Driver d = drivers.get(driverPhone);
        String text = GSON.toJson(message);
        d.pushes.add(text);
        // Only onOpen flushes the waiting texts, so all of them go, in push order, to whichever
        // socket opens first. Every push is also logged to pushes, whether or not a socket took
        // it.
        if (d.sockets.isEmpty()) d.waiting.add(text);
        for (WebSocket s : d.sockets) s.send(text);
    }

    private static JsonObject message(String action, JsonElement data) {
        JsonObject m = new JsonObject();
        m.addProperty("action", action);
        m.add("data", data);
        return m;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Ends a handler early with a ready reply. */
    private static final class Answer extends RuntimeException {
        final MockResponse response;

        Answer(MockResponse response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    /** Gson's defaults leave out null members, as the app's own Gson does when it writes. */
    private static final Gson GSON = new Gson();

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    private static MockResponse error(int code, String message) {
        return message(code, message);
    }

    private static MockResponse message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(code, o);
    }

    private static MockResponse fileResponse(Forms.Part part) {
        return new MockResponse().setHeader("Content-Type", part.contentType != null ? part.contentType : "application/octet-stream")
                .setBody(new Buffer().write(part.bytes));
    }

    private static MockResponse copy(MockResponse file) {
        return new MockResponse().setHeader("Content-Type", file.getHeaders().get("Content-Type")).setBody(file.getBody().clone());
    }

    private static Forms.Part firstFile(RecordedRequest r) {
        List<Forms.Part> parts = Forms.multipart(r.getHeader("Content-Type"), r.getBody().clone().readByteArray());
        for (Forms.Part p : parts) if (p.fileName != null || "pic".equals(p.name)) return p;
        return parts.isEmpty() ? null : parts.get(0);
    }

    private static Map<String, String> form(RecordedRequest r) {
        return Forms.urlEncoded(r.getBody().clone().readString(StandardCharsets.UTF_8));
    }

    private static JsonObject body(RecordedRequest r) {
        try {
            JsonElement e = JsonParser.parseString(r.getBody().clone().readString(StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Answer(error(400, "Expected a JSON object body"));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double number(JsonObject o, String key) {
        try {
            String s = text(o, key);
            return s == null || s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Answer(error(400, key + " must be a number"));
        }
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        try {
            return Integer.parseInt(url.queryParameter(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String tokenOf(RecordedRequest r) {
        for (String value : r.getHeaders().values("Authorization"))
            if (value.toLowerCase(Locale.US).startsWith("bearer ") && driverByToken(value.substring(7).trim()) != null)
                return value.substring(7).trim();
        return null;
    }

    private Driver driverByToken(String token) {
        for (Driver d : drivers.values()) if (d.tokens.contains(token)) return d;
        return null;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    /** Pickup time as the app parses it, "dd-MM-yyyy HH:mm" in the JVM's zone (the app's zone). */
    private static String tripTime(Trip t) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date(t.pickupAt));
    }

    private static String iso(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The app's history dates, "yyyy-MM-ddTHH:mmZ" in UTC (seconds and milliseconds allowed). */
    private static Long parseTime(String text) {
        if (text == null) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(text).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    /** Start of the named day in the JVM's zone (the app's zone), or null. */
    private static Long parseDay(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private String otp() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
