// Stand-in for the Samsung S Pen SDK hover tooltip (com.samsung.spensdk.tools). No S Pen here:
// it keeps its settings and never shows.
package com.samsung.spensdk.tools;

import android.view.View;

public class HoverPopupWindow {
	private final View m_anchor;
	private CharSequence m_text;

	public HoverPopupWindow(View anchor) {
		m_anchor = anchor;
	}

	public void setContentText(CharSequence text) {
		m_text = text;
	}

	public void setPopupGravity(int gravity) {
	}

	public void setPopupOffset(int x, int y) {
	}

	public void setAnimationStyle(int style) {
	}

	public void setTheme(boolean dark) {
	}
}
