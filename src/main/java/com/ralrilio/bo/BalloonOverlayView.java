/*
 * Builds a map info balloon: a frame holding an inflated linear layout with a title, a snippet and
 * a close icon. The constructor wires the close icon to hide that inner layout, closeView hides it
 * from outside, and setData shows it again filled from an overlay item. The visibility of the
 * inner layout, not of the frame itself, decides whether the balloon is seen.
 */
package com.ralrilio.bo;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.ralrilio.R;

public class BalloonOverlayView extends FrameLayout {
	 
    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
 
    /**
     * Create a new BalloonOverlayView.
     * 
     * @param context - The activity context.
     * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
     * when rendering this view.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
 
        super(context);
        
        // Horizontal padding is fixed at 10 pixels on each side; the bottom padding is the offset
        // passed by the caller.
        setPadding(10, 0, 10, balloonBottomOffset);
         
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);
        
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Passing layout as the root attaches the inflated views to it and returns layout itself,
        // so the lookups below search inside it.
        View v = inflater.inflate(R.layout.abc_action_bar_decor_overlay, layout);        
        
        // Title, snippet and close views are looked up by resource id in the inflated content.
        title = (TextView) v.findViewById(R.color.dark_grey_traffi);
        snippet = (TextView) v.findViewById(R.color.dark_grey_traffi_pressed);
        ImageView close = (ImageView) v.findViewById(R.color.dark_grey_traffi_transparent);
         
        // Tapping close hides only the inner layout; a later setData call makes it visible again.
        close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layout.setVisibility(GONE);
				
			}
		});
         
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT);
                 
        params.gravity = Gravity.NO_GRAVITY;
         
        addView(layout, params);
    }
     
    public void closeView() {
    	layout.setVisibility(GONE);
    }
    /**
     * Sets the view data from a given overlay item.
     * 
     * @param item - The overlay item containing the relevant view data 
     * (title and snippet). 
     */
    public void setData(OverlayItem item) {
        // A null title or snippet hides its view so it takes no space; a non-null one, even an
        // empty string, is shown.
        layout.setVisibility(VISIBLE);
        if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(GONE);  
        }
         
        if (item.getSnippet() != null) {
            snippet.setVisibility(VISIBLE);
            snippet.setText(item.getSnippet());
        } else {
            snippet.setVisibility(GONE);  
        }
    }
}
