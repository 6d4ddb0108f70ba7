/*
 * Opens the URL in params[0] on a background thread, reads the whole response and discards it.
 * Nothing is returned, and errors are only printed.
 */
package com.welralix.camsecure;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class GET_request extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {

        InputStreamReader isr;
        URLConnection urlConn;
        BufferedReader bin;
        URL url;

        try {
            // Only the first parameter is used.
            url = new URL(params[0]);
            urlConn = url.openConnection();
            // The 3000 ms limit covers connecting only; reading uses the connection's default
            // timeout.
            urlConn.setConnectTimeout(3000);
            urlConn.connect();
            isr = new InputStreamReader(urlConn.getInputStream());
            bin = new BufferedReader(isr);

            // Ответ сервера не нужен, только дочитываем его
            while (bin.readLine() != null) {}

            bin.close();
            isr.close();
        } catch (IOException e) {
            // Network and read failures end up here; the task returns null either way.
            e.printStackTrace();
        }

        return null;
    }
}
