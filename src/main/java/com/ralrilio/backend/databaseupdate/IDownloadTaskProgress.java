/*
 * Receives download progress as a rounded percentage of the expected size.
 */
package com.ralrilio.backend.databaseupdate;

public interface IDownloadTaskProgress {
	void onProgress(int progress);
}
