/*
 * Shows one image full screen in a zoomable view, closed by a done button. If the "url" extra is
 * non-empty, the image is fetched in GetImageTask. It is then scaled so that neither side reaches
 * the GL maximum texture size minus a margin, keeping the aspect ratio. Otherwise the drawable
 * named by the "res" extra is shown as it is.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;

import calrorel.spt.tvisbeta.utils.TouchImageView;

public class ShortcutImageViewerActivity extends Activity {

	private Context mContext;

	// VIEW
	private TouchImageView imgv_view;
	private ProgressBar loading_pgb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut_viewer);
		mContext = this;

		Bundle extras = getIntent().getExtras();
		// Used only when url is null or empty; getInt returns 0 when the key is absent.
		int imgRes = extras.getInt("res");
		String url = extras.getString("url");

		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);

		imgv_view = (TouchImageView) findViewById(R.id.imgv_zoomable);
		imgv_view.setMaxZoom(4f);

		// The remote path is chosen only for a non-null, non-empty url; "" falls through to the
		// resource.
		if (url != null && !url.equalsIgnoreCase("")) {
			GetImageTask getImageTask = new GetImageTask();
			getImageTask.execute(url);
		} else {
			imgv_view.setImageDrawable(getResources().getDrawable(imgRes));
			loading_pgb.setVisibility(View.GONE);
		}

		Button btn_done = (Button) findViewById(R.id.btn_done);
		btn_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	class GetImageTask extends AsyncTask<String, Void, Boolean> {
		Drawable image;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading_pgb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... urls) {

			// Fetched on the worker thread and kept in a field for onPostExecute. The Boolean
			// result is not read there; image is checked instead.
			image = TVISUtils.ImageOperations(mContext, urls[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When image is null the view keeps whatever it showed before, but the spinner is
			// still hidden.
			if (image != null) {
				imgv_view.setImageBitmap(checkIfImageHasSupportGL(image));
			}
			loading_pgb.setVisibility(View.GONE);

		}

	}

	@Override
	protected void onStart() {

		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Called from onPostExecute, so the GL query runs on the UI thread. The drawable is cast to
	 * BitmapDrawable, so any other Drawable type throws ClassCastException.
	 */
	private Bitmap checkIfImageHasSupportGL(Drawable image) {

		int glSizeSuport[] = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glSizeSuport, 0);

		Log.d(TVISConfig.debug, "glSizeSuport " + glSizeSuport[0] + "x"
				+ glSizeSuport[0]);
		// With no GL context current on this thread the query leaves 0; 2048, the size most
		// devices allow, is taken then.
		if (glSizeSuport[0] == 0)
			glSizeSuport[0] = 2048;

		// KEEP A MARGIN BELOW THE MAX TEXTURE SIZE
		glSizeSuport[0] = glSizeSuport[0] - 200;

		BitmapDrawable bm = ((BitmapDrawable) image);
		Log.d(TVISConfig.debug, "ImageSize " + bm.getBitmap().getWidth() + "x"
				+ bm.getBitmap().getHeight());

		int bmWidth = bm.getBitmap().getWidth();
		int bmHeight = bm.getBitmap().getHeight();
		Bitmap resizedImg = null;

		// IF IMG SIZE LESS THAN MAX RESOLUTION THEN IMAGE OK NO NEED TO RESIZE
		if (bmWidth < glSizeSuport[0] && bmHeight < glSizeSuport[0])
			resizedImg = bm.getBitmap();
		else {
			// RESIZE TO FIT MAX TEXTURE SIZE
			boolean resizeWithHeightImg = false;

			// Both branches give the same choice: height leads when the image is strictly taller,
			// otherwise width leads, which includes square images.
			if (bmHeight > glSizeSuport[0] && bmWidth > glSizeSuport[0]) {
				if (bmHeight > bmWidth)
					resizeWithHeightImg = true;
				else
					resizeWithHeightImg = false;
			} else {

				if (bmHeight > bmWidth)
					resizeWithHeightImg = true;
				else
					resizeWithHeightImg = false;
			}

			// PUT MAX SIZE ON THE LONGER SIDE THEN CALCULATE THE OTHER BY RATIO
			if (resizeWithHeightImg) {
				// Example with the fallback size: 2048 - 200 = 1848, so a 3000x4000 image becomes
				// 1386x1848 (1848*3000/4000, rounded down by integer division).
				int newWidth = glSizeSuport[0] * bmWidth / bmHeight;
				resizedImg = getResizedBitmap(bm.getBitmap(), newWidth,
						glSizeSuport[0]);

			} else {
				// Example: a 5000x2000 image with a limit of 1848 becomes 1848x739, since
				// 1848*2000/5000 = 739.2 is truncated.
				int newHeight = glSizeSuport[0] * bmHeight / bmWidth;
				resizedImg = getResizedBitmap(bm.getBitmap(), glSizeSuport[0],
						newHeight);

			}

		}
		return resizedImg;
	}

	/**
	 * Derives separate x and y scale factors from the requested size and applies them through a
	 * Matrix over the whole source. Passing false for the filter flag turns off bilinear
	 * filtering, so pixels are sampled without smoothing.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// RECREATE THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		Log.d(TVISConfig.debug, "ImageSize " + resizedBitmap.getWidth() + "x"
				+ resizedBitmap.getHeight());

		return resizedBitmap;
	}

}
