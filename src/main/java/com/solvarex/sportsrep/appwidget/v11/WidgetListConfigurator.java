/*
 * Tag picker for list widgets; always passes MODE_LIST to the base configurator.
 */
package com.solvarex.sportsrep.appwidget.v11;

public class WidgetListConfigurator extends WidgetConfigurator {

	public WidgetListConfigurator() {
		super( WidgetAdapter.MODE_LIST );
	}
}
