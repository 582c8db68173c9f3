/*
 * Posts the SocialPost given to the constructor through the first SocialNetwork parameter on a
 * background thread.
 */
package com.ralrilio.bl;

import com.ralrilio.bo.SocialPost;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.util.BaseAsyncTask;

public class PublishMessageSocialNetworkTask extends BaseAsyncTask<SocialNetwork, Void, Boolean> {
    
    private SocialPost mPost;
    
    public PublishMessageSocialNetworkTask(SocialPost post) {
        mPost = post;
    }
    
    @Override
    protected Boolean doInBackground(SocialNetwork... params) {
        
        // A null post, a cancelled task or an AbstractLoggerException all give false rather than
        // null; only an uncancelled post returns the network's own result.
        if (mPost != null)
        {
            try {
                boolean result = params[0].postMessage(mPost);

                if (!isCancelled()) {
                    return result;
                }
            } catch (AbstractLoggerException ex) {
                this.exception = ex;
            }
        }
        
        return false;
    }

}
