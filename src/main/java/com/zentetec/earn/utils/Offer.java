package com.zentetec.earn.utils;

import java.util.ArrayList;

/**
 * One payout offer from the server's payout offers: a gift card value, a product, PayPal, Paytm or a coupon.
 */
public class Offer {
    /**
     * The parser reads id and amount with getInt, so a payout offer missing either one fails the
     * whole payout answer.
     */
    public int id;
    public int amount; // cost in the user's main balance
    public String currencyLabel = "";
    public String payMode = ""; // paypal, giftcard, coupon, mrupee ...
    public String goalType = ""; // e.g. Paytm, or the card's name
    public String title = "";
    public String description = "";
    public String link = ""; // opened from the offer's icon
    /**
     * This list is empty when the server lists no countries, and the parser only appends to it.
     */
    public ArrayList<String> excludedCountries = new ArrayList<String>();
}
