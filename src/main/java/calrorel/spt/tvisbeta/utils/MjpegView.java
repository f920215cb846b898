/*
 * Plays an MJPEG stream. setSource starts a thread that decodes frames and keeps the latest one,
 * and onDraw draws it centred, either at its own size or scaled to fit. Swapping the source or
 * calling stopPlayback retires the old thread.
 */
package calrorel.spt.tvisbeta.utils;

import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows an MJPEG stream: a thread reads the frames and each one is drawn as it arrives.
 */
public class MjpegView extends View {

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;

	private volatile Bitmap frame;
	/**
	 * A reader keeps going only while this field still names it, so clearing or replacing the
	 * field ends the old thread.
	 */
	private volatile Thread reader;
	private int displayMode = SIZE_STANDARD;

	public MjpegView(Context context) {
		super(context);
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

	/** This view draws no frame rate. */
	public void showFps(boolean show) {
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
		while (reader == me) {
			try {
				Bitmap bitmap = in.readMjpegFrame();
				// This is checked again after the blocking read, so a stopped view does not take
				// one more frame.
				if (reader != me)
					break;
				if (bitmap != null)
					frame = bitmap;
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
			// For example, a 400×200 frame in an 800×600 view gives scale min(2, 3) = 2, so it is
			// drawn at 800×400 with top 100.
			float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
			bw = (int) (bw * scale);
			bh = (int) (bh * scale);
		}
		int left = (getWidth() - bw) / 2, top = (getHeight() - bh) / 2;
		canvas.drawBitmap(bitmap, null, new Rect(left, top, left + bw, top + bh), null);
	}
}
