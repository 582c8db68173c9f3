/*
 * Names a post together with the social network it belongs to, one of three.
 */
package com.ralrilio.bo;

public class SocialPost {

	public enum SocialType {
		facebook, twitter, foursquare
	}
	
	public SocialType networktype;
	public String name;
	
}
