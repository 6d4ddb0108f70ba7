/*
 * Builds the multipart/form-data body by hand on a background thread, streaming the file bytes
 * between boundary lines.
 */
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
        // The file is opened before the URL is checked, so a missing file throws
        // FileNotFoundException and is logged even for a non-https URL.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            URL urlConnect = new URL(url);
            if (URLUtil.isHttpsUrl(url))
            {
                HttpsURLConnection httpConn = (HttpsURLConnection) urlConnect.openConnection();
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod(C.POST);
                // The boundary in this header must match the delimiter lines written into the body
                // below.
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + C.BOUNDARY);
                // Asks the server to close the connection after this one response.
                httpConn.setRequestProperty("Connection", "Close");
                DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                wr.writeBytes(C.TWO_HYPHENS + C.BOUNDARY + C.LINE_END);
                wr.writeBytes("Content-Disposition: form-data; name=\"picture\";filename=\"" + file.getName() + "\"" + C.LINE_END);
                wr.writeBytes(C.LINE_END);
                // For a local file, available() usually gives the remaining size, so the first
                // read usually takes the whole file. For an empty file the buffer has length 0,
                // read returns 0, and an empty part is sent.
                int b = fileInputStream.available();
                byte[] buffer = new byte[b];
                int read = fileInputStream.read(buffer, 0, b);
                while (read > 0) {
                    wr.write(buffer, 0, read);
                    // Later reads ask for available() bytes; at end of file that is 0, read
                    // returns 0 and the loop stops.
                    read = fileInputStream.read(buffer, 0, fileInputStream.available());
                }
                wr.writeBytes(C.LINE_END);
                // The closing delimiter ends with two extra hyphens, which marks the end of the
                // multipart body.
                wr.writeBytes(C.TWO_HYPHENS + C.BOUNDARY + C.TWO_HYPHENS + C.LINE_END);
                fileInputStream.close();
                wr.flush();
                wr.close();
                // Getting the response stream completes the request, and throws on an error
                // status; the string is dropped.
                httpConn.getInputStream().toString();
                // Deletion happens only after the response stream opened without an exception.
                file.delete();
            }
        }
        catch (IOException e) {
            // On any failure the picture file is kept.
            e.printStackTrace();
        }

        return null;
    }
}
