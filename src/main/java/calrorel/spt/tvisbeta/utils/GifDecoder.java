/*
 * Decodes a whole GIF into fully composed frames. read buffers the stream into data, runs decode
 * and reports a status; decode walks the blocks with the shared pos cursor through u8 and u16,
 * keeps one canvas the size of the logical screen, applies each image's control settings and the
 * previous image's disposal, draws the LZW-decoded pixels and stores a bitmap of the canvas.
 * Bitmaps and delays are added in matching order, so getFrame(n) and getDelay(n) describe the same
 * frame.
 */
package calrorel.spt.tvisbeta.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import android.graphics.Bitmap;

/**
 * Decodes a GIF87a/GIF89a image into full-size frames, each with its delay in milliseconds.
 */
public class GifDecoder {

	/**
	 * Returned by read: OK when at least one frame was decoded, FORMAT_ERROR when none was,
	 * OPEN_ERROR when the stream is null or reading it fails.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	/**
	 * The whole file, kept only while decoding; every reader advances pos through it.
	 */
	private byte[] data;
	private int pos;
	private int width, height;

	public int read(InputStream is) {
		// Each call starts from empty lists, so frames from an earlier read are dropped and the
		// decoder can be reused.
		frames.clear();
		delays.clear();
		if (is == null)
			return STATUS_OPEN_ERROR;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			data = out.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		try {
			decode();
		} catch (RuntimeException e) {
			// A truncated file keeps the frames decoded so far.
		}
		data = null;
		// A wrong header or a file without an image block adds no frames and so returns
		// FORMAT_ERROR.
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Bitmap getFrame(int n) {
		// n must be below getFrameCount; ArrayList.get throws otherwise.
		return frames.get(n);
	}

	public int getDelay(int n) {
		return delays.get(n);
	}

	private void decode() {
		// A file shorter than six bytes throws here, and read then reports FORMAT_ERROR.
		String header = new String(data, 0, 6);
		if (!header.equals("GIF87a") && !header.equals("GIF89a"))
			return;
		pos = 6;
		width = u16();
		height = u16();
		int packed = u8();
		pos += 2; // background colour index, pixel aspect ratio
		// The low three bits give the table size as 2 << n: n = 7 gives 256 colours, n = 0 gives
		// 2.
		int[] globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
		// One canvas carries over between images, so each image is drawn on top of the previous
		// result.
		int[] canvas = new int[width * height];
		int[] saved = null;
		// Graphic control values for the next image only; they are reset after it is drawn.
		int delay = 0, disposal = 0, transparent = -1;
		// Disposal and rectangle of the previous image, applied just before the next image is
		// drawn.
		int lastDisposal = 0, lx = 0, ly = 0, lw = 0, lh = 0;
		while (true) {
			int block = u8();
			if (block == 0x21) {
				int label = u8();
				// Graphic control extension: flags, delay in hundredths of a second and
				// transparent index; other extensions are only skipped.
				if (label == 0xF9) {
					pos++; // block size
					int flags = u8();
					// Hundredths become milliseconds: a stored 5 gives 50 ms.
					delay = u16() * 10;
					int index = u8();
					// Bits 2 to 4 of the flags: 2 clears the image's rectangle, 3 restores the
					// canvas as it was before the image.
					disposal = (flags >> 2) & 7;
					transparent = (flags & 1) != 0 ? index : -1;
				}
				// Skips the terminator after the control block, or every data sub-block of any
				// other extension.
				skipBlocks();
			} else if (block == 0x2C) {
				int ix = u16(), iy = u16(), iw = u16(), ih = u16();
				int flags = u8();
				// A flagged local table replaces the global one for this image only.
				int[] table = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : globalTable;
				// The byte after the descriptor and any local table is the LZW minimum code size.
				byte[] pixels = decodeLzw(u8(), iw * ih);
				// The previous frame's disposal applies before this frame is drawn.
				if (lastDisposal == 2)
					fill(canvas, lx, ly, lw, lh, 0); // back to transparent, as browsers do
				else if (lastDisposal == 3 && saved != null)
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				// Saved before drawing, so a later restore brings back the canvas without this
				// image.
				if (disposal == 3)
					saved = canvas.clone();
				draw(canvas, pixels, table, ix, iy, iw, ih, (flags & 0x40) != 0, transparent);
				// The bitmap takes a copy of the canvas, so later drawing does not change stored
				// frames.
				frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				// Browsers show delays under 20 ms as 100 ms.
				delays.add(delay < 20 ? 100 : delay);
				lastDisposal = disposal;
				lx = ix; ly = iy; lw = iw; lh = ih;
				delay = 0; disposal = 0; transparent = -1;
			} else {
				return; // 0x3B trailer or an unknown block
			}
		}
	}

	private void fill(int[] canvas, int x, int y, int w, int h, int color) {
		// Clipped to the canvas, so a rectangle reaching past the screen is cut rather than
		// wrapping into the next row.
		for (int row = y; row < Math.min(y + h, height); row++)
			for (int col = x; col < Math.min(x + w, width); col++)
				canvas[row * width + col] = color;
	}

	private void draw(int[] canvas, byte[] pixels, int[] table, int x, int y, int w, int h, boolean interlaced, int transparent) {
		// Interlaced images store rows in four passes: every 8th row from 0, every 8th from 4,
		// every 4th from 2, every 2nd from 1.
		int pass = 0, step = interlaced ? 8 : 1, line = 0;
		for (int i = 0; i < h; i++) {
			int row = i;
			if (interlaced) {
				// When a pass runs past the last row, the next pass's start and step take over;
				// for h = 5 the order is rows 0, 4, 2, 1, 3.
				while (line >= h) {
					pass++;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
				row = line;
				line += step;
			}
			// Rows and columns outside the logical screen are skipped.
			int cy = y + row;
			if (cy >= height)
				continue;
			for (int col = 0; col < w && x + col < width; col++) {
				int index = pixels[i * w + col] & 0xFF;
				// Transparent pixels leave the canvas as it is, so the previous frame shows
				// through; indices past the table are skipped too.
				if (index != transparent && table != null && index < table.length)
					canvas[cy * width + x + col] = table[index];
			}
		}
	}

	private byte[] decodeLzw(int minCodeSize, int count) {
		// All data sub-blocks are joined first, so codes can span block boundaries.
		byte[] block = readBlocks();
		byte[] out = new byte[count];
		// With minimum code size 8, clear is 256, end is 257 and the first free dictionary code is
		// 258.
		int clear = 1 << minCodeSize, end = clear + 1;
		// Up to 4096 codes, each stored as a prefix code plus a last byte; strings are rebuilt
		// backwards onto stack.
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int c = 0; c < clear; c++)
			suffix[c] = (byte) c;
		// Codes start one bit wider than the minimum: 9 bits for a minimum of 8.
		int codeSize = minCodeSize + 1, avail = clear + 2, old = -1, first = 0;
		int datum = 0, bits = 0, bi = 0, pi = 0, top = 0;
		while (pi < count) {
			// Bits are taken least significant first; running out of data returns the pixels
			// decoded so far, leaving the rest 0.
			while (bits < codeSize) {
				if (bi >= block.length)
					return out;
				datum |= (block[bi++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			// Clear resets the width and the dictionary; the next code is a literal.
			if (code == clear) {
				codeSize = minCodeSize + 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			// The first code after a clear is a literal byte and starts the chain.
			if (old == -1) {
				out[pi++] = suffix[code];
				old = first = code;
				continue;
			}
			int in = code;
			// A code not yet in the dictionary stands for the previous string plus that string's
			// first byte.
			if (code >= avail) {
				stack[top++] = (byte) first;
				code = old;
			}
			// Walks prefixes back to a root code, pushing each suffix, so stack holds the string
			// reversed.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			// The new entry is old's string plus this string's first byte; the dictionary stops
			// growing at 4096 entries.
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail] = (byte) first;
				avail++;
				// Widens codes once the next free code no longer fits: reaching 512 with 9-bit
				// codes moves to 10 bits, up to 12.
				if (avail == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			old = in;
			// Pops the string into the output in order, dropping bytes beyond count.
			while (top > 0 && pi < count)
				out[pi++] = stack[--top];
			top = 0;
		}
		return out;
	}

	private int[] colorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++)
			table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
		return table;
	}

	private byte[] readBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = u8()) > 0) {
			// A sub-block claiming more bytes than remain is cut at the end of data; pos then
			// passes the end, so the next read throws.
			out.write(data, pos, Math.min(size, data.length - pos));
			pos += size;
		}
		return out.toByteArray();
	}

	private void skipBlocks() {
		int size;
		// Each sub-block starts with its length byte; a zero length ends the sequence.
		while ((size = u8()) > 0)
			pos += size;
	}

	private int u8() {
		return data[pos++] & 0xFF;
	}

	private int u16() {
		// Little-endian: bytes 0x40, 0x01 give 320.
		return u8() | (u8() << 8);
	}
}
