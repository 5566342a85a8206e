// Stands in for the outside file helper library (app.csv.FileCopier): copies a stream into a file.
package app.csv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

	/** Writes everything the stream holds to the file at path, replacing what the file held. */
	public static void copyToFile(InputStream in, String path) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}
}
