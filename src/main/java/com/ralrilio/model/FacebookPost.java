package com.ralrilio.model;

import com.ralrilio.R;
import com.ralrilio.RalriLio;

/**
 * Post for the Facebook feed dialog. The field names are the dialog's parameter names.
 */
public class FacebookPost {

    public String name;
    public String caption;
    public String description;
    public String link;
    public String picture;

    /**
     * The app's standard post, texts in the current app language. The link opens the app's store
     * page; an empty picture lets Facebook take the image from the link.
     */
    public static FacebookPost createDefault() {
        FacebookPost post = new FacebookPost();
        post.name = RalriLio.string(R.string.facebook_post_name);
        post.caption = RalriLio.string(R.string.facebook_post_caption);
        post.description = RalriLio.string(R.string.facebook_post_description);
        post.link = RalriLio.getAppContext().getString(R.string.facebook_post_link,
                RalriLio.getAppContext().getPackageName());
        post.picture = RalriLio.string(R.string.facebook_post_picture);
        return post;
    }
}
