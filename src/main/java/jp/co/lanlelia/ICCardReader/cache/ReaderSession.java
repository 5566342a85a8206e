/*
 * Keeps one shared set of reader state: received byte frames, a list of indices, export records
 * and an active flag. Frames are added through addFrame, while the index and record lists are
 * handed out as the live lists for callers to fill or read. reset empties all three lists and
 * turns the flag off.
 */
package jp.co.lanlelia.ICCardReader.cache;

import java.util.ArrayList;
import java.util.List;

import jp.co.lanlelia.ICCardReader.csvexport.ExportRecord;

public class ReaderSession {

    private static ReaderSession instance;

    public static ReaderSession getInstance() {
        if (instance == null) {
            instance = new ReaderSession();
        }
        return instance;
    }

    private List<byte[]> frames = new ArrayList<>();
    private List<Integer> indices = new ArrayList<>();
    private List<ExportRecord> tags = new ArrayList<>();
    private boolean active = false;

    private ReaderSession() {}

    public void addFrame(byte[] frame) {
        this.frames.add(frame);
    }

    public void reset() {
        frames.clear();
        tags.clear();
        indices.clear();
        active = false;
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public List<ExportRecord> getTags() {
        return tags;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
