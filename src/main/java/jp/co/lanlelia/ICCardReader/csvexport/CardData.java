package jp.co.lanlelia.ICCardReader.csvexport;

/**
 * データ保持用クラス
 */
public class CardData {

	private String cardName;
	private String machine;
	private int count;
	private String cardId;

	/**
	 * Strings start empty and count starts at 0, so getters return null only if a setter was given
	 * null.
	 */
	public CardData(){
		cardName = "";
		machine = "";
		count = 0;
		cardId = "";
	}

	public String getCardName(){
		return cardName;
	}
	public String getMachine(){
		return machine;
	}
	public int getCount(){
		return count;
	}
	public String getCardId(){
		return cardId;
	}

	public void setCardName(String cardName){
		this.cardName = cardName;
	}
	public void setMachine(String machine){
		this.machine = machine;
	}
	public void setCount(int count){
		this.count = count;
	}
	public void setCardId(String cardId){
		this.cardId = cardId;
	}
}
