/*
 * Draws a horizontally scrolling row of text or icon tabs with a colored indicator line under the
 * current one. Tabs are inflated into an inner LinearLayout. Clicks go through setCurrentTab,
 * which stores the selection and notifies the OnTabChangeListener. The indicator's place is kept
 * separately in m_index and m_offset and changes only through scrollToChild, which also scrolls
 * the strip. Once attach has been called, setCurrentTab no longer calls scrollToChild itself, so
 * another caller must drive it with fractional offsets.
 */
package android.ext.widget;

import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.sportsrep.R;

/**
 * <code>SliderTabStrip</code> is a tab indicator.
 *
 */
public class SliderTabStrip extends HorizontalScrollView implements View.OnClickListener {

	public static interface OnTabChangeListener {

		public void onTabChanged(int tab);
	}

	private LayoutInflater m_inflater;
	private LinearLayout m_layout;
	/**
	 * Logical selection; it is -1 until the first setCurrentTab call.
	 */
	private int m_selected = -1;
	private final Paint m_paint = new Paint();
	private boolean m_attached = false;
	/**
	 * Tab the indicator is drawn under, with m_offset as the fraction of the way to the next tab;
	 * this can differ from m_selected once attached.
	 */
	private int m_index = 0;
	private float m_offset = 0;
	private int m_itemShift;
	// Colors
	private int m_indicatorColor;
	private int m_underlineColor;

	// Heights
	private int m_indicatorHeight;
	private int m_underlineHeight;

	private OnTabChangeListener m_listener;

	public SliderTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_layout = new LinearLayout(context);
		m_layout.setOrientation(LinearLayout.HORIZONTAL);
		m_layout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(m_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		m_inflater = LayoutInflater.from(context);
		m_itemShift = context.getResources().getDimensionPixelSize(R.dimen.tab_item_shift);

		// Retrieve the colors
		m_indicatorColor = ResourcesUtils.getColor(context, R.attr.tabIndicator);
		m_indicatorHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_indicator_height);
		// The & binds tighter than |, so the underline keeps the indicator's RGB and forces alpha
		// to 0x80; for example 0xFF3366CC becomes 0x803366CC.
		m_underlineColor = 0x80000000 | m_indicatorColor & 0xffffff;
		m_underlineHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_underline_height);

		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
	}

	public SliderTabStrip(Context context) {
		this(context, null);
	}

	public void addTextTab(String label) {
		addTab(label, null);
	}

	public void addIconTab(Drawable icon) {
		addTab(null, icon);
	}

	private void addTab(String label, Drawable icon) {
		View tab = m_inflater.inflate(R.layout.tab_item, m_layout, false);
		tab.setFocusable(true);
		tab.setOnClickListener(this);

		if (label != null) {
			TextView _label = (TextView) tab.findViewById(R.id.label);
			_label.setText(label);
			_label.setVisibility(View.VISIBLE);
		}

		if (icon != null) {
			ImageView _icon = (ImageView) tab.findViewById(R.id.icon);
			_icon.setImageDrawable(icon);
			_icon.setVisibility(View.VISIBLE);
		}

		// Hack to hide left divider
		if (getTabCount() == 0) {
			tab.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		m_layout.addView(tab);
	}

	public void removeAllTabs() {
		m_layout.removeAllViews();
		// m_selected is left unchanged, so calling setCurrentTab with that same index afterwards
		// does nothing.
		m_index = 0;
		m_offset = 0;
	}

	public int getTabCount() {
		return m_layout.getChildCount();
	}

	public void setCurrentTab(int index) {
		if (m_selected != index) {
			m_selected = index;
			if (!m_attached) {
				scrollToChild(index, 0);
			}
			if (m_listener != null) {
				m_listener.onTabChanged(index);
			}
		}
	}

	public int getCurrentTab() {
		return m_selected;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The indicator is drawn after the children so it appears on top of them.
		super.dispatchDraw(canvas);
		// Thick colored underline below the current selection
		if (getTabCount() > 0) {
			onDrawIndicator(canvas, m_index, m_offset);
		}
	}

	private void onDrawIndicator(Canvas canvas, int position, float positionOffset) {
		View currentTab = m_layout.getChildAt(position);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		// If we're in the middle between the current and the next tab, we
		// need to adjust the left and right position.
		if (positionOffset > 0 && position < getTabCount() - 1) {
			View tab = m_layout.getChildAt(position + 1);
			lineLeft += positionOffset * (tab.getLeft() - lineLeft);
			lineRight += positionOffset * (tab.getRight() - lineRight);
		}

		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setAntiAlias(true);

		final int height = getHeight();

		float left = lineLeft;
		float right = lineRight;
		// The indicator band runs from height minus indicator height down to height minus
		// underline height, and the translucent underline fills the rest to the bottom edge.
		float top = height - m_indicatorHeight;
		float bottom = height - m_underlineHeight;

		m_paint.setColor(m_indicatorColor);
		canvas.drawRect(left, top, right, bottom, m_paint);

		left = lineLeft;
		right = lineRight;
		top = height - m_underlineHeight;
		bottom = height;

		m_paint.setColor(m_underlineColor);
		canvas.drawRect(left, top, right, bottom, m_paint);
	}

	SliderTabStrip attach() {
		m_attached = true;
		return this;
	}

	void scrollToChild(int position, float offset) {
		// A negative offset means moving toward the previous tab, so it is rewritten relative to
		// that tab: position 2 at -0.25 becomes position 1 at 0.75.
		if (position > 0 && offset < 0) {
			position--;
			offset += 1;
		}
		final View selectedChild = m_layout.getChildAt(position);
		// Out-of-range positions are ignored, which keeps m_index pointing at an existing tab for
		// drawing.
		if (selectedChild != null) {
			m_index = position;
			m_offset = offset;
			int scrollAmount = (int) (selectedChild.getLeft() + selectedChild.getWidth() * offset);
			// Except at the very start (position 0, offset 0, scroll 0), the scroll target is
			// pulled back by m_itemShift pixels from the interpolated tab edge.
			if (position > 0 || offset > 0) {
				scrollAmount -= m_itemShift;
			}
			scrollTo(scrollAmount, 0);
			invalidate();
		}
	}

	@Override
	public void onClick(View view) {
		// indexOfChild gives the tab's index because m_layout holds only tabs.
		setCurrentTab(m_layout.indexOfChild(view));
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		m_listener = listener;
	}
}
