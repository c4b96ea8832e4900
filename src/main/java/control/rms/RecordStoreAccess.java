/*
 * Reads and writes single records of one small record store whose name the constructor sets in a
 * static field, so a constructor call must come before any static method. Each read or write opens
 * the store, creating it with a one-byte seed record when opening fails, does one setRecord or
 * getRecord, and closes it again; failures are printed and swallowed.
 */
package control.rms;

import javax.microedition.rms.RecordStore;

public final class RecordStoreAccess {
    private static RecordStore store = null;
    private static String storeName = null;

    public RecordStoreAccess(String name) {
        storeName = name;
    }

    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                // A new store's first record gets id 1, so this seed makes record 1 exist for a
                // later setRecord(1, ...).
                store.addRecord(new byte[]{1}, 0, 1);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    public static void writeRecord(int recordId, byte[] data) {
        openStore();
        if (store != null) {
            try {
                store.setRecord(recordId, data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStore();
            }
        }

    }

    public static int readRecordByte(int recordId, int offset) {
        openStore();
        if (store == null) {
            return 0;
        } else {
            int value = 0;

            try {
                byte[] record = store.getRecord(recordId);
                // The byte is sign-extended, so a stored 0xFF returns -1; a missing record or an
                // offset past the end leaves the result 0.
                value = record[offset];
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStore();
            }

            return value;
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static boolean storeExists() {
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames == null) {
            return false;
        } else {
            boolean found = false;

            for(int i = storeNames.length; --i >= 0; ) {
                if (storeNames[i].equals(storeName)) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }
}
