/*
 * Builds the list of share targets for either a news item or the app itself when no news is set.
 * It merges the app's own share activities with installed apps that handle the share intent. Each
 * target is wrapped in an ActivityItem and given a numeric share type that depends on m_news and
 * the locale. Type -1 drops the target. When a target is picked, the intent is filled with extras
 * from a template fetched in an AsyncTask, usage stats are recorded, and the intent is launched.
 * Call setData before querying, because share types and policies are computed when each item is
 * built.
 */
package com.solvarex.sportsrep.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.ext.os.AsyncTask;
import android.ext.support.share.ShareActionProvider;
import android.ext.util.Log;
import android.net.Uri;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ShareProvider implements ShareActionProvider.ActivityProvider {
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String GOOGLEPLUS_PACKAGE = "com.google.android.apps.plus";
	private static final String RENREN_PACKAGE = "com.renren.xiaonei.android";
	private static final String RENREN_ALT_PACKAGE = "com.renren.mobile.android";
	private static final String RENREN_HD_PACKAGE = "com.renren.mobile.apad";
	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String WEIBO_EN_PACKAGE = "com.sina.weibo4en";
	private static final String WEIBO_HD_PACKAGE = "com.sina.weibotab";
	/**
	 * Lazily filled on the first isMailer call with the class names of activities that handle a
	 * mailto: URI. It is then reused for the life of this instance.
	 */
	private ArrayList<String> MAILERS = null;

	/**
	 * Policies tell what happens when an installed app has the same share type as one of this
	 * app's own activities. USE_NATIVE swaps in the installed app, and USE_CUSTOM keeps the app's
	 * own activity.
	 */
	private static final int USE_NATIVE = 0;
	private static final int USE_CUSTOM = 1;

	/**
	 * Share type and policy are computed once in the constructor. They reflect m_news and the
	 * locale at the time the item was built.
	 */
	private class ActivityItem {
		public int shareType;
		public ResolveInfo resolveInfo;
		public String packageName;
		public String className;
		public CharSequence label;
		public int policy;

		public ActivityItem(ResolveInfo ri) {
			resolveInfo = ri;
			packageName = ri.activityInfo.applicationInfo.packageName;
			className = ri.activityInfo.name;
			label = ri.loadLabel(m_context.getPackageManager());
			shareType = getShareType(this);
			policy = getPolicy(this);
		}

		/**
		 * Equality uses share type alone. So indexOf matches, for example, the app's own
		 * FacebookActivity and the installed Facebook app when both have type 4.
		 */
		@Override
		public boolean equals(Object o) {
			return (o instanceof ActivityItem) && shareType == ((ActivityItem)o).shareType;
		}
	}

	private Context m_context;
	private News m_news;

	public ShareProvider(Context context) {
		m_context = context;
	}

	public void setData(News news) {
		m_news = news;
	}

	private boolean isChinese() {
		return BaseActivity.isChinese();
	}

	private boolean isChina() {
		return BaseActivity.isChina();
	}

	private boolean hasWeChat() {
		return (!API.getString("wechat").equals("") && isInstalled(WECHAT_PACKAGE));
	}

	private boolean hasWeibo() {
		return (!API.getString("weibo").equals("") && isInstalled(WEIBO_PACKAGE));
	}

	@Override
	public ArrayList<ResolveInfo> queryIntentActivities(Intent intent) {
		ArrayList<ResolveInfo> activities = new ArrayList<ResolveInfo>();

		for (ActivityItem ai : _queryIntentActivities(intent)) {
			activities.add(ai.resolveInfo);
		}

		return activities;
	}

	/**
	 * Own activities go first, and which ones depends on the Chinese locale check. WeChat entries
	 * need a non-empty "wechat" API string plus the installed app, and Weibo entries need the same
	 * for "weibo". Installed apps that answer the intent are merged in after that.
	 */
	private ArrayList<ActivityItem> _queryIntentActivities(Intent intent) {
		ArrayList<ActivityItem> activities = new ArrayList<ActivityItem>();

		if (!isChinese()) {
			// Custom activities
			ActivityItem ai;

			ai = makeItem(FacebookActivity.class);
			if (ai.shareType != -1) {
				activities.add(ai);
			}

			ai = makeItem(TwitterActivity.class);
			if (ai.shareType != -1) {
				activities.add(ai);
			}
		}
		else {
			ActivityItem ai;

			ai = makeItem(WeChatActivity.class);
			if (hasWeChat() && ai.shareType != -1) {
				activities.add(ai);
			}

			ai = makeItem(WeChatActivity.Moments.class);
			if (hasWeChat() && ai.shareType != -1) {
				activities.add(ai);
			}

			ai = makeItem(WeiboActivity.class);
			if (hasWeibo() && ai.shareType != -1) {
				activities.add(ai);
			}
		}

		// Native activities
		List<ResolveInfo> matching = m_context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo ri : matching) {
			ActivityItem ai = new ActivityItem(ri);
			if (ai.shareType != -1) {
				// Duplicates of own activities are either replaced or ignored
				int dupIndx = activities.indexOf(ai);
				if (dupIndx != -1 && activities.get(dupIndx).policy != -1) {
					switch (activities.get(dupIndx).policy) {
					case USE_NATIVE:
						activities.set(dupIndx, ai);
						break;
					default:
						// Ignore
						break;
					}
				}
				else {
					activities.add(ai);
				}
			}
		}

		return activities;
	}

	/**
	 * Returns null when the news item is social, or when the API call throws; the error is logged
	 * in that case. With no news set, the template is still requested.
	 */
	private Properties getTemplate(int shareType) {
		Properties properties = null;
		if (m_news == null || !m_news.isSocial()) {
			try {
				properties = API.getTemplate(m_context, shareType, m_news);
			}
			catch (Exception ex) {
				Log.e(ex);
			}
		}

		return properties;
	}

	/**
	 * Targets the chosen component explicitly, then sets extras according to share type. A missing
	 * template sets shareType to -1. That sends it to the default branch, which uses m_news and
	 * never reads the template.
	 */
	private void updateIntent(Intent intent, ActivityItem ai) {
		intent.setClassName(ai.packageName, ai.className);

		Properties template = getTemplate(ai.shareType);
		// The mutation changes the ActivityItem itself, which is also the one later used for its
		// label in stats.
		if (template == null) {
			ai.shareType = -1;
		}

		switch (ai.shareType) {
		case 1:
		case 2:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Description"));
			break;
		case 3:
		case 7:
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			break;
		case 4:
		case 6:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra(Intent.EXTRA_TEXT, m_news != null ? m_news.shareLink : template.getProperty("Link"));
			intent.putExtra("social.intent.extra.CAPTION", template.getProperty("Provider"));
			intent.putExtra("social.intent.extra.DESCRIPTION", template.getProperty("Description"));
			intent.putExtra("social.intent.extra.MEDIA", template.getProperty("Media"));
			break;
		case 5:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra(Intent.EXTRA_TEXT, m_news != null ? m_news.shareLink : "");
			break;
		case 8:
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", m_news.shareLink);
			break;
		case 9:
		case 12:
			// Title and link are joined with a single space, so a title "Match report" and link L
			// become "Match report L".
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title") + " " + template.getProperty("Link"));
			break;
		case 11:
		case 13:
			intent.putExtra("social.intent.extra.TITLE", template.getProperty("Title"));
			intent.putExtra("social.intent.extra.DESCRIPTION", "");
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Title"));
			// The first media URL of the news is used, or null when there is no news or it has no
			// media.
			intent.putExtra("social.intent.extra.MEDIA", m_news != null && m_news.medias.size() > 0 ? m_news.medias.get(0).url : null);
			intent.putExtra("social.intent.extra.LINK", m_news != null ? m_news.shareLink : "");
			break;
		case 14:
		case 15:
			intent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
			intent.putExtra("social.intent.extra.DESCRIPTION", template.getProperty("Description"));
			intent.putExtra("social.intent.extra.MEDIA", template.getProperty("Media"));
			intent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Link"));
			break;
		default:
			intent.putExtra(Intent.EXTRA_TEXT, (m_news != null ? m_news.shareLink : ""));
			break;
		}
	}

	/**
	 * The intent must carry an explicit component. Its ActivityInfo is looked up again, and an
	 * unknown component ends in a RuntimeException from getResolveInfo.
	 */
	public void startActivity(BaseActivity activity, Intent intent) {
		ComponentName component = intent.getComponent();
		ResolveInfo resolveInfo = getResolveInfo(component);
		startActivity(activity, intent, resolveInfo);
	}

	public void startActivity(final BaseActivity activity, Intent intent, ResolveInfo resolveInfo) {
		// A fresh ActivityItem recomputes share type and policy against the current m_news, rather
		// than reusing the values from the query.
		ActivityItem ai = new ActivityItem(resolveInfo);
		_startActivity(activity, intent, ai);
	}

	/**
	 * Builds the intent in the task's background step. Stats are then recorded, and the activity
	 * is started from onProgressUpdate.
	 */
	private void _startActivity(final BaseActivity activity, final Intent intent, final ActivityItem ai) {
		new AsyncTask<Intent>(m_context) {
			@Override
			protected void doInBackground() throws Exception {
				ShareProvider.this.updateIntent(intent, ai);
				publishProgress(intent);
			}

			@Override
			protected void onProgressUpdate(Intent r) {
				if(ShareProvider.this.m_news != null) {
					// A news share is reported to the hosting activity and to Stats using the
					// target's label. Without news, it counts as an application share.
					activity.shareNews(ShareProvider.this.m_news);
					Stats.onShareNews(ShareProvider.this.m_news, ai.label.toString());
				}
				else {
					Stats.onShareApplication(ai.label.toString());
				}

				// When the task is later reset from the launcher, the share activity is cleared
				// from this task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				ShareProvider.this.m_context.startActivity(intent);
			}
		}.execute();
	}

	/**
	 * Fills only activityInfo in a new ResolveInfo, which is enough for the fields ActivityItem
	 * reads.
	 */
	private ResolveInfo getResolveInfo(ComponentName component) {
		try {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = m_context.getPackageManager().getActivityInfo(component, 0);
			return ri;
		}
		catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	private ActivityItem makeItem(Class clazz) {
		ComponentName component = new ComponentName(m_context, clazz);
		ResolveInfo resolveInfo = getResolveInfo(component);
		return new ActivityItem(resolveInfo);
	}

	private boolean isMailer(ActivityItem ai) {
		if (MAILERS == null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("mailto:"));
			MAILERS = new ArrayList<String>();
			for (ResolveInfo ri : m_context.getPackageManager().queryIntentActivities(intent, 0)) {
				MAILERS.add(ri.activityInfo.name);
			}
		}

		return MAILERS.contains(ai.className);
	}

	private boolean isApplication(ActivityItem ai, String packageName) {
		return packageName.equals(ai.packageName);
	}

	private boolean isComponent(ActivityItem ai, Class clazz) {
		return clazz.getName().equals(ai.className);
	}

	private boolean isInstalled(String packageName) {
		try {
			m_context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Mail apps are checked first, so they get type 2 or 1 before any package rule is tried. Most
	 * branches pick one type when news is set and another only for a given locale. For example,
	 * Twitter gives 3 with news, 7 without news outside the Chinese locale, and -1 otherwise. Any
	 * unlisted app is kept only with news, as type 5.
	 */
	private int getShareType(ActivityItem ai) {
		int shareType = -1;

		if (isMailer(ai)) {
			shareType = m_news != null ? 2 : 1;
		}
		else if (isComponent(ai, FacebookActivity.class) || isApplication(ai, FACEBOOK_PACKAGE)) {
			if (m_news != null) {
				shareType = 4;
			}
			else if (!isChinese()) {
				shareType = 6;
			}
		}
		else if (isComponent(ai, TwitterActivity.class) || isApplication(ai, TWITTER_PACKAGE)) {
			if (m_news != null) {
				shareType = 3;
			}
			else if (!isChinese()) {
				shareType = 7;
			}
		}
		else if (isApplication(ai, GOOGLEPLUS_PACKAGE)) {
			shareType = m_news != null ? 8 : -1;
		}
		else if (isApplication(ai, RENREN_PACKAGE) || isApplication(ai, RENREN_ALT_PACKAGE) || isApplication(ai, RENREN_HD_PACKAGE)) {
			if (m_news != null) {
				shareType = 12;
			}
			else if (isChinese()) {
				shareType = 9;
			}
		}
		else if (isComponent(ai, WeChatActivity.class) || isApplication(ai, WECHAT_PACKAGE)) {
			if (m_news != null) {
				shareType = 15;
			}
			else if (isChinese()) {
				shareType = 14;
			}
		}
		else if (isComponent(ai, WeChatActivity.Moments.class)) {
			shareType = m_news != null ? 15 : -1;
		}
		else if (isComponent(ai, WeiboActivity.class) || isApplication(ai, WEIBO_PACKAGE) || isApplication(ai, WEIBO_HD_PACKAGE) || isApplication(ai, WEIBO_EN_PACKAGE)) {
			if (m_news != null) {
				shareType = 13;
			}
			else if (isChinese()) {
				shareType = 11;
			}
		}
		else {
			shareType = m_news != null ? 5 : -1;
		}

		return shareType;
	}

	/**
	 * Items from other packages get -1, so they never decide a replacement. Among the app's own
	 * activities, only TwitterActivity yields to its installed app.
	 */
	private int getPolicy(ActivityItem ai) {
		if (!m_context.getPackageName().equals(ai.packageName)) {
			return -1;
		}

		if (isComponent(ai, TwitterActivity.class)) {
			return USE_NATIVE;
		}
		return USE_CUSTOM;
	}
}
