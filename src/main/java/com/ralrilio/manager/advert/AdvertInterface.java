/*
 * Declares the single method by which an implementer is handed an Advert.
 */
package com.ralrilio.manager.advert;

import com.ralrilio.model.Advert;

public interface AdvertInterface {

	void receiveAdvert(Advert advert);
}
