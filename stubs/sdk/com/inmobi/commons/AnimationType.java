// Stand-in for the InMobi SDK (com.inmobi.commons): banner transition.
package com.inmobi.commons;

public enum AnimationType {
	ANIMATION_OFF
}
