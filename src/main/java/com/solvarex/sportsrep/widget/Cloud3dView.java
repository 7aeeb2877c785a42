/*
 * Lays the tags out as unit points on a golden-angle spiral, turns them by a shared 3x3 matrix,
 * projects them with a simple perspective and draws them back to front so nearer tags cover
 * farther ones. Each frame interpolates every position between m_from and m_to while a shape
 * change runs, and scales the radius by the layout factor during a fly-in or fly-out. Touch moves
 * feed rotate and leave a speed that onDraw keeps spinning with friction. The text boxes computed
 * while drawing are what onTap hit-tests, so a tap only finds tags drawn in the last frame.
 */
package com.solvarex.sportsrep.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tag cloud in 3D: the tags lie on a flat disk, a sphere or a barrel, sized by weight and faded
 * with depth. A drag turns the sphere (both axes) or the barrel (around its axis), a tap picks a
 * tag. Shape changes and the layout animation (tags flying in from or out to the centre) are
 * animated.
 * @category Widgets
 */
public class Cloud3dView extends View
{
	public interface OnTagClickListener
	{
		void onTagClick(Cloud3dView cloud, Tag tag, int position);
	}

	public static final int FLAT = 0;
	public static final int SPHERE = 1;
	public static final int BARREL = 2;

	/**
	 * About 2.4 radians; stepping by it spreads the points evenly without lining them up in rows.
	 */
	private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));
	// Camera distance from the centre, in radii
	private static final float DISTANCE = 3f;
	private static final float MIN_TEXT_SIZE = 14f, MAX_TEXT_SIZE = 30f;	// in sp
	// Share of the fling speed kept per ms
	private static final float FRICTION = 0.995f;

	private ArrayList<Tag> m_tags = new ArrayList<Tag>();
	/**
	 * Start and target point per tag, one float[3] each in the shape's own coordinates; m_from may
	 * instead hold already rotated points, marked by m_oldShape being -1.
	 */
	private float[][] m_from = new float[0][], m_to = new float[0][];
	private float[] m_sizes = new float[0];
	/**
	 * Text boxes as last drawn, kept for onTap.
	 */
	private RectF[] m_bounds = new RectF[0];
	/**
	 * Integer rather than int so Arrays.sort can take a Comparator; after onDraw it lists indices
	 * from farthest to nearest.
	 */
	private Integer[] m_order = new Integer[0];
	private float[] m_z = new float[0];
	private Tag m_current;
	private OnTagClickListener m_listener;

	private int m_shape = SPHERE, m_oldShape = SPHERE;
	private long m_shapeStart;
	private int m_shapeDuration;

	/**
	 * Layout factor from 0, where nothing is drawn, to 1, the full radius.
	 */
	private float m_layoutFrom = 1, m_layoutTo = 1;
	private long m_layoutStart;
	private int m_layoutDuration;

	/**
	 * Share of half the view's smaller side used as the cloud radius.
	 */
	private float m_radius = 0.8f;
	// Row-major rotation applied to the sphere and the barrel
	private final float[] m_rotation = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	private float m_speedX, m_speedY;	// radians per ms
	private long m_frameTime;

	private float m_downX, m_downY, m_lastX, m_lastY;
	private long m_lastTime;
	private boolean m_dragging;
	private final int m_touchSlop;

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int m_textColor;

	public Cloud3dView(Context context)
	{
		this(context, null);
	}

	public Cloud3dView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
		setClickable(true);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Takes the theme's primary text colour, or white if the theme has none.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		m_textColor = a.getColor(0, Color.WHITE);
		a.recycle();
		m_paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTagClickListener(OnTagClickListener listener)
	{
		m_listener = listener;
	}

	public void setRadius(float radius)
	{
		m_radius = radius;
		invalidate();
	}

	public int getShape()
	{
		return m_shape;
	}

	public void setShape(int shape)
	{
		setShape(shape, 0);
	}

	/**
	 * Moves the tags to the new shape over duration ms.
	 */
	public void setShape(int shape, int duration)
	{
		// Captures where each tag is drawn right now, with the rotation and any running transition
		// included, so a change mid-animation starts from the visible spot instead of jumping.
		long now = System.currentTimeMillis();
		float[][] from = new float[m_tags.size()][];
		for (int i = 0; i < from.length; i++) {
			from[i] = getPosition(i, now);
		}
		m_from = from;
		m_oldShape = -1;	// m_from already holds screen-space positions
		m_shape = shape;
		m_to = computeShape(shape, m_tags.size());
		m_shapeStart = now;
		// A duration of 0 makes getPosition return the target at once.
		m_shapeDuration = duration;
		invalidate();
	}

	public void setTags(ArrayList<Tag> tags)
	{
		m_tags = new ArrayList<Tag>(tags);
		int n = m_tags.size();
		m_to = computeShape(m_shape, n);
		// From and to are the same array and the duration is 0, so new tags appear in place with
		// no transition; the rotation is kept.
		m_from = m_to;
		m_oldShape = m_shape;
		m_shapeDuration = 0;
		m_bounds = new RectF[n];
		m_order = new Integer[n];
		m_z = new float[n];
		for (int i = 0; i < n; i++) {
			m_bounds[i] = new RectF();
		}

		// Text size by weight, from MIN_TEXT_SIZE to MAX_TEXT_SIZE
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Tag tag : m_tags) {
			min = Math.min(min, tag.weight);
			max = Math.max(max, tag.weight);
		}
		m_sizes = new float[n];
		for (int i = 0; i < n; i++) {
			// Linear in weight: with weights from 1 to 100, weight 50 gives f = 49/99 ≈ 0.49,
			// about 21.9sp; when all weights are equal, f is 0.5, i.e. 22sp.
			float f = (max > min) ? (float) (m_tags.get(i).weight - min) / (max - min) : 0.5f;
			m_sizes[i] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE + f * (MAX_TEXT_SIZE - MIN_TEXT_SIZE), getResources().getDisplayMetrics());
		}
		// Keeps the selection only while an equal tag is still in the list.
		if (m_current != null && !m_tags.contains(m_current)) m_current = null;
		invalidate();
	}

	public Tag getCurrentTag()
	{
		return m_current;
	}

	public void setCurrentTag(Tag tag)
	{
		int index = (tag != null) ? m_tags.indexOf(tag) : -1;
		// Stores the list's own instance, because onDraw matches the selection by reference.
		m_current = (index != -1) ? m_tags.get(index) : null;
		invalidate();
	}

	/**
	 * Tags fly in from the centre (in) or out to it; restart plays the animation backwards, e.g. to
	 * bring back a cloud that was flown out.
	 */
	public void startLayoutAnimation(boolean in, boolean restart, int duration)
	{
		float from = in ? 0 : 1;
		float to = 1 - from;
		// E.g. out with restart runs from 0 to 1, bringing the cloud back; in with restart runs
		// from 1 to 0.
		if (restart) {
			m_layoutFrom = to;
			m_layoutTo = from;
		} else {
			m_layoutFrom = from;
			m_layoutTo = to;
		}
		m_layoutStart = System.currentTimeMillis();
		m_layoutDuration = duration;
		invalidate();
	}

	private static float[][] computeShape(int shape, int n)
	{
		float[][] points = new float[n][];
		for (int i = 0; i < n; i++) {
			double angle = i * GOLDEN_ANGLE;
			if (shape == FLAT) {
				// Sunflower spiral on a disk facing the viewer, at the front
				double r = Math.sqrt((i + 0.5) / n);
				points[i] = new float[] { (float) (r * Math.cos(angle)), (float) (r * Math.sin(angle)), 1 };
			} else if (shape == BARREL) {
				// Heights stay within ±0.9 and each point lies on the unit circle around the
				// vertical axis, so the tags wrap round a cylinder.
				float y = 0.9f * (1 - 2 * (i + 0.5f) / n);
				points[i] = new float[] { (float) Math.cos(angle), y, (float) Math.sin(angle) };
			} else {
				// Heights spread evenly from 1 - 1/n down to -1 + 1/n, e.g. 0.5 and -0.5 for n =
				// 2, and the ring radius shrinks toward the poles so every point lies on the unit
				// sphere.
				float y = 1 - 2 * (i + 0.5f) / n;
				double r = Math.sqrt(1 - y * y);
				points[i] = new float[] { (float) (r * Math.cos(angle)), y, (float) (r * Math.sin(angle)) };
			}
		}
		return points;
	}

	private float[] toScreen(int shape, float[] p)
	{
		// Flat points never rotate, and shape -1 marks points that were rotated already.
		if (shape == FLAT || shape == -1) return p;
		float[] m = m_rotation;
		return new float[] {
			m[0] * p[0] + m[1] * p[1] + m[2] * p[2],
			m[3] * p[0] + m[4] * p[1] + m[5] * p[2],
			m[6] * p[0] + m[7] * p[1] + m[8] * p[2] };
	}

	/**
	 * Position of tag i with the rotation applied, between its old and new shape.
	 */
	private float[] getPosition(int i, long now)
	{
		float[] to = toScreen(m_shape, m_to[i]);
		// This is also the exit when the duration is 0, which keeps the division below from
		// dividing by zero; a tag beyond m_from has no start point and goes straight to its
		// target.
		if (now - m_shapeStart >= m_shapeDuration || i >= m_from.length) return to;
		float[] from = toScreen(m_oldShape, m_from[i]);
		float t = (float) (now - m_shapeStart) / m_shapeDuration;
		// Smoothstep easing: t = 0.25 becomes 0.156 and t = 0.5 stays 0.5, so the motion starts
		// and ends slowly.
		t = t * t * (3 - 2 * t);
		return new float[] { from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t, from[2] + (to[2] - from[2]) * t };
	}

	/**
	 * Turns the rotation by ax radians around the vertical axis and ay around the horizontal one.
	 */
	private void rotate(float ax, float ay)
	{
		float cx = (float) Math.cos(ax), sx = (float) Math.sin(ax);
		float cy = (float) Math.cos(ay), sy = (float) Math.sin(ay);
		// Product of the turn about the horizontal axis by ay and the turn about the vertical axis
		// by ax, with the vertical one applied first.
		float[] r = { cx, 0, sx, sy * sx, cy, -sy * cx, -cy * sx, sy, cy * cx };
		float[] m = m_rotation, p = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Left-multiplies, so the new turn acts in screen axes on top of the current
				// orientation.
				p[row * 3 + col] = r[row * 3] * m[col] + r[row * 3 + 1] * m[3 + col] + r[row * 3 + 2] * m[6 + col];
			}
		}
		System.arraycopy(p, 0, m, 0, 9);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		long now = System.currentTimeMillis();
		boolean animating = false;

		// Spin left by a fling
		if (!m_dragging && (m_speedX != 0 || m_speedY != 0)) {
			// Capped at 100 ms so a long gap between frames can't spin the cloud far in one step.
			long dt = Math.min(now - m_frameTime, 100);
			rotate(m_speedX * dt, m_speedY * dt);
			// Friction over dt ms: at dt = 16, about 0.923 of the speed is kept.
			float f = (float) Math.pow(FRICTION, dt);
			m_speedX *= f;
			m_speedY *= f;
			// Stops a negligible spin so frames are no longer requested for it.
			if (Math.abs(m_speedX) + Math.abs(m_speedY) < 0.00002f) m_speedX = m_speedY = 0;
			animating = true;
		}
		// Updated on every frame, so the next fling step measures time from here.
		m_frameTime = now;
		animating |= now - m_shapeStart < m_shapeDuration;

		float layout = m_layoutTo;
		if (now - m_layoutStart < m_layoutDuration) {
			layout = m_layoutFrom + (m_layoutTo - m_layoutFrom) * (now - m_layoutStart) / m_layoutDuration;
			animating = true;
		}

		int n = m_tags.size();
		float[][] points = new float[n][];
		for (int i = 0; i < n; i++) {
			points[i] = getPosition(i, now);
			m_z[i] = points[i][2];
			m_order[i] = i;
			// Cleared so tags that are not drawn, when layout is 0, can't be tapped.
			m_bounds[i].setEmpty();
		}
		// Back to front
		Arrays.sort(m_order, new Comparator<Integer>()
		{
			@Override
			public int compare(Integer lhs, Integer rhs)
			{
				// Ascending z: points at z = 1 face the viewer and are drawn last, on top.
				return Float.compare(m_z[lhs], m_z[rhs]);
			}
		});

		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = m_radius * Math.min(cx, cy) * layout;
		if (layout > 0) for (Integer i : m_order) {
			float[] p = points[i];
			// Perspective with the camera DISTANCE radii away: z = 1 gives 1, z = 0 gives 2/3 and
			// z = -1 gives 0.5.
			float scale = (DISTANCE - 1) / (DISTANCE - p[2]);
			float x = cx + p[0] * radius * scale;
			float y = cy + p[1] * radius * scale;
			Tag tag = m_tags.get(i);
			boolean current = (tag == m_current);

			m_paint.setColor(m_textColor);
			m_paint.setTextSize(m_sizes[i] * scale * (current ? 1.2f : 1f));
			m_paint.setFakeBoldText(current);
			m_paint.setUnderlineText(current);
			// Unselected tags fade with depth, from 96 at the back to 255 at the front, scaled by
			// the colour's own alpha.
			int alpha = Color.alpha(m_textColor) * (current ? 255 : (int) (96 + 159 * (p[2] + 1) / 2)) / 255;
			m_paint.setAlpha((int) (alpha * Math.min(layout, 1)));

			String text = (tag.name != null) ? tag.name : "";
			float width = m_paint.measureText(text);
			Paint.FontMetrics fm = m_paint.getFontMetrics();
			// Shifts the baseline so the text is centred vertically on y.
			canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, m_paint);
			float height = m_paint.getTextSize();
			m_bounds[i].set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
		}

		if (animating) invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX(), y = event.getY();
		long time = event.getEventTime();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = x;
				m_downY = m_lastY = y;
				m_lastTime = time;
				m_speedX = m_speedY = 0;
				m_dragging = false;
				return true;

			case MotionEvent.ACTION_MOVE:
				// A move counts as a drag only beyond the touch slop, so small jitters still end
				// as a tap.
				if (!m_dragging && Math.hypot(x - m_downX, y - m_downY) > m_touchSlop) m_dragging = true;
				if (m_dragging && m_shape != FLAT) {
					// At least 1 pixel, so a view with no size can't cause a division by zero.
					float r = Math.max(1, m_radius * Math.min(getWidth(), getHeight()) / 2);
					// Angle is finger travel over the on-screen radius, so a point on the rim
					// follows the finger; the barrel turns only about its vertical axis.
					float ax = -(x - m_lastX) / r;
					float ay = (m_shape == SPHERE) ? (y - m_lastY) / r : 0;
					rotate(ax, ay);
					// Speed in radians per ms from this move alone, kept as the fling when the
					// finger lifts.
					long dt = Math.max(1, time - m_lastTime);
					m_speedX = ax / dt;
					m_speedY = ay / dt;
					invalidate();
				}
				m_lastX = x;
				m_lastY = y;
				m_lastTime = time;
				return true;

			case MotionEvent.ACTION_UP:
				if (m_dragging) {
					m_dragging = false;
					// Starts the fling clock now, so the first spin step isn't measured from a
					// frame drawn earlier in the drag.
					m_frameTime = System.currentTimeMillis();
					invalidate();
				} else {
					onTap(x, y);
				}
				return true;

			case MotionEvent.ACTION_CANCEL:
				m_dragging = false;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void onTap(float x, float y)
	{
		// Front-most tag under the finger
		for (int k = m_order.length - 1; k >= 0; k--) {
			int i = m_order[k];
			RectF bounds = new RectF(m_bounds[i]);
			// Widens the box by half the touch slop on each side, so small tags are easier to hit.
			bounds.inset(-m_touchSlop / 2f, -m_touchSlop / 2f);
			if (m_bounds[i].height() > 0 && bounds.contains(x, y)) {
				m_current = m_tags.get(i);
				invalidate();
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// position is the tag's index in the list given to setTags.
				if (m_listener != null) m_listener.onTagClick(this, m_current, i);
				return;
			}
		}
	}
}
