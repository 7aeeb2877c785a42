/*
 * Widget provider that only fixes the superclass constructor argument at 1.
 */
package com.solvarex.sportsrep.appwidget.v11;

public class WidgetStackProvider extends WidgetProvider {

	public WidgetStackProvider() {
		super(1);
	}
}
