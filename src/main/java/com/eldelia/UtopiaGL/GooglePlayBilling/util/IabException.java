package com.eldelia.UtopiaGL.GooglePlayBilling.util;

/**
 * Exception thrown when something went wrong with in-app billing,
 * initializaing or querying the inventory and such.
 */
class IabException extends Exception {
    private IabResult mResult;


    private IabException(IabResult r) {
        this(r, null);
    }

    IabException(int response, String message) {
        this(new IabResult(response,message));
    }

    /**
     * Every constructor ends here. The result's message becomes the exception message, and the
     * result itself is kept for getResult.
     */
    private IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    IabException(int response, String message, Exception cause) {
        this(new IabResult(response,message), cause);
    }

    IabResult getResult() {
        return mResult;
    }
}
