/*
 * Callback that reports download progress as one int value.
 */
package com.ralrilio.util;

public interface IDownloadTaskProgress {
	public abstract void onProgress(int progress);
}
