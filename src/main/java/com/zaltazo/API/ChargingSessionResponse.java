/*
 * Gson fills the reply's data with the session figures, plus two nested objects: the status
 * notification and the station. com.zaltazo.Class.ChargingSession holds the same values in one
 * flat object, along with the status string and the station's fields.
 */
package com.zaltazo.API;

/**
 * Server reply with a charging session; data.sessionId is "" when there is none.
 */
public class ChargingSessionResponse extends StatusResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String sessionId;
        private String chargerType;
        /**
         * A boxed Double, so a missing key leaves null rather than 0. ChargingSession.SOC is a
         * primitive double, so check for null before copying into it, or unboxing throws a
         * NullPointerException.
         */
        private Double SOC;
        private double kWh;
        private long duration;
        private double spent;
        private double miles;
        private int portId;
        private String phone;
        /**
         * A nested object with only a status string; it is null when the reply has no such key.
         */
        private StatusNotification statusNotification;
        /**
         * Also null when the key is absent, so check it before reading the station's id, reference
         * number, name, address or type.
         */
        private Station station;

        public String getSessionId() {
            return sessionId;
        }

        public String getChargerType() {
            return chargerType;
        }

        /**
         * @return the state of charge in percent, null when the charger sends none
         */
        public Double getSOC() {
            return SOC;
        }

        public double getkWh() {
            return kWh;
        }

        /**
         * @return the session length in seconds
         */
        public long getDuration() {
            return duration;
        }

        public double getSpent() {
            return spent;
        }

        public double getMiles() {
            return miles;
        }

        public int getPortId() {
            return portId;
        }

        public String getPhone() {
            return phone;
        }

        public StatusNotification getStatusNotification() {
            return statusNotification;
        }

        public Station getStation() {
            return station;
        }
    }

    public static class StatusNotification {

        private String status;

        public String getStatus() {
            return status;
        }
    }

    public static class Station {

        private int stationId;
        private String referNo;
        private String stationName;
        private String address;
        private String stationType;

        public int getStationId() {
            return stationId;
        }

        public String getReferNo() {
            return referNo;
        }

        public String getStationName() {
            return stationName;
        }

        public String getAddress() {
            return address;
        }

        public String getStationType() {
            return stationType;
        }
    }
}
