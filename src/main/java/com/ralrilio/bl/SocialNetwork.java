/*
 * Abstract contract that the social network tasks in this package call: showing a dialog, posting
 * a message, logging out and reading the user name, plus a public VALID_TOKEN flag.
 */
package com.ralrilio.bl;

import android.app.Activity;

import com.ralrilio.bo.SocialPost;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;

public abstract class SocialNetwork {
    public boolean VALID_TOKEN;
    
    public abstract void showDialog(Activity activity) throws Exception;
    public abstract boolean postMessage(SocialPost post) throws AbstractLoggerException;
    public abstract void logout() throws AbstractLoggerException;
    public abstract String getUserName() throws AbstractLoggerException;
}
