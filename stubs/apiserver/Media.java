// Stand-in for the social network's media hosts: draws the captcha, avatar and map images (PNG) and the
// audio tracks (WAV) that the local API server serves.
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

	/** 5x7 dot patterns of the digits 0-9, one row of 5 bits per entry. */
	private static final int[][] DIGITS = {
			{14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
			{31, 2, 4, 2, 1, 17, 14}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
			{6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
			{14, 17, 17, 15, 1, 2, 12}};

	private Media() {
	}

	/** A 130x50 picture of the digits of text with a little noise. */
	static byte[] captcha(String text, long seed) {
		int w = 130, h = 50, scale = 4;
		Random rnd = new Random(seed);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = rnd.nextInt(12) == 0 ? 0xb0b0b0 : 0xffffff;
		}
		for (int c = 0; c < text.length(); c++) {
			int[] rows = DIGITS[text.charAt(c) - '0'];
			int x0 = 8 + c * 24, y0 = 8 + rnd.nextInt(10);
			for (int r = 0; r < 7; r++) {
				for (int b = 0; b < 5; b++) {
					if ((rows[r] >> (4 - b) & 1) == 1) {
						fill(px, w, x0 + b * scale, y0 + r * scale, scale, scale, 0x203060);
					}
				}
			}
		}
		return png(w, h, px);
	}

	/** A square avatar: the user's colour with a lighter head and shoulders. */
	static byte[] avatar(int rgb, int size) {
		int[] px = new int[size * size];
		int light = (rgb >> 1 & 0x7f7f7f) + 0x808080;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				double dx = x - size / 2.0, hy = y - size * 0.38, by = y - size * 1.05;
				boolean head = dx * dx + hy * hy < size * size * 0.04;
				boolean body = dx * dx + by * by < size * size * 0.16;
				px[y * size + x] = head || body ? light : rgb;
			}
		}
		return png(size, size, px);
	}

	/** A map picture of w x h: plain map colour with a round marker at its centre, where the point is. */
	static byte[] staticMap(int w, int h) {
		int[] px = new int[w * h];
		int r = Math.max(2, Math.min(w, h) / 10);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int dx = x - w / 2, dy = y - h / 2;
				px[y * w + x] = dx * dx + dy * dy <= r * r ? 0xd03c32 : 0xe9e5dc;
			}
		}
		return png(w, h, px);
	}

	/** Mono 8 kHz 8-bit PCM WAV of a sine tone. */
	static byte[] tone(double hz, int seconds) {
		int rate = 8000, n = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le32(out, 36 + n);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		le32(out, 16);
		le16(out, 1); // PCM
		le16(out, 1); // mono
		le32(out, rate);
		le32(out, rate); // bytes per second
		le16(out, 1); // block align
		le16(out, 8); // bits per sample
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le32(out, n);
		for (int i = 0; i < n; i++) {
			out.write(128 + (int) Math.round(90 * Math.sin(2 * Math.PI * hz * i / rate)));
		}
		return out.toByteArray();
	}

	private static void fill(int[] px, int w, int x0, int y0, int fw, int fh, int rgb) {
		for (int y = y0; y < y0 + fh && y < px.length / w; y++) {
			for (int x = x0; x < x0 + fw && x < w; x++) {
				px[y * w + x] = rgb;
			}
		}
	}

	private static byte[] png(int w, int h, int[] px) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0); // no filter
				for (int x = 0; x < w; x++) {
					int p = px[y * w + x];
					z.write(p >> 16 & 0xff);
					z.write(p >> 8 & 0xff);
					z.write(p & 0xff);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			be32(ihdr, w);
			be32(ihdr, h);
			ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		be32(out, data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		be32(out, (int) crc.getValue());
	}

	private static void be32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}

	private static void le32(ByteArrayOutputStream out, int v) {
		le16(out, v & 0xffff);
		le16(out, v >>> 16);
	}

	private static void le16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write(v >>> 8 & 0xff);
	}
}
