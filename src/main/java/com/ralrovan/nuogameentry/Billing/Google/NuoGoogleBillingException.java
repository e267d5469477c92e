/*
 * Wraps a NuoGoogleBillingResult in a checked exception so a failing result can be thrown and read
 * back through getResult, and every constructor funnels into the result-and-cause one.
 */
package com.ralrovan.nuogameentry.Billing.Google;

/**
 * Exception carrying a NuoGoogleBillingResult.
 */
public class NuoGoogleBillingException extends Exception {
    private NuoGoogleBillingResult mResult;

    public NuoGoogleBillingException(NuoGoogleBillingResult r) {
        this(r, null);
    }
    public NuoGoogleBillingException(int response, String message) {
        this(new NuoGoogleBillingResult(response, message));
    }
    public NuoGoogleBillingException(NuoGoogleBillingResult r, Exception cause) {
        // The exception message is taken from the result, so r must not be null.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public NuoGoogleBillingException(int response, String message, Exception cause) {
        this(new NuoGoogleBillingResult(response, message), cause);
    }

    public NuoGoogleBillingResult getResult() { return mResult; }
}
