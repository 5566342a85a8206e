// Stands in for the outside media helper library (media.MediaSaver): copies a file into a stream
// (such as one opened on a document the user picked).
package media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaSaver {

	/**
	 * Copies the file at srcPath into out, flushing it when flush is true. The listener is told
	 * when the copy is complete; the stream has no media path of its own, so its Uri is null.
	 */
	public static void saveToMedia(String srcPath, OutputStream out, boolean flush,
			MediaScannerConnection.OnScanCompletedListener listener, Context context) throws IOException {
		try (InputStream in = new FileInputStream(srcPath)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		if (flush) {
			out.flush();
		}
		if (listener != null) {
			listener.onScanCompleted(srcPath, null);
		}
	}
}
