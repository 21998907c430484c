/*
 * Gson parses the reply's data.ports array into Port objects. Each Port nests its connector, its
 * status and its active transaction as separate small objects, any of which is null when its key
 * is missing. com.zaltazo.Class.Station.Port holds these values on one level, so the nested ones
 * are read through getConnector, getStatus and getActiveTransaction and copied across.
 */
package com.zaltazo.API;

import java.util.ArrayList;

/**
 * Server reply with a station's ports, each with its connector, status and active transaction.
 */
public class OCPPActiveTransactionResponse extends StatusResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Null when the reply has no ports key; Gson does not supply an empty list.
         */
        private ArrayList<Port> ports;

        public ArrayList<Port> getPorts() {
            return ports;
        }

        public static class Port {

            private int id;
            private Connector connector;
            private double portPrice;
            private String portPriceUnit;
            private Status status;
            private ActiveTransaction activeTransaction;
            private String reservationId;

            public int getId() {
                return id;
            }

            public Connector getConnector() {
                return connector;
            }

            public double getPortPrice() {
                return portPrice;
            }

            public String getPortPriceUnit() {
                return portPriceUnit;
            }

            public Status getStatus() {
                return status;
            }

            public ActiveTransaction getActiveTransaction() {
                return activeTransaction;
            }

            public String getReservationId() {
                return reservationId;
            }
        }

        public static class Connector {

            private String name;
            private String displayName;

            public String getName() {
                return name;
            }

            public String getDisplayName() {
                return displayName;
            }
        }

        /**
         * The status is wrapped in its own object, so reading it takes getStatus().getStatus().
         */
        public static class Status {

            private String status;

            public String getStatus() {
                return status;
            }
        }

        public static class ActiveTransaction {

            private String status;
            /**
             * Defaults to false when the key is missing, the same as a false from the server.
             */
            private boolean flag;

            public String getStatus() {
                return status;
            }

            public boolean getFlag() {
                return flag;
            }
        }
    }
}
