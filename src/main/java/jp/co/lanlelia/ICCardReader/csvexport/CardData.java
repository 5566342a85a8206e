package jp.co.lanlelia.ICCardReader.csvexport;

/**
 * データ保持用クラス
 */
public class CardData {

	private String toDate;
	private String freeText;
	private int kind;
	private String fromDate;

	/**
	 * Strings start empty and kind starts at 0, so getters return null only if a setter was given
	 * null.
	 */
	public CardData(){
		toDate = "";
		freeText = "";
		kind = 0;
		fromDate = "";
	}

	public String getToDate(){
		return toDate;
	}
	public String getFreeText(){
		return freeText;
	}
	public int getKind(){
		return kind;
	}
	public String getFromDate(){
		return fromDate;
	}

	public void setToDate(String toDate){
		this.toDate = toDate;
	}
	public void setFreeText(String freeText){
		this.freeText = freeText;
	}
	public void setKind(int kind){
		this.kind = kind;
	}
	public void setFromDate(String fromDate){
		this.fromDate = fromDate;
	}
}
