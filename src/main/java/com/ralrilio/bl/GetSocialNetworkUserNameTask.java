/*
 * Fetches the user name from the first SocialNetwork parameter on a background thread.
 */
package com.ralrilio.bl;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.util.BaseAsyncTask;

public class GetSocialNetworkUserNameTask extends BaseAsyncTask<SocialNetwork, Void, String> {

    @Override
    protected String doInBackground(SocialNetwork... params) {
        try {
            String userName = params[0].getUserName();

            // A cancelled task returns null even when the name was fetched.
            if (!isCancelled()) {
                return userName;
            }
        } catch (AbstractLoggerException ex) {
            this.exception = ex;
        } catch (Exception ex) {
        }
        return null;
    }
    
}
