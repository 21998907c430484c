package com.zaltazo.API;

import java.util.ArrayList;

/**
 * Server reply listing the account's saved WorldPay cards.
 */
public class CardListResponse {

    private int status;
    private String message;
    private ArrayList<Card> items;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Card> getItems() {
        return items;
    }
}
