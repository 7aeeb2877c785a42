package com.solvarex.sportsrep.appwidget;

/**
 * No topic is stored for this widget id yet.
 */
public class NoSuchWidgetException extends Exception {

	public NoSuchWidgetException(int appWidgetId) {
		super("No topic chosen for widget " + appWidgetId);
	}
}
