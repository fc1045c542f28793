package com.telroren.app.framework.google.iab.util;

/**
 * Outcome of an IabHelper operation: a response code (0 = OK, positive = the billing service's
 * codes, negative = the helper's own codes) and a readable message.
 */
public class IabResult {
    private int mResponse;
    private String mMessage;

    /**
     * The message gets the description of the response code added, e.g.
     * "Unable to buy item (response: 3:Billing Unavailable)".
     */
    public IabResult(int response, String message) {
        this.mResponse = response;
        if (message == null || message.trim().length() == 0) {
            this.mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            this.mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
