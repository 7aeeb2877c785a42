// Stand-in for the INFOnline audience-measurement library (de.infonline.lib): event kinds.
package de.infonline.lib;

public enum IOLEventType {
	ViewAppeared
}
