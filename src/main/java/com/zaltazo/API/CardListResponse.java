package com.zaltazo.API;

import java.util.ArrayList;

/**
 * Server reply listing the account's saved WorldPay cards.
 */
public class CardListResponse extends StatusResponse {

    private ArrayList<Card> items;

    public ArrayList<Card> getItems() {
        return items;
    }
}
