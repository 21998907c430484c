package com.zaltazo.API;

/**
 * Server reply to the account balance call.
 */
public class AccountBalanceResponse {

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

        private double balance;

        public double getBalance() {
            return balance;
        }
    }
}
