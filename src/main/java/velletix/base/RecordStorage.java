/*
 * Keeps one record store named "g" open in a static field shared by every caller. getInstance
 * builds the single RecordStorage, whose constructor opens the store and, when it holds no
 * records, deletes and recreates it with one empty record. readRecord and writeRecord then get and
 * replace records by id. Empty or null values are stored as zero bytes and read back as "".
 */
package velletix.base;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage {

    private final static byte[] EMPTY_RECORD = new byte[8];
    private final static String STORE_NAME = "g";

    private static RecordStore store = null;
    private static RecordStorage instance = null;

    /**
     * Builds the instance only on first call; if the constructor throws, instance stays null and
     * the next call tries again.
     */
    public static RecordStorage getInstance() throws RecordStoreException
    {
        if (instance == null)
            instance = new RecordStorage();

        return instance;
    }

    private RecordStorage() throws RecordStoreException
    {
        openStore();

        // A store with no records is rebuilt so that its first record id exists for later reads
        // and writes.
        if (store.getNumRecords() == 0)
            initStore();
    }

    /**
     * Does nothing while a store is open; the true flag creates the store when it does not exist.
     */
    public static void openStore() throws RecordStoreException
    {
        if (store == null)
            store = RecordStore.openRecordStore(STORE_NAME, true);
    }

    public static void closeStore() throws RecordStoreException
    {
        if (store != null)
        {
            store.closeRecordStore();
            store = null;
        }
    }

    private void resetStore() throws RecordStoreException
    {
        // The store is closed first because deleteRecordStore fails on a store that is still open.
        closeStore();
        try
        {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        openStore();
    }

    private void initStore() throws RecordStoreException
    {
        resetStore();
        appendRecord("");
    }

    public String readRecord(int recordId) throws RecordStoreException
    {
        byte[] rawBytes = store.getRecord(recordId);
        // getRecord returns null for a record that holds no data, so both cases read as "".
        if (rawBytes == null || rawBytes.length == 0)
            return "";
        return new String(rawBytes);
    }

    public void writeRecord(int recordId, String newValue) throws RecordStoreException
    {
        replaceRecord(recordId, newValue);
    }

    private void appendRecord(String recordData) throws RecordStoreException
    {
        if (recordData == null || recordData.length() == 0)
            store.addRecord(null, 0, 0);
        else
            store.addRecord(recordData.getBytes(), 0, recordData.length());
    }

    private void replaceRecord(int recordId, String newData) throws RecordStoreException
    {
        // The zero length means no bytes are written; EMPTY_RECORD only supplies a non-null
        // buffer.
        if (newData == null || newData.length() == 0)
            store.setRecord(recordId, EMPTY_RECORD, 0, 0);
        else
        {
            byte[] newBytes = newData.getBytes();
            store.setRecord(recordId, newBytes, 0, newBytes.length);
        }
    }

}
