/*
 * Checks a server for a newer database and downloads it to a file, using a fresh Apache HttpClient
 * per request with a 10 s connect timeout and a 15 s read timeout. Both request paths build their
 * GET URL by appending the stored sync timestamp, and both write the shared static flag
 * Config.isDbUpToDate. The download path streams the response body to disk while the instance
 * counts expected and received bytes, and it reports percentages to an IDownloadTaskProgress.
 * getDataRoute supplies the target directory, and subclasses combine these steps into a full
 * update.
 */
package com.ralrilio.backend.databaseupdate;

import android.os.Environment;

import com.ralrilio.Config;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class Download {

	/**
	 * Milliseconds allowed to open the connection; every client built by
	 * createAndPrepareHttpClient uses it.
	 */
	public static final int CONNECTION_TIMEOUT_IN_MILLIS = 10000;
	/**
	 * Milliseconds a blocked read may wait for data; when this runs out during a download, the
	 * read throws SocketTimeoutException.
	 */
	public static final int SOCKET_TIMEOUT_IN_MILLIS = 15000;
	
	/**
	 * Body length from the response, set on each download. HttpEntity reports an unknown length as
	 * a negative number, and then the guard in the copy loop publishes no progress.
	 */
	private long mFileTotalSize = 0;
	/**
	 * Bytes written so far. It is only ever added to, so a second download on the same instance
	 * continues from the first one's count.
	 */
	private long mFileDownloadSize = 0;
	
	/**
	 * Checks if there is a newer version of the database available.
	 * @param downloadUrl
	 * @return true if a database update exists
	 */
	public boolean hasDatabaseUpdate(String downloadUrl) {
		// A response with a body counts as an update, and a body-less one as up to date. On an
		// error status with a body or an IOException it returns false and leaves
		// Config.isDbUpToDate as it was.
		HttpClient client = createAndPrepareHttpClient();
		try {
            HttpResponse response = client.execute(createHttpGetFrom(downloadUrl));
            if (response.getEntity() != null && response.getStatusLine().getStatusCode() >= 300) {
            	Logger.error("Update check failed with status code " + response.getStatusLine().getStatusCode());
            } else if (response.getEntity() != null) {
            	Logger.debug("Database update found");
            	Config.isDbUpToDate = false;
            	return true;
            } else {
            	Logger.debug("Database is up to date");
            	Config.isDbUpToDate = true;
            	return false;
            }
		} catch (IOException e) {
			Logger.error(e.getMessage());
		} finally {
			// Each call builds its own client, so its connection manager is shut down here on
			// every exit path, including the returns above.
			client.getConnectionManager().shutdown();
		}
		// Reached after an error status that carried a body, or after an IOException.
		return false; 
	}
	
	/**
	 * Returns true only when the whole body reached targetFile. Socket timeouts are logged and
	 * give false; other IOExceptions, and a body that could not be stored, go to the caller.
	 */
	public boolean startDownloadFileSuccessful(String downloadUrl, File targetFile, IDownloadTaskProgress target) throws IOException{
		try {
			HttpClient client = createAndPrepareHttpClient();		
            HttpResponse response = client.execute(createHttpGetFrom(downloadUrl));
            // Only a status below 300 with a body counts as a download; a 304 or any body-less
            // response takes the else branch.
            if (response.getEntity() != null && response.getStatusLine().getStatusCode() < 300) {
            	TrackingManager.getInstance().trackDatabaseUpdate();
            	Config.isDbUpToDate = false;
            	mFileTotalSize = response.getEntity().getContentLength();
            	Logger.debug("DB file size: " + mFileTotalSize + " bytes");
                // A storage failure becomes an IOException, so the caller sees it as an error
                // rather than as "no update".
                if(writeContentToStorageSuccessful(response, targetFile, target)) 
                	return true;
                throw new IOException("The download could not be stored in " + targetFile);
            } else {
            	// Sets isDbUpToDate only for a 304 and leaves it unchanged for any other status;
            	// the result is false either way.
            	handleDbIsUpToDate(response);
            	return false;
            }
		} catch (SocketTimeoutException e) {
			Logger.error(e.getMessage());
		}
		return false;      
	}
		
	private HttpClient createAndPrepareHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_IN_MILLIS);
		HttpConnectionParams.setSoTimeout(httpParameters,SOCKET_TIMEOUT_IN_MILLIS);
		
		return new DefaultHttpClient(httpParameters);
	}
	
	private HttpGet createHttpGetFrom(String downloadUrl) {
		// The timestamp is joined with '&', so downloadUrl must already contain a query part.
		String url = downloadUrl + "&lastSyncTime=" + PreferencesManager.getInstance().getSyncTimestamp();	
		Logger.debug("Download url: " + url);
		return new HttpGet(url);
	}
	
	/**
	 * Copies the body in reads of up to 1024 bytes into targetFile, overwriting it. Any read or
	 * write IOException is logged and turned into false.
	 */
	private boolean writeContentToStorageSuccessful(HttpResponse response, File targetFile, IDownloadTaskProgress target) {
		try (FileOutputStream fos = new FileOutputStream(targetFile);
             InputStream is = response.getEntity().getContent()) {
 
            byte[] buffer = new byte[1024];
            int len1 = 0;
            int percentageDownloaded = 0;
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                mFileDownloadSize += len1;
                
                // The counter counts reads, not percent, so progress goes out on reads 1, 11, 21
                // and so on. For example, with 20480 expected bytes and 1024 received, 1024 /
                // 20480 * 100 = 5 is published.
                if (mFileTotalSize > 0 && (percentageDownloaded % 10) == 0) {
                	// Publish progress (in percent).
                	int progress = Math.round(mFileDownloadSize / (float) mFileTotalSize * 100);
                	target.onProgress(progress);
                }
                percentageDownloaded++;
            }
            // Closing inside the try means a failure while closing is caught and returns false;
            // try-with-resources then closes both streams again.
            fos.close();
            is.close();
		} catch (IOException e) {
			Logger.error(e.getMessage());	
			return false;
		}
		return true;
	}
	
	private void handleDbIsUpToDate(HttpResponse response) {
		Logger.debug("Response statuscode: " + response.getStatusLine().getStatusCode());
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
    		Logger.debug("Database is up to date");
    		Config.isDbUpToDate = true;
    	}
	}
	
	/**
	 * Returns an absolute directory path and creates the directory if needed. With external
	 * storage mounted, it is a Database or Poi folder inside the app's external files dir;
	 * otherwise it is the app folder under the system data directory, with an Icon subfolder for
	 * images. The path has no trailing separator, so callers join file names with '/'.
	 */
	public String getDataRoute(DownloadDataType dataType){
		File route = null; 
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if (dataType == DownloadDataType.DATABASE) {
				route = new File(RalriLio.getAppContext().getExternalFilesDir(null) + "/Database/");
			}
			else if (dataType == DownloadDataType.POIIMAGE) {
				route = new File(RalriLio.getAppContext().getExternalFilesDir(null) + "/Poi/");
			}
			//create path if not exist
			if(!route.exists()){
				route.mkdirs();		
			}
		} else {
			if (dataType == DownloadDataType.DATABASE) {
				route = new File(Environment.getDataDirectory() + "/data/" + RalriLio.getAppContext().getPackageName());
			}
			else if (dataType == DownloadDataType.POIIMAGE) {
				route = new File(Environment.getDataDirectory() + "/data/" + RalriLio.getAppContext().getPackageName() + "/Icon/");
			}
			//create path if not exist
			if(!route.exists()){
				route.mkdirs();		
			}
		}
		return route.getAbsolutePath();
	}
	
	public long getFileTotalSize() {
		return mFileTotalSize;
	}
	
	public long getFileDownloadedSize() {
		return mFileDownloadSize;
	}
}
