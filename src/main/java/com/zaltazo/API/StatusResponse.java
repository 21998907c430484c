package com.zaltazo.API;

/**
 * Server reply that carries only a status code and a message.
 */
public class StatusResponse {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
