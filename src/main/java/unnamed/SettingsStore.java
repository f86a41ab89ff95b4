/*
 * Keeps application settings in a string-to-string Hashtable held by a lazily created singleton.
 * The table is loaded from record 1 of a record store on first access and written back only when
 * saveAll runs. That record holds a 16-bit entry count followed by UTF-encoded key and value
 * pairs. Between saves, put changes only memory. Storage errors are swallowed: a failed load
 * leaves an empty table, and a failed save is retried once after the store is recreated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore implements RecordComparator {
    public static String keyUid = "uid";
    public static String keyUname = "uname";
    public static String keyPw = "pw";
    public static String keyUp = "up";
    public static String keyAo = "ao";
    public static String keyAlo = "alo";
    public static String keyRf = "rf";
    
    public static SettingsStore getInstance() {
        if (SettingsStore.instance == null) {
            SettingsStore.instance = new SettingsStore();
        }
        return SettingsStore.instance;
    }
    
    /**
     * Missing or empty values count as 0; a non-numeric value throws NumberFormatException from
     * parseInt.
     */
    public static int getInt(final String name) {
        final String val = get(name);
        if (val == null || val.length() == 0) {
            return 0;
        }
        return Integer.parseInt(val);
    }
    
    public static String get(final String name) {
        if (SettingsStore.instance == null) {
            SettingsStore.instance = new SettingsStore();
        }
        return (String)SettingsStore.instance.values.get( name );
    }
    
    /**
     * Hashtable rejects null, so a null name or value throws NullPointerException.
     */
    public static void put(final String name, final String str) {
        if (SettingsStore.instance == null) {
            SettingsStore.instance = new SettingsStore();
        }
        instance.values.put( name, str );
    }
    
    private SettingsStore() {
        try {
            // true creates the store if it is absent, so on a first run the store is empty and
            // loading is skipped.
            this.recordStore = RecordStore.openRecordStore(SettingsStore.storeName, true);
            if (this.recordStore.getNumRecords() <= 0) {
                return;
            }
            this.loadTable();
        }
        catch (Throwable ex) {}
    }
    
    private void resetStore() {
        try {
            this.recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(SettingsStore.storeName);
            this.recordStore = RecordStore.openRecordStore(SettingsStore.storeName, true);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static void saveAll() {
        if (SettingsStore.instance != null) {
            SettingsStore.instance.saveTable( SettingsStore.instance.values );
        }
    }
    
    /**
     * On any failure the store is deleted and recreated, then the write is tried once more, and a
     * second failure is dropped.
     */
    private void saveTable(final Hashtable values) {
        try {
            this.writeRecord(values);
        }
        catch (Throwable t) {
            t.printStackTrace();
            this.resetStore();
            try {
                this.writeRecord(values);
            }
            catch (Throwable t2) {}
        }
    }
    
    private void writeRecord(final Hashtable table) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
        final byte[] array = encodeTable(table);
        // The whole table lives in one record. The first addRecord in an empty store gets id 1,
        // which later saves overwrite and loadTable reads.
        if (this.recordStore.getNumRecords() == 0) {
            this.recordStore.addRecord(array, 0, array.length);
        }
        else {
            this.recordStore.setRecord(1, array, 0, array.length);
        }
    }
    
    private static byte[] encodeTable(final Hashtable val) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeChar stores the count as an unsigned 16-bit value, which loadTable reads back
            // with readChar.
            dos.writeChar(val.size());
            final Enumeration keys = val.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final String value = (String)val.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
            dos.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return bos.toByteArray();
    }
    
    /**
     * A read error stops loading; pairs read before it stay in values.
     */
    private void loadTable() {
        try {
            final byte[] db = this.recordStore.getRecord(1);
            final ByteArrayInputStream bis = new ByteArrayInputStream(db);
            final DataInputStream dis = new DataInputStream(bis);
            for (int count = dis.readChar(), i = 0; i < count; ++i) {
                final String key = dis.readUTF();
                final String value = dis.readUTF();
                this.values.put(key, value);
            }
        }
        catch (Exception ex) {}
    }
    
    public int compare(final byte[] array, final byte[] array2) {
        return 0;
    }
    
    /**
     * Shared by every static accessor and created on first use.
     */
    private static SettingsStore instance;
    public Hashtable values = new Hashtable();
    private static String storeName = "ixsc2.db";
    private RecordStore recordStore;
}
