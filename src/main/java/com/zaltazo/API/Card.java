/*
 * Gson fills these private fields from the card list JSON by matching field names, so renaming a
 * field breaks the mapping unless the JSON key changes too. There are no setters, so the getters
 * only read what parsing stored. CardRadioAdapter lists com.zaltazo.Class.Card, which has the same
 * fields as public members with "" defaults.
 */
package com.zaltazo.API;

/**
 * A saved WorldPay card as the server sends it in CardListResponse.
 */
public class Card {

    private int id;
    private String cardNo;
    private String expiryMonth;
    private String expiryYear;
    private String cardName;
    private String cardType;
    private boolean defaultCard;
    private String billingZipcode;
    private String billingAddress1;
    /**
     * These last three fields share their names with the fields of WorldPayPaymentRequest.
     */
    private String paymentAccountId;
    private String networkTransactionId;
    private String transactionId;

    public int getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public boolean getDefaultCard() {
        return defaultCard;
    }

    public String getBillingZipcode() {
        return billingZipcode;
    }

    public String getBillingAddress1() {
        return billingAddress1;
    }

    public String getPaymentAccountId() {
        return paymentAccountId;
    }

    public String getNetworkTransactionId() {
        return networkTransactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
