/*
 * Builds a separate LayoutInflater whose factory swaps five framework widget names for their
 * AppCompat classes. Every other tag falls through to normal inflation.
 */
package android.ext.support;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public final class LayoutInflaterCompat {
	
	private LayoutInflaterCompat() {
	}
	
	/**
	 * An inflater that turns the plain framework widgets into their AppCompat versions, as an
	 * AppCompat activity does, for screens that are not AppCompat activities.
	 */
	public static LayoutInflater from(Context context) {
		// Working on a clone leaves the context's shared inflater and its factory untouched. A
		// factory can only be set once per inflater.
		LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// The parent is not needed to choose the class.
				return onCreateView(name, context, attrs);
			}
			
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Only bare tag names match. A fully qualified tag such as a custom view never
				// hits these cases.
				switch (name) {
					case "TextView":
						return new AppCompatTextView(context, attrs);
					case "ImageView":
						return new AppCompatImageView(context, attrs);
					case "Button":
						return new AppCompatButton(context, attrs);
					case "ImageButton":
						return new AppCompatImageButton(context, attrs);
					case "EditText":
						return new AppCompatEditText(context, attrs);
				}
				// Returning null makes the inflater create the view the usual way.
				return null;
			}
		});
		return inflater;
	}
}
