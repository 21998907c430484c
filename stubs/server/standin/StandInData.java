// Stand-in for the app server's database: the in-memory state the stand-in server answers from,
// loaded from standin-data.json beside this file. Not the real server's data model.
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The driver account, the stations with their ports, the pre-authorised guests and the charging
 * sessions. Tests change the public fields directly; the server locks on this object while it
 * reads or writes them.
 */
public class StandInData {

    /** The data file, relative to the project directory (surefire's basedir). */
    public static final String DATA_FILE = "stubs/server/standin/standin-data.json";

    public Account account;
    public Car car;
    public ArrayList<Station> stations = new ArrayList<>();
    public ArrayList<Guest> guests = new ArrayList<>();
    public ArrayList<Session> sessions = new ArrayList<>();
    public int nextSessionId = 9001;

    /** The driver account with its saved WorldPay cards. */
    public static class Account {
        public int userId, accountId;
        public String email, password, role, profileStatus, mobile, addressLine1, zipCode, token;
        public boolean enabled;
        public double balance;
        public ArrayList<Card> cards = new ArrayList<>();
    }

    /** The car on a DC charger: its state of charge when a session starts, and its battery size. */
    public static class Car {
        public double startSOC, batteryKWh;
    }

    /** A saved WorldPay card, as the card list returns it. */
    public static class Card {
        public int id;
        public String cardNo, expiryMonth, expiryYear, cardName, cardType, billingZipcode, billingAddress1, paymentAccountId, networkTransactionId, transactionId;
        public boolean defaultCard;
    }

    /** A charging station; online false answers StationDisconnected, publicUse false rejects starts. */
    public static class Station {
        public int stationId;
        public String referNo, stationName, address, level, chargerType, capacity, stationType, currencyCode, currencySymbol;
        public boolean reservation, online, publicUse;
        public double transactionFee;
        public ArrayList<Port> ports = new ArrayList<>();

        public Port port(int id) {
            for (Port port : ports) {
                if (port.id == id) {
                    return port;
                }
            }
            return null;
        }
    }

    /** A port (OCPP connector); id is the connector id. A reservation names its holder. */
    public static class Port {
        public int id;
        public String connectorName, displayName, portPriceUnit, status;
        public double portPrice;
        public String reservationId = "";
        public int reservedByUserId;
        public String reservedByIdTag = "";
    }

    /** A guest whose card was pre-authorised for a port. */
    public static class Guest {
        public String deviceToken, phone;
        public int stationId, portId;
    }

    /** A charging session; userId 0 is a guest's, found by its device token or phone. */
    public static class Session {
        public String sessionId, status, idTag, deviceToken, startDate, endDate = "";
        public int userId, stationId, portId;
        public long startMillis, endMillis;
    }

    /** Reads the data file from the project directory. */
    public static StandInData load() {
        File file = new File(System.getProperty("basedir", "."), DATA_FILE);
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, StandInData.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public Station station(int stationId) {
        for (Station station : stations) {
            if (station.stationId == stationId) {
                return station;
            }
        }
        return null;
    }

    public Station station(String referNo) {
        for (Station station : stations) {
            if (station.referNo.equalsIgnoreCase(referNo)) {
                return station;
            }
        }
        return null;
    }

    public Session session(String sessionId) {
        for (Session session : sessions) {
            if (session.sessionId.equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /** The session running on a station's port, or null. */
    public Session runningSession(int stationId, int portId) {
        for (Session session : sessions) {
            if (session.stationId == stationId && session.portId == portId && session.endMillis == 0) {
                return session;
            }
        }
        return null;
    }
}
