/*
 * A card the screens use, filled from the API Card. Its strings default to "" and defaultCard to
 * false. CardRadioAdapter masks all but the last four characters of cardNo.
 */
package com.zaltazo.Class;

/**
 * A saved WorldPay card as the screens keep it.
 */
public class Card {

    public int id;
    public String cardNo = "";
    public String expiryMonth = "";
    public String expiryYear = "";
    public String cardName = "";
    public String cardType = "";
    public boolean defaultCard = false;
    public String billingZipcode = "";
    public String billingAddress1 = "";
    public String paymentAccountId = "";
    public String networkTransactionId = "";
    public String transactionId = "";
}
