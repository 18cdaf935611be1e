/*
 * Downloads one image over HTTP off the UI thread and shows it in the ImageView given at
 * construction. doInBackground hands the URLs to fetchBitmap, which keeps the first one and passes
 * it to downloadBitmap. onPostExecute then puts the result into the view on the UI thread.
 */
package com.torrovel.sharefav.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;
    String url;

    public BitmapLoadTask(ImageView imageView) {

        this.imageView = imageView;

    }

    private Bitmap downloadBitmap(String _url) {

        Bitmap bmp = null;
        HttpURLConnection connection = null;
        try {
            URL bitmapUrl = new URL(_url);
            connection = (HttpURLConnection) bitmapUrl
                    .openConnection();
            InputStream input = connection.getInputStream();
            // decodeStream gives null when the bytes are not an image, so bmp can be null here
            // without any exception.
            bmp = BitmapFactory.decodeStream(input);
            input.close();
            if(bmp != null) {
                return bmp;
            }

        } catch (Exception e) {

        } finally {
            // The connection is let go whether the download worked or not.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any exception ends up here with bmp still null, so the caller gets null, not an error.
        return bmp;

    }

    protected Bitmap fetchBitmap(String... params) {

        // Only the first URL is used, and a call with no arguments throws here.
        this.url = params[0];
        return downloadBitmap(url);

    }

    protected void setBitmap(Bitmap bitmap) {

        // A null result from a failed download reaches here too and leaves the view without an
        // image.
        imageView.setImageBitmap(bitmap);

    }

    @Override
    protected Bitmap doInBackground(String... urls) {

        return fetchBitmap(urls);

    }

    @Override
    protected void onPostExecute(Bitmap result) {

        setBitmap(result);

    }

}
