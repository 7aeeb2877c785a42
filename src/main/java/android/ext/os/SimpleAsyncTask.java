package android.ext.os;

import android.ext.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fire-and-forget background work with no progress and no result. Errors are logged. Without an
 * executor of their own, tasks run one after the other in the order they were started, as
 * Android's AsyncTask does, so a write reaches the server after the ones started before it.
 */
public abstract class SimpleAsyncTask {
	
	private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(AsyncTask.DAEMON_THREADS);
	
	private final Executor m_executor;
	
	public SimpleAsyncTask() {
		this(SERIAL_EXECUTOR);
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
