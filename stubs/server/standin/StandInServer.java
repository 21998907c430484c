// Stand-in for the app's server (REST at AppConfig.API_URL, OCPP WebSocket at AppConfig.WS_URL)
// and for WorldPay (PaymentConfig.WorldPay.URL), for tests and the Launcher. It runs OkHttp's
// MockWebServer on loopback and answers from the small in-memory state in StandInData.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.zaltazo.PaymentConfig;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.ResponseMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stand-in server. Paths: /api/ + the paths of com.zaltazo.API.ApiInterface, /ocpp (WebSocket),
 * /worldpay (XML). Business failures answer HTTP 200 with a non-200 "status" and a ResponseMessage
 * text, as the screens expect; a wrong Bearer token on a signed-in call answers HTTP 401.
 * <pre>
 *     StandInServer server = StandInServer.start();
 *     server.pointApp();
 *     ...
 *     server.shutdown();
 * </pre>
 */
public class StandInServer {

    /**
     * Billing: false (the default) declines every WorldPay sale, guest pre-authorisation and
     * Google Pay (Stripe) charge. Only test code sets it. start() resets it.
     */
    public static volatile boolean approvePayments = false;

    /**
     * 1001 (communication error) or 1002 (timeout): WorldPay answers a sale, and the server a guest
     * pre-authorisation, with that error instead, which leads to a reversal. 0 (the default) is
     * off. start() resets it.
     */
    public static volatile int worldPayErrorCode = 0;

    /** The state the answers come from; tests may read and change it. */
    public final StandInData data;
    public final WorldPayStandIn worldPay = new WorldPayStandIn();

    private final MockWebServer mockWebServer = new MockWebServer();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private StandInServer(StandInData data) {
        this.data = data;
    }

    /**
     * Loads standin-data.json and starts listening on a free loopback port.
     */
    public static StandInServer start() throws IOException {
        approvePayments = false;
        worldPayErrorCode = 0;
        final StandInServer server = new StandInServer(StandInData.load());
        server.mockWebServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.dispatch(request);
            }
        });
        server.mockWebServer.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    /**
     * Points the app's settings at this server: AppConfig.API_URL, AppConfig.WS_URL and
     * PaymentConfig.WorldPay.URL.
     */
    public void pointApp() {
        AppConfig.API_URL = mockWebServer.url("/api/").toString();
        AppConfig.WS_URL = "ws://" + mockWebServer.getHostName() + ":" + mockWebServer.getPort() + "/ocpp";
        PaymentConfig.WorldPay.URL = mockWebServer.url("/worldpay").toString();
    }

    public void shutdown() throws IOException {
        mockWebServer.shutdown();
    }

    /** The underlying MockWebServer, e.g. for takeRequest(). */
    public MockWebServer mockWebServer() {
        return mockWebServer;
    }

    /** A port of a station, to read or set its status. */
    public StandInData.Port port(String referNo, int portId) {
        return data.station(referNo).port(portId);
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.get(0).equals("ocpp")) {
            return new MockResponse().withWebSocketUpgrade(new OcppSocket(data));
        }
        if (path.get(0).equals("worldpay")) {
            return new MockResponse().setHeader("Content-Type", "text/xml").setBody(worldPay.answer(request.getBody().readUtf8()));
        }
        if (!path.get(0).equals("api") || path.size() < 2) {
            return new MockResponse().setResponseCode(404);
        }
        String route = request.getMethod() + " " + String.join("/", path.subList(1, path.size()));
        String body = request.getBody().readUtf8();
        JsonObject answer;
        synchronized (data) {
            if (route.equals("POST login")) {
                answer = login(JsonParser.parseString(body).getAsJsonObject());
            } else if (route.equals("GET guest/stations")) {
                answer = stationIdFromReferNo(url.queryParameter("referNo"));
            } else if (route.equals("GET guest/charging-session")) {
                answer = guestChargingSession(url.queryParameter("deviceToken"));
            } else if (route.matches("GET guest/charging-sessions/[^/]+")) {
                answer = guestChargingSessionById(path.get(3));
            } else if (route.equals("POST guest/pre-authorization")) {
                answer = preAuthorization(JsonParser.parseString(body).getAsJsonObject());
            } else if (route.matches("GET guest/stations/[^/]+/ports")) {
                answer = ports(Integer.parseInt(path.get(3)), 0, url.queryParameter("deviceToken"));
            } else if (!("Bearer " + data.account.token).equals(request.getHeader("Authorization"))) {
                // Every other call is a signed-in user's.
                return new MockResponse().setResponseCode(401).setBody("{\"status\":401,\"message\":\"Unauthorized\"}");
            } else if (route.matches("GET accounts/[^/]+/balance")) {
                answer = balance(Integer.parseInt(path.get(2)));
            } else if (route.matches("GET accounts/[^/]+/worldpay/cards")) {
                answer = cards(Integer.parseInt(path.get(2)));
            } else if (route.equals("POST worldpay/payment")) {
                answer = worldPayPayment(JsonParser.parseString(body).getAsJsonObject());
            } else if (route.equals("POST googlepay/stripe")) {
                answer = googlePay(JsonParser.parseString(body).getAsJsonObject());
            } else if (route.matches("GET users/[^/]+/charging-session")) {
                answer = chargingSession(Integer.parseInt(path.get(2)));
            } else if (route.matches("GET charging-sessions/[^/]+")) {
                answer = chargingSessionById(path.get(2));
            } else if (route.matches("GET charging-sessions/[^/]+/activity")) {
                answer = chargingActivityInfo(path.get(2));
            } else if (route.matches("GET stations/[^/]+/ports")) {
                answer = ports(Integer.parseInt(path.get(2)), Integer.parseInt(url.queryParameter("userId")), "");
            } else {
                return new MockResponse().setResponseCode(404);
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer));
    }

    // region REST answers

    private JsonObject login(JsonObject request) {
        StandInData.Account account = data.account;
        if (!account.email.equalsIgnoreCase(string(request, "email")) || !account.password.equals(string(request, "password"))) {
            return answer(400, "Invalid email or password");
        }
        JsonObject role = new JsonObject();
        role.addProperty("name", account.role);
        JsonObject profile = new JsonObject();
        profile.addProperty("status", account.profileStatus);
        profile.addProperty("mobile", account.mobile);
        profile.addProperty("addressLine1", account.addressLine1);
        profile.addProperty("zipCode", account.zipCode);
        JsonObject user = new JsonObject();
        user.addProperty("id", account.userId);
        user.addProperty("accountId", account.accountId);
        user.addProperty("token", account.token);
        user.addProperty("enabled", account.enabled);
        user.add("role", role);
        user.add("profile", profile);
        JsonObject answer = answer(200, "success");
        answer.add("data", user);
        return answer;
    }

    private JsonObject balance(int accountId) {
        if (accountId != data.account.accountId) {
            return answer(404, ResponseMessage.ACCOUNT_NOT_EXIST);
        }
        JsonObject balance = new JsonObject();
        balance.addProperty("balance", data.account.balance);
        JsonObject answer = answer(200, "success");
        answer.add("data", balance);
        return answer;
    }

    private JsonObject cards(int accountId) {
        if (accountId != data.account.accountId) {
            return answer(404, ResponseMessage.ACCOUNT_NOT_EXIST);
        }
        JsonObject answer = answer(200, "success");
        answer.add("items", gson.toJsonTree(data.account.cards));
        return answer;
    }

    /**
     * The app's report of a WorldPay sale: an approved sale on one of the account's cards adds its
     * amount to the balance.
     */
    private JsonObject worldPayPayment(JsonObject request) {
        String transactionStatus = string(request, "transactionStatus");
        String paymentAccountId = string(request, "paymentAccountId");
        double amount = request.get("amount").getAsDouble();
        if (transactionStatus.equalsIgnoreCase("Reversal")) {
            return answer(200, ResponseMessage.AMOUNT_REVERSED);
        }
        if (transactionStatus.equalsIgnoreCase("Reversal Failed")) {
            return answer(200, ResponseMessage.REVERSAL_FAILED);
        }
        if (!transactionStatus.equalsIgnoreCase("success")) {
            return answer(200, ResponseMessage.PAYMENT_FAILED);
        }
        boolean ownCard = false;
        for (StandInData.Card card : data.account.cards) {
            ownCard |= card.paymentAccountId.equals(paymentAccountId);
        }
        if (!ownCard) {
            return answer(404, "Card not found");
        }
        if (worldPay.approvedSale(string(request, "transactionId"), paymentAccountId, amount) == null) {
            return answer(400, "Transaction not found");
        }
        data.account.balance += amount;
        return answer(200, "success");
    }

    /** Google Pay with a Stripe token; the Stripe charge is declined unless approvePayments. */
    private JsonObject googlePay(JsonObject request) {
        int amount = request.get("amount").getAsInt();
        if (!approvePayments || string(request, "token").length() == 0 || amount <= 0) {
            return answer(402, ResponseMessage.PAYMENT_FAILED);
        }
        data.account.balance += amount / 100.0;
        return answer(200, "success");
    }

    private JsonObject chargingSession(int userId) {
        if (userId != data.account.userId) {
            return answer(404, ResponseMessage.ACCOUNT_NOT_EXIST);
        }
        for (StandInData.Session session : data.sessions) {
            if (session.userId == userId && session.endMillis == 0) {
                return sessionAnswer(session);
            }
        }
        return sessionAnswer(null);
    }

    private JsonObject chargingSessionById(String sessionId) {
        StandInData.Session session = data.session(sessionId);
        return sessionAnswer(session != null && session.userId == data.account.userId ? session : null);
    }

    private JsonObject chargingActivityInfo(String sessionId) {
        StandInData.Session session = data.session(sessionId);
        JsonObject info = new JsonObject();
        info.addProperty("sessionId", "");
        if (session != null && session.userId == data.account.userId) {
            StandInData.Station station = data.station(session.stationId);
            StandInData.Port port = station.port(session.portId);
            info.addProperty("referNo", station.referNo);
            info.addProperty("stationName", station.stationName);
            info.addProperty("stationAddress", station.address);
            info.addProperty("portName", port.displayName);
            info.addProperty("level", station.level);
            info.addProperty("sessionId", session.sessionId);
            info.addProperty("kWhUsed", kWh(data, session));
            info.addProperty("startDate", session.startDate);
            info.addProperty("endDate", session.endDate);
            info.addProperty("duration", durationSeconds(session));
            info.addProperty("portPrice", port.portPrice);
            info.addProperty("portPriceUnit", port.portPriceUnit);
            info.addProperty("cost", cost(data, session));
            info.addProperty("transactionFee", station.transactionFee);
            info.addProperty("totalAmount", totalAmount(data, session));
            info.addProperty("currencyCode", station.currencyCode);
            info.addProperty("currencySymbol", station.currencySymbol);
            info.addProperty("feedbackId", 0);
            info.addProperty("feedBackCount", 0);
            info.addProperty("feedBackComment", "");
        }
        JsonObject answer = answer(200, "success");
        answer.add("data", info);
        return answer;
    }

    private JsonObject stationIdFromReferNo(String referNo) {
        StandInData.Station station = data.station(referNo);
        if (station == null) {
            return answer(404, ResponseMessage.STATION_ID_NOT_EXISTS);
        }
        JsonObject stationId = new JsonObject();
        stationId.addProperty("stationId", station.stationId);
        JsonObject answer = answer(200, "success");
        answer.add("data", stationId);
        return answer;
    }

    private JsonObject guestChargingSession(String deviceToken) {
        for (StandInData.Session session : data.sessions) {
            if (session.userId == 0 && deviceToken.equals(session.deviceToken) && session.endMillis == 0) {
                return sessionAnswer(session);
            }
        }
        return sessionAnswer(null);
    }

    private JsonObject guestChargingSessionById(String sessionId) {
        StandInData.Session session = data.session(sessionId);
        return sessionAnswer(session != null && session.userId == 0 ? session : null);
    }

    /**
     * Keeps the guest (by device token) once the port is free and the card is authorised; the
     * card authorisation is billing, declined unless approvePayments.
     */
    private JsonObject preAuthorization(JsonObject request) {
        StandInData.Station station = data.station(request.get("stationId").getAsInt());
        if (station == null || station.port(request.get("portId").getAsInt()) == null) {
            return answer(400, ResponseMessage.INVALID_STATION_ID);
        }
        StandInData.Port port = station.port(request.get("portId").getAsInt());
        String phone = string(request, "phone");
        if (phone.equals(data.account.mobile)) {
            return answer(409, ResponseMessage.PHONE_NUMBER_ALREADY_REGISTERED);
        }
        for (StandInData.Session session : data.sessions) {
            if (session.userId == 0 && session.endMillis == 0 && session.idTag.equals(phone)) {
                return answer(409, ResponseMessage.PHONE_NUMBER_ALREADY_INUSE);
            }
        }
        if (data.runningSession(station.stationId, port.id) != null || port.status.equalsIgnoreCase(AppConfig.CHARGING) || port.status.equalsIgnoreCase(AppConfig.PREPARING)) {
            return answer(409, ResponseMessage.STATION_ALREADY_INUSE);
        }
        if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
            return answer(409, ResponseMessage.PORT_RESERVED);
        }
        if (!port.status.equalsIgnoreCase(AppConfig.AVAILABLE)) {
            return answer(409, ResponseMessage.PORT_NOT_AVAILABLE);
        }
        // The authorisation goes to WorldPay; after a communication error (1001) there is no
        // sale to reverse, after a timeout (1002) the reversal succeeds.
        if (worldPayErrorCode == 1001) {
            return answer(402, ResponseMessage.REVERSAL_FAILED);
        }
        if (worldPayErrorCode == 1002) {
            return answer(402, ResponseMessage.AMOUNT_REVERSED);
        }
        if (!approvePayments) {
            return answer(402, ResponseMessage.PREAUTHORIZATION_FAILED);
        }

        StandInData.Guest guest = new StandInData.Guest();
        guest.deviceToken = string(request, "deviceToken");
        guest.phone = phone;
        guest.stationId = station.stationId;
        guest.portId = port.id;
        data.guests.add(guest);
        return answer(200, "success");
    }

    /**
     * The station's ports; the active transaction and the reservation id are shown only to the
     * user (userId) or guest (deviceToken) they belong to.
     */
    private JsonObject ports(int stationId, int userId, String deviceToken) {
        StandInData.Station station = data.station(stationId);
        if (station == null) {
            return answer(404, ResponseMessage.INVALID_STATION_ID);
        }
        JsonArray ports = new JsonArray();
        for (StandInData.Port port : station.ports) {
            StandInData.Session session = data.runningSession(stationId, port.id);
            boolean own = session != null && (userId > 0 ? session.userId == userId : session.userId == 0 && deviceToken.equals(session.deviceToken));
            JsonObject connector = new JsonObject();
            connector.addProperty("name", port.connectorName);
            connector.addProperty("displayName", port.displayName);
            JsonObject status = new JsonObject();
            status.addProperty("status", port.status);
            JsonObject activeTransaction = new JsonObject();
            activeTransaction.addProperty("status", own ? session.status : "");
            activeTransaction.addProperty("flag", own);
            JsonObject item = new JsonObject();
            item.addProperty("id", port.id);
            item.add("connector", connector);
            item.addProperty("portPrice", port.portPrice);
            item.addProperty("portPriceUnit", port.portPriceUnit);
            item.add("status", status);
            item.add("activeTransaction", activeTransaction);
            item.addProperty("reservationId", userId > 0 && port.reservedByUserId == userId ? port.reservationId : "");
            ports.add(item);
        }
        JsonObject portList = new JsonObject();
        portList.add("ports", ports);
        JsonObject answer = answer(200, "success");
        answer.add("data", portList);
        return answer;
    }

    /** A session reply; with no session, data.sessionId is "". */
    private JsonObject sessionAnswer(StandInData.Session session) {
        JsonObject sessionData = new JsonObject();
        sessionData.addProperty("sessionId", "");
        if (session != null) {
            StandInData.Station station = data.station(session.stationId);
            JsonObject statusNotification = new JsonObject();
            statusNotification.addProperty("status", session.status);
            JsonObject stationData = new JsonObject();
            stationData.addProperty("stationId", station.stationId);
            stationData.addProperty("referNo", station.referNo);
            stationData.addProperty("stationName", station.stationName);
            stationData.addProperty("address", station.address);
            stationData.addProperty("stationType", station.stationType);
            sessionData.addProperty("sessionId", session.sessionId);
            sessionData.addProperty("chargerType", station.chargerType);
            // A DC charger reads the car's state of charge; an AC one does not.
            if (station.chargerType.equalsIgnoreCase("DC")) {
                sessionData.addProperty("SOC", soc(data, session));
            } else {
                sessionData.add("SOC", JsonNull.INSTANCE);
            }
            sessionData.addProperty("kWh", kWh(data, session));
            sessionData.addProperty("duration", durationSeconds(session));
            sessionData.addProperty("spent", cost(data, session));
            sessionData.addProperty("miles", Math.round(kWh(data, session) * MILES_PER_KWH * 10) / 10.0);
            sessionData.addProperty("portId", session.portId);
            sessionData.addProperty("phone", session.idTag);
            sessionData.add("statusNotification", statusNotification);
            sessionData.add("station", stationData);
        }
        JsonObject answer = answer(200, "success");
        answer.add("data", sessionData);
        return answer;
    }

    private static JsonObject answer(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer;
    }

    private static String string(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }

    // endregion

    // region session figures, from the elapsed time, the station's capacity and the port's price

    /** Assumed range per kWh, for the miles figure. */
    private static final double MILES_PER_KWH = 3.5;

    static long durationSeconds(StandInData.Session session) {
        long end = session.endMillis == 0 ? System.currentTimeMillis() : session.endMillis;
        return (end - session.startMillis) / 1000;
    }

    static double kWh(StandInData data, StandInData.Session session) {
        double kW = Double.parseDouble(data.station(session.stationId).capacity);
        return Math.round(kW * durationSeconds(session) / 3600.0 * 1000) / 1000.0;
    }

    /** The car's state of charge in percent: the start value raised by the energy delivered, at most 100. */
    static double soc(StandInData data, StandInData.Session session) {
        return Math.min(100, Math.round(data.car.startSOC + kWh(data, session) / data.car.batteryKWh * 100));
    }

    static double cost(StandInData data, StandInData.Session session) {
        StandInData.Port port = data.station(session.stationId).port(session.portId);
        double units = port.portPriceUnit.equalsIgnoreCase("kWh") ? kWh(data, session) : durationSeconds(session) / 3600.0;
        return Math.round(port.portPrice * units * 100) / 100.0;
    }

    static double totalAmount(StandInData data, StandInData.Session session) {
        return cost(data, session) + data.station(session.stationId).transactionFee;
    }

    /** A time as the server writes it: AppConfig.DATE_FORMAT_UTC in UTC. */
    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(AppConfig.DATE_FORMAT_UTC, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(AppConfig.SERVER_TIME_ZONE));
        return format.format(new Date(millis));
    }

    // endregion
}
