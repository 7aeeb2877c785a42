// Replacement for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh): sets up a
// PullToRefreshLayout with its pullable children and listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {
	private ActionBarPullToRefresh() {
	}

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {
		private View[] m_views;
		private OnRefreshListener m_listener;

		private SetupWizard() {
		}

		public SetupWizard theseChildrenArePullable(View... views) {
			m_views = views;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			m_listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(m_views, m_listener);
		}
	}
}
