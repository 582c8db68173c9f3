/*
 * Writes tagged messages to logcat only when the development-mode flag resource is true, prefixing
 * each one with the class and method that called the public debug or error method. saveLog is
 * separate and does not check that flag: it appends to a text file in the app's external storage.
 */
package com.ralrilio.util;

import android.os.Environment;
import android.util.Log;

import com.ralrilio.R;
import com.ralrilio.RalriLio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
    public static String DEFAULT_TAG = "RalriLio";
    public static String POI_PICTOGRAM_TAG = "PICTOGRAM:";
    public static String NOTIFICATION_TAG = "NOTIFICATION:";
    public static String DISTANCE_TAG = "DISTANCE:";

    public static void debug(String message) {
        debugWithCallerClassAndMethod(Logger.DEFAULT_TAG, message);
    }

    public static void debug(String TAG, String message) {
        debugWithCallerClassAndMethod(TAG, message);
    }

    private static void debugWithCallerClassAndMethod(String TAG, String message) {
        if (RalriLio.bool(R.bool.config_development_mode)) {
            // In a fresh stack trace, index 0 is this private method, 1 is the public debug
            // overload and 2 is its caller. A call from Repo.load() therefore logs "Repo.load() ->
            // message", with Repo fully qualified.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.d(TAG, elements[2].getClassName() + "." + elements[2].getMethodName()
                    + "() -> " + message);
        }
    }

    public static void error(String message) {
        errorWithCallerClassAndMethod(Logger.DEFAULT_TAG, message);
    }

    public static void error(String TAG, String message) {
        errorWithCallerClassAndMethod(TAG, message);
    }

    private static void errorWithCallerClassAndMethod(String TAG, String message) {
        if (RalriLio.bool(R.bool.config_development_mode)) {
            // Uses the same frame arithmetic as the debug path, logged at error level.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.e(TAG, elements[2].getClassName() + "." + elements[2].getMethodName()
                    + "() -> " + message);
        }
    }

    public static void saveLog(String message) {
        try {
            String state = Environment.getExternalStorageState();
            // Nothing is written unless external storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File appFolder = RalriLio.getAppContext().getExternalFilesDir(null);
                File logFile = new File(appFolder + "/log.txt");
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // FileWriter in append mode keeps earlier lines. Each message gets its own
                // newline, and close in the finally block flushes the buffer even if append fails.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
                //true sets the append-to-file flag
                try {
                    bufferedWriter.append(message + "\n");
                } finally {
                    bufferedWriter.close();
                }
            }
        } catch (IOException exception) {
            // Failures while writing the log file are ignored
        }
    }

}
