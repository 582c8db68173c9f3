/*
 * AsyncTask base whose protected exception field lets a subclass record a failure during
 * background work and test it afterwards with isExceptionExist. The default background step does
 * nothing and returns null.
 */
package com.ralrilio.util;

import android.os.AsyncTask;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;

public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected AbstractLoggerException exception;

    protected boolean isExceptionExist() {
        return exception != null;
    }

    @Override
    protected Result doInBackground(Params... paramses) {
        return null;
    }

}
