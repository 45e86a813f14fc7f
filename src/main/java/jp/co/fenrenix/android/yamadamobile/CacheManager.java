/*
 * Clears the WebView cache and, when forced, also empties the app's cache directory on disk.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;

/**
 * アプリ終了時のキャッシュ削除
 */
public class CacheManager {
    private final Activity activity;

    public CacheManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param force true であればディスクのキャッシュも削除する
     */
    public void clearCache(boolean force) {
        new WebView(activity).clearCache(force);
        if (force) {
            delete(activity.getCacheDir());
        }
    }

    /**
     * Deletes depth-first, so a directory's contents go before the directory itself. The top
     * directory passed in is only emptied, not deleted.
     */
    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delete(file);
            }
            file.delete();
        }
    }
}
