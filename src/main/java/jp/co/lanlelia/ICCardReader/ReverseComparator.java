/*
 * Sorts card records by latest use date with the newest first; records with equal dates compare as
 * equal.
 */
package jp.co.lanlelia.ICCardReader;

import java.util.Comparator;

import jp.co.lanlelia.ICCardReader.db.CardRecord;

class ReverseComparator implements Comparator<CardRecord> {
	@Override
	public int compare(CardRecord object1, CardRecord object2) {
		int result = object1.getLatestUseDate().compareTo(object2.getLatestUseDate());
		if (result > 0) {
			return -1;
		} else if (0 == result) {
			return 0;
		}
		return 1;
	}
}
