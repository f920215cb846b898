/*
 * AsyncTask base that runs doInBackgroundImpl off the main thread and passes its result to
 * onReceivedResult. When built with a Context, it shows a progress dialog while the task runs. A
 * 15-second timer started in onPreExecute reports null to onReceivedResult, closes the dialog and
 * cancels the task. onPostExecute stops that timer after delivering a real result.
 */
package com.jalvoto.disastertracking.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalvoto.disastertracking.R;

public abstract class AsyncTaskImpl<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private Context mContext;
	private ProgressDialog progressDialog;
	/**
	 * Milliseconds before the task is treated as failed.
	 */
	private int Default_Timeout = 15000;
	private AsyncTaskImplTimeout mTimeout;

	public abstract Result doInBackgroundImpl(Params... prams);

	public abstract void onReceivedResult(Result result);

	public AsyncTaskImpl() {

	}

	public AsyncTaskImpl(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The timeout object, and so its Handler, is built here on the main thread, so the delayed
		// callback runs on the main thread even though another thread posts it.
		mTimeout = new AsyncTaskImplTimeout(this);
		new Thread(mTimeout).start();
		if (mContext != null) {
			progressDialog = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.tracking_download), true);
		}
	}

	@Override
	protected Result doInBackground(Params... params) {

		Result result = null;

		try {
			// Any exception from the subclass is only logged, and the result stays null.
			result = doInBackgroundImpl(params);
		} catch (Exception e) {
			try {
				throw new Exception(e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// a failed request gives null, which the caller is told of as on a timeout
		onReceivedResult(result);
		if (mContext != null) {
			progressDialog.cancel();
		}
		if (mTimeout != null) {
			// Removing the pending callback keeps the timeout from calling onReceivedResult a
			// second time.
			mTimeout.kill();
		}
	}

	private class AsyncTaskImplTimeout implements Runnable {
		AsyncTask<Params, Progress, Result> mAT;

		public AsyncTaskImplTimeout(AsyncTask<Params, Progress, Result> at) {
			mAT = at;
		}

		Handler mHandler = new Handler();

		Runnable runnable = new Runnable() {
			public void run() {
				onReceivedResult(null);
				if (mContext != null) {
					progressDialog.cancel();
				}
				if (mAT.getStatus() == AsyncTask.Status.RUNNING
						|| mAT.getStatus() == AsyncTask.Status.PENDING) {
					// A cancelled AsyncTask does not call onPostExecute, so the null from this
					// timeout is the only result the caller gets.
					mAT.cancel(true);
				}
			}

		};

		@Override
		public void run() {
			mHandler.postDelayed(runnable, Default_Timeout);
		}

		public void kill() {
			if (mHandler != null) {
				mHandler.removeCallbacks(runnable);
			}
		}
	}

}
