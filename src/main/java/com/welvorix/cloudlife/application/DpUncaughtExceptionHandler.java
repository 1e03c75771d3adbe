package com.welvorix.cloudlife.application;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to crash-<time>.log in the log folder, then hands it to the
 * handler that was the default before this one.
 */
public class DpUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final String mLogDir;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public DpUncaughtExceptionHandler(String logDir) {
		mLogDir = logDir;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter pw = null;
		try {
			File dir = new File(mLogDir);
			dir.mkdirs();
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
