/*
 * Downloads a zipped database, extracts it into the database data folder, applies the extracted
 * file through UpdateDbConnector and then clears the Cache. downloadDatabaseSuccessful drives
 * these steps, unZipAndGetFileName extracts the archive, and isInsideFolder checks each output
 * file before it is written.
 */
package com.ralrilio.bc;

import com.ralrilio.bo.Cache;
import com.ralrilio.util.DownloadDataType;
import com.ralrilio.util.IDownloadTaskProgress;
import com.ralrilio.util.TraffiLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadDbConnector extends Download {

	public boolean downloadDatabaseSuccessful(String url, IDownloadTaskProgress progressListener) {
		boolean result = false;
		try {
			// The zip is stored under the decimal hash of the URL, so the same URL always maps to
			// the same local file name.
			String nombreArchivoZip = String.valueOf(url.hashCode());
			String path = getDataRoute(DownloadDataType.DATABASE);
			TraffiLogger.debug("Database route: " + path);
			File dataFolder = new File(path, nombreArchivoZip);
			if (startDownloadFileSuccessful(url, dataFolder, progressListener)) {
				String unZippedFileName = unZipAndGetFileName(path, nombreArchivoZip);
				// A null name means the archive had no entries, and the method returns false
				// without touching the database or cache.
				if (unZippedFileName == null)
					return result;
				UpdateDbConnector.updateDataBase(path + "/" + unZippedFileName);
				Cache.cleanAll();
			}
			result = true;
		} catch (IOException ex) {
		}
		// An IOException from download or extraction is swallowed here, leaving the result false.
		return result;
	}

	private String unZipAndGetFileName(String path, String nombreArchivoZip) throws IOException {
		final int BUFFER = 1024;
		TraffiLogger.debug("Unzipping: " + path + nombreArchivoZip);
		InputStream is = new FileInputStream(path + "/" + nombreArchivoZip);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry zipEntry = null;
		String unZippedFileName = null;
		byte data[] = new byte[BUFFER];
		try {
			// Each entry overwrites unZippedFileName, so with several entries the last one's name
			// is returned.
			while ((zipEntry = zis.getNextEntry()) != null) {
				unZippedFileName = zipEntry.getName();
				File outFile = new File(path + unZippedFileName);
				// Canonical paths resolve ".." segments, so an entry that would land outside the
				// folder stops extraction before any of its bytes are written.
				if (!isInsideFolder(path, outFile)) {
					zis.close();
					throw new IOException("Zip entry outside target folder: " + unZippedFileName);
				}
				FileOutputStream fos = new FileOutputStream(outFile);
				try {
					int count;
					while ((count = zis.read(data)) != -1) {
						fos.write(data, 0, count);
					}
				} finally {
					fos.close();
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}
		return unZippedFileName;
	}

	private static boolean isInsideFolder(String path, File outFile) throws IOException {
		// Taking the parent of a dummy child gives the absolute directory that path names; the
		// trailing separator keeps a sibling folder with the same prefix from matching.
		File base = new File(path + "entry").getAbsoluteFile().getParentFile();
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return outFile.getCanonicalPath().startsWith(basePath);
	}
}
