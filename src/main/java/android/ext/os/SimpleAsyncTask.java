package android.ext.os;

import android.ext.util.Log;

import java.util.concurrent.Executor;

/**
 * Fire-and-forget background work with no progress and no result. Errors are logged.
 */
public abstract class SimpleAsyncTask {
	
	private final Executor m_executor;
	
	public SimpleAsyncTask() {
		this(AsyncTask.DEFAULT_EXECUTOR);
	}
	
	public SimpleAsyncTask(Executor executor) {
		m_executor = executor;
	}
	
	public void execute() {
		m_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					doInBackground();
				} catch (Throwable t) {
					Log.e("Background task failed", t);
				}
			}
		});
	}
	
	protected abstract void doInBackground() throws Exception;
}
