package jp.evvetro.android.data.model;

/**
 * A file-list entry as stored for a file that was fetched, with its row id.
 */
public class StoredFileEntry extends FileEntry {
    public int id;
}
