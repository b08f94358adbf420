package com.cynoro.billing;

/**
 * Stand-in for a card-payment service, which cannot be had here. No card is ever charged: every
 * charge answers unpaid (false).
 */
public class CardBilling {

    public boolean charge(String number, String expiry, String cvv, String amount)
    {
        return false;
    }
}
