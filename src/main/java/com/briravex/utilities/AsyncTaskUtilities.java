package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs the task on the shared thread pool, so tasks don't wait for each other as they do with
	 * execute(). The parameters are passed as null: an empty array would be an Object[], which
	 * doInBackground(Void...) can't take.
	 */
	@SuppressWarnings("unchecked")
	public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
	}
}
