/*
 * Gson fills the nested Data from the reply's data object by matching field names. Any key missing
 * from the JSON leaves a number at 0 and a string at null. com.zaltazo.Class.ChargingActivity
 * holds the same summary, but several of its names differ (startTime, price, total,
 * feedbackCount). Because of that, the two classes cannot stand in for each other in JSON, and
 * values pass between them only by copying each field.
 */
package com.zaltazo.API;

/**
 * Server reply with the summary of a finished charging session.
 */
public class ChargingActivityInfoResponse extends StatusResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String referNo;
        private String stationName;
        private String stationAddress;
        private String portName;
        private String level;
        private String sessionId;
        /**
         * The key must be kWhUsed with this exact casing; the getter drops the capital and is
         * named getkWhUsed.
         */
        private double kWhUsed;
        /**
         * The start and end stay as the strings the server sends; nothing here parses them.
         */
        private String startDate;
        private String endDate;
        private long duration;
        private double portPrice;
        private String portPriceUnit;
        private double cost;
        private double transactionFee;
        /**
         * Kept as the server sends it, not worked out here from cost and transactionFee.
         */
        private double totalAmount;
        private String currencyCode;
        private String currencySymbol;
        /**
         * feedbackId uses a lower-case b but feedBackCount and feedBackComment use a capital B,
         * and each must match its JSON key exactly as written.
         */
        private int feedbackId;
        private int feedBackCount;
        private String feedBackComment;

        public String getReferNo() {
            return referNo;
        }

        public String getStationName() {
            return stationName;
        }

        public String getStationAddress() {
            return stationAddress;
        }

        public String getPortName() {
            return portName;
        }

        public String getLevel() {
            return level;
        }

        public String getSessionId() {
            return sessionId;
        }

        public double getkWhUsed() {
            return kWhUsed;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        /**
         * @return the session length in seconds
         */
        public long getDuration() {
            return duration;
        }

        public double getPortPrice() {
            return portPrice;
        }

        public String getPortPriceUnit() {
            return portPriceUnit;
        }

        public double getCost() {
            return cost;
        }

        public double getTransactionFee() {
            return transactionFee;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getCurrencySymbol() {
            return currencySymbol;
        }

        public int getFeedbackId() {
            return feedbackId;
        }

        public int getFeedBackCount() {
            return feedBackCount;
        }

        public String getFeedBackComment() {
            return feedBackComment;
        }
    }
}
