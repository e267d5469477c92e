package com.ralrovan.nuogameentry.Billing.Google;

/**
 * A billing response code with its message. Any code but 0 (OK) is a failure.
 */
public class NuoGoogleBillingResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * The message gets the code appended, e.g. "Error refreshing inventory (response: 6)".
     */
    public NuoGoogleBillingResult(int response, String message) {
        mResponse = response;
        mMessage = (message == null ? "" : message) + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }
}
