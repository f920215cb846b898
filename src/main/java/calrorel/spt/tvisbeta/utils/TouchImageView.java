/*
 * Keeps the picture in an image matrix. fitImage centres and fits the picture whenever the
 * drawable or the view size changes. Pinches scale it about the fingers' focus, and one-finger
 * drags move it. After each step, fixTranslation shifts the mapped picture so it stays centred on
 * any axis where it is smaller than the view, and covers the view where it is larger.
 */
package calrorel.spt.tvisbeta.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be dragged and pinch-zoomed up to the
 * maximum zoom.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix;
	private final PointF last = new PointF();
	private float maxScale = 3f;
	/**
	 * The zoom is relative to the fitted size and kept between 1 and maxScale; fitImage sets it
	 * back to 1.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is clamped and only the ratio is applied. At 2.5 with a factor of 1.5,
				// 3.75 clamps to 3, so the matrix scales by 1.2.
				float newScale = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public void setMaxZoom(float x) {
		// This only limits later pinches; the current zoom is left as it is.
		maxScale = x;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// A move pans only with one finger and no pinch running. last still updates below, so
			// a pan after a pinch starts from the latest point.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Drags go on from the finger that stays down.
			int other = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(other), event.getY(other));
			break;
		}
		// Consuming the event, ACTION_DOWN included, keeps the rest of the gesture coming to this
		// view.
		return true;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		// Also called from ImageView's constructor, before the matrix exists.
		if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		scale = 1f;
		setImageMatrix(matrix);
	}

	/** Centres the picture on an axis where it is smaller than the view, else keeps the view covered. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float fix(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
