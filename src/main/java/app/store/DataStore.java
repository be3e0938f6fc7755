/*
 * Declares storage operations addressed by short file and entry numbers or int entry ids: open,
 * close, text, long and byte writes, lookups and flush.
 */
package app.store;

public interface DataStore {
    void open();

    void close();

    void writeText(short file, short entry, String value);

    String readText(short file, short entry);

    long writeLong(short file, short entry, long value, boolean forceRefresh);

    Entry lookup(int entryId);

    String nameOf(int entryId);

    void put(int id, Entry entry, int slot);

    void insert(Entry entry);

    void writeBytes(short file, int offset, int length, byte[] data);

    void flush();
}
