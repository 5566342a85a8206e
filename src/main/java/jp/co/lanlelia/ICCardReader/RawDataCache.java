/*
 * Shared singleton that collects raw record blocks and HistoryRecord objects alongside a pending
 * flag. The getters return the live lists, so a caller's additions or removals change the cache
 * directly. clear empties both lists and resets pending to false.
 */
package jp.co.lanlelia.ICCardReader;

import java.util.ArrayList;
import java.util.List;

import jp.co.lanlelia.ICCardReader.db.HistoryRecord;

public class RawDataCache {
	private List<byte[]> rawDataList = new ArrayList<byte[]>();
	private List<HistoryRecord> records = new ArrayList<HistoryRecord>();
	private boolean pending = false;
	
	private static RawDataCache instance;
	
	private RawDataCache(){}
	
	public static RawDataCache getInstance() {
		if (null == instance) {
			instance = new RawDataCache();
		}
		
		return instance;
	}
	
	public void addRecord(HistoryRecord record) {
		records.add(record);
	}

    public void addRawData(byte[] raw) {
    	rawDataList.add(raw);
    }
    
    public void clear() {
		rawDataList.clear(); 
		records.clear();
		pending = false;
    }

	public List<byte[]> getRawDataList() {
		return rawDataList;
	}

	public List<HistoryRecord> getRecords() {
		return records;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
}
