/*
 * Holds a label, an integer position and a text, starting as empty strings and 0. The setters
 * store any value, including null, with no checks.
 */
package jp.co.lanlelia.ICCardReader.csvexport;

/**
 * ラベル・位置・テキスト保持用クラス
 */
public class ExportRecord {

	private String label;
	private int position;
	private String text;

	public ExportRecord() {
		label = "";
		position = 0;
		text = "";
	}

	public String getLabel() {
		return label;
	}
	public String getText() {
		return text;
	}
	public int getPosition() {
		return position;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
