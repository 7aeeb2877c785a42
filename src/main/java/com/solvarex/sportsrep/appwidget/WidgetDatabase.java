package com.solvarex.sportsrep.appwidget;

import android.content.Context;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Parser;
import com.solvarex.sportsrep.cms.Writer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The last flow shown by each widget, in a private file "widget-<appWidgetId>.xml", so a widget
 * can be drawn without network. Null items (placeholders) are kept.
 */
public final class WidgetDatabase {

	private WidgetDatabase() {
	}

	private static String getFileName(int appWidgetId) {
		return "widget-" + appWidgetId + ".xml";
	}

	/**
	 * Throws FileNotFoundException when no flow was saved for this widget.
	 */
	public static synchronized ArrayList<News> loadFlow(Context context, int appWidgetId) throws Exception {
		InputStream in = context.openFileInput(getFileName(appWidgetId));
		try {
			return Parser.parseFlow(in, null);
		} finally {
			in.close();
		}
	}

	public static synchronized void saveFlow(Context context, int appWidgetId, ArrayList<News> flow) throws Exception {
		OutputStream out = context.openFileOutput(getFileName(appWidgetId), Context.MODE_PRIVATE);
		try {
			Writer.writeFlow(out, flow);
		} finally {
			out.close();
		}
	}

	public static synchronized void removeFlow(Context context, int appWidgetId) {
		context.deleteFile(getFileName(appWidgetId));
	}
}
