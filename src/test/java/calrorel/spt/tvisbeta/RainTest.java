/*
 * Tests the rain screens and the GIF decoder they use. RainActivity must load the rain map page
 * with the stored location as query parameters; RainReviewActivity must decode the radar GIF into
 * a GifDecoderView that plays its frames by their delays; offline, both screens close with a
 * toast. GifDecoder is also fed GIFs built in memory with javax.imageio, so frame offsets, delays,
 * interlacing and transparency are known exactly and the composed pixels can be recomputed.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import calrorel.spt.tvisbeta.utils.GifDecoder;
import calrorel.spt.tvisbeta.utils.GifDecoderView;

public class RainTest extends AppTestBase {

	@Test
	public void rainPageForStoredLocationThenAnimatedRadar() {
		// The location is stored before the activity is built, since the page URL is built during
		// setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(TVISConfig.pref_latitude, 13.73f).putFloat(TVISConfig.pref_longitude, 100.58f).commit();
		RainActivity rain = Robolectric.buildActivity(RainActivity.class).setup().get();
		Uri page = Uri.parse(shadowOf((WebView) rain.findViewById(R.id.webview_rain)).getLastLoadedUrl());
		// The base URL is compared with the query removed; lat and lon are compared with 1e-5
		// tolerance because they were stored as floats.
		assertEquals(rain.getString(R.string.rain_map_url), page.buildUpon().clearQuery().toString());
		assertEquals(13.73, Double.parseDouble(page.getQueryParameter("lat")), 1e-5);
		assertEquals(100.58, Double.parseDouble(page.getQueryParameter("lon")), 1e-5);

		rain.findViewById(R.id.imgv_rain_gif).performClick();
		Intent in = shadowOf(rain).getNextStartedActivity();
		assertEquals(RainReviewActivity.class.getName(), in.getComponent().getClassName());
		RainReviewActivity review = Robolectric.buildActivity(RainReviewActivity.class, in).setup().get();
		ViewGroup frame = (ViewGroup) review.findViewById(R.id.framelayout);
		// The frame layout gets its single child, the GifDecoderView, only once decoding has
		// finished.
		waitFor("rain animation", () -> frame.getChildCount() == 1);
		assertEquals(View.GONE, review.findViewById(R.id.loading_pgb).getVisibility());
		assertEquals(View.GONE, review.findViewById(R.id.imgv_credit).getVisibility());
		GifDecoderView view = (GifDecoderView) frame.getChildAt(0);
		// The decoder is read from the view's private field.
		GifDecoder gif = ReflectionHelpers.getField(view, "decoder");
		assertEquals(6, gif.getFrameCount());
		assertEquals(500, gif.getDelay(0));
		assertEquals(240, gif.getFrame(0).getWidth());
		// the view plays the frames, each for its delay
		assertSame(gif.getFrame(0), shown(view));
		// Frame 0 lasts 500 ms, so after 500 ms of main-looper time the same Bitmap instance as
		// frame 1 must be shown.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertSame(gif.getFrame(1), shown(view));
	}

	@Test
	public void offlineRainScreensCloseWithMessage() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Class<? extends Activity> c : Arrays.asList(RainActivity.class, RainReviewActivity.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			idle();
			assertTrue(a.isFinishing());
			assertEquals(a.getString(R.string.cant_connect_to_server), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void gifDecoderComposesFramesWithDelays() throws IOException {
		// A fixed seed keeps the random pixel indexes the same on every run.
		Random rnd = new Random(7);
		BufferedImage[] f = {indexed(100, 80, rnd, false), indexed(10, 12, rnd, true), indexed(6, 3, rnd, false)};
		// Delays are written in hundredths of a second; the decoder must report 2500 for 250, 100
		// for 1 and 70 for 7.
		int[][] opt = {{0, 0, 250, 0, 0}, {7, 9, 1, 1, 1}, {50, 60, 7, 1, 0}}; // x, y, delay, interlaced, transparent index 0
		GifDecoder d = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, d.read(new ByteArrayInputStream(gif(f, opt))));
		assertEquals(3, d.getFrameCount());
		assertEquals(2500, d.getDelay(0));
		assertEquals(100, d.getDelay(1));
		assertEquals(70, d.getDelay(2));
		// The canvas is the 100×80 size of the first frame and is never cleared, so pixels from
		// earlier frames stay under later ones.
		int[] canvas = new int[100 * 80];
		for (int i = 0; i < f.length; i++) {
			for (int y = 0; y < f[i].getHeight(); y++)
				for (int x = 0; x < f[i].getWidth(); x++) {
					int idx = f[i].getRaster().getSample(x, y, 0);
					// Transparent pixels (index 0 when the frame's flag is set) leave the canvas
					// unchanged; e.g. frame 1 at (7, 9) writes its pixel (0, 0) to 9 × 100 + 7 =
					// 907.
					if (opt[i][4] == 0 || idx != 0) canvas[(opt[i][1] + y) * 100 + opt[i][0] + x] = f[i].getRGB(x, y);
				}
			Bitmap b = d.getFrame(i);
			// Each decoded frame is the full canvas size, not the frame's own size.
			assertEquals(100, b.getWidth());
			assertEquals(80, b.getHeight());
			for (int p = 0; p < canvas.length; p++)
				assertEquals("frame " + i + " pixel " + p, canvas[p], b.getPixel(p % 100, p / 100));
		}
	}

	@Test
	public void gifDecoderRefusesBrokenStreams() throws IOException {
		Random rnd = new Random(3);
		byte[] ok = gif(new BufferedImage[] {indexed(100, 80, rnd, false), indexed(100, 80, rnd, false)},
				new int[][] {{0, 0, 50, 0, 0}, {0, 0, 50, 0, 0}});
		GifDecoder d = new GifDecoder();
		// A null stream gives an open error; text that is not a GIF, or a GIF cut inside its first
		// frame, gives a format error and no frames.
		assertEquals(GifDecoder.STATUS_OPEN_ERROR, d.read(null));
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, d.read(new ByteArrayInputStream("<html>no</html>".getBytes())));
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, d.read(new ByteArrayInputStream(Arrays.copyOf(ok, 2000))));
		assertEquals(0, d.getFrameCount());
		// cut inside the second frame: the first one is kept
		d.read(new ByteArrayInputStream(Arrays.copyOf(ok, ok.length - 2000)));
		assertEquals(1, d.getFrameCount());
	}

	private static Bitmap shown(GifDecoderView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/**
	 * TYPE_BYTE_INDEXED uses the default 256-colour palette; few limits indexes to 0–3, so
	 * transparent index 0 appears often.
	 */
	private static BufferedImage indexed(int w, int h, Random rnd, boolean few) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) img.getRaster().setSample(x, y, 0, rnd.nextInt(few ? 4 : 256));
		return img;
	}

	/**
	 * Each frame's native GIF metadata tree is edited for position, delay and transparency, then
	 * written back with setFromTree before writeToSequence.
	 */
	private static byte[] gif(BufferedImage[] frames, int[][] opt) throws IOException {
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			for (int i = 0; i < frames.length; i++) {
				ImageWriteParam p = w.getDefaultWriteParam();
				// Progressive mode on the GIF writer makes it interlace the frame.
				p.setProgressiveMode(opt[i][3] == 1 ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
				IIOMetadata m = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames[i]), p);
				String format = m.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) m.getAsTree(format);
				IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
				desc.setAttribute("imageLeftPosition", "" + opt[i][0]);
				desc.setAttribute("imageTopPosition", "" + opt[i][1]);
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				gce.setAttribute("delayTime", "" + opt[i][2]);
				gce.setAttribute("transparentColorFlag", opt[i][4] == 1 ? "TRUE" : "FALSE");
				// The transparent index is always 0; only the flag decides whether it applies.
				gce.setAttribute("transparentColorIndex", "0");
				m.setFromTree(format, root);
				w.writeToSequence(new IIOImage(frames[i], null, m), p);
			}
			w.endWriteSequence();
		}
		return bytes.toByteArray();
	}
}
