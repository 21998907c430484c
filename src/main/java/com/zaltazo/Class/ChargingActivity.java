/*
 * Summary values copied from ChargingActivityInfoResponse.Data. Several fields are renamed, such
 * as startTime, price, total and feedbackCount.
 */
package com.zaltazo.Class;

/**
 * Summary of a finished charging session, passed as JSON to ChargingActivityInfoActivity.
 */
public class ChargingActivity {

    public String referNo;
    public String stationName;
    public String stationAddress;
    public String port;
    public String level;
    public String sessionId;
    public double kWhUsed;
    public String startTime;
    public String endTime;
    /**
     * The length in seconds, which ChargingActivityInfoActivity formats with Utils.hHMMSS.
     */
    public long duration;
    public double price;
    public String pricePerUnit;
    public double cost;
    public double transactionFee;
    public double total;
    public String currencyCode;
    public String currencySymbol;
    public int feedbackId;
    public int feedbackCount;
    public String feedbackComment;
}
