/*
 * Generic AsyncTask base; subclasses store a caught AbstractLoggerException in ex, and callers
 * test it with isExceptionExist after the task runs.
 */
package com.ralrilio.bl;

import android.os.AsyncTask;

import com.ralrilio.exception.AbstractLoggerException;

public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    
    protected AbstractLoggerException ex;
    
    @Override
    protected Result doInBackground(Params... params) {
        return null;
    }

    protected boolean isExceptionExist() {
        return ex != null;
    }   
    
}
