/*
 * Draws a translucent black frame that leaves one horizontal band clear, on a surface placed above
 * other views with an alpha pixel format. surfaceChanged stores the size and then calls draw. draw
 * locks the canvas, computes the band into rect, fills around it and posts the result. getRect
 * returns that same Rect object.
 */
package com.qualera.youtubetitlescanner.mainactivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class OverlayView extends SurfaceView implements SurfaceHolder.Callback{

    SurfaceHolder mHolder;
    Paint paint;
    Rect rect;
    public int width;
    public int height;

    public OverlayView(Context context){
        super(context);

        mHolder = getHolder();
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.RGBA_8888);
        mHolder.addCallback(this);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(95);
        paint.setStrokeWidth(4);

        rect = new Rect();
    }

    public void draw(){
        Log.i("draw","drawing...");
        Canvas canvas = mHolder.lockCanvas();

        Log.i("draw", "Canvas w "+width+" h "+height);
        // Portrait keeps a full-width band from 14/31 to 16/31 of the height; landscape keeps one
        // from 1/20 to 19/20 of the width and 5/11 to 6/11 of the height. Integer division runs
        // first, so height 1550 gives 700 to 800.
        if(height > width){
            rect.set(0,height/31*14, width,height/31*16);
        }else {
            rect.set(width / 20, height / 11 * 5, width / 20 * 19, height / 11 * 6);
        }
        paint.setStyle(Paint.Style.FILL);
        // The left and right pieces span only the band's height, so no area is painted twice and
        // the alpha of 95 does not stack.
        canvas.drawRect(0, 0, width, rect.top, paint); // top
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint); // left
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, paint); // right
        canvas.drawRect(0, rect.bottom, width, height, paint); // bottom

        mHolder.unlockCanvasAndPost(canvas);
    }

    public Rect getRect(){
        return rect;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

        this.width = width;
        this.height = height;
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
