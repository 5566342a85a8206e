package jp.co.lanlelia.ICCardReader;

/**
 * A table that CsvExport writes: label lines (headers) first, then rows of columns.
 */
public abstract class CsvSource {

	public abstract int getRowCount();

	public abstract String[] getRow(int row);

	public abstract int getHeaderCount();

	public abstract String getHeader(int index);
}
