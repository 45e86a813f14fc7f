package jp.evvetro.android.data.model;

/**
 * One object of the S3 file list.
 */
public class FileEntry {
    public String path;
    public String lastModified;
    public String size;
}
