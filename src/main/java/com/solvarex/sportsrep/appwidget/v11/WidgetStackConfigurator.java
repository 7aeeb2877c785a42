/*
 * Tag picker for stack widgets; always passes MODE_STACK to the base configurator.
 */
package com.solvarex.sportsrep.appwidget.v11;

public class WidgetStackConfigurator extends WidgetConfigurator {

	public WidgetStackConfigurator() {
		super( WidgetAdapter.MODE_STACK );
	}
}
