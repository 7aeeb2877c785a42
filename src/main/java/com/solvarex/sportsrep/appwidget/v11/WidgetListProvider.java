/*
 * Widget provider whose service requests always carry list mode.
 */
package com.solvarex.sportsrep.appwidget.v11;

public class WidgetListProvider extends WidgetProvider {

	public WidgetListProvider() {
		super( WidgetAdapter.MODE_LIST );
	}
}
