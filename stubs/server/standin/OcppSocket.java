// Stand-in for the app server's OCPP WebSocket (AppConfig.WS_URL), which relays the app's
// RemoteStartTransaction, RemoteStopTransaction, ReserveNow and CancelReservation calls to the
// charging stations. Here the "station" is the port state in StandInData.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.zaltazo.Utils.AppConfig;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Answers each call frame [type, uniqueId, action, payload] with one result frame
 * [3, uniqueId, {"status": …}] worked out from the station's, port's and account's state, then
 * closes the socket. Only the statuses the app's Task classes handle are sent.
 */
public class OcppSocket extends WebSocketListener {

    private final StandInData data;

    public OcppSocket(StandInData data) {
        this.data = data;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // The message type in element 0 is never checked, so every frame is answered as a call; in
        // OCPP-J only type 2 is a call, while 3 (result) and 4 (error) are replies.
        JsonArray call = JsonParser.parseString(text).getAsJsonArray();
        String uniqueId = call.get(1).getAsString();
        String action = call.get(2).getAsString();
        JsonObject payload = call.get(3).getAsJsonObject();

        JsonObject result;
        synchronized (data) {
            if (action.equals("RemoteStartTransaction")) {
                result = start(payload);
            } else if (action.equals("RemoteStopTransaction")) {
                result = stop(payload);
            } else if (action.equals("ReserveNow")) {
                result = reserve(payload);
            } else if (action.equals("CancelReservation")) {
                result = cancelReservation(payload);
            } else {
                // An unknown action gets a result frame carrying status NotSupported; OCPP-J
                // instead answers an action the receiver does not know with a CALLERROR frame
                // (type 4) and the error code NotImplemented.
                result = status("NotSupported");
            }
        }

        JsonArray reply = new JsonArray();
        reply.add(3);
        reply.add(uniqueId);
        reply.add(result);
        webSocket.send(reply.toString());
        webSocket.close(1000, null);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    private JsonObject start(JsonObject payload) {
        StandInData.Station station = data.station(payload.get("StationID").getAsString());
        int userId = payload.get("userId").getAsInt();
        String idTag = payload.get("idTag").getAsString();
        if (station == null) {
            return status(AppConfig.REJECTED);
        }
        if (!station.online) {
            return status(AppConfig.STATION_DISCONNECTED);
        }
        if (!station.publicUse) {
            JsonObject result = status(AppConfig.REJECTED);
            result.addProperty("AllowMasterList", "1");
            return result;
        }
        // The idTag is the driver's or guest's mobile number.
        if (!idTag.matches("\\+?[0-9]{7,15}")) {
            return status(AppConfig.INVALID_PHONE_NUMBER);
        }
        StandInData.Port port = station.port(payload.get("connectorId").getAsInt());
        if (port == null) {
            return status(AppConfig.REJECTED);
        }
        if (data.runningSession(station.stationId, port.id) != null || port.status.equalsIgnoreCase(AppConfig.CHARGING)
                || port.status.equalsIgnoreCase(AppConfig.PREPARING) || port.status.equalsIgnoreCase(AppConfig.FINISHING)) {
            return status(AppConfig.CHARGING);
        }
        if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
            // Only the holder of the reservation may start on a reserved port.
            if (userId > 0 ? port.reservedByUserId != userId : !port.reservedByIdTag.equals(idTag)) {
                return status(AppConfig.REJECTED);
            }
        } else if (!port.status.equalsIgnoreCase(AppConfig.AVAILABLE)) {
            return status(AppConfig.UNAVAILABLE);
        }

        StandInData.Session session = new StandInData.Session();
        if (userId > 0) {
            if (data.account == null || data.account.userId != userId) {
                return status(AppConfig.REJECTED);
            }
            if (data.account.balance < AppConfig.MINIMUM_BALANCE) {
                return status(AppConfig.LOWBALANCE);
            }
        } else {
            // A guest starts only on the port their card was pre-authorised for.
            StandInData.Guest guest = null;
            for (StandInData.Guest g : data.guests) {
                if (g.phone.equals(idTag) && g.stationId == station.stationId && g.portId == port.id) {
                    guest = g;
                }
            }
            if (guest == null) {
                return status(AppConfig.REJECTED);
            }
            // The pre-authorisation is used up by this start.
            data.guests.remove(guest);
            session.deviceToken = guest.deviceToken;
        }

        session.sessionId = String.valueOf(data.nextSessionId++);
        session.userId = userId;
        session.idTag = idTag;
        session.stationId = station.stationId;
        session.portId = port.id;
        session.status = AppConfig.CHARGING;
        session.startMillis = System.currentTimeMillis();
        session.startDate = StandInServer.utc(session.startMillis);
        data.sessions.add(session);

        port.status = AppConfig.CHARGING;
        port.reservationId = "";
        port.reservedByUserId = 0;
        port.reservedByIdTag = "";
        return status(AppConfig.ACCEPTED);
    }

    private JsonObject stop(JsonObject payload) {
        StandInData.Station station = data.station(payload.get("StationID").getAsString());
        int userId = payload.get("userId").getAsInt();
        String idTag = payload.get("idTag").getAsString();
        if (station == null) {
            return status(AppConfig.REJECTED);
        }
        if (!station.online) {
            return status(AppConfig.STATION_DISCONNECTED);
        }
        int portId = payload.get("connectorId").getAsInt();
        StandInData.Session session = data.runningSession(station.stationId, portId);
        if (session == null || (userId > 0 ? session.userId != userId : session.userId != 0 || !session.idTag.equals(idTag))) {
            return status(AppConfig.REJECTED);
        }

        session.endMillis = System.currentTimeMillis();
        session.endDate = StandInServer.utc(session.endMillis);
        session.status = AppConfig.COMPLETED;
        if (session.userId > 0) {
            data.account.balance -= StandInServer.totalAmount(data, session);
        }
        station.port(portId).status = AppConfig.AVAILABLE;
        return status(AppConfig.ACCEPTED);
    }

    private JsonObject reserve(JsonObject payload) {
        StandInData.Station station = data.station(payload.get("StationID").getAsString());
        if (station == null) {
            return status(AppConfig.REJECTED);
        }
        if (!station.online) {
            return status(AppConfig.STATION_DISCONNECTED);
        }
        StandInData.Port port = station.port(payload.get("ConnectorId").getAsInt());
        if (!station.reservation || port == null) {
            return status(AppConfig.REJECTED);
        }
        if (port.status.equalsIgnoreCase(AppConfig.UNAVAILABLE) || port.status.equalsIgnoreCase(AppConfig.FAULTED)) {
            return status(port.status);
        }
        if (!port.status.equalsIgnoreCase(AppConfig.AVAILABLE) || data.runningSession(station.stationId, port.id) != null) {
            return status(AppConfig.OCCUPIED);
        }

        port.status = AppConfig.RESERVED;
        port.reservationId = payload.get("ReservationId").getAsString();
        port.reservedByUserId = payload.get("UserId").getAsInt();
        port.reservedByIdTag = payload.get("IdTag").getAsString();
        return status(AppConfig.ACCEPTED);
    }

    private JsonObject cancelReservation(JsonObject payload) {
        StandInData.Station station = data.station(payload.get("StationID").getAsString());
        String reservationId = payload.get("ReservationId").getAsString();
        if (station != null && station.online && reservationId.length() > 0) {
            for (StandInData.Port port : station.ports) {
                if (port.reservationId.equals(reservationId)) {
                    port.status = AppConfig.AVAILABLE;
                    port.reservationId = "";
                    port.reservedByUserId = 0;
                    port.reservedByIdTag = "";
                    return status(AppConfig.ACCEPTED);
                }
            }
        }
        return status(AppConfig.REJECTED);
    }

    private static JsonObject status(String status) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        return result;
    }
}
