/*
 * Draws one tracked face on the camera overlay as a green box, with a name under its lower left
 * corner. updateFace stores the latest detection and asks for a redraw, and draw maps its centre
 * and half sizes into overlay coordinates through the overlay's translate and scale methods.
 */
package com.welralix.camsecure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;
import com.welralix.camsecure.camera.GraphicOverlay;

class FaceGraphic extends GraphicOverlay.Graphic {

    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float BOX_STROKE_WIDTH = 2.0f;
    private static final int mColor = Color.GREEN;

    private Paint mIdPaint;
    private Paint mBoxPaint;
    /**
     * updateFace writes this and draw reads it, possibly on different threads; draw copies it once
     * so a single frame uses a single face.
     */
    private volatile Face mFace;
    private int mFaceId;

    /**
     * The name stays empty until setName is called, so a new face shows only its box.
     */
    private String mName = "";



    FaceGraphic(GraphicOverlay overlay) {
        super(overlay);

        mIdPaint = new Paint();
        mIdPaint.setColor(mColor);
        mIdPaint.setTextSize(ID_TEXT_SIZE);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(mColor);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    void setId(int id) {
        mFaceId = id;
    }

    int getId(){
        return mFaceId;
    }

    void setName(String name){
        mName = name;
    }

    void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Face face = mFace;
        if (face == null) {
            return;
        }

        // Example: position x 100 and width 80 give a centre of 140 before translation, and the
        // half width of 40 is only scaled.
        float x = translateX(face.getPosition().x + face.getWidth() / 2);
        float y = translateY(face.getPosition().y + face.getHeight() / 2);

        float xOffset = scaleX(face.getWidth() / 2.0f);
        float yOffset = scaleY(face.getHeight() / 2.0f);

        float left = x - xOffset;
        float top = y - yOffset;
        float right = x + xOffset;
        float bottom = y + yOffset;

        canvas.drawRect(left, top, right, bottom, mBoxPaint);

        canvas.drawText(mName, left, bottom, mIdPaint);
    }
}
