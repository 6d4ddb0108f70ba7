/*
 * Checks each runtime permission and, if any is missing, requests the whole set; returns true only
 * when all were already granted.
 */
package com.welralix.camsecure;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class Permissions {
    private Context context;

    Permissions(Context c){
        this.context = c;
    }

    boolean AskPermission(String[] p){
        boolean ret = true;
        for (String s : p) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                ret = false;
            }
        }
        if (!ret) {
            // The context must be an Activity; answers arrive in
            // MainActivity.onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) context, p, MainActivity.RC_HANDLE_READ_WRITE_PERMISSION);
        }
        return ret;
    }
}
