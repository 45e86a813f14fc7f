/*
 * Fetches one image URL on the background thread and decodes it to a bitmap. On the main thread it
 * tints the bitmap with the given color and sets it as the menu item's icon. Any failure leaves
 * the current icon as it is.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * メニューのアイコンをダウンロードし、色を付けてメニュー項目に設定する
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final MenuItem menuItem;
    private final int colorFilter;

    public DownloadTask(MenuItem menuItem, int colorFilter) {
        this.menuItem = menuItem;
        this.colorFilter = colorFilter;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL passed to execute is used.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, which onPostExecute treats like
            // a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.d("DownloadTask", urls[0] + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        BitmapDrawable icon = new BitmapDrawable(Resources.getSystem(), bitmap);
        // SRC_IN keeps the image's alpha and fills every visible pixel with colorFilter, so the
        // icon becomes a single-color shape.
        icon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(icon);
    }
}
