package android.ext.os;

import android.content.Context;
import android.ext.util.Log;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background task bound to a context. onPreExecute runs on the calling thread, doInBackground on
 * the executor, and every published value then onPostExecute on the main looper, in that order.
 * An exception escaping doInBackground is logged (and shown in a toast when the context is an
 * activity), and onPostExecute still runs.
 */
public abstract class AsyncTask<T> {
	
	/**
	 * Daemon threads, so pending work never keeps the process alive.
	 */
	static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask");
			thread.setDaemon(true);
			return thread;
		}
	};
	
	static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(DAEMON_THREADS);
	
	private static Handler s_handler;
	
	private final Context m_context;
	private final Executor m_executor;
	
	public AsyncTask(Context context) {
		this(context, DEFAULT_EXECUTOR);
	}
	
	public AsyncTask(Context context, Executor executor) {
		m_context = context;
		m_executor = executor;
	}
	
	private static synchronized Handler getHandler() {
		if (s_handler == null) {
			s_handler = new Handler(Looper.getMainLooper());
		}
		return s_handler;
	}
	
	public Context getContext() {
		return m_context;
	}
	
	public void execute() {
		onPreExecute();
		
		m_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					doInBackground();
				} catch (final Throwable t) {
					Log.e("Background task failed", t);
					// A screen's task tells the user what failed, as the library's other error paths do
					if (m_context instanceof android.app.Activity) {
						getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								android.ext.app.Activity.makeToast(m_context, Log.getThrowableString(t));
							}
						});
					}
				}
				
				getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						onPostExecute();
					}
				});
			}
		});
	}
	
	/**
	 * May be called any number of times from doInBackground; null is a valid value.
	 */
	protected void publishProgress(final T value) {
		getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				onProgressUpdate(value);
			}
		});
	}
	
	protected void onPreExecute() {
	}
	
	protected abstract void doInBackground() throws Exception;
	
	protected void onProgressUpdate(T value) {
	}
	
	protected void onPostExecute() {
	}
}
