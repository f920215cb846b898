package calrorel.spt.tvisbeta.utils;

import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows an MJPEG stream: a thread reads the frames and each one is drawn as it arrives.
 */
public class MjpegView extends View {

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;

	private volatile Bitmap frame;
	private volatile Thread reader;
	private int displayMode = SIZE_STANDARD;
	private boolean showFps;
	private volatile String fps = "";
	private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MjpegView(Context context) {
		super(context);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(24);
		fpsPaint.setTextAlign(Paint.Align.RIGHT);
	}

	public void setSource(final MjpegInputStream source) {
		stopPlayback();
		if (source == null)
			return;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readFrames(source);
			}
		});
		reader.start();
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		postInvalidate();
	}

	public void showFps(boolean show) {
		showFps = show;
		postInvalidate();
	}

	/** Stops drawing; the reader thread ends before it reads another frame. */
	public void stopPlayback() {
		Thread t = reader;
		reader = null;
		if (t != null)
			t.interrupt();
	}

	private void readFrames(MjpegInputStream in) {
		Thread me = Thread.currentThread();
		long start = System.currentTimeMillis();
		int count = 0;
		while (reader == me) {
			try {
				Bitmap bitmap = in.readMjpegFrame();
				if (reader != me)
					break;
				if (bitmap != null) {
					frame = bitmap;
					count++;
				}
				long now = System.currentTimeMillis();
				if (now - start >= 1000) {
					fps = count + " fps";
					count = 0;
					start = now;
				}
				postInvalidate();
			} catch (IOException e) {
				break;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = frame;
		if (bitmap == null)
			return;
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		if (displayMode == SIZE_BEST_FIT && bw > 0 && bh > 0) {
			float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
			bw = (int) (bw * scale);
			bh = (int) (bh * scale);
		}
		int left = (getWidth() - bw) / 2, top = (getHeight() - bh) / 2;
		canvas.drawBitmap(bitmap, null, new Rect(left, top, left + bw, top + bh), null);
		if (showFps)
			canvas.drawText(fps, getWidth() - 8, 8 - fpsPaint.ascent(), fpsPaint);
	}
}
