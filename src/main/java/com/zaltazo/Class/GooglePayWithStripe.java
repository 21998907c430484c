package com.zaltazo.Class;

/**
 * Body sending a Google Pay payment's Stripe token and its amount in cents to the server.
 */
public class GooglePayWithStripe {

    public String token;
    public int amount;
}
