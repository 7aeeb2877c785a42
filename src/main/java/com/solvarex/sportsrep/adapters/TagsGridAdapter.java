/*
 * Builds and fills tag tiles for either a scrolling grid or a workspace, with square cells sized
 * from the window size, the spacing and resource counts. populateLayoutParams turns each tag's
 * stored position and spans into the view's grid layout params for the current orientation, and
 * onItemUpdated writes edited params back into the tag, so both must use the same packing.
 * populateView fills each tile's flipper pages from the tag's news flow and adds a pointer-hover
 * handler that shows an enlarged copy in a shared hover view. showHoverForView animates that copy
 * in, and hideHover removes it and recycles it through recycleView.
 */
package com.solvarex.sportsrep.adapters;

import android.ext.support.ViewCompat;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.view.PointerIcon;
import android.ext.view.animation.ReverseInterpolator;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewFlipper;
import android.ext.widget.Workspace;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Event;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.tasks.HomeTask;

public class TagsGridAdapter extends TagsAdapter
{
	private static final int FLIPPER_DELAY = 5000; // milliseconds between flipping
	
	private static final int HOVER_DELAY = 500;  // milliseconds delay before animation starts
	private static final int HOVER_DURATION = 300; // milliseconds the hover animation will last
	
	/**
	 * Zero selects the grid resources and the scroll-offset hover path; any other value selects
	 * the workspace resources and the bottom clamp.
	 */
	private int m_type; // GridView or Workspace
	private int m_numRows;
	private int m_numColumns;
	private int m_width, m_height;
	private int m_spacing;
	private float m_density;
	/**
	 * Text scale factor, never below 1, set by initTextSizes from the final cell width.
	 */
	private float m_scale;
	
	/**
	 * Kept as instance fields rather than constants because initTextSizes raises them on large
	 * screens.
	 */
	private int DEFAULT_WIDTH = 100;
	private int COUNTER_SIZE = 32;
	private int NAME_SIZE = 18;
	private int PROVIDER_SIZE = 12;
	private int TITLE_SIZE = 14; 

	//=================================================================================================
	
	public TagsGridAdapter(BaseActivity activity, HomeTask home, int type)
	{
		// The second layout depends on whether a home task was given: the add layout with one, the
		// more layout without.
		super(activity, new int[] { R.layout.home_grid_item, home != null ? R.layout.home_grid_add : R.layout.home_grid_more }, home);

		m_type = type;
		m_spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_size);
		m_density = getResources().getDisplayMetrics().density;
		m_scale = 1;
		
		if (m_type == 0)
		{
			m_numColumns = getResources().getInteger(R.integer.grid_columns);
			m_numRows = getResources().getInteger(R.integer.grid_rows);
		}
		else
		{
			m_numColumns = getResources().getInteger(R.integer.workspace_columns);
			m_numRows = getResources().getInteger(R.integer.workspace_rows);
		}
		
		if (m_type == 0)
		{
			m_width = computeColumnWidth();
			m_height = m_width;
		}
		else
		{
			// keep cells squared to act as a grid
			m_width = Math.min(computeColumnWidth(), computeRowHeight());
			m_height = m_width;
		}

		// Must run after m_width is set, because the text scale is derived from it.
		initTextSizes();
	}
	
	private int dip(int size)
	{
		return (int)(size*m_density);
	}
	
	private int computeColumnWidth()
	{
		// Subtracts one spacing per gap including both outer edges, then splits the rest evenly;
		// for example a width of 720, 3 columns and a spacing of 10 give (720-40)/3 = 226.
		int windowWidth = getActivity().getWindowWidth();
		int viewWidth = (m_numColumns+1)*m_spacing;
		return (windowWidth-viewWidth)/m_numColumns;
	}

	private int computeRowHeight()
	{
		int windowHeight = getActivity().getWindowHeight();
		int viewHeight = (m_numRows+1)*m_spacing;
		return (windowHeight-viewHeight)/m_numRows;
	}

	public int getNumColumns()
	{
		return m_numColumns;
	}
	
	public int getNumRows()
	{
		return m_numRows;
	}
	
	
	public int getColumnWidth()
	{
		return m_width;
	}

	
	public int getRowHeight()
	{
		return m_height;
	}
	
	
	public int getSpacing()
	{
		return m_spacing;
	}

	//=================================================================================================
	// populate layout params
	
	private static int swap(int position)
	{
		// Exchanges the two low bytes and keeps everything from bit 16 up; for example 0x00010203
		// becomes 0x00010302.
		int p = position>>16;
		int x = position & 0x000000FF;
		int y = (position & 0x0000FF00)>>8;
		return (p<<16) | (x<<8) | y;
	}
	

	private static int left(int position)
	{
		// Reads the upper 16 bits as a signed short, so 0xFFFF there reads as -1.
		return (short)(position>>16);
	}

	private static int right(int position)
	{
		// Reads the lower 16 bits as a signed short; with left this lets one int hold a portrait
		// value high and a landscape value low.
		return (short)(position);
	}
	
	private static int left_or(int old, int position)
	{
		// Replaces the upper half and keeps the old lower half, so a portrait write leaves the
		// landscape value unchanged.
		return (old & 0x0000FFFF) | (position<<16);
	}
	
	private static int right_or(int old, int position)
	{
		// Replaces the lower half and keeps the old upper half.
		return (old & 0xFFFF0000) | (position & 0x0000FFFF);
	}
	
	
	@Override
	protected void populateLayoutParams(int type, ViewGroup.LayoutParams _lp, Tag tag)
	{
		if (_lp instanceof GridView.LayoutParams)
		{
			GridView.LayoutParams lp = (GridView.LayoutParams)_lp;
			if (tag != null)
			{
				// Workspace tags hold one position and span pair; in landscape the grid is
				// transposed by swapping the position bytes and exchanging width and height.
				if (_lp instanceof Workspace.LayoutParams)
				{
					if (isLandscape())
					{
						lp.position = swap(tag.position);
						lp.columnSpan = tag.height;
						lp.rowSpan = tag.width;
					}
					else
					{
						lp.position = tag.position;
						lp.columnSpan = tag.width;
						lp.rowSpan = tag.height;
					}
				}
				else
				{
					// Plain grid tags hold separate portrait and landscape values in the high and
					// low halves of each field; for example a position of 0x0003FFFF reads as 3 in
					// portrait and -1 in landscape.
					if (isLandscape())
					{
						lp.position = right(tag.position);
						lp.columnSpan = right(tag.width);
						lp.rowSpan = right(tag.height);
					}
					else
					{
						lp.position = left(tag.position);
						lp.columnSpan = left(tag.width);
						lp.rowSpan = left(tag.height);
					}
				}
			}
			else
			{
				// A view with no tag (the add or more item) gets no fixed position and one cell.
				lp.position = -1;
				lp.columnSpan = 1;
				lp.rowSpan = 1;
			}
			
			// Forces a span of at least one cell, since an unset half decodes to 0.
			lp.columnSpan = Math.max(lp.columnSpan, 1);
			lp.rowSpan = Math.max(lp.rowSpan, 1);
			
			lp.draggable = tag != null;
			lp.deletable = tag == null ? false : true;
		}
		else
		{
			ViewGroup.LayoutParams lp = _lp;
			lp.width = m_width;
			lp.height = m_height;
		}
	}

	//=================================================================================================
	// store layout params
	
	@Override
	protected void onItemUpdated(int type, View view, Tag tag)
	{
		if (view.getLayoutParams() instanceof GridView.LayoutParams)
		{
			GridView.LayoutParams lp = (GridView.LayoutParams)view.getLayoutParams();
			if (tag != null)
			{
				if (view.getLayoutParams() instanceof Workspace.LayoutParams)
				{
					if (isLandscape())
					{
						// Mirrors populateLayoutParams exactly, swapping back in landscape so the
						// stored value stays in portrait orientation.
						tag.position = swap(lp.position);
						tag.width = lp.rowSpan;
						tag.height = lp.columnSpan;
					}
					else
					{
						tag.position = lp.position;
						tag.width = lp.columnSpan;
						tag.height = lp.rowSpan;
					}
				}
				else
				{
					if (isLandscape())
					{
						// Rewrites only the landscape half so the portrait layout survives edits
						// made in landscape.
						tag.position = right_or(tag.position, lp.position);
						tag.width = right_or(tag.width, lp.columnSpan);
						tag.height = right_or(tag.height, lp.rowSpan);
					}
					else
					{
						tag.position = left_or(tag.position, lp.position);
						tag.width = left_or(tag.width, lp.columnSpan);
						tag.height = left_or(tag.height, lp.rowSpan);
					}
				}
			}
		}
		
		super.onItemUpdated(type, view, tag);
	}
	
	//=================================================================================================
	
	private void initTextSizes()
	{
		if (isLarge())
		{
			DEFAULT_WIDTH = 200;
			
			COUNTER_SIZE = 40;
			NAME_SIZE = 18;
			PROVIDER_SIZE = 14;
			TITLE_SIZE = 16;
		}

		// readjust text sizes according to the cell width
		m_scale = m_width/(DEFAULT_WIDTH*m_density);
		m_scale = Math.max(m_scale, 1.0f);
	}

	private float getTextSize(float textSize)
	{
		return m_scale*textSize;
	}
	
	//=================================================================================================
	// layout hover view when hovered
	
	private void startAnimation(View view, Animation anim)
	{
		view.startAnimation(anim);
		// The animation is stored as the view tag so that hideHover can later retrieve and reverse
		// it.
		view.setTag(anim);
	}

	
	private Animation getAnimation(View view)
	{
		return (Animation)view.getTag();
	}

	
	private boolean hasStarted(Animation anim)
	{
		long now = AnimationUtils.currentAnimationTimeMillis();
		// True once the start offset delay has passed, measured on the animation clock.
		return anim.getStartTime() + anim.getStartOffset() <= now;
	}

	
	private void showHoverForView(final View hover, View view)
	{
		GridView.LayoutParams lp = (GridView.LayoutParams)view.getLayoutParams();
		// Returns when both spans differ from 1; only tiles with at least one span of 1 get an
		// enlarged hover.
		if (lp.columnSpan != 1 && lp.rowSpan != 1)
			return;
		
		GridView.LayoutParams lp1 = new GridView.LayoutParams();
		lp1.columnSpan = Math.max(lp.columnSpan, 2);
		lp1.rowSpan = Math.max(lp.rowSpan, 2);
		// The hover gets grid params first so that populateView lays it out with the enlarged
		// spans; frame params replace them right after.
		hover.setLayoutParams(lp1);
		populateView(hover, (Tag)view.getTag());
		hover.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(0, 0);
		// Covers the enlarged spans plus the gaps between them; for example a 226 cell, a spacing
		// of 10 and span 2 give 226+236 = 462.
		lp2.width = m_width+(lp1.columnSpan-1)*(m_spacing+m_width);
		lp2.height = m_height+(lp1.rowSpan-1)*(m_spacing+m_height);
		hover.setLayoutParams(lp2);

		// align image center with view			
		View parent = (View)view.getParent();
		int x = parent.getLeft();
		int y = parent.getTop();
		int w = parent.getWidth();
		int h = parent.getHeight();

		int W = lp2.width; 
		int H = lp2.height;
		
		int dx = x+(w-W)/2; 
		int dy = y+(h-H)/2;

		// Start scale that makes the hover first match the original tile, for example 1/2 for a
		// single cell growing to two.
		float sx = (float)lp.columnSpan/lp1.columnSpan;
		float sy = (float)lp.rowSpan/lp1.rowSpan;

		float px = 0.5f;
		float py = 0.5f;
		
		// When centring would push the hover off the left or top edge, it is aligned to the
		// parent's edge and scales from that side instead of the middle.
		if (dx < 0) { dx = x; px = 0f; }
		if (dy < 0) { dy = y; py = 0f; }
		
		int windowWidth = getActivity().getWindowWidth();
		if (dx+W > windowWidth) 
		{
			dx = x+(w-W);
			px = 1f;
		}

		if (m_type == 0)
		{
			// Climbs to the enclosing ScrollView and subtracts its scroll offset to get an
			// on-screen top; this loop expects such an ancestor to exist.
			while (!(parent instanceof ScrollView))
				parent = (ViewGroup)parent.getParent();
			int scrollY = parent.getScrollY();
			dy -= scrollY;
		}
		else
		{
			int windowHeight = getActivity().getWindowHeight();
			if (dy+H > windowHeight)
			{
				dy = y+(h-H);
				py = 1f;
			}
		}
			
		lp2.setMargins(dx, dy, 0, 0);

		Rect padding = new Rect();
		hover.getBackground().getPadding(padding);
		// Widens the frame by the background padding and shifts it back by the same amount, so the
		// content area stays on the computed rectangle.
		lp2.width += padding.left + padding.right;
		lp2.height += padding.top + padding.bottom;
		lp2.leftMargin -= padding.left;
		lp2.topMargin -= padding.top;
		
		AnimationSet anim = new AnimationSet(true);
        anim.addAnimation(new ScaleAnimation(sx, 1, sy, 1, Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF, py));
        anim.addAnimation(new AlphaAnimation(0, 1));
        // The enlarged tile fades and scales in only after the pointer has rested for HOVER_DELAY,
        // over HOVER_DURATION.
        anim.setStartOffset(HOVER_DELAY);
        anim.setDuration(HOVER_DURATION);
        
        startAnimation(hover, anim);
	}

	
	private void hideHover(final View hover)
	{
		Animation anim = getAnimation(hover);
		// Once playing, the same animation is reversed; if it already ended it is replayed at once
		// so the hover shrinks back.
		if (hasStarted(anim))
		{
	        anim.setInterpolator(new ReverseInterpolator(anim.getInterpolator()));
	        if (anim.hasEnded())
	        {
	        	anim.setStartOffset(0);
	        	startAnimation(hover, anim);
	        }
		}
		else
		{
			hover.clearAnimation();
		}	

		hover.setVisibility(View.GONE);
		recycleView(hover, null);
	}
	
	//=================================================================================================
	// populate view
	
	@Override
	protected void populateView(final View view, final Tag tag)
	{
		ImageView flag = (ImageView)view.findViewById(R.id.flag);
		flag.getLayoutParams().width = m_width/4;
		flag.getLayoutParams().height = m_height/4;
		flag.setVisibility(View.GONE);
		
		// The gallery icon is shown for gallery tags except id -1008 and RSS tags; the
		// international and RSS checks below can then replace the same image.
		if (tag.isGallery() && tag.id != -1008 && !tag.isRSS())
		{
			flag.setImageResource(R.drawable.gallery_icon);
			flag.setVisibility(View.VISIBLE);
		}
		
		if (tag.isInternational())
		{
			ImageViewUtils.setImageBitmap(flag, API.getTagIconUrl(tag));
			flag.setVisibility(View.VISIBLE);
		}
		
		if (tag.isRSS())
		{
			ImageViewUtils.setImageBitmap(flag, API.getProviderIconUrl(getContext(), 666, 40));
			flag.setVisibility(View.VISIBLE);
		}
		
		final ViewFlipper flipper = (ViewFlipper)view.findViewById(R.id.flipper);
		flipper.setFlipInterval(FLIPPER_DELAY);
		
		boolean animate = true;
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child = flipper.getChildAt(i);
			// Page i shows the i-th news item of the tag's flow, or none when the flow is shorter;
			// flipping needs every page to report that it can animate.
			animate &= populateView(view, child, i, tag, tag.flow.size() > i ? tag.flow.get(i) : null);			
		}

		if (animate)
		{
			if (!flipper.isFlipping())
			{
				flipper.setAnimateFirstView(false);
				flipper.setDisplayedChild(0);
				flipper.startFlipping();
			}
			else flipper.setDisplayedChild(flipper.getDisplayedChild());
		}
		else
		{
			flipper.stopFlipping();
			flipper.setAnimateFirstView(false);
			flipper.setDisplayedChild(0);
		}
			
		TextView counter = (TextView)view.findViewById(R.id.counter);
		counter.setTextSize(getTextSize(COUNTER_SIZE));
		counter.setText(NumberFormat.ellipsize(tag.newCount, 100));
		// Shown only when the activity enables counters, the count is positive and the tag id is
		// not -1006.
		counter.setVisibility(getActivity().hasCounters() && tag.newCount > 0 && tag.id != -1006 ? View.VISIBLE : View.GONE);
		
		if (view.getLayoutParams() instanceof GridView.LayoutParams)
		{
			// hover final view when user hover initial view
			ViewCompat.setOnHoverListener(view, new ViewCompat.OnHoverListener()
			{
				
				@Override
				public boolean onHover(View view, MotionEvent event)
				{		
					if (getActivity().isDestroyed())
						return false;
					
					final View hover = getActivity().findViewById(R.id.hover);
						
					// while the hover view is shown, only a new hover enter is accepted
					if (hover.getVisibility() == View.VISIBLE && event.getAction() != MotionEvent.ACTION_HOVER_ENTER)
						return false;
			
					switch (event.getAction())
					{
						case MotionEvent.ACTION_HOVER_ENTER:
							PointerIcon.setPointerIcon(10);
							showHoverForView(hover, view);

							// hover for final view when user hover initial view
							ViewCompat.setOnHoverListener(hover, new ViewCompat.OnHoverListener()
							{
								private boolean m_entered = false;
								
								@Override
								public boolean onHover(View hover, MotionEvent event)
								{
									if (getActivity().isDestroyed())
										return false;

									if (hover.getVisibility() != View.VISIBLE)
										return false;

									switch (event.getAction())
									{
										case MotionEvent.ACTION_HOVER_ENTER:
											PointerIcon.setPointerIcon(10);
											m_entered = true;
											break;
									}
									
									// The hover is hidden while the home task is animating.
									if (m_home != null && m_home.isAnimating())
										hover.setVisibility(View.GONE);
									
									if (!m_entered)
										return true;
									
									switch (event.getAction())
									{
										case MotionEvent.ACTION_HOVER_EXIT:
											PointerIcon.setPointerIcon(1);
											hideHover(hover);
											break;
									}
									
									return true;
								}
							});

							break;
																
						case MotionEvent.ACTION_HOVER_EXIT: 
							// Leaving the tile only resets the pointer; the hover stays until the
							// pointer leaves the hover view itself.
							PointerIcon.setPointerIcon(1);
							break;
					}
					
					return true;
				}
			
			});
		}
	}
	
	
	private boolean populateView(final View parent, View view, final int index, final Tag tag, final News news)
	{
		TextView name = (TextView)view.findViewById(R.id.name);
		name.setTextSize(getTextSize(NAME_SIZE));
		name.setText(tag.name);
		
		// single line/ellipse for single word names
		if (tag.name.indexOf(' ') == -1 && !isChinese())
		{
			name.setSingleLine(true);
		}
		else
		{
			name.setSingleLine(false);
			name.setMaxLines(3);
			name.setEllipsize(TextUtils.TruncateAt.END);
		}
			
		final View preview = view.findViewById(R.id.preview);
		preview.setVisibility(View.VISIBLE);
		
		GridView.LayoutParams lp = null; 
		if (parent.getLayoutParams() instanceof GridView.LayoutParams)
			lp = (GridView.LayoutParams)parent.getLayoutParams();
		
		// The news preview needs grid params, a span wider than one column and a news item.
		if (lp == null || lp.columnSpan <= 1 || news == null)
		{
			preview.setVisibility(View.GONE);
		}
		else
		{
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			// The icon size is computed in integer math before scaling: 12*16/12 = 16, or 14*16/12
			// = 18 on large screens.
			ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, (int)getTextSize(PROVIDER_SIZE*16/12)));

			TextView provider = (TextView)view.findViewById(R.id.provider);
			provider.setTextSize(getTextSize(PROVIDER_SIZE));
			provider.setText(news.provName);
			
			TextView date = (TextView)view.findViewById(R.id.date);
			date.setTextSize(getTextSize(PROVIDER_SIZE));
			date.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));
			
			View flag = parent.findViewById(R.id.flag);
			boolean hasFlag = flag.getVisibility() == View.VISIBLE;
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setTypeface(lp.rowSpan > 1 ? Typeface_CONDENSED_BOLD : Typeface_CONDENSED);
			title.setTextSize(getTextSize(lp.rowSpan > 1 ? TITLE_SIZE*1.5f : TITLE_SIZE));
			title.setText(news.title);
			// One line when a flag takes space on a non-tablet single-row tile, otherwise two
			// lines per row.
			title.setMaxLines(hasFlag && !isTablet() && lp.rowSpan == 1 ? 1 : 2*lp.rowSpan);
			
			if (parent.getId() != R.id.hover)
			{
				preview.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onItemClick(NORMAL, view, index, tag, news);
					}
				});
			}	
			
			// Example: 226+10+226 = 462 pixels times 15/100 gives a right margin of 69.
			int margin = (m_width+m_spacing+m_width)*15/100;
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)preview.getLayoutParams();
			mlp.rightMargin = margin;
		}
		
		int width = m_width;
		int height = m_height;
		
		boolean animate = false;
		if (lp != null)
		{
			width += (lp.columnSpan-1)*(m_spacing+width);
			height += (lp.rowSpan-1)*(m_spacing+height);
			
			// Only tiles spanning more than one cell both ways can flip between pages.
			animate = lp.columnSpan > 1 && lp.rowSpan > 1;
		}
		
		String url = null;
		Event event = API.getEvent(tag);
		if (event != null)
		{
			url = event.mediaUrl;
			if (url != null)
				animate = false; // avoid animation where event image was used
		}
			
		if (url == null && news != null && news.medias.size() > 0)
			url = news.medias.get(0).url;
		
		ImageView img = (ImageView)view.findViewById(R.id.img);
		// Beyond the first page, an image is loaded only when the page can animate; otherwise
		// extra pages are hidden and fall back to the default image.
		if (url != null && (index == 0 || animate) && IMAGES)
		{
			view.setVisibility(View.VISIBLE);
			
			url = API.getImageUrl(getContext(), url, width, height, 2);				
			ImageViewUtils.setImageBitmap(img, url, CACHE);
		}
		else
		{
			view.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
			
			ImageViewUtils.setImageResource(img, R.drawable.default_image);
			animate = false;
		}
		
		return animate;
	}
	
	@Override
	protected void recycleView(View view, Tag tag)
	{
		ViewFlipper flipper = (ViewFlipper)view.findViewById(R.id.flipper);
		
		int l = flipper.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child = flipper.getChildAt(i);
			// Every page's image is released and the flipper is reset to a stopped first page, the
			// same state the non-animating path in populateView sets.
			ImageViewUtils.setImageBitmap((ImageView)child.findViewById(R.id.img), null);			
		}

		flipper.stopFlipping();
		flipper.setAnimateFirstView(false);
		flipper.setDisplayedChild(0);
	}
}
