package com.zaltazo.Class;

/**
 * A charging station; its ports travel between screens as JSON.
 */
public class Station {

    /**
     * One port (connector) of a station.
     */
    public static class Port {

        public int id;
        public String connectorType = "";
        public String connectorName = "";
        public double portPrice;
        public String portPriceUnit = "";
        public String status = "";
        public String activeTransactionStatus = "";
        public boolean activeTransactionFlag = false;
        public String reservationId = "";
    }
}
