/*
 * Wraps platform logging under one tag and saves throwables to files on external storage so they
 * can be mailed later. Loading the class installs a default uncaught exception handler that
 * overwrites the crash file with the fatal stack trace, then passes it to the handler that was
 * there before. The e methods that take a throwable also append to an error file, but only while
 * the ERRORS flag is set. sendCrashReport gathers the saved text into an email intent, and
 * getThrowableString turns exceptions into readable messages.
 */
package android.ext.util;

import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpUtils;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * This class contains APP logging and error handling methods.
 */
public final class Log {
	private static final String TAG = "APPY";

	private static final String CRASH_REPORT_FILENAME = "/sdcard/crash.log";
	private static final String ERRORS_FILENAME = "/sdcard/error.log";

	/**
	 * Compile-time switches read by saveCrashReport and saveError; while a flag is false, its file
	 * is never written.
	 */
	private static final boolean CRASH_REPORT = true;
	private static final boolean ERRORS = false;

	private Log() {
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		android.util.Log.w(TAG, msg + "\n" + getStackTraceString(t));
	}

	public static void w(Throwable t) {
		android.util.Log.w(TAG, getStackTraceString(t));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		saveError(t);
		android.util.Log.e(TAG, msg + "\n" + getStackTraceString(t));
	}

	public static void e(Throwable t) {
		saveError(t);
		android.util.Log.e(TAG, getStackTraceString(t));
	}

	private static String getConnectionErrorMessage(Throwable t) {
		// Checked in order, the first match wins; other throwables give null so the caller falls
		// back to the message.
		return t instanceof SocketException ? "Network connection error" : t instanceof SocketTimeoutException ? "Network connection timeout" : t instanceof UnknownHostException ? "Network DNS error" : null;
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	public static String getThrowableString(Throwable t) {
		// Connection error messages have to be alternated.
		// Though, for the other exceptions we should display their messages.
		String s = getConnectionErrorMessage(t);
		if (s == null) {
			s = t.getMessage();
			// Falls back to the class name when the message is null or empty, so the result always
			// has text.
			if (s == null || s.length() == 0) {
				s = t.getClass().getName();
			}
		}
		return s;
	}

	private static String load(String fileName) {
		String content;
		try {
			InputStream in = new FileInputStream(fileName);
			// Reads the whole file as UTF-8 text; any failure, including a missing file, yields
			// null, which callers treat as nothing saved.
			content = HttpUtils.getContent(in, "text/plain;charset=UTF-8");
			in.close();
		} catch (Exception e) {
			content = null;
		}
		return content;
	}

	private static void save(String fileName, Throwable t, boolean append) {
		try {
			// With append false the file is replaced, so only the latest crash is kept, while the
			// error file is opened with append true and grows.
			OutputStream out = new FileOutputStream(fileName, append);
			try {
				out.write(("[" + new Date() + "] " + getStackTraceString(t) + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Write failures are only printed, so saving never throws to the caller.
			e.printStackTrace();
		}
	}

	private static void saveCrashReport(Throwable t) {
		if (CRASH_REPORT) {
			save(CRASH_REPORT_FILENAME, t, false);
		}
	}

	private static void saveError(Throwable t) {
		if (ERRORS) {
			save(ERRORS_FILENAME, t, true);
		}
	}

	public static String getCrashReport() {
		return load(CRASH_REPORT_FILENAME);
	}

	public static void sendCrashReport(Context context, String email, String title, String message) {
		Intent mail = new Intent(Intent.ACTION_VIEW);
		mail.setData(Uri.parse("mailto:" + email));
		if (title != null) {
			mail.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		String crash = getCrashReport();
		// With a message, the body is that message and the crash file is attached as a file URI
		// when it could be read; without one, the body is the crash report and error log joined by
		// a "---" line, or left out when both are missing.
		if (message != null) {
			mail.putExtra(Intent.EXTRA_TEXT, message);
			if (crash != null) {
				mail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + CRASH_REPORT_FILENAME));
			}
		} else {
			String errors = load(ERRORS_FILENAME);
			if (errors != null) {
				crash = crash == null ? errors : crash + "---\n\n" + errors;
			}
			if (crash != null) {
				mail.putExtra(Intent.EXTRA_TEXT, crash);
			}
		}
		context.startActivity(mail);
	}

	/**
	 * Saves a crash report for uncaught exceptions, then passes them on to the previous handler.
	 */
	static {
		// Captured before being replaced so the previous handler still runs after the crash file
		// is written.
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable t) {
				saveCrashReport(t);
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, t);
				}
			}
		});
	}
}
