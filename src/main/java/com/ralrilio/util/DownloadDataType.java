package com.ralrilio.util;

/**
 * Two download kinds, DATABASE and POIIMAGE, for callers to tell apart.
 */
public enum DownloadDataType {
	DATABASE,
	POIIMAGE
}
