package com.ralrilio.bl;

import com.ralrilio.exception.AbstractLoggerException;

public class GetSocialNetworkUserNameTask extends BaseAsyncTask<SocialNetwork, Void, String> {

    @Override
    protected String doInBackground(SocialNetwork... params) {
        try {
            String userName = params[0].getUserName();

            // A cancelled task returns null even when the name was read.
            if (!isCancelled()) {
                return userName;
            }
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        } catch (Exception ex) {
        }
        return null;
    }
    
}
