// Stand-in for the in-app billing client (the app's store billing is not rebuilt): the result of one billing call.
package org.brivovo.android.photobar.billing.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        // The message is kept as given, whereas the sample appends the response description.
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
