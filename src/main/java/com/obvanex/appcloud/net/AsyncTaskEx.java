/*
 * Adapts android.os.AsyncTask into a base class whose cancel flag is a plain field. execute()
 * wraps the task in a new Worker and starts it; the Worker forwards each AsyncTask hook to the
 * matching method here. cancel() sets the flag first, so doInBackground can poll mCancelled even
 * if the Worker cannot be interrupted.
 */
package com.obvanex.appcloud.net;

import android.os.AsyncTask;

/**
 * 异步任务基类. Works like android.os.AsyncTask, but isCancelled() may be overridden and
 * subclasses can read the cancel flag mCancelled while doInBackground runs. The hooks are called
 * by an android.os.AsyncTask in its parallel pool, on the same threads as there: a cancelled task
 * gets onCancelled() on the main thread and no onPostExecute.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	/**
	 * volatile so the background thread sees a cancel() made on another thread on its next check.
	 */
	protected volatile boolean mCancelled = false;
	private Worker mWorker = null;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/** Returns false if the task was never started or could not be cancelled. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// The flag is set even when no Worker exists yet, so a task cancelled before execute()
		// reports isCancelled() as true.
		return mWorker != null && mWorker.cancel(mayInterruptIfRunning);
	}

	public AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
		mWorker = new Worker();
		// THREAD_POOL_EXECUTOR runs tasks side by side rather than one after another, as
		// AsyncTask's default executor would; like any AsyncTask start, this is meant to be called
		// on the main thread.
		mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}

	private class Worker extends AsyncTask<Params, Progress, Result> {
		@Override
		protected void onPreExecute() {
			AsyncTaskEx.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return AsyncTaskEx.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			AsyncTaskEx.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Result result) {
			AsyncTaskEx.this.onCancelled();
		}
	}
}
