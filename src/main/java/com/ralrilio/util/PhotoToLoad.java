/*
 * A plain holder of a URL, an ImageView, a ProgressBar and an integer size, all public and set
 * together by the constructor.
 */
package com.ralrilio.util;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class PhotoToLoad
{
    public String url;
    public ImageView imageView;
    public ProgressBar pb;
    public int size = 0;
    
    public PhotoToLoad(String u, ImageView i, ProgressBar p, int s)
    {
        url = u; 
        imageView = i;
        pb = p;
        size = s;
    }
}
