/*
 * Writes timestamped entries to log.txt in the app's files directory. The constructor sets the
 * static file that the static methods use, so an instance must be created before any log call.
 * newLog starts the file afresh and addLog appends.
 */
package com.welralix.camsecure;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
    Context context;
    /**
     * Static, so the most recently constructed Log decides the target file for all callers; before
     * that it is null.
     */
    static File file;

    Log(Context context) {
        this.context = context;
        file = new File(this.context.getFilesDir() + "/log.txt");
    }

    /**
     * Opens without append, so everything written earlier is replaced by this entry.
     */
    public static void newLog(String data) {
        toLog(data, false);
    }

    public static void addLog(String data) {
        toLog(data, true);
    }

    public static void toLog(String data, boolean append) {
        try (FileOutputStream fos = new FileOutputStream(file, append)) {
            // The line break comes before each entry, so the file starts with an empty line and
            // the last entry has no trailing newline.
            fos.write("\r\n".getBytes());
            // A new formatter on each call gives year, month and day, an underscore, then hours,
            // minutes and seconds, followed by a space.
            fos.write((new SimpleDateFormat("yyyyMMdd_HH:mm:ss ", Locale.getDefault()).format(new Date())).getBytes());
            // Encoded with the platform default charset.
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }
}
