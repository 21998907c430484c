package com.zaltazo.API;

/**
 * Server reply with the station id for a station's reference number; 0 when none matches.
 */
public class StationIDFromRefNoResponse extends StatusResponse {

    private Data data;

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
