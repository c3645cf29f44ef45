package unnamed;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

/**
 * Null-safe closing of cursors and streams; a failure to close is ignored.
 */
public class CursorUtils {

	public static void close(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
