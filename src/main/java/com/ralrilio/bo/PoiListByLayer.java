/*
 * Groups the POIs of one layer with the bitmap drawn for that layer.
 */
package com.ralrilio.bo;

import android.graphics.Bitmap;

import com.ralrilio.model.poi.Poi;

import java.util.ArrayList;

public class PoiListByLayer {

	public ArrayList<Poi> pois;
	public Bitmap layerImage;

}
