/*
 * Turns intents into strings and back, and builds the right kind of PendingIntent for an explicit
 * intent. toUri starts from Intent.toUri(0) and appends extras that format does not carry as
 * ';type.key=value' segments after its closing ';end'. parseUri reads those segments back from the
 * text after ';end;'. Nested intents (type 'I') go through the same pair recursively. Only 'I' is
 * restored; the '[i' and 'i' segments are logged and skipped on parsing.
 */
package android.ext.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.net.URISyntaxException;
import java.util.ArrayList;

public final class IntentUtils {
	
	private static final int ACTIVITY = 0;
	private static final int SERVICE = 1;
	private static final int BROADCAST = 2;
	
	private IntentUtils() { }
	
	/**
	 * The kind is chosen by loading the component's class: for example, a component naming a
	 * Service subclass goes to getService. A missing component, a class that cannot be loaded, or
	 * any other class falls through to getActivity.
	 */
	public static PendingIntent getPendingIntent(Context ctx, int requestCode, Intent intent, int flags) {
		int type = -1;
		
		ComponentName comp = intent.getComponent();
		if (comp != null) {
			try {
				Class<?> cls = Class.forName(comp.getClassName());
				if (Activity.class.isAssignableFrom(cls)) {
					type = ACTIVITY;
				} else if (Service.class.isAssignableFrom(cls)) {
					type = SERVICE;
				} else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
					type = BROADCAST;
				}
			} catch (Exception ex) { /* Ignore */ }
		}
		
		switch(type) {
			case SERVICE:
				return PendingIntent.getService(ctx, requestCode, intent, flags);
			case BROADCAST:
				return PendingIntent.getBroadcast(ctx, requestCode, intent, flags);
		}
		
		return PendingIntent.getActivity(ctx, requestCode, intent, flags);
	}
	
	public static String toUri(Intent intent) {
		String s = intent.toUri(0);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				
				String type = null;
				String _value = null;
				
				// Uri.encode escapes ';' and '=' in keys and values, so parseUri's split on ';'
				// and its search for the first '=' line up. No type tag contains '.', so the first
				// '.' always ends the tag.
				if (int[].class.isInstance(value)) {
					type = "[i";
					_value = IntArray.toString((int[])value, ",");
				} else if (value instanceof Intent) {
					type = "I";
					_value = IntentUtils.toUri((Intent)value);
				} else if (value instanceof ArrayList<?>) {
					// Ignore
				} else if (value instanceof Tag) {
					type = "i";
					_value = ((Tag)value).id + "";
				} else if (value instanceof News) {
					type = "i";
					_value = ((News)value).id + "";
				} else if (value instanceof String
						|| value instanceof Boolean
						|| value instanceof Integer
						|| value instanceof Long) {
					// Already encoded by Intent.toUri()
				} else {
					Log.w("Skipped extra parameter: "+key);
				}
				
				if (type != null) {
					s += ";"+type+"."+Uri.encode(key)+"="+Uri.encode(_value);
				}
				
			}
		}
		return s;
	}
	
	public static Intent parseUri(String s) throws URISyntaxException {
		// Extract basic uri (action, category, componentName flags)
		Intent intent = Intent.parseUri(s, 0);
		
		// Extract extras ([i.key=value;]end)...
		int p = s.indexOf(";end;");
		if (p != -1) {
			// p+5 skips the five characters of ';end;', so each remaining piece is one
			// 'type.key=value' segment.
			String[] args = s.substring(p+5).split(";");
			for (String arg : args) {
				int p1 = arg.indexOf('.');
				int p2 = arg.indexOf('=');
				String type = arg.substring(0, p1);
				String key = Uri.decode(arg.substring(p1+1, p2));
				String _value = Uri.decode(arg.substring(p2+1));
				
				if (type.equals("I")) {
					Intent value = IntentUtils.parseUri(_value);
					// The cast selects the putExtra(String, Parcelable) overload, so the nested
					// intent is stored as an Intent extra.
					intent.putExtra(key, (Parcelable)value);
				} else {
					Log.w("Skipped extra parameter: "+key);
				}
			}
		}
		
		return intent;
	}
	
	public static String toString(Intent intent) {
		String s = intent.toString();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			StringBuffer buf = new StringBuffer();
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (buf.length() > 0) buf.append(' ');
				buf.append(key+"="+value);
			}
			// Swaps Intent.toString's '(has extras)' marker for a space-separated list of
			// key=value pairs.
			s = s.replace("(has extras)", "extras=["+buf.toString()+"]");
		}
		return s;
	}
	
}
