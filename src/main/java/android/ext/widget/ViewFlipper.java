package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Framework ViewFlipper whose detach survives the "Receiver not registered" error of older
 * platform versions.
 */
public class ViewFlipper extends android.widget.ViewFlipper {
	
	public ViewFlipper(Context context) {
		super(context);
	}
	
	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
