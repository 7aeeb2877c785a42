/*
 * Binds news items to list, grid, gallery and tiled-page cells, choosing layouts and sizes from
 * the numeric flow type passed to the constructor. The constructor sizes everything once: a text
 * scale from the window width, the column and row counts, the preview width and height, and, for
 * type 6, a seeded table of column and row spans per position. populateLayoutParams sizes each
 * cell, and populateView then fills its text, rating, image, section card, native-ad and
 * overflow-menu views. For type 6, when adverts are shown, one tile slot is kept free for the
 * static advert view from getStaticView, and span skips that slot.
 */
package com.solvarex.sportsrep.adapters;

import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.filters.BlackAndWhiteColorFilter;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.CardView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.Workspace;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.ShareActivity;
import com.solvarex.sportsrep.advert.NativeAds;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.solvarex.sportsrep.tasks.FlowTask;
import com.samsung.spensdk.tools.HoverPopupWindow;

import java.util.ArrayList;
import java.util.Random;

/**
 * Reads its item layouts from the type-specific resources chosen by the two static helpers below,
 * plus the two edito layouts used by list type 0.
 */
public class FlowListAdapter extends FlowAdapter {

	/**
	 * Length in milliseconds of the slide-in animation for list rows that appear for the first
	 * time.
	 */
	private static final int ANIM_DURATION = 400;

	/**
	 * Image placements for type 6 tiles, read by getImageAlign and applied by setImageAlign; each
	 * is a distinct bit value.
	 */
	private static final int NONE = 0;
	private static final int TOP = 1;
	private static final int LEFT = 2;
	private static final int FLOAT = 4;
	private static final int FULL = 8;

	/**
	 * Applied to the preview image of items the user has already read.
	 */
	private static final ColorFilter READ_FILTER = new BlackAndWhiteColorFilter();

	/**
	 * Span tables hold flattened (columnSpan, rowSpan) pairs, one pair per tile. The FIRST tables
	 * describe the opening page, and the _5 and _6 tables hold alternative later pages of five or
	 * six tiles.
	 */
	private static final int[][] LANDSCAPE_FIRST = {
			{ 5, 12, 3, 12, 4, 6, 4, 6 } };

	private static final int[][] LANDSCAPE_5 = {
			{ 4, 6, 4, 6, 4, 6, 6, 6, 6, 6 },
			{ 6, 6, 6, 6, 4, 6, 4, 6, 4, 6 } };

	private static final int[][] LANDSCAPE_6 = {
			{ 6, 6, 6, 6, 3, 6, 3, 6, 3, 6, 3, 6 },
			{ 6, 6, 3, 6, 3, 6, 6, 6, 3, 6, 3, 6 },
			{ 6, 6, 3, 6, 3, 6, 3, 6, 6, 6, 3, 6 },
			{ 6, 6, 3, 6, 3, 6, 3, 6, 3, 6, 6, 6 },
			{ 3, 6, 6, 6, 3, 6, 6, 6, 3, 6, 3, 6 },
			{ 3, 6, 6, 6, 3, 6, 3, 6, 6, 6, 3, 6 },
			{ 3, 6, 6, 6, 3, 6, 3, 6, 3, 6, 6, 6 },
			{ 3, 6, 3, 6, 6, 6, 6, 6, 3, 6, 3, 6 },
			{ 3, 6, 3, 6, 6, 6, 3, 6, 6, 6, 3, 6 },
			{ 3, 6, 3, 6, 6, 6, 3, 6, 3, 6, 6, 6 },
			{ 3, 6, 3, 6, 3, 6, 3, 6, 6, 6, 6, 6 } };

	// the value 3 lets the image orientation choose between TOP and LEFT
	private static final int[][] LANDSCAPE_ALIGN = { { 5, 12, TOP },
			{ 3, 12, TOP }, { 4, 6, 3 }, { 6, 6, LEFT }, { 3, 6, TOP } };

	private static final int[][] PORTRAIT_FIRST = { { 12, 5, 6, 7, 6, 4, 6, 3 } };

	private static final int[][] PORTRAIT_5 = {
			{ 4, 6, 4, 6, 4, 6, 6, 6, 6, 6 }, { 6, 6, 6, 6, 4, 6, 4, 6, 4, 6 },
			{ 6, 6, 6, 4, 6, 4, 6, 6, 6, 4 }, { 6, 4, 6, 6, 6, 4, 6, 6, 6, 4 } };

	private static final int[][] PORTRAIT_6 = {
			{ 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4 },
			{ 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6 } };

	private static final int[][] PORTRAIT_ALIGN = { { 12, 5, TOP },
			{ 6, 7, TOP }, { 6, 4, 3 }, { 6, 3, 3 }, { 6, 6, TOP },
			{ 4, 6, TOP } };

	/**
	 * Indexed by computeSpans: 0 and 1 are the landscape page sets, 2 and 3 the portrait ones.
	 */
	private static final int[][][] LAYOUTS = { LANDSCAPE_5, LANDSCAPE_6,
			PORTRAIT_5, PORTRAIT_6 };

	/**
	 * Text scale factor, never below 1, applied to title and description sizes.
	 */
	private float m_scale;
	/**
	 * Float.MAX_VALUE marks that the line spacing extra has not been computed yet.
	 */
	private float m_extra = Float.MAX_VALUE;

	private float m_density;

	/**
	 * Preview size of one cell, or of one span unit for type 6; a height of -1 means match parent.
	 */
	private int m_width;
	private int m_height;
	private int m_numColumns;
	private int m_numRows;
	private int m_spacing;

	private int m_padding;
	private int m_margin;

	/**
	 * Edito sizes are only set for type 0, as side effects of computePreviewWidth and
	 * computePreviewHeight.
	 */
	private int m_editoWidth;
	private int m_editoHeight;

	private int m_edito2Width;
	private int m_edito2Height;

	private int m_type;
	private Tag m_tag;

	/**
	 * Highest list position already shown; rows beyond it slide in, and each slide-in raises it.
	 */
	private int m_maxPos = 0;

	/**
	 * Per-position column and row spans for type 6, filled by computeSpans and read through span.
	 */
	private int[] HSPANS, VSPANS;

	public FlowListAdapter(BaseActivity activity, FlowTask flow, int type) {
		super(activity, new int[] { R_layout_flow_more(type),
				R_layout_flow_item(type), R.layout.flow_edito_item,
				R.layout.flow_list_edito }, flow, type);

		m_tag = flow.getTag();

		m_type = type;

		m_margin = getResources().getDimensionPixelSize(
				R.dimen.list_item_margin);
		m_padding = getResources().getDimensionPixelSize(
				R.dimen.list_item_padding);
		m_spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_size);

		m_density = getResources().getDisplayMetrics().density;

		// Example: landscape at density 2 with a 3200 px window gives 3200 / 2560 = 1.25; a 1600
		// px window gives 0.625, which is raised to 1.
		int width = this.getActivity().getWindowWidth();
		int upscale = isLandscape() ? dip(1280) : dip(800);
		m_scale = width / (float) upscale;
		m_scale = Math.max(m_scale, 1.0f);

		// Column and row counts must be set before the preview size, because the grid, tiled and
		// gallery cases divide by them.
		m_numColumns = computeNumColumns();
		m_numRows = computeNumRows();

		// Width must be computed before height, since the type 0 height case reads m_editoWidth,
		// which the width case sets.
		m_width = computePreviewWidth();
		m_height = computePreviewHeight();

		if (m_type == 0 && !isTablet())
			setFilter(m_tag.id == -1015);

		// The tag id seeds the random layout choice, so one tag always gets the same page
		// sequence.
		if (m_type == 6)
			computeSpans(10, m_tag.id);
	}

	/**
	 * Returns 0 for any type without a case.
	 */
	private static int R_layout_flow_item(int type) {
		switch (type) {
		case 0:
			return R.layout.flow_list_item;
		case 2:
			return R.layout.flow_grid_item;
		case 6:
			return R.layout.flow_mag_item;
		case 4:
			return R.layout.flow_gallery_item;
		case 5:
			return R.layout.flow_gallery_item;
		case 3:
			return R.layout.flow_grid_item;
		}
		return 0;
	}

	private static int R_layout_flow_more(int type) {
		switch (type) {
		case 0:
			return R.layout.flow_list_more;
		case 2:
			return R.layout.flow_grid_more;
		case 6:
			return R.layout.flow_mag_more;
		case 4:
			return R.layout.flow_gallery_more;
		case 5:
			return R.layout.flow_gallery_more;
		case 3:
			return R.layout.flow_gallery_more;
		}
		return 0;
	}

	/**
	 * Converts density-independent units to pixels by truncation, e.g. 165 at density 3 gives 495.
	 */
	private int dip(int dimension) {
		return (int) (dimension * m_density);
	}

	private int computeNumColumns() {

		switch (m_type) {
		case 0:
			return 0;
		case 2:
			return getResources().getInteger(R.integer.grid_columns);
		case 6:
			return getResources().getInteger(R.integer.mag_columns);
		case 4:
			return 0;
		case 5:
			return getResources().getInteger(R.integer.videos_columns);
		case 3:
			return getResources().getInteger(R.integer.grid_columns);
		}
		return 0;
	}

	private int computeNumRows() {
		switch (m_type) {
		case 0:
			return 0;
		case 2:
			return getResources().getInteger(R.integer.grid_rows);
		case 6:
			return getResources().getInteger(R.integer.mag_rows);
		case 4:
			return 0;
		case 5:
			return getResources().getInteger(R.integer.videos_rows);
		case 3:
			return getResources().getInteger(R.integer.grid_rows);
		}
		return 0;
	}

	/**
	 * Example for type 2: a 1080 px window, 3 columns and 12 px spacing give (1080 - 48) / 3 = 344
	 * px; the height case returns the same value, so grid cells are square. Types 5 and 3 derive
	 * the width from the height instead.
	 */
	private int computePreviewWidth() {
		int windowWidth = this.getActivity().getWindowWidth();
		int width;
		switch (m_type) {
		case 0:
			width = getResources()
					.getDimensionPixelSize(R.dimen.flow_list_preview_width);
			m_editoWidth = windowWidth;
			m_edito2Width = windowWidth;
			break;
		case 2:
			width = (windowWidth - ((m_numColumns + 1) * m_spacing)) / m_numColumns;
			break;
		case 6:
			width = windowWidth / m_numColumns;
			break;
		case 4:
			width = windowWidth * 2 / 3;
			break;
		case 5:
			width = computePreviewHeight() * 3 / 2;
			break;
		case 3:
			width = computePreviewHeight();
			break;
		default:
			width = 0;
			break;
		}
		return width;
	}

	private int computePreviewHeight() {
		int windowHeight = this.getActivity().getWindowHeight();
		int height;
		switch (m_type) {
		case 0:
			int actionBarHeight = this.getActivity().getActionBarHeight();
			height = getResources()
					.getDimensionPixelSize(R.dimen.flow_list_preview_height);


			// Example with a 1080 x 1800 window, a 168 px action bar, density 3 and a 24 px
			// margin: min(720, 984) = 720, max(720, 495) = 720, plus 24 gives 744.
			m_editoHeight = Math.max(Math.min(m_editoWidth * 2 / 3, (windowHeight + actionBarHeight) * 50 / 100), dip(165)) + m_margin;
			m_edito2Height = Math.max(windowHeight*45/100, dip(240));
			// Counts the rows that fit in the window, each being the preview height plus padding
			// and margin on both sides. Rows up to this index are on screen at start and are not
			// animated.
			m_maxPos = windowHeight / (m_margin + m_padding + height + m_padding + m_margin);
			if (!isTablet())
				m_maxPos--;
			break;
		case 2:
			height = computePreviewWidth();
			break;
		case 6:
			// For type 6 this is one row unit; tile heights are multiples of it set by the row
			// span.
			height = windowHeight / m_numRows;
			break;
		case 4:
			// -1 tells populateLayoutParams to use MATCH_PARENT for gallery type 4.
			height = -1;
			break;
		case 5:
			height = (windowHeight - ((m_numRows + 1) * m_spacing)) / m_numRows;
			break;
		case 3:
			height = (windowHeight - ((m_numRows + 1) * m_spacing)) / m_numRows;
			break;
		default:
			height = 0;
			break;
		}
		return height;
	}

	public int getNumColumns() {
		return m_numColumns;
	}

	public int getNumRows() {
		return m_numRows;
	}

	public int getPreviewWidth() {
		return m_width;
	}

	public int getPreviewHeight() {
		return m_height;
	}

	public int getSpacing() {
		return m_spacing;
	}

	@Override
	public void notifyDataSetChanged() {
		// In the tiled mode with adverts, the static advert view is only visible while the adapter
		// has items.
		if (m_type == 6 && !isPremium()) {
			Workspace workspace = (Workspace) getActivity().findViewById(R.id.workspace);
			workspace.getStaticView().setVisibility(
					(getCount() != 0) ? View.VISIBLE : View.INVISIBLE);
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Returns null when the item has no edito type, which leaves the edito label empty and hidden.
	 */
	private String getEditoLabel(News item) {
		return item.editoType != 0 ? API.getEditoLabel(getContext(),
				item.editoType) : null;
	}

	private String getSurveyLabel(News item) {
		switch (item.type) {
		case 2:
			return getString(R.string.edito_survey).toUpperCase();
		case 3:
			return item.title;
		default:
			return null;
		}
	}

	/**
	 * Prefers the item's section. Otherwise it takes the favourite tag with the lowest count, e.g.
	 * favourites with counts 40 and 12 give the one with 12, and ties keep the earlier tag. With
	 * no favourites it falls back to the first tag, and it returns null only when there is no
	 * section and the tag list is empty.
	 */
	private Tag getMasterTag(News item) {
		Tag tag = null;
		if (item.section != null) {
			tag = item.section;
		} else {
			for (Tag t : item.tags)
				if (getActivity().isFavorite(t))
					if (tag == null || t.count < tag.count)
						tag = t;
			if (tag == null && item.tags.size() > 0)
				tag = item.tags.get(0);
		}
		return tag;
	}

	/**
	 * The first call measures two lines of the given title font and splits the space left over in
	 * m_height minus dip(36) into two equal gaps. That value is then cached for every later row.
	 */
	private float getLineSpacingExtra(TextView view) {
		if (m_extra == Float.MAX_VALUE) {
			Paint paint = new Paint();
			paint.setTypeface(view.getTypeface());
			paint.setTextSize(view.getTextSize());
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			int h = (-fm.top) + ((-fm.ascent + fm.descent) * 2) + fm.bottom;
			int dh = m_height - dip(36) - h;
			m_extra = dh / (float) 2;
		}
		return m_extra;
	}

	private int primary_text(boolean multiple) {
		return ResourcesUtils.getColorStateList(getContext(),
				android.R.attr.textColorPrimary).getDefaultColor();
	}

	/**
	 * White for enabled text; disabled text gets a darker grey on the black theme and a lighter
	 * grey otherwise.
	 */
	private int primary_text_inverse(boolean enabled) {
		return enabled ? 0xFFFFFFFF : isBlack() ? 0xFF808080 : 0xFFC0C0C0;
	}

	private int edito_background(boolean sponsored) {
		return getResources()
				.getColor(!sponsored ? R.color.edito_background : R.color.sponsored_background);
	}

	private int edito_text(boolean sponsored) {
		return getResources().getColor(!sponsored ? R.color.edito_text : R.color.sponsored_text);
	}

	private int results(boolean multiple) {
		return getResources().getColor(!multiple ? R.color.results : R.color.results_inverse);
	}

	private int mood_text(boolean multiple) {
		return getResources().getColor(!multiple ? R.color.mood_text : R.color.mood_text_inverse);
	}

	/**
	 * List type 0 rows fill the width. Edito rows get the fixed edito height, and second-edito
	 * rows with media get theirs, plus the action bar height at position 0. Type 6 takes its spans
	 * from the tables, and the other types use the preview size.
	 */
	@Override
	protected void populateLayoutParams(int type, ViewGroup.LayoutParams layoutParams,
			int position, News item) {
		if (m_type == 0) {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Offset matching the top padding that populateView adds to the first non-edito row.
			int mTop = type == 2 ? 0 : position == 0 ? getActivity()
					.getActionBarHeight() : 0;
			layoutParams.height = type == 2 ? m_editoHeight
					: type == 3 && item.medias.size() > 0 ? m_edito2Height + mTop : ViewGroup.LayoutParams.WRAP_CONTENT;

		} else if (m_type == 6) {
			Workspace.LayoutParams lp = (Workspace.LayoutParams) layoutParams;
			// -1 leaves placement to the workspace; only the static advert view gets a fixed
			// position.
			lp.position = -1;
			lp.columnSpan = span(HSPANS, position);
			lp.rowSpan = span(VSPANS, position);
		} else {
			layoutParams.width = m_width;
			layoutParams.height = m_height != -1 ? m_height : ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * Items without media get NONE, and overlay items get FULL. Otherwise the tile's span pair is
	 * looked up in the orientation's table. Each table row holds one choice, so the index is
	 * always 2. The choice 3 defers to the first media, e.g. an 800 x 600 image gives TOP and a
	 * 600 x 800 image gives LEFT. A span pair missing from the table throws.
	 */
	private int getImageAlign(Workspace.LayoutParams lp, News item) {
		if (item.medias.size() == 0)
			return NONE;
		if (getImageOverlay(item))
			return FULL;
		int[][] ALIGN = isLandscape() ? LANDSCAPE_ALIGN : PORTRAIT_ALIGN;
		for (int i = 0; i < ALIGN.length; i++) {
			if (lp.columnSpan == ALIGN[i][0] && lp.rowSpan == ALIGN[i][1]) {
				int align = ALIGN[i][2 + Math.abs(item.id)
						% (ALIGN[i].length - 2)];
				if (align != 3)
					return align;
				Media media = item.medias.get(0);
				return media.width > media.height ? TOP : LEFT;
			}
		}
		throw new RuntimeException("Implementation error");
	}

	/**
	 * True when the item has media and either has a section, an edito type or a type other than 1,
	 * or a plain-text description shorter than 100 characters. Such tiles draw the title over a
	 * full-size image.
	 */
	private boolean getImageOverlay(News item) {
		return item.medias.size() != 0
				&& (item.section != null
						|| item.editoType != 0
						|| item.type != 1 || Html.stripHtmlDirty(
						item.desc).length() < 100);
	}

	/**
	 * Relies on the tile's RelativeLayout holding preview, edito, title and desc as children 0 to
	 * 3 in that order. Every rule is cleared first so a recycled tile keeps nothing from its
	 * previous placement.
	 */
	private void setImageAlign(View layout, int align, int width, int height,
			int position, News item) {
		RelativeLayout rlayout = (RelativeLayout) layout
				.findViewById(R.id.layout);
		View preview = rlayout.getChildAt(0);
		View edito = rlayout.getChildAt(1);
		View title = rlayout.getChildAt(2);
		View desc = rlayout.getChildAt(3);

		RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		RelativeLayout.LayoutParams lpEdito = (RelativeLayout.LayoutParams) edito.getLayoutParams();
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) title.getLayoutParams();
		RelativeLayout.LayoutParams lpDesc = (RelativeLayout.LayoutParams) desc.getLayoutParams();

		reset(lpPreview);
		reset(lpEdito);
		reset(lpTitle);
		reset(lpDesc);
		switch (align) {
		case NONE:
			lpPreview.width = 0;
			lpPreview.height = 0;
			lpEdito.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lpEdito.setMargins(m_padding, 0, m_padding, m_padding);
			lpTitle.addRule(RelativeLayout.BELOW, R.id.edito);
			lpTitle.setMargins(m_padding, 0, m_padding, m_padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(m_padding, 0, m_padding, 0);
			break;
		case TOP:
			lpPreview.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.height = height;
			lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpEdito.setMargins(0, 0, m_padding, m_padding);
			lpTitle.addRule(RelativeLayout.BELOW, R.id.preview);
			lpTitle.setMargins(m_padding, m_padding, m_padding, m_padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(m_padding, 0, m_padding, 0);
			break;
		case LEFT:
			lpPreview.width = width;
			lpPreview.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.setMargins(m_padding, 0, 0, 0);
			lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpEdito.setMargins(0, 0, m_padding, m_padding);
			lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
			lpTitle.setMargins(m_padding, 0, m_padding, m_padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(m_padding, 0, m_padding, 0);
			break;
		case FLOAT:
			lpPreview.width = width;
			lpPreview.height = height;
			lpPreview.setMargins(m_padding, 0, 0, 0);
			lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpEdito.setMargins(0, 0, m_padding, m_padding);
			lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
			lpTitle.setMargins(m_padding, 0, m_padding, 0);
			lpTitle.height = height;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.preview);
			lpDesc.setMargins(m_padding, m_padding, m_padding, 0);
			break;
		case FULL:
			lpPreview.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lpEdito.addRule(RelativeLayout.ABOVE, R.id.title);
			lpEdito.setMargins(0, 0, m_padding, 0);
			lpTitle.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.preview);
			lpDesc.setMargins(0, 0, 0, 0);
			break;
		}
		// Position 0 gets a larger title, 1.8 instead of 1.4 times the scaled font size. FULL
		// tiles also get a gradient backing and inverse text colour so the title reads over the
		// image.
		TextView title_ = (TextView) title.findViewById(R.id.title);
		float fs = this.getActivity().getFontSize() * m_scale;
		if (align == FULL) {
			title.setBackgroundResource(R.drawable.gradient);
			title.setPadding(m_padding, m_padding,
					m_padding, m_padding);
			title_.setTextSize(position == 0 ? 1.8f * fs : 1.4f * fs);
			title_.setTextColor(primary_text_inverse(title_.isEnabled()));
		} else {
			title.setBackgroundDrawable(null);
			title.setPadding(0, 0, 0, 0);
			title_.setTextSize(position == 0 ? 1.8f * fs : 1.4f * fs);
			title_.setTextColor(ResourcesUtils.getColorStateList(
					getContext(), android.R.attr.textColorPrimary));
		}
	}

	/**
	 * Sets every rule slot back to 0 and zeroes the margins, so addRule calls start from an empty
	 * state.
	 */
	private void reset(RelativeLayout.LayoutParams lp) {
		for (int i = 0, n = lp.getRules().length; i < n; i++)
			lp.addRule(i, 0);
		lp.setMargins(0, 0, 0, 0);
	}

	/**
	 * Fills one cell. Every lookup is null-checked because the item layouts of the different types
	 * hold different subsets of these views. Read items get disabled text and the read filter,
	 * except under tag -1002 and for native ads.
	 */
	@Override
	protected void populateView(View view, int position, News item) {
		int type = getItemViewType(position);

		boolean isEdito = m_type == 0 && type == 2;
		boolean isEdito2 = m_type == 0 && type == 3;

		boolean isGallery = (m_type == 4 || m_type == 5);
		boolean multiple = isBlack() || isEdito || isGallery;

		boolean isRead = getActivity().isReadNews(item) && m_tag.id != -1002 && !item.isNativeAd();
		if (m_type == 0) {
			int mTop = 0;
			// The first non-edito list row is pushed down by the action bar height.
			if(!isEdito && position == 0)
				mTop += getActivity().getActionBarHeight();
			view.setPadding(view.getPaddingLeft(), mTop, view.getPaddingRight(),
					view.getPaddingBottom());
		}
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (icon != null)
			ImageViewUtils.setImageBitmap(icon,
					API.getProviderIconUrl(getContext(), item, 16));

		TextView provider = (TextView) view.findViewById(R.id.provider);
		if (provider != null)
			provider.setText(item.provName);
		if (provider != null)
			provider.setEnabled(!isRead);

		TextView date = (TextView) view.findViewById(R.id.date);
		if (date != null)
			date.setText(DateUtils.getRelativeTimeSpanString(getContext(),
					item.pubDate, API.currentTimeMillis()));
		if (date != null)
			date.setEnabled(!isRead);
		if (date != null)
			date.setVisibility(item.type != 3 ? View.VISIBLE
					: View.GONE);

		TextView edito = (TextView) view.findViewById(R.id.edito);
		if (edito != null)
			edito.setBackgroundColor(edito_background(item.isSponsored()));
		if (edito != null)
			edito.setTextColor(edito_text(item.isSponsored()));
		if (edito != null)
			edito.setText((item.type == 1 || m_type == 0) ? getEditoLabel(item)
					: getSurveyLabel(item));
		// TextView stores null text as empty, so a null label from either helper hides the view.
		if (edito != null)
			edito.setVisibility(edito.getText().length() > 0 ? View.VISIBLE
					: View.GONE);

		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null)
			title.setText((m_type == 6 && item.type == 3) ? item.desc
					: item.title);
		if (title != null)
			title.setEnabled(!isRead);
		// Only regular rows of list type 0 get the computed line spacing.
		if (m_type == 0 && type == 1)
			title.setLineSpacing(getLineSpacingExtra(title), 1f);

		TextView desc = (TextView) view.findViewById(R.id.desc);
		if (desc != null)
			desc.setTextSize(this.getActivity().getFontSize() * m_scale);
		if (desc != null)
			desc.setText(StringUtils.ellipsize(Html.stripHtml(item.desc), 500));
		if (desc != null)
			desc.setEnabled(!isRead);

		// Rate type 1 shows the most chosen mood and either its share or the total count. Example:
		// that mood has 30 of 120 ratings, so 25% is shown when sorting by rate and "120"
		// otherwise. mood is 1-based, so rates[mood - 1] is its count.
		if (item.rateType == 1) {
			int mood = item.maxRate();

			ImageView mEvent = (ImageView) view
					.findViewById(R.id.mood);
			if (mEvent != null)
				mEvent.setImageBitmap(mood > 0 ? API.getMood(getContext(),
						mood).icon : null);
			if (mEvent != null)
				mEvent.setVisibility(mood > 0 ? View.VISIBLE : View.GONE);

			int rate = mood > 0 ? item.rates[mood - 1] : 0;
			int percentage = item.ratings > 0 ? Math.round(100.0f * rate
					/ item.ratings) : 0;

			TextView ratings = (TextView) view.findViewById(R.id.ratings);
			if (ratings != null)
				ratings.setTextColor(mood_text(multiple));
			if (ratings != null)
				ratings.setText(item.ratings > 0 ? getComparator() instanceof News.ORDER_BY_RATE ? percentage + "%"
								: NumberFormat.format(item.ratings)
						: null);
			if (ratings != null)
				ratings.setVisibility(item.ratings > 0 ? View.VISIBLE : View.GONE);

			TextView result = (TextView) view.findViewById(R.id.result);
			if (result != null)
				result.setVisibility(View.GONE);

			RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
			if (stars != null)
				stars.setVisibility(View.GONE);

			TextView ratings2 = (TextView) view.findViewById(R.id.ratings2);
			if (ratings2 != null)
				ratings2.setVisibility(View.GONE);
		} else {
			ImageView mood = (ImageView) view.findViewById(R.id.mood);
			if (mood != null)
				mood.setVisibility(View.GONE);

			TextView ratings = (TextView) view.findViewById(R.id.ratings);
			if (ratings != null)
				ratings.setVisibility(View.GONE);

			// Rate type 3 shows the share of positive ratings as large coloured HTML inserted at
			// %s in the survey result string. Type 4 shows the average as stars, and any other
			// type shows neither.
			if (item.rateType == 3) {
				int percentage = item.ratings > 0 ? Math.round(100.0f
						* item.positiveRates() / item.ratings) : 0;

				String text = "<big><big><big><font color=\"" + Html.getColor(results(multiple)) +
						"\">" + percentage + "%</font></big></big></big>";

				TextView result = (TextView) view.findViewById(R.id.result);
				if (result != null)
					result.setTextColor(mood_text(multiple));
				if (result != null)
					result.setText(Html.fromHtml(getString(R.string.survey_result_list).replace("%s", text) + ","));
				if (result != null)
					result.setVisibility(View.VISIBLE);

				RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
				if (stars != null)
					stars.setVisibility(View.GONE);
			} else if (item.rateType == 4) {
				TextView result = (TextView) view.findViewById(R.id.result);
				if (result != null)
					result.setVisibility(View.GONE);
				RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
				if (stars != null)
					stars.setRating(item.averageRate());
				if (stars != null)
					stars.setVisibility(View.VISIBLE);
			} else {
				TextView result = (TextView) view.findViewById(R.id.result);
				if (result != null)
					result.setVisibility(View.GONE);
				RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
				if (stars != null)
					stars.setVisibility(View.GONE);
			}

			TextView ratings2 = (TextView) view.findViewById(R.id.ratings2);
			if (ratings2 != null)
				ratings2.setTextColor(mood_text(multiple));
			if (ratings2 != null)
				ratings2.setText(getResources().getQuantityString(
						R.plurals.results, item.ratings,
						NumberFormat.format(item.ratings)));
			if (ratings2 != null)
				ratings2.setVisibility(item.ratings > 0 ? View.VISIBLE : View.GONE);
		}

		TextView comments = (TextView) view.findViewById(R.id.comments);
		if (comments != null)
			TextViewUtils.setColorFilter(comments, 0, primary_text(multiple));
		if (comments != null)
			comments.setTextColor(mood_text(multiple));
		if (comments != null)
			comments.setText(NumberFormat.format(item.comments));
		if (comments != null)
			comments.setVisibility(item.comments > 0 ? View.VISIBLE : View.GONE);

		TextView gallery = (TextView) view.findViewById(R.id.gallery_);
		if (gallery != null)
			TextViewUtils.setColorFilter(gallery, 0, primary_text(multiple));
		if (gallery != null)
			gallery.setTextColor(mood_text(multiple));
		if (gallery != null)
			gallery.setText(NumberFormat.format(item.medias.size()));
		if (gallery != null)
			gallery.setVisibility(item.medias.size() > 1 ? View.VISIBLE : View.GONE);

		// The tag label appears only for aggregate tags, type 1 items and an unfiltered list.
		Tag tag = m_tag.isAggregate() && item.type == 1 && !isFiltered() ? getMasterTag(item) : null;
		TextView tag_ = (TextView) view.findViewById(R.id.tag);
		if (tag_ != null)
			TextViewUtils.setColorFilter(tag_, 0, primary_text(multiple));
		if (tag_ != null)
			tag_.setTextColor(mood_text(multiple));
		if (tag_ != null)
			tag_.setText(tag != null ? tag.name : null);
		if (tag_ != null)
			tag_.setVisibility(tag != null ? View.VISIBLE : View.GONE);

		if (TagNav.isEnabled(this.getContext())
				&& TagNav.isTrained(this.getContext())) {
			// The level grows with the log of the score. Example: a score of 1 gives level 10000,
			// and 0.175 gives 1 - 0.757 = 0.243, or level 2430. Lower scores are hidden.
			double score = TagNav.getScore(this.getContext(), item);
			double value = 1 + Math.log10(score);
			ImageView interest = (ImageView) view.findViewById(R.id.interest);
			if (interest != null)
				interest.setImageLevel((int) (10000 * value));
			if (interest != null)
				interest.setVisibility(score >= 0.175 ? View.VISIBLE : View.GONE);
		} else {
			ImageView interest = (ImageView) view.findViewById(R.id.interest);
			if (interest != null)
				interest.setVisibility(View.GONE);
		}

		View preview = view.findViewById(R.id.preview);
		ImageView img = (ImageView) preview.findViewById(R.id.img);

		// Edito rows use the full edito size minus the margin and inverse title colour;
		// second-edito rows shrink by two margins on each side.
		int width = m_width;
		int height = m_height;
		if (isEdito) {
			width = m_editoWidth;
			height = m_editoHeight - m_margin;
			title.setTextColor(primary_text_inverse(title.isEnabled()));
		}
		if (isEdito2) {
			width = m_edito2Width - m_margin * 2;
			height = m_edito2Height - m_margin * 2;
		}

		// Tile size is unit size times span, minus margins, the footer line and dip(24); the image
		// then takes half of the axis it shares. Example: 120 x 80 units, span 6 x 6, 8 px margin
		// and padding, density 2: 704 x 368, and LEFT halves this to 352 x 368.
		if (m_type == 6) {
			Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
			float hspan = lp.columnSpan;
			float vspan = lp.rowSpan;

			float width_ = width * hspan - m_margin * 2;
			float height_ = height * vspan - m_margin * 2;
			height_ -= m_padding + dip(16) + m_padding;
			height_ -= dip(24);
			int align = getImageAlign(lp, item);

			switch (align) {
			case LEFT:
				width_ *= 0.5f;
				break;
			case TOP:
				height_ *= 0.5f;
				break;
			case FLOAT:
				width_ *= 0.5f;
				height_ *= 0.5f;
				break;
			}
			width = (int) width_;
			height = (int) height_;
			setImageAlign(view, align, width, height, position, item);
		}

		if (item.medias.size() > 0 && IMAGES) {

			preview.setVisibility(View.VISIBLE);
			// Mode 2 is requested only when both sizes are known; gallery type 4 has height -1 and
			// gets 0.
			String url = API.getImageUrl(getContext(),
					item.medias.get(0).url, width, height,
					width != -1 && height != -1 ? 2 : 0);
			ImageViewUtils.setImageBitmap(img, url, CACHE);

			img.setColorFilter(isRead ? READ_FILTER : null);

		} else if (m_type == 0) {
			boolean hasImage = item.medias.size() > 0 || type == 1 || type == 2;
			preview.setVisibility(hasImage ? View.VISIBLE : View.GONE);

			ImageViewUtils.setImageResource(img, type == 1 ? R.drawable.default_image
							: R.drawable.default_image_big);

			img.setColorFilter(null);
		} else if (m_type == 6) {
			preview.setVisibility(item.medias.size() > 0 ? View.VISIBLE : View.GONE);

			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);

			img.setColorFilter(null);
		} else

		{
			preview.setVisibility(View.VISIBLE);

			ImageViewUtils.setImageResource(img, m_type == 2
							|| m_type == 3 ? R.drawable.default_image
							: R.drawable.default_image_big);

			img.setColorFilter(null);
		}

		// In a filtered list, rows of one section are drawn as one card. Only the first row gets
		// the header and rounded top corners, and only the last gets the footer and rounded bottom
		// corners. Each item must have a non-null section, since equals is called on it.
		if (m_type == 0 && isFiltered())
		{
			News prevItem = position > 0 ? getItem(position - 1) : null;
			News nextItem = position < getCount() - 1 ? getItem(position + 1) : null;

			boolean start = !(prevItem != null && item.section.equals(prevItem.section));
			boolean end = !(nextItem != null && item.section.equals(nextItem.section));

			final Tag finalTag = item.section;

			TextView section = (TextView) view.findViewById(R.id.section);
			section.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
			section.setText((item.section.name));
			section.setVisibility(start ? View.VISIBLE : View.GONE);

			// More is decided on the full item list, hidden items included. A next item of the
			// same section with a different visible flag means some rows are hidden, so the footer
			// offers "show more" instead of "show all".
			int index = getAllItems().indexOf(item);
			News nextItem2 = index < getAllItems().size() - 1 ? getAllItems().get(index + 1) : null;

			boolean more = nextItem2 != null && item.section.equals(nextItem2.section) && item.visible != nextItem2.visible;
			TextView section2 = (TextView) view.findViewById(R.id.more);
			section2.setText(getString(more ? R.string.show_more : R.string.show_all));
			section2.setVisibility(end ? View.VISIBLE : View.GONE);

			final int radius = getResources().getDimensionPixelSize(R.dimen.card_radius);
			final int padding = m_margin;

			CardView header = ((CardView) view.findViewById(R.id.header));
			header.setDuplicateParentStateEnabled(false);
			header.setRadius(radius, radius, 0, 0);
			header.setVisibility(View.VISIBLE);
			header.setOnClickListener(start ? new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(FlowActivity.class, finalTag);
				}

			} : null);

			CardView footer = ((CardView) view.findViewById(R.id.footer));
			footer.setDuplicateParentStateEnabled(false);
			footer.setRadius(0, 0, radius, radius);
			footer.setVisibility(end ? View.VISIBLE : View.GONE);
			final boolean finalMore = more;
			footer.setOnClickListener(end ? new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (finalMore) {
						Stats.onOpenSection(m_tag, finalTag);

						// Reveals every item of the section, then rebinds the list; without more,
						// the footer opens the section itself.
						for (News item : getAllItems())
							if (item.section.equals(finalTag))
								item.visible = true;
						notifyDataSetChanged();
					} else {
						getActivity().startActivity(FlowActivity.class, finalTag);
					}
				}

			} : null);

			CardView card = (CardView) header.getParent();
			card.setRadius(start ? radius : 0, start ? radius : 0, end ? radius : 0, end ? radius : 0);
			card.setPadding(padding, start ? padding : 0, padding, end ? padding : 0);
		}

		if (m_type != 4 && m_type != 5) {
			View play = view.findViewById(R.id.play);
			if (play != null)
				play.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
		}
		if(m_type == 0 && isTablet())
		{
			View indicator = view.findViewById(R.id.indicator);
			indicator.setVisibility(position == getSelectedItemPosition() ? View.VISIBLE : View.INVISIBLE);
		}
        // A hover popup with the description, or the title when the description is empty, is built
        // only when the view's tag is not this item.
        if(m_type == 0 && !isTablet() && view.getTag() != item)
		{
			HoverPopupWindow hover = new HoverPopupWindow(view);
			hover.setContentText(Html.stripHtml(item.desc.length() > 0 ? item.desc : item.title));
			hover.setPopupGravity(20561);
			hover.setPopupOffset(0, dip(3));
			hover.setAnimationStyle(android.R.style.Animation_Toast);
			hover.setTheme(isBlack());
		}
		if((m_type != 0 || !isTablet()) && view.getTag() != null)
		{
			News advert = (News) view.getTag();
			if(advert.isNativeAd())
			{
				NativeAds.setOnClickListener(view, advert);
			}
		}
		// Native ads show their rating as stars when positive. On tablet lists their action button
		// is hidden; elsewhere it gets the ad's action text and the ad click listener.
		if(item.isNativeAd())
        {
            RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
            if (stars != null)
                stars.setRating(NativeAds.getRating(item));
            if (stars != null)
                stars.setVisibility(stars.getRating() > 0 ? View.VISIBLE : View.GONE);
            if (m_type == 0 && isTablet())
            {
                Button action = ((Button) view.findViewById(R.id.action));
                if (action != null)
                    action.setVisibility(View.GONE);
                if (action != null)
                    preview.setClickable(false);
            }
            else
            {
                Button action = ((Button) view.findViewById(R.id.action));
                if (action != null)
                    action.setText(NativeAds.getAction(item));
                if (action != null)
                    action.setVisibility(View.VISIBLE);
                if (action != null)
                    NativeAds.setOnClickListener(view, item, preview, action);
            }
        }
        else
        {
            Button action = ((Button) view.findViewById(R.id.action));
            if (action != null)
                action.setVisibility(View.GONE);
            if (action != null)
                preview.setClickable(false);
        }
		View menu = view.findViewById(R.id.menu);
		if (menu != null) {
			final View anchor = view.findViewById(R.id.overflow);
			final News finalItem = item;
			menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showOverflowMenu(anchor, finalItem);
				}
			});
		}
	}

	/**
	 * Clears the preview bitmap so a recycled view does not show the previous item's image.
	 */
	@Override
	protected void recycleView(View view, int position, News item) {
		ImageView img = (ImageView) view.findViewById(R.id.preview).findViewById(R.id.img);

		ImageViewUtils.setImageBitmap(img, null);
	}

    /**
     * Share is offered for shareable items outside tag -1002. Saveable items get save, or delete
     * under tag -1002. The listener always returns true, which consumes every click.
     */
    private void showOverflowMenu(View anchor, final News item) {
        PopupMenu popup = new PopupMenu(getContext(), anchor, Gravity.TOP | Gravity.RIGHT, R.attr.popupMenuStyle, 0);
        Menu menu = popup.getMenu();

        if (item.isShareable() && m_tag.id != -1002)
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_share);
        if (item.isSaveable())
            if (m_tag.id != -1002)
                menu.add(Menu.NONE, R.id.save, Menu.FIRST, R.string.options_save);
            else
                menu.add(Menu.NONE, R.id.delete, Menu.FIRST, R.string.options_delete);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item1) {
                switch (item1.getItemId()) {
                    case R.id.save:
                        getActivity().saveNews(item);
                        Stats.onSaveNews(item);
                        getActivity().makeToast( getString(R.string.news_saved) );
                        break;
                    case R.id.delete:
                        Stats.onDeleteNews(item);
                        getActivity().makeToast( getString(R.string.news_deleted) );
                        getActivity().deleteNews(item);
                        break;
                    case R.id.share:
                        getActivity().startActivity(ShareActivity.class, item);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

	/**
	 * After the base binding, list rows past m_maxPos slide up from half a preview height.
	 * m_maxPos then moves to that row, so rows already reached do not animate again.
	 */
	@Override
	protected void populateView(int type, View view, int position, News item) {
		super.populateView(type, view, position, item);

		if (m_type == 0 && position > m_maxPos) {
			Animation anim = new TranslateAnimation(Animation.ABSOLUTE,
					0,
					Animation.ABSOLUTE,
					0,
					Animation.ABSOLUTE,
					m_height/2,
					Animation.ABSOLUTE,
					0);
			anim.setDuration(ANIM_DURATION);
			view.startAnimation(anim);
			m_maxPos = position;
		}
	}

	/**
	 * Builds the type 6 span tables. The opening page is copied first. Then nbPages - 1 pages
	 * follow, each picked at random from the five- or six-tile sets of the current orientation.
	 * The arrays hold 6 pairs per page, which covers the 4-tile opening page plus six-tile pages.
	 */
	private void computeSpans(int nbPages, int seed) {
		Random rnd = new Random(seed);
		int[] hspans = new int[nbPages * 6];
		int[] vspans = new int[nbPages * 6];

		int[][] layout = isLandscape() ? LANDSCAPE_FIRST : PORTRAIT_FIRST;
		int size = copy(layout[0], 0, hspans, vspans);
		// With adverts, the opening page's last slot is dropped, so the following page starts
		// there. Its spans match the static advert view: 4 x 6 in landscape, 6 x 3 in portrait.
		if(!isPremium())
		{
			if(isLandscape())  hspans[2] = hspans[3];
			if(isLandscape())  vspans[2] = vspans[3];
			size--;
		}

		for (int i = 0; i < nbPages - 1; i++) {
			int j = isLandscape() ? 0 : 2;
			j += rnd.nextBoolean() ? 1 : 0;
			layout = LAYOUTS[j];
			j = rnd.nextInt(layout.length);

			size = copy(layout[j], size, hspans, vspans);
		}
		HSPANS = trim(hspans, size);
		VSPANS = trim(vspans, size);
	}

	/**
	 * Positions below first read their own slot, since Java's remainder of a small negative number
	 * keeps it, e.g. (0 - 3) % 55 = -3 gives index 0. Later positions cycle through the slots
	 * after first. Example: 58 spans with adverts, so position 58 maps to 3 + 55 % 55 = 3.
	 */
	public int span(int[] spans, int position) {
		int first = isPremium() ? 4 : 3; // advert takes one slot
		return spans[first + ((position - first) % (spans.length - first))];
	}

	/**
	 * Splits flattened (column, row) pairs from src into the two arrays starting at ofs and
	 * returns the next free offset. src must have even length.
	 */
	private static int copy(int[] src, int ofs, int[] hspans, int[] vspans) {
		for (int i = 0, n = src.length; i < n;) {
			hspans[ofs] = src[i++];
			vspans[ofs++] = src[i++];
		}
		return ofs;
	}

	/**
	 * Returns src itself when it already has the requested length, otherwise a shortened copy.
	 */
	private static int[] trim(int[] src, int length) {
		if (length != src.length) {
			int[] dest = new int[length];

			System.arraycopy(src, 0, dest, 0, length);
			src = dest;
		}
		return src;
	}

	/**
	 * Builds the advert tile for the tiled workspace at a fixed position and span, or null when no
	 * advert is shown.
	 */
	public View getStaticView(ViewGroup parent) {
		if (isPremium())
			return null;

		View view = getActivity().getLayoutInflater().inflate(R.layout.flow_mag_advert, parent, false);

		Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
		if(isLandscape())
		{
			lp.position = 8;
			lp.columnSpan = 4;
			lp.rowSpan = 6;
		}
		else
		{
			lp.position = 2310;
			lp.columnSpan = 6;
			lp.rowSpan = 3;
		}

		return view;
	}

	/**
	 * In the tiled mode, having no adverts of the "Mrect" kind counts as premium. Otherwise the
	 * base premium state or a non-advertisable tag decides. Spans, the advert tile and the static
	 * view's visibility all follow this result.
	 */
	@Override
	public boolean isPremium() {
		if (m_type == 6) {
			ArrayList<Advert> adverts = API.getAdverts(getContext(), "Mrect");
			if (adverts == null || adverts.size() == 0)
				return true;
		}
		return super.isPremium() || !m_tag.isAdvertisable();
	}

}
