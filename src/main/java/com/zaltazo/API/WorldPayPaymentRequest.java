package com.zaltazo.API;

/**
 * Body reporting a WorldPay sale on a saved card (or its reversal) to the server.
 */
public class WorldPayPaymentRequest {

    public String networkTransactionId;
    public String paymentAccountId;
    public String transactionId;
    public Double amount;
    public String transactionStatus;
}
