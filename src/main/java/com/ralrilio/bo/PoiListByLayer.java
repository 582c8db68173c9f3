package com.ralrilio.bo;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * POIs of one layer together with that layer's image.
 */
public class PoiListByLayer {

	public ArrayList<Poi> pois;
	public Bitmap layerImage;

}
