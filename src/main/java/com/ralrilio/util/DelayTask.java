/*
 * Background task that sleeps for a set delay and then completes with a null result, so its
 * completion callback runs after that delay.
 */
package com.ralrilio.util;

public class DelayTask extends BaseAsyncTask<Void, Void, Void> {
    //region VARIABLES

    private long delayInMillis = 0;

    //endregion VARIABLES

    //region CONSTRUCTOR

    public DelayTask(long delayInMillis) {

        // Zero or negative delays keep the default of 0, so sleep never gets a negative value.
        if (delayInMillis > 0) {
            this.delayInMillis = delayInMillis;
        }
    }

    //endregion CONSTRUCTOR

    @Override
    protected Void doInBackground(Void... params) {

        try {
            Thread.sleep(delayInMillis);
        } catch (InterruptedException exception) {
            // An interrupt is logged and the task still completes normally.
            Logger.error(exception.getMessage());
        }

        return super.doInBackground(params);
    }
}
