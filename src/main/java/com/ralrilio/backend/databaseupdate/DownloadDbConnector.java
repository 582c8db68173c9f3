/*
 * Runs the full database update. It downloads the zipped database into the database directory
 * under a name taken from the URL and extracts it there. It then passes the extracted file to
 * UpdateDbConnector.updateDataBase and clears the POI and advert caches so they reload from the
 * new data.
 */
package com.ralrilio.backend.databaseupdate;

import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadDbConnector extends Download{

	/**
	 * Download DB update to location and updates the current one.
	 * @param downloadUrl
	 * @param target - callback to update the progress.
	 * @return boolean if downloading was successful
	 */
	public boolean downloadDatabaseSuccessful(String downloadUrl, IDownloadTaskProgress target){
		try {
			// String.hashCode can be negative, giving a name such as -1234. The same URL always
			// maps to the same file, so each download overwrites the previous archive.
			String dataBaseName = String.valueOf(downloadUrl.hashCode());
			String dataBaseRoute = getDataRoute(DownloadDataType.DATABASE);		
			Logger.debug("Database route: " + dataBaseRoute);
			File zippedFile = new File(dataBaseRoute,dataBaseName);

			// A false result here (no update, or a read timeout) skips the update but still
			// reaches return true below. Only an IOException or an archive with no entries gives
			// false.
			if(startDownloadFileSuccessful(downloadUrl, zippedFile, target)){
				String unzippedFileName = unZipAndGetFileName(dataBaseRoute, dataBaseName);
				if(unzippedFileName == null) {
					return false;
				}

				UpdateDbConnector.updateDataBase(dataBaseRoute +"/"+unzippedFileName);
				
				// Clear POI database cache after updating database.
				PoiManager.getInstance().clearCache();
				AdvertManager.getInstance().cleanAdvertCache();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Extracts every entry into dataBaseRoute, overwriting files of the same name. It returns the
	 * last entry's name, or null for an archive with no entries.
	 */
	private String unZipAndGetFileName(String dataBaseRoute, String databaseName) throws IOException {
		Logger.debug("Unzipping: " + dataBaseRoute + databaseName);
		FileInputStream inputStream = new FileInputStream(dataBaseRoute + "/" + databaseName);
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
		try {
		ZipEntry entry;
		String fileName = null;
		byte[] buffer = new byte[1024];
		String basePath = new File(dataBaseRoute).getCanonicalPath();
		while ((entry = zipInputStream.getNextEntry()) != null) {
			fileName = entry.getName();
			File outputFile = new File(dataBaseRoute + "/" + fileName);
			// Rejects any entry whose canonical path falls outside the target directory, such as a
			// name like ../x, before anything is written for it.
			if (!outputFile.getCanonicalPath().startsWith(basePath + File.separator)) {
				zipInputStream.close();
				throw new IOException("Zip entry outside of target directory: " + fileName);
			}
			FileOutputStream output = new FileOutputStream(outputFile);
			try {
			int count;
			while ((count = zipInputStream.read(buffer)) != -1) {
				output.write(buffer, 0, count);            
			}
			} finally {
			output.close();
			}
			zipInputStream.closeEntry();
		}
		return fileName;
		} finally {
		zipInputStream.close();
		}
	}
	
}
