// Replacement for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh): refresh callback.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** The user pulled view far enough: refresh, then call setRefreshComplete(). */
	void onRefreshStarted(View view);
}
