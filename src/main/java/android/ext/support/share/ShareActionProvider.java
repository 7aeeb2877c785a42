/*
 * The action view and its buttons exist only after the framework calls onCreateActionView. Until
 * then the setters just store state, and updateDefaultButton returns at once. Targets are queried
 * again on each default-button update, each popup opening and each sub-menu preparation, so they
 * follow the current intent and provider. All three paths end in chooseTarget, which copies the
 * stored intent, so the stored intent never gets a component.
 */
package android.ext.support.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ActionProvider;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Share action: the action view opens the list of targets, and in the overflow the same targets
 * form a sub-menu. The targets come from the ActivityProvider, or from the package manager when
 * none is set. The chosen target is handed to the listener as the share intent with its component
 * set; when the listener does not handle it, the activity is started here.
 */
public class ShareActionProvider extends ActionProvider {
	
	public interface OnShareTargetSelectedListener {
		
		boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
	}
	
	public interface ActivityProvider {
		
		ArrayList<ResolveInfo> queryIntentActivities(Intent intent);
	}
	
	private final Context m_context;
	/**
	 * Defaults to showing the quick button for the first target.
	 */
	private boolean m_defaultVisible = true;
	private ActivityProvider m_provider;
	private OnShareTargetSelectedListener m_listener;
	private Intent m_intent;
	private Drawable m_expandDrawable;
	/**
	 * Both buttons stay null until onCreateActionView runs.
	 */
	private ImageButton m_expand;
	private ImageButton m_default;
	
	public ShareActionProvider(Context context) {
		super(context);
		m_context = context;
	}
	
	/**
	 * Whether the action view also shows a button for the first target.
	 */
	public void setDefaultActionButtonVisibility(boolean visible) {
		m_defaultVisible = visible;
		updateDefaultButton();
	}
	
	public void setActivityProvider(ActivityProvider provider) {
		m_provider = provider;
		updateDefaultButton();
	}
	
	public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
		m_listener = listener;
	}
	
	public void setShareIntent(Intent intent) {
		m_intent = intent;
		updateDefaultButton();
	}
	
	public void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
		m_expandDrawable = drawable;
		if (m_expand != null) {
			m_expand.setImageDrawable(drawable);
		}
	}
	
	/**
	 * With no intent there are no targets. A provider's list is returned as given. The package
	 * manager's result is copied into an ArrayList to match the return type.
	 */
	private ArrayList<ResolveInfo> queryTargets() {
		if (m_intent == null) {
			return new ArrayList<ResolveInfo>();
		}
		if (m_provider != null) {
			return m_provider.queryIntentActivities(m_intent);
		}
		return new ArrayList<ResolveInfo>(m_context.getPackageManager().queryIntentActivities(m_intent, 0));
	}
	
	private void chooseTarget(ResolveInfo target) {
		// A copy, so the component set below does not stick to m_intent for later choices.
		Intent intent = new Intent(m_intent);
		intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
		// A listener returning true has handled the share itself, and nothing is started.
		if (m_listener == null || !m_listener.onShareTargetSelected(this, intent)) {
			if (!(m_context instanceof android.app.Activity)) {
				// Starting an activity from a context that is not an activity requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			m_context.startActivity(intent);
		}
	}
	
	private ImageButton newButton() {
		ImageButton button = new ImageButton(m_context, null, android.R.attr.actionButtonStyle);
		TypedValue value = new TypedValue();
		// If the theme defines selectableItemBackground, it replaces the style's background so the
		// button shows press feedback.
		if (m_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
			button.setBackgroundResource(value.resourceId);
		}
		return button;
	}
	
	@Override
	public View onCreateActionView() {
		LinearLayout layout = new LinearLayout(m_context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		m_default = newButton();
		// The default button comes first, then the expand button, both filling the bar's height.
		layout.addView(m_default, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		m_expand = newButton();
		m_expand.setImageDrawable(m_expandDrawable);
		m_expand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showPopup(view);
			}
		});
		layout.addView(m_expand, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Applies state set before the view existed, since those setter calls returned early.
		updateDefaultButton();
		return layout;
	}
	
	private void updateDefaultButton() {
		if (m_default == null) {
			return;
		}
		// When the default button is switched off, no query runs. Null and an empty list both hide
		// the button.
		ArrayList<ResolveInfo> targets = m_defaultVisible ? queryTargets() : null;
		if (targets == null || targets.isEmpty()) {
			m_default.setVisibility(View.GONE);
		} else {
			// The click uses the target found at this update together with whatever share intent
			// is current at click time.
			final ResolveInfo target = targets.get(0);
			PackageManager pm = m_context.getPackageManager();
			m_default.setImageDrawable(target.loadIcon(pm));
			m_default.setContentDescription(target.loadLabel(pm));
			m_default.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					chooseTarget(target);
				}
			});
			m_default.setVisibility(View.VISIBLE);
		}
	}
	
	private void showPopup(View anchor) {
		final ArrayList<ResolveInfo> targets = queryTargets();
		final PackageManager pm = m_context.getPackageManager();
		final ListPopupWindow popup = new ListPopupWindow(m_context);
		// 8 dp converted to pixels. At density 2 it gives 16 px, so icons are 32 dp (64 px) square
		// and rows have 16 dp side and 8 dp vertical padding.
		final int padding = (int) (8 * m_context.getResources().getDisplayMetrics().density);
		
		popup.setAnchorView(anchor);
		popup.setModal(true);
		// The popup is 240 dp wide. At density 2 that is 480 px.
		popup.setContentWidth((int) (240 * m_context.getResources().getDisplayMetrics().density));
		popup.setAdapter(new BaseAdapter() {
			
			@Override
			public int getCount() {
				return targets.size();
			}
			
			@Override
			public Object getItem(int position) {
				return targets.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and fully overwritten, so no old icon or text remains.
				TextView view = (convertView != null) ? (TextView) convertView : new TextView(m_context);
				ResolveInfo target = targets.get(position);
				Drawable icon = target.loadIcon(pm);
				int size = padding * 4;
				icon.setBounds(0, 0, size, size);
				view.setCompoundDrawables(icon, null, null, null);
				view.setCompoundDrawablePadding(padding);
				view.setPadding(padding * 2, padding, padding * 2, padding);
				view.setText(target.loadLabel(pm));
				return view;
			}
		});
		popup.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed before the target starts.
				popup.dismiss();
				chooseTarget(targets.get(position));
			}
		});
		popup.show();
	}
	
	@Override
	public boolean hasSubMenu() {
		// Always true, so in the overflow the item opens the sub-menu built in onPrepareSubMenu.
		return true;
	}
	
	@Override
	public void onPrepareSubMenu(SubMenu menu) {
		// The sub-menu is rebuilt from scratch on each preparation. Each item's id and order are
		// its index in the target list.
		menu.clear();
		PackageManager pm = m_context.getPackageManager();
		ArrayList<ResolveInfo> targets = queryTargets();
		for (int i = 0; i < targets.size(); i++) {
			final ResolveInfo target = targets.get(i);
			menu.add(0, i, i, target.loadLabel(pm))
				.setIcon(target.loadIcon(pm))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						chooseTarget(target);
						return true;
					}
				});
		}
	}
}
