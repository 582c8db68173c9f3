package com.ralrilio.bc;

import com.ralrilio.bo.Advert;

public interface AdvertInterface {
	
	/**
	 * Receives an advert.
	 * 
	 * @param advertItem: Received advert object.
	 */
	public void receiveAdvert(Advert advertItem);

}
