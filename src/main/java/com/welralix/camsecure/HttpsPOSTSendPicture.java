package com.welralix.camsecure;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads the file at params[1] as one multipart part named "picture" to params[0], and deletes it
 * once the server accepts it. Non-https URLs send nothing and keep the file.
 */
public class HttpsPOSTSendPicture extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {

        String filePath = params[1];
        String url = params[0];

        File file = new File(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            URL url_connect = new URL(url);
            if (URLUtil.isHttpsUrl(url))
            {
                HttpsURLConnection httpConn = (HttpsURLConnection) url_connect.openConnection();
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod("POST");
                // This boundary must match the "--" lines below; the last one ends in "--".
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*the*boundary*");
                httpConn.setRequestProperty("Connection", "Close");
                DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                wr.writeBytes("--*the*boundary*\r\n");
                wr.writeBytes("Content-Disposition: form-data; name=\"picture\";filename=\"" + file.getName() + "\"\r\n");
                wr.writeBytes("\r\n");
                // For a local file, available() is the remaining size, so a 200000-byte picture is
                // read at once. The next read asks for 0 bytes and ends the loop.
                int b = fileInputStream.available();
                byte[] test_sendPicture = new byte[b];
                int test_read = fileInputStream.read(test_sendPicture, 0, b);
                while (test_read > 0) {
                    wr.write(test_sendPicture, 0, test_read);
                    test_read = fileInputStream.read(test_sendPicture, 0, fileInputStream.available());
                }
                wr.writeBytes("\r\n");
                wr.writeBytes("--*the*boundary*--" + "\r\n");
                fileInputStream.close();
                wr.flush();
                wr.close();
                // Getting the response stream completes the request, and throws on an error
                // status; the string is dropped.
                httpConn.getInputStream().toString();
                file.delete();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
