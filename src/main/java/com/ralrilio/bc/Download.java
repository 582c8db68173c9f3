/*
 * Sends HTTP GETs for database updates through Apache HttpClient with a 10 s connect timeout and a
 * 15 s read timeout, appending the stored sync timestamp to every url. hasDatabaseUpdate only
 * checks whether the server returns an entity with a status below 300. startDownloadFileSuccessful
 * streams that entity into a file and reports percentage progress. Both methods update
 * Config.isDbUpToDate from the response. The size fields hold the state of the latest download for
 * the getters, and getDataRoute picks and creates the target directory.
 */
package com.ralrilio.bc;

import android.os.Environment;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.util.DownloadDataType;
import com.ralrilio.util.IDownloadTaskProgress;
import com.ralrilio.util.TraffiLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class Download {

		/**
		 * Content length of the latest response; a negative or zero value means unknown and turns
		 * off progress callbacks.
		 */
		private long mFileTotalSize = 0;
		/**
		 * Bytes written so far in the current download, reset at the start of each write.
		 */
		private long mFileDownloadSize = 0;

		public static final int SOCKET_TIMEOUT_IN_MILLIS = 15000;
		public static final int CONNECTION_TIMEOUT_IN_MILLIS = 10000;

		public boolean hasDatabaseUpdate(String url){


			// Stays false on any IOException, which is logged and not rethrown.
			boolean hasDbUpdate = false;
			HttpClient httpClient = createAndPrepareHttpClient();
			try {

				HttpGet httpGet = createHttpGetFrom(url);
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpGet);

				// A response without an entity counts as up to date. A status of 300 or more
				// reports no update and leaves Config.isDbUpToDate unchanged.
				if (httpResponse.getEntity() == null) {
					// If the response does not enclose an entity, there is no need
					// to bother about connection release
					TraffiLogger.debug("Database is up to date");
					Config.isDbUpToDate = true; // we already have the correct db version
					hasDbUpdate = false;
				} else if (httpResponse.getStatusLine().getStatusCode() >= 300) {
					TraffiLogger.error("Update check failed with status code " + httpResponse.getStatusLine().getStatusCode());
					hasDbUpdate = false;
				} else {
					
					TraffiLogger.debug("Database update found");
					Config.isDbUpToDate = false;
					hasDbUpdate = true;
				}
				

			}catch(IOException ioe){
				TraffiLogger.error(ioe.getMessage());
			} finally {
				// Shuts down the connection manager on every path, releasing the connection.
				httpClient.getConnectionManager().shutdown();
			}
			
			return hasDbUpdate;
		}

		
		public boolean startDownloadFileSuccessful(String url, File targetFile,
				IDownloadTaskProgress progressCallback) throws IOException {

			boolean downloadFileSuccessful = false;

			try {

				TraffiLogger.debug("Start downloading database");

				HttpClient httpClient = createAndPrepareHttpClient();
				HttpGet httpGet = createHttpGetFrom(url);

				HttpResponse httpResponse;					
								
				httpResponse = httpClient.execute(httpGet);

				// A missing entity or an error status returns false, and of these only a 304 marks
				// the database as up to date.
				if (httpResponse.getEntity() == null) {
					// If the response does not enclose an entity, there is no need
					// to bother about connection release
					handleDbIsUpToDate(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() >= 300) {
					handleDbIsUpToDate(httpResponse);
				} else {
					Config.isDbUpToDate = false;

					// Read response to a local file by chunking the stream
					// data.
					mFileTotalSize = httpResponse.getEntity().getContentLength();

					TraffiLogger.debug("DB file size: " + mFileTotalSize + " bytes");

					// A failed write becomes an IOException for the caller; only socket timeouts
					// are caught here, and they yield false.
					if (writeContentToStorageSuccessful(httpResponse,
							targetFile, progressCallback))
						downloadFileSuccessful = true;
					else
						throw new IOException("The download could not be stored in " + targetFile);

				}

			} catch (SocketTimeoutException ex) {
				TraffiLogger.error(ex.getMessage());
			}

			return downloadFileSuccessful;
		}

		private HttpClient createAndPrepareHttpClient() {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOUT_IN_MILLIS);
			HttpConnectionParams.setSoTimeout(httpParameters,
					SOCKET_TIMEOUT_IN_MILLIS);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			return httpClient;
		}

		private HttpGet createHttpGetFrom(String url) {

			// The url must already have a query string, since the parameter is appended with & and
			// not ?.
			url += "&lastSyncTime=" + PreferencesConnector.getInstance().getSyncTimestamp();
			
			TraffiLogger.debug("Download url: " + url);
			
			HttpGet httpGet = new HttpGet(url);
			return httpGet;
		}

		private boolean writeContentToStorageSuccessful(
				HttpResponse httpResponse, File targetFile,
				IDownloadTaskProgress progressCallback) {

			boolean writeContentSuccessful = false;
			mFileDownloadSize = 0;

			try (FileOutputStream fileOutput = new FileOutputStream(targetFile);
					InputStream inputStream = httpResponse.getEntity().getContent()) {

				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				int chunks = 0;

				// Stops when a read returns 0 or -1.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					mFileDownloadSize += bufferLength;

					// We invoke the callback on every tenth chunk read
					if (chunks % 10 == 0 && mFileTotalSize > 0) {
						int updatePercentage = Math
								.round((float) mFileDownloadSize
										/ (float) mFileTotalSize * 100);
						progressCallback.onProgress(updatePercentage);
					}

					chunks++;
				}

				fileOutput.close();
				inputStream.close();

				writeContentSuccessful = true;

			} catch (IOException ioe) {
				TraffiLogger.error(ioe.getMessage());
			}

			return writeContentSuccessful;

		}

		private void handleDbIsUpToDate(HttpResponse httpResponse) {		

			TraffiLogger.debug("Response statuscode: " + httpResponse.getStatusLine().getStatusCode());

			// Does the server return status code 304 (Not Modified) ?
			// This is just a general feature of HTTP to reduce  bandwidth.
			if (httpResponse.getStatusLine().getStatusCode() == 304) {
				TraffiLogger.debug("Database is up to date");
				Config.isDbUpToDate = true;
			}
		}

		public String getDataRoute(DownloadDataType asked) {
			File fileRoute = null;

			// use the external memory if it is mounted, otherwise
			// the internal memory
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
				// Only DATABASE and POIIMAGE set a route; for any other value fileRoute stays null
				// and the exists call below throws NullPointerException.
				if (asked == DownloadDataType.DATABASE)
					fileRoute = new File(ApplicationObjectClass.getAppContext().getExternalFilesDir(null) + "/Database/");				
				else if(asked == DownloadDataType.POIIMAGE)
					fileRoute = new File(ApplicationObjectClass.getAppContext().getExternalFilesDir(null) + "/Poi/");
			}else{
	
				if (asked == DownloadDataType.DATABASE)
					fileRoute = new File( Environment.getDataDirectory() + "/data/" +  ApplicationObjectClass.getAppContext().getPackageName());
				else if(asked == DownloadDataType.POIIMAGE)
					fileRoute = new File(Environment.getDataDirectory() + "/data/" +  ApplicationObjectClass.getAppContext().getPackageName() + "/Icon/");
			}
			
			// Creates the directory and any missing parents on first use.
			if (!fileRoute.exists())
				fileRoute.mkdirs();
			
			return fileRoute.getAbsolutePath();
			
		}

		public long getFileTotalSize(){
			return mFileTotalSize;
			}

		public long getFileDownloadedSize(){
			return mFileDownloadSize;
		}
		
}
