/*
 * Shows remote images in ImageViews through a memory cache sized in bytes. A cache hit is set at
 * once. A miss is downloaded on a pool of five threads shared by every loader, then handed back to
 * the main thread. Each view remembers the last URL asked for it, and a finished download is set
 * only if that is still its URL.
 */
package calrorel.spt.tvisbeta.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import calrorel.spt.tvisbeta.TVISUtils;

/**
 * Downloads images off the UI thread into a memory cache and sets them on the UI thread. A view
 * recycled for another URL meanwhile is left alone.
 */
public class ImageLoader {

	/**
	 * The capacity is an eighth of the heap limit, counted in bytes to match sizeOf; with a 64 MiB
	 * limit that is 8 MiB, about 200 bitmaps of 100×100 at 4 bytes a pixel.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Context context;

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// This is recorded before the null check, so a null URL still replaces the view's claim,
		// and a download pending for the view is then not applied.
		imageViews.put(imageView, String.valueOf(url));
		if (url == null)
			return;
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = download(url);
				if (bmp == null)
					return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	public void clearCache() {
		memoryCache.evictAll();
	}

	private Bitmap download(String url) {
		BitmapDrawable drawable = (BitmapDrawable) TVISUtils.ImageOperations(context, url);
		return drawable == null ? null : drawable.getBitmap();
	}
}
