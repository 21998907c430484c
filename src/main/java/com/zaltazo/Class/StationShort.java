package com.zaltazo.Class;

/**
 * What the port screens need of a station; passed to them as JSON.
 */
public class StationShort {

    public int stationId;
    public String referNo = "";
    public String level = "";
    public String chagerType;
    public String capacity = "";
    public String currencyCode = "";
    public String currencySymbol = "";
    public double transactionFee;
    public boolean reservation = false;
    public String stationType = "";
}
