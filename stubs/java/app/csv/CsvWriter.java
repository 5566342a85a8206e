// Stands in for the outside CSV library (app.csv.CsvWriter): writes rows and raw lines in the
// given charset, line end and separator, to a stream or to a file.
package app.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CsvWriter {

	private final Writer out;
	private final String lineEnd;
	private final String separator;

	public CsvWriter(OutputStream stream, String charset, String lineEnd, String separator) throws IOException {
		this.out = new BufferedWriter(new OutputStreamWriter(stream, charset));
		this.lineEnd = lineEnd;
		this.separator = separator;
	}

	public CsvWriter(String dirPath, String fileName, String charset, String lineEnd, String separator) throws IOException {
		this(new FileOutputStream(new File(dirPath, fileName)), charset, lineEnd, separator);
	}

	/** One record: fields joined by the separator; a field holding the separator, a quote or a line break is quoted. */
	public void writeRow(String[] fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			String field = fields[i] == null ? "" : fields[i];
			if ((!separator.isEmpty() && field.contains(separator)) || field.contains("\"")
					|| field.contains("\r") || field.contains("\n")) {
				field = "\"" + field.replace("\"", "\"\"") + "\"";
			}
			sb.append(field);
		}
		writeLine(sb.toString());
	}

	/** The text as it is, then the line end. */
	public void writeLine(String line) throws IOException {
		out.write(line);
		out.write(lineEnd);
	}

	/** Flushes and closes the target; a failure here is only printed. */
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
