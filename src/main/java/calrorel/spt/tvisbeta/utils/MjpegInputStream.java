package calrorel.spt.tvisbeta.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads the JPEG frames of a multipart MJPEG stream one by one.
 */
public class MjpegInputStream extends DataInputStream {

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/**
	 * Reads one part: its headers up to the blank line, then Content-Length bytes, or without
	 * that header the bytes from FF D8 to FF D9.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		int length = -1;
		String line;
		do {
			line = readHeaderLine();
		} while (line.length() == 0);
		while (line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(line.substring(colon + 1).trim());
			line = readHeaderLine();
		}
		byte[] jpeg;
		if (length > 0) {
			jpeg = new byte[length];
			readFully(jpeg);
		} else {
			jpeg = readJpeg();
		}
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private String readHeaderLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) != '\n') {
			if (c == -1)
				throw new EOFException();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	private byte[] readJpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int prev = 0, c;
		while ((c = readUnsignedByte()) != 0xD8 || prev != 0xFF)
			prev = c;
		out.write(0xFF);
		out.write(0xD8);
		prev = 0;
		while ((c = readUnsignedByte()) != 0xD9 || prev != 0xFF) {
			out.write(c);
			prev = c;
		}
		out.write(0xD9);
		return out.toByteArray();
	}
}
