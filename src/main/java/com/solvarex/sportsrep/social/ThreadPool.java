/*
 * Maps a list of arguments to results by calling the abstract per-item execute. One or zero
 * arguments are handled on the calling thread. Larger lists run on a temporary fixed pool of five
 * threads and block until every task is done. Null results and failed calls are dropped. The rest
 * keep argument order, because invokeAll returns futures in task order.
 */
package com.solvarex.sportsrep.social;

import android.ext.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ThreadPool<Arg, Result> {
	private static final int MAX_THREADS = 5;

	public ArrayList<Result> execute(ArrayList<Arg> args) {
		ArrayList<Result> result = new ArrayList<Result>();

		// Skips creating a pool when there is nothing to run in parallel. A failure is logged and
		// that argument yields no result.
		if (args.size() <= 1) {
			for (Arg arg : args) {
				try {
					Result rv = execute(arg);
					if (rv != null) {
						result.add(rv);
					}
				}
				catch (Throwable t) {
					Log.e(t);
				}
			}
		}
		else {
			ArrayList<Callable<Result>> tasks = new ArrayList<Callable<Result>>();

			for (final Arg arg : args) {
				final Arg argCopy = arg;
				tasks.add(new Callable<Result>() {
					@Override
					public Result call() {
						Result rv = null;

						// Catching here means each Future completes normally, with null standing
						// for a failure.
						try {
							rv = execute(argCopy);
						}
						catch (Throwable t) {
							Log.e(t);
						}

						return rv;
					}
				});
			}

			// A new pool is made per call and shut down afterwards, so with 12 arguments at most 5
			// run at once.
			ExecutorService exec = Executors.newFixedThreadPool(MAX_THREADS);

			try {
				// invokeAll returns only after every task finishes. An interrupt while waiting
				// leaves the result list empty.
				List<Future<Result>> tmp = exec.invokeAll(tasks);
				for (Future<Result> f : tmp) {
					try {
						Result rv = f.get();
						if (rv != null) {
							result.add(rv);
						}
					}
					catch (Exception ex) {
						// Ignore
					}
				}
			}
			catch (InterruptedException ex) {
				// Ignore
			}

			exec.shutdown();
		}

		return result;
	}

	protected abstract Result execute(Arg arg);
}
