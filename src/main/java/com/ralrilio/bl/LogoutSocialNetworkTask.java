/*
 * Logs out the first SocialNetwork parameter on a background thread. Unless the task is cancelled,
 * it then calls publishProgress with no values, so onProgressUpdate runs on the UI thread after
 * the logout.
 */
package com.ralrilio.bl;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.util.BaseAsyncTask;

public class LogoutSocialNetworkTask extends BaseAsyncTask<SocialNetwork, Void, Void> {

    @Override
    protected Void doInBackground(SocialNetwork... params) {
        
        try {
            params[0].logout();

            if (!isCancelled()) {
                publishProgress();
            }
        } catch (AbstractLoggerException ex) {
            this.exception = ex;
        }
        
        return null;
    }

}
