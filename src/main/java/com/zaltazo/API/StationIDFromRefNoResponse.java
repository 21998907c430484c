package com.zaltazo.API;

/**
 * Server reply with the station id for a station's reference number; 0 when none matches.
 */
public class StationIDFromRefNoResponse {

    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private int stationId;

        public int getStationId() {
            return stationId;
        }
    }
}
