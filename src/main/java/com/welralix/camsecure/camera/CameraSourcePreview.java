/*
 * Hosts a SurfaceView for the camera preview and starts the CameraSource only once two things
 * hold: a start has been requested and the surface exists, in either order. start and
 * surfaceCreated each set their flag and call startIfReady. After a successful start, startIfReady
 * clears the request and passes the preview size to the overlay, with the sides ordered for the
 * current orientation. onLayout stretches every child, the overlay included, over the whole view.
 */
package com.welralix.camsecure.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera in a SurfaceView and starts the source once the surface exists. The overlay
 * and the other children are laid over the whole preview.
 */
public class CameraSourcePreview extends ViewGroup {
    private SurfaceView mSurfaceView;
    /**
     * Set by start and cleared by stop or by a successful camera start; a later surfaceCreated
     * starts the camera only while this still holds.
     */
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    private void startIfReady() {
        // Whichever of start and surfaceCreated comes first returns here, and the other one starts
        // the camera.
        if (!mStartRequested || !mSurfaceAvailable || mCameraSource == null) {
            return;
        }
        try {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                int min = Math.min(size.getWidth(), size.getHeight());
                // For a 1280x720 preview, min is 720 and max is 1280, so in portrait the overlay
                // is told 720 wide by 1280 high.
                int max = Math.max(size.getWidth(), size.getHeight());
                // The frames are turned upright, so portrait swaps the sides.
                if (isPortrait()) {
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
            }
            mStartRequested = false;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
