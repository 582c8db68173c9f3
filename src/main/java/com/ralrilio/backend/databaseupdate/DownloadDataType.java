/*
 * Selects which storage folder getDataRoute returns.
 */
package com.ralrilio.backend.databaseupdate;

enum DownloadDataType {	
	DATABASE,
	POIIMAGE;
}
