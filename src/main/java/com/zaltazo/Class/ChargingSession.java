/*
 * One flat object holding the session figures and the station's fields from
 * ChargingSessionResponse.
 */
package com.zaltazo.Class;

/**
 * A charging session as the session screens show it.
 */
public class ChargingSession {

    public String sessionId;
    public String status;
    public String chargerType;
    public double SOC;
    public double kWh;
    public long duration;
    public double spent;
    public double miles;
    public int portId;
    public int stationId;
    public String referNo = "";
    public String stationName = "";
    public String address;
    public String stationType = "";

    /**
     * Sets the three session strings to "", so they can be compared without a null check. address
     * has no default and stays null until it is set.
     */
    public ChargingSession() {
        sessionId = "";
        status = "";
        chargerType = "";
    }
}
