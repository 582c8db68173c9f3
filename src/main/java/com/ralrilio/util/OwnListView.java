/*
 * A ListView that removes its overscroll footer drawable in every constructor.
 */
package com.ralrilio.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class OwnListView extends ListView 
{

	public OwnListView(Context context) {
		super(context);
		setOverScrollFooter();
	}
	
	public OwnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOverScrollFooter();
	}
	
	public OwnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollFooter();
	}
	
	/**
	 * The call is guarded because setOverscrollFooter exists only from API 9.
	 */
	private void setOverScrollFooter()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			setOverscrollFooter(null);
		}
	}

}
