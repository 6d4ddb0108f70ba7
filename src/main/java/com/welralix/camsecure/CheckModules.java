/*
 * Checks, by exact byte length, that both face models are in the app's files folder, and starts a
 * download for the first one found wrong.
 */
package com.welralix.camsecure;

import android.content.Context;

import java.io.File;

class CheckModules {

    private Context context;
    private boolean mAllPresent;


    CheckModules(Context context) {
        this.context = context;
        mAllPresent = false;
        boolean isPresent = checkModelPresent(C.SHAPE_LANDMARKS, C.SHAPE_LANDMARKS_LENGTH);
        if (isPresent) {
            // The recognition model is checked, and fetched, only once the landmarks file is
            // complete.
            mAllPresent = checkModelPresent(C.RECOGNITION_MODEL, C.RECOGNITION_MODEL_LENGTH);
        }

    }

    private boolean checkModelPresent(String fileName, long fileLength) {
        boolean isPresent = true;
        String path = context.getFilesDir() + fileName;
        File file = new File(path);

        if (file.length() != fileLength){
            isPresent = false;
            // The download runs asynchronously, so the result stays false even after it finishes;
            // a new CheckModules is needed to see the change.
            new DownloadFiles(context, fileName, file.getAbsolutePath()).execute();
        }
        return isPresent;
    }


    boolean isModulesPresent() {
        return mAllPresent;
    }

}
