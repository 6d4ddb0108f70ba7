/*
 * Downloads one model file from C.URL plus its name into a local path, while a progress dialog
 * that cannot be cancelled shows the percentage. The transfer runs off the UI thread; the dialog,
 * progress updates and closing toast run on it, and the toast appears only on failure.
 */
package com.welralix.camsecure;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadFiles extends AsyncTask<Void, Integer, Boolean> {

    private WeakReference<Context> weakContext;
    private String mName;
    private String mPath;
    private ProgressDialog progressDialog;

    DownloadFiles(Context context, String fileName, String path) {
        this.weakContext = new WeakReference<>(context);
        this.mName = fileName;
        this.mPath = path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(weakContext.get());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading " + mName);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection con = null;
        boolean isOK = true;
        try {

            URL url = new URL( C.URL + mName);
            con =  (HttpURLConnection)  url.openConnection();
            con.setConnectTimeout(5000);
            con.connect();

            // This is -1 when the server sends no length, and in that case no progress is
            // published.
            int contentLength = con.getContentLength();
            // The bytes come from a stream opened by url.openStream(); con supplies only the
            // length.
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(mPath);

            byte[] buffer = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The long product avoids int overflow, since 22466066 * 100 exceeds 2^31-1.
                // Example: 11233033 of 22466066 bytes gives 50.
                if (contentLength > 0) publishProgress((int) (total * 100 / contentLength));
                output.write(buffer, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A partial file left at mPath will not match the expected length, so CheckModules
            // fetches it again next time.
            isOK = false;

        } finally {
            if(con != null) {
                try {
                    con.getInputStream().close();
                    con.disconnect();
                }catch(IOException ioe) {
                    ioe.printStackTrace();

                }
            }
        }
        return isOK;
    }

    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
    }

    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (!result) {
            Toast.makeText(weakContext.get(), R.string.Cant_Download, Toast.LENGTH_LONG).show();
        }
    }
}
