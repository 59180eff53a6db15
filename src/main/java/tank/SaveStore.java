/*
 * Keeps scores in a record store opened by name and created if absent, each score stored as the
 * four-byte int that DataOutputStream writes.
 */
package tank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    RecordStore recordStore;

    /**
     * If opening fails, the error is printed and recordStore stays null.
     */
    SaveStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // true once the score record exists
    boolean hasScore() {
        try {
            return recordStore.getNumRecords() > 0;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the int at the start of the record; any I/O or store error yields 0.
     */
    int readScore(int recordId) {
        try {
            return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId))).readInt();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each call appends a new record rather than replacing one; in a fresh store the first record
     * gets id 1, which readScore(1) reads.
     */
    void writeScore(int score) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(score);
            recordStore.addRecord(bytes.toByteArray(), 0, bytes.size());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
