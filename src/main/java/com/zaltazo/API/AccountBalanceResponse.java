package com.zaltazo.API;

/**
 * Server reply to the account balance call.
 */
public class AccountBalanceResponse extends StatusResponse {

    private Data data;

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
