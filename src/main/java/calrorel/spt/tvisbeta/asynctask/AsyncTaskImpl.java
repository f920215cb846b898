/*
 * Base for background jobs with a 30-second deadline: subclasses supply the work in
 * doInBackgroundImpl and get the outcome in onReceivedResult. onPreExecute builds a timeout helper
 * on the main thread, starts a thread that only posts its delayed callback, and shows a spinner
 * when a Context was given. Whichever comes first wins: onPostExecute delivers the result and
 * removes the pending callback, or the callback delivers null, closes the dialog and cancels the
 * task.
 */
package calrorel.spt.tvisbeta.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class AsyncTaskImpl<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * 30 * 1000 = 30000 milliseconds.
	 */
	private int Default_Timeout = 30 * 1000; // 30 seconds
	private Context mContext;
	private ProgressDialog progressDialog;
	private AsyncTaskImplTimeout mTimeout;

	public AsyncTaskImpl() {

	}

	public AsyncTaskImpl(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// start timeout thread
		mTimeout = new AsyncTaskImplTimeout(this);
		new Thread(mTimeout).start();

		// Without a Context no dialog exists, and every later cancel of it is guarded by this same
		// check.
		if (mContext != null) {
			progressDialog = ProgressDialog.show(mContext, "", "Loading...",
					true);
		}
	}

	abstract public Result doInBackgroundImpl(Params... params);

	@Override
	protected Result doInBackground(Params... params) {
		Result result = null;
		try {
			// Any exception is printed and swallowed, so onPostExecute still runs with a null
			// result.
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

	abstract public void onReceivedResult(Result s);

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// a failed request gives null, which the caller is told of as on a timeout
		onReceivedResult(result);
		if (mContext != null) {
			progressDialog.cancel();
		}
		if (mTimeout != null) {
			mTimeout.kill();
		}
	}

	private class AsyncTaskImplTimeout implements Runnable {

		Handler mHandler = new Handler();
		AsyncTask<Params, Progress, Result> mAT;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				onReceivedResult(null);
				if (mContext != null) {
					progressDialog.cancel();
				}
				// A task cancelled here gets onCancelled instead of onPostExecute, so this null is
				// the only result the caller sees.
				if (mAT.getStatus() == AsyncTask.Status.RUNNING
						|| mAT.getStatus() == AsyncTask.Status.PENDING) {
					mAT.cancel(true);
				}
			}
		};

		public AsyncTaskImplTimeout(AsyncTask<Params, Progress, Result> at) {
			this.mAT = at;
		}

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
