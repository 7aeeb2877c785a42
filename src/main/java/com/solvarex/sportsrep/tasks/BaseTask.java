package com.solvarex.sportsrep.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solvarex.sportsrep.BaseActivity;

/**
 * A loader bound to an activity, run on android.ext.os.AsyncTask. The default onPreExecute shows
 * a progress wheel over the refresh view (or the whole screen) and onPostExecute hides it and
 * shows the error of a failed run. A task runs once at a time; cancel() drops the results of the
 * running one, so it can be started again at once.
 */
public abstract class BaseTask<T> {

	// refresh(false) loads again only when the last load is older than this
	private static final long REFRESH_DELAY = 5 * 60 * 1000;

	private final BaseActivity m_activity;
	private final View m_refreshView;
	private final ThreadLocal<Task> m_current = new ThreadLocal<Task>();
	private Task m_task;
	private Exception m_error;
	private View m_progress;
	private long m_time;

	private class Task extends AsyncTask<T> {

		private Exception m_failure;

		Task() {
			super(m_activity);
		}

		@Override
		protected void doInBackground() {
			m_current.set(this);
			try {
				BaseTask.this.doInBackground();
			} catch (Exception e) {
				Log.e(e);
				m_failure = e;
			} finally {
				m_current.remove();
			}
		}

		@Override
		protected void onProgressUpdate(T value) {
			if (m_task == this) BaseTask.this.onProgressUpdate(value);
		}

		@Override
		protected void onPostExecute() {
			if (m_task == this) {
				m_task = null;
				m_error = m_failure;
				if (m_failure == null) m_time = System.currentTimeMillis();
				BaseTask.this.onPostExecute();
				m_error = null;
			}
		}

		void publish(T value) {
			publishProgress(value);
		}
	}

	public BaseTask(BaseActivity activity) {
		this(activity, null);
	}

	public BaseTask(BaseActivity activity, View refreshView) {
		m_activity = activity;
		m_refreshView = refreshView;
	}

	public BaseActivity getActivity() {
		return m_activity;
	}

	public Context getContext() {
		return m_activity;
	}

	public Resources getResources() {
		return m_activity.getResources();
	}

	/**
	 * Starts a load, unless one is running.
	 */
	public void execute() {
		if (m_task == null) {
			m_task = new Task();
			onPreExecute();
			m_task.execute();
		}
	}

	/**
	 * Runs the steps at once with data already loaded, without going to the background.
	 */
	public void execute(T initial) {
		onPreExecute();
		onProgressUpdate(initial);
		m_time = System.currentTimeMillis();
		onPostExecute();
	}

	public void cancel() {
		m_task = null;
		hideProgress();
	}

	/**
	 * Loads again when forced or when the data is old.
	 */
	public void refresh(boolean force) {
		if (force || System.currentTimeMillis() - m_time >= REFRESH_DELAY) {
			execute();
		}
	}

	/**
	 * Called from doInBackground; the value reaches onProgressUpdate on the UI thread.
	 */
	protected void publishProgress(T value) {
		Task task = m_current.get();
		if (task == null) task = m_task;
		if (task != null) task.publish(value);
	}

	protected void onPreExecute() {
		showProgress();
	}

	protected abstract void doInBackground() throws Exception;

	protected void onProgressUpdate(T value) {
	}

	protected void onPostExecute() {
		hideProgress();
		if (m_error != null && !m_activity.isDestroyed()) {
			m_activity.makeToast(Log.getThrowableString(m_error));
		}
	}

	private void showProgress() {
		if (m_progress != null) return;
		View parent = (m_refreshView instanceof FrameLayout) ? m_refreshView : m_activity.getWindow().findViewById(android.R.id.content);
		if (parent instanceof FrameLayout) {
			m_progress = new ProgressBar(m_activity);
			((ViewGroup) parent).addView(m_progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	private void hideProgress() {
		if (m_progress != null) {
			ViewGroup parent = (ViewGroup) m_progress.getParent();
			if (parent != null) parent.removeView(m_progress);
			m_progress = null;
		}
	}
}
