/*
 * Buffers every byte in memory, then decodes them all at once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text and closes it.
 */
public class StreamUtils {

	public static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count;
			// Reads 4096-byte chunks until read returns -1; an empty stream yields an empty
			// string.
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// Closes the stream even when reading throws.
			CursorUtils.closeQuietly(in);
		}
	}
}
