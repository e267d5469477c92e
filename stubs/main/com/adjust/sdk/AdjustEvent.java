package com.adjust.sdk;

/**
 * Stand-in for an Adjust event; toString shows the token and any revenue.
 */
public class AdjustEvent {
    private final String mToken;
    private Double mRevenue = null;
    private String mCurrency = null;

    public AdjustEvent(String eventToken) {
        mToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    @Override
    public String toString() {
        return mRevenue == null ? mToken : mToken + " revenue=" + mRevenue + " " + mCurrency;
    }
}
