package calrorel.spt.tvisbeta.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * Plays a decoded GIF's frames in a loop, each for its own delay, while the view is attached.
 */
public class GifDecoderView extends ImageView {

	private final GifDecoder decoder;
	private int frame;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			setImageBitmap(decoder.getFrame(frame));
			int delay = decoder.getDelay(frame);
			frame = (frame + 1) % decoder.getFrameCount();
			postDelayed(this, delay);
		}
	};

	public GifDecoderView(Context context, GifDecoder decoder) {
		super(context);
		this.decoder = decoder;
		if (decoder.getFrameCount() > 0)
			setImageBitmap(decoder.getFrame(0));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (decoder.getFrameCount() > 1)
			post(next);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
