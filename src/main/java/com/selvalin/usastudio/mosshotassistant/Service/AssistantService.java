/*
 * Draws a full-screen translucent overlay over other apps. It shows a frame, an optional grid, a
 * character marker, square blocks, vision base points and a guide path routed from the character
 * toward a mirrored target. onStartCommand reads intent extras to nudge points, save or load point
 * lists, or enter one exclusive input mode, then swaps the window between touchable and
 * pass-through layout params. OverlayView.onTouchEvent sends each touch to the handler for the
 * active mode. Each handler writes the shared static coordinates, and when the gesture ends it
 * clears its mode and restores pass-through. onDraw reads the same statics, routes around blocks
 * with PathRouter, and a Timer keeps invalidating for the moving-dot animation; -1 marks any unset
 * coordinate.
 */
package com.selvalin.usastudio.mosshotassistant.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvalin.usastudio.mosshotassistant.MonchaApp;
import com.selvalin.usastudio.mosshotassistant.PathRouter;
import com.selvalin.usastudio.mosshotassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AssistantService extends Service {

    /**
     * The only view this service adds to the window manager, created in onCreate. onDestroy
     * removes it and sets it to null, which is the signal FrameTickTask checks before posting.
     */
    private OverlayView overlayView;
    private Context appContext;
    private MonchaApp app;
    /**
     * Text drawn in a band below the frame by drawMessage, but only while it is non-empty. Every
     * handler resets it to "" when its gesture ends, and onStartCommand resets it first on every
     * command.
     */
    String message = "";
    private WindowManager windowManager;
    /**
     * The two param sets differ only in FLAG_NOT_TOUCHABLE. passThroughParams lets touches fall
     * through to whatever is underneath, and touchableParams makes this overlay receive them.
     * Modes switch between them with updateViewLayout.
     */
    private WindowManager.LayoutParams passThroughParams, touchableParams;

    /**
     * Non-null only after a shot line is released and until the next command or shot DOWN.
     * drawMovingDot draws nothing while it is null, so cancelling it stops the animation.
     */
    private Timer animTimer = null;
    /**
     * Reconfigured on every onDraw pass that draws the support line, so values set here are not
     * kept between frames.
     */
    Paint activeLinePaint = new Paint();
    Paint activeCirclePaint = new Paint();

    /**
     * drawMovingDot advances animPhase by 10 per frame to drive the pulsing opacity. It advances
     * animIndex by 1 per frame as the step handed to PathRouter.findPointAlongPath.
     */
    int animPhase = 0;
    int animIndex = 0;

    /**
     * Shared static paints. setupPaints configures them on every onStartCommand, because several
     * depend on values from app.loadPreferences. Some draw methods override stroke widths or text
     * size again at draw time.
     */
    public static Paint framePaint = new Paint();
    public static Paint guidePaint = new Paint();
    public static Paint linePaint = new Paint();
    public static Paint pointLinePaint = new Paint();
    public static Paint gridPaint = new Paint();
    public static Paint outerPaint = new Paint();
    public static Paint innerPaint = new Paint();
    public static Paint textPaint = new TextPaint();
    public static Paint barPaint = new Paint();
    public static Paint subBarPaint = new Paint();
    public static Paint cursorPaint = new Paint();

    /**
     * Subtracted from every stored touch Y. This class only reads it, so while it stays 0 stored
     * points are raw view coordinates.
     */
    static int statusBarOffset = 0;
    /**
     * Midpoint of the border rectangle, recomputed at the end of every onStartCommand with float
     * division. drawGrid uses it as the origin of its lines, e.g. left 0 and right 1081 give
     * centerX 540.5.
     */
    static float centerX, centerY;
    /**
     * Counts how many times the moving dot has run past the end of the path. The dot itself is
     * drawn only while this is 0, so it travels once per release.
     */
    static int animCycles = 0;

    //キャラ固定位置
    static int charX = -1, charY = -1;
    /**
     * Preview position of a vision base point while one is being dragged; -1 when no drag is in
     * progress. The UP handler copies it into visionBasePoints and resets it.
     */
    static int tempX = -1, tempY = -1;
    /**
     * Block centers in view coordinates. They are static, so they outlive a service restart within
     * the same process. BLOCK_LOAD replaces the whole list object with a Gson-built one rather
     * than refilling it.
     */
    static List<Point> blockPoints = new ArrayList<>();
    /**
     * Vision base point positions, handled like blockPoints. VISIONBASE_LOAD likewise swaps in a
     * new list object.
     */
    static List<Point> visionBasePoints = new ArrayList<>();

    static int startX = -1, startY = -1;    //射出基点
    static int endX = -1, endY = -1;        //射出終点
    static int blockTempX = -1, blockTempY = -1;
    /**
     * Stays -1 until the first MOVE of a shot gesture; while either coordinate is -1, onDraw
     * returns before any routing or path drawing.
     */
    static int targetX = -1, targetY = -1;  //擬似的的位置
    /**
     * onStartCommand first clears all six mode flags, then sets at most one of them. onTouchEvent
     * tests them in a fixed priority, so if two were true only the first in that order would get
     * touches.
     */
    static boolean selectCharMode = false;  //キャラ固定位置指定モードか
    static boolean charSelected = false;    //キャラ位置が決定された状態か
    static boolean shotLineMode = false;    //射出位置指定モード中か
    static boolean shotLineActive = false;  //ガイドライン表示アクティブか
    static boolean addBlockMode = false;    //進路布石追加中モード
    static boolean deleteBlockMode = false; //進路布石削除中モード
    static boolean addVisionBaseMode = false;
    static boolean deleteVisionBaseMode = false;


    //画面レンダリングタイマータスク
    static int tickCount = 0;
    /**
     * Runs on the Timer's background thread every 15 ms. It posts the real work to the view
     * because invalidate must be called on the UI thread.
     */
    class FrameTickTask extends TimerTask {
        @Override
        public void run() {
            // This check runs on the timer thread. The posted runnable checks again because
            // onDestroy can null the view between posting and running.
            if(null == overlayView) return;
            overlayView.post(new Runnable() {
                @Override
                public void run() {
                // Caps the animation at 501 invalidations, about 7.5 s at the 15 ms period. After
                // that the timer keeps firing but does nothing until tickCount is reset on the
                // next shot release.
                if(500 < tickCount) return;
                if(null == overlayView) return;
                tickCount++;
                overlayView.invalidate();
                }
            });
        }
    }

    /**
     * Draws all guides in onDraw and dispatches touches per mode. touchX and touchY keep the last
     * clamped touch of a block drag so that the UP event can place the block there.
     */
    class OverlayView extends View {
        float touchX = 0;
        float touchY = 0;

        public OverlayView(Context context) {
            super(context);
        }
        /**
         * Fills the whole border rectangle with an alpha-120 tint, bluish in dark mode and reddish
         * otherwise. onDraw draws it after the grid, so the grid appears dimmed during input
         * modes.
         */
        void drawDimArea(Canvas canvas){
            //指定範囲を薄暗くする
            Paint paint = new Paint();
            int outer_color;
            if( app.toolMenuSettings.darkMode ){
                outer_color = Color.argb(120, 0,10,30);
            }else{
                outer_color = Color.argb(120, 30,0,20);
            }
            paint.setColor( outer_color );
            canvas.drawRect(
                    app.borderSettings.left,
                    app.borderSettings.top,
                    app.borderSettings.right,
                    app.borderSettings.bottom,
                    paint);
        }

        /**
         * Paints a band 100 px tall, from bottom+50 to bottom+150 across the full display width.
         * The message is centered horizontally at half the canvas width and vertically around
         * bottom+100. This sets text size 48 and a magenta color each call, overriding
         * setupPaints.
         */
        void drawMessage( Canvas canvas ){
            //ダイアログ背景
            int color;
            Paint paint = new Paint();
            if( app.toolMenuSettings.darkMode ){
                color = Color.argb(100, 0,10,30);
            }else{
                color = Color.argb(100, 20,0,20);
            }
            paint.setColor( color );
            canvas.drawRect(
                    0,
                    app.borderSettings.bottom + 50,
                    app.displaySize.width,
                    app.borderSettings.bottom + 150,
                    paint);

            //テキスト
            int w = canvas.getWidth()/2;
            int text_size = 48;
            int y = 100;
            textPaint.setTextSize(text_size);
            // Subtracting half of (ascent + descent) turns the baseline into a vertical center.
            // For example, ascent -45 and descent 12 give a baseline at bottom+100+16.5 =
            // bottom+116.5.
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textWidth = textPaint.measureText(message);
            textPaint.setColor(Color.argb(255, 255,0,255));
            canvas.drawText(
                    message,
                    w - textWidth /2,
                    ( app.borderSettings.bottom + y) - (fm.ascent + fm.descent)/ 2,
                    textPaint
            );
        }

        /**
         * Draws thick cross-hair lines through the character position across the whole frame.
         * Thinner lines go two lineSpacing units away on each side, but only where they fall
         * strictly inside the border. Example: lineSpacing 20 and charX 60 with left 30 gives
         * 60-40 = 20, which is not above 30, so the left sub line is skipped.
         */
        void drawCharGuides( Canvas canvas ){
            int block_size_x2 = app.lineSpacing * 2;
            //一番の移動の起点
            barPaint.setStrokeWidth( app.gridLineSize * 2 );
            subBarPaint.setStrokeWidth( app.gridLineSize );

            //縦
            canvas.drawLine(
                    charX,
                    app.borderSettings.top,
                    charX,
                    app.borderSettings.bottom,
                    barPaint);
            //横
            canvas.drawLine(
                    app.borderSettings.left,
                    charY,
                    app.borderSettings.right,
                    charY,
                    barPaint);

            //縦 サブ
            if( app.borderSettings.left < (charX - block_size_x2)){
                canvas.drawLine(
                        charX - block_size_x2,
                        app.borderSettings.top,
                        charX - block_size_x2,
                        app.borderSettings.bottom,
                        subBarPaint);
            }
            if( app.borderSettings.right > (charX + block_size_x2)){
                canvas.drawLine(
                        charX + block_size_x2,
                        app.borderSettings.top,
                        charX + block_size_x2,
                        app.borderSettings.bottom,
                        subBarPaint);
            }
            //横　サブ
            if( app.borderSettings.top < (charY - block_size_x2)){
                canvas.drawLine(
                        app.borderSettings.left,
                        charY - block_size_x2,
                        app.borderSettings.right,
                        charY - block_size_x2,
                        subBarPaint);
            }
            if( app.borderSettings.bottom > (charY + block_size_x2)){
                canvas.drawLine(
                        app.borderSettings.left,
                        charY + block_size_x2,
                        app.borderSettings.right,
                        charY + block_size_x2,
                        subBarPaint);
            }
        }

        /**
         * Draws a pulsing ring of radius lineSpacing at path[0] and a brighter ring that moves one
         * step further along the path each frame. Because it advances per call, the dot's speed
         * follows the invalidation rate set by the 15 ms timer.
         */
        void drawMovingDot(Canvas canvas, Point[] path) {
            //射出中のフライ
            if( null == animTimer ) return;
            if( ! shotLineActive ) return;
            Paint paint = new Paint();
            animPhase += 10;
            animIndex++;
            // Builds a triangle wave between 150 and 200 from animPhase. phase%200 at or below 100
            // maps to 150 + o/2, and above 100 to 250 - o/2. For example, phase 40 gives 170, and
            // phase 160 gives 250 - 80 = 170 on the way back.
            int opacity = animPhase % 200;
            if( 100 < opacity ){ opacity = 250 - opacity/2; }
            else { opacity = 150 + opacity/2; }
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setColor(Color.argb(opacity, 250,100,100));
            //射出中のフライ まわりの円
            canvas.drawCircle(
                    path[0].x,
                    path[0].y,
                    app.lineSpacing, //r
                    paint);
            // A null result means animIndex has passed the end of the path. The index then
            // restarts at 0 and animCycles grows, which hides the moving ring from then on.
            Point closestDot = PathRouter.findPointAlongPath( path, animIndex );
            if( null == closestDot ){ animIndex = 0; animCycles++; }
            //射出中のフライ アニメーションするほう
            else if( 1 > animCycles ) {
                paint.setStrokeWidth(3);
                paint.setColor(Color.argb(255, 255, 200, 200));
                canvas.drawCircle(
                        closestDot.x,
                        closestDot.y,
                        app.lineSpacing, //r
                        paint);
            }
        }

        /**
         * Dashed lines through the frame center, spaced defaultBlockSize apart. The center lines
         * and the lines one unit away are always drawn. Lines two, three and four units away
         * appear only when strictly inside the border. Example: unit 200, centerY 600 and top 100
         * give 600-400 = 200 > 100, so that line is drawn, while 600-600 = 0 is skipped.
         */
        void drawGrid(Canvas canvas ) {
            int unit = app.defaultBlockSize;
            guidePaint.setStrokeWidth(app.gridLineSize);
            canvas.drawLine(
                    app.borderSettings.left, centerY,
                    app.borderSettings.right, centerY,
                    guidePaint);
            canvas.drawLine(
                    centerX, app.borderSettings.top,
                    centerX, app.borderSettings.bottom,
                    guidePaint);

            canvas.drawLine(
                    app.borderSettings.left, centerY - unit,
                    app.borderSettings.right, centerY - unit,
                    guidePaint);
            canvas.drawLine(
                    app.borderSettings.left, centerY + unit,
                    app.borderSettings.right, centerY + unit,
                    guidePaint);
            canvas.drawLine(
                    centerX - unit, app.borderSettings.top,
                    centerX - unit, app.borderSettings.bottom,
                    guidePaint);
            canvas.drawLine(
                    centerX + unit, app.borderSettings.top,
                    centerX + unit, app.borderSettings.bottom,
                    guidePaint);

            if (centerY - (unit * 2) > app.borderSettings.top) {
                canvas.drawLine(
                        app.borderSettings.left, centerY - (unit * 2),
                        app.borderSettings.right, centerY - (unit * 2),
                        guidePaint);
            }
            if (centerY + (unit * 2) < app.borderSettings.bottom) {
                canvas.drawLine(
                        app.borderSettings.left, centerY + (unit * 2),
                        app.borderSettings.right, centerY + (unit * 2),
                        guidePaint);
            }
            if (centerX - (unit * 2) > app.borderSettings.left) {
                canvas.drawLine(
                        centerX - (unit * 2), app.borderSettings.top,
                        centerX - (unit * 2), app.borderSettings.bottom,
                        guidePaint);
            }
            if (centerX + (unit * 2) < app.borderSettings.right) {
                canvas.drawLine(
                        centerX + (unit * 2), app.borderSettings.top,
                        centerX + (unit * 2), app.borderSettings.bottom,
                        guidePaint);
            }
            if (centerY - (unit * 3) > app.borderSettings.top) {
                canvas.drawLine(
                        app.borderSettings.left, centerY - (unit * 3),
                        app.borderSettings.right, centerY - (unit * 3),
                        guidePaint);
            }
            if (centerY + (unit * 3) < app.borderSettings.bottom) {
                canvas.drawLine(
                        app.borderSettings.left, centerY + (unit * 3),
                        app.borderSettings.right, centerY + (unit * 3),
                        guidePaint);
            }
            if (centerX - (unit * 3) > app.borderSettings.left) {
                canvas.drawLine(
                        centerX - (unit * 3), app.borderSettings.top,
                        centerX - (unit * 3), app.borderSettings.bottom,
                        guidePaint);
            }
            if (centerX + (unit * 3) < app.borderSettings.right) {
                canvas.drawLine(
                        centerX + (unit * 3), app.borderSettings.top,
                        centerX + (unit * 3), app.borderSettings.bottom,
                        guidePaint);
            }
            if (centerY - (unit * 4) > app.borderSettings.top) {
                canvas.drawLine(
                        app.borderSettings.left, centerY - (unit * 4),
                        app.borderSettings.right, centerY - (unit * 4),
                        guidePaint);
            }
            if (centerY + (unit * 4) < app.borderSettings.bottom) {
                canvas.drawLine(
                        app.borderSettings.left, centerY + (unit * 4),
                        app.borderSettings.right, centerY + (unit * 4),
                        guidePaint);
            }
            if (centerX - (unit * 4) > app.borderSettings.left) {
                canvas.drawLine(
                        centerX - (unit * 4), app.borderSettings.top,
                        centerX - (unit * 4), app.borderSettings.bottom,
                        guidePaint);
            }
            if (centerX + (unit * 4) < app.borderSettings.right) {
                canvas.drawLine(
                        centerX + (unit * 4), app.borderSettings.top,
                        centerX + (unit * 4), app.borderSettings.bottom,
                        guidePaint);
            }
        }

        /**
         * Joins each point to the next one. An array with zero or one point draws nothing, because
         * the loop bound path.length-1 is then at most 0.
         */
        void drawPolyline(Canvas canvas, Point path[], Paint paint){
            for ( int i=0; i < path.length-1; ++i) {
                canvas.drawLine(
                    path[i].x, path[i].y,
                    path[i+1].x, path[i+1].y,
                    paint);
            }
        }

        /**
         * When is_char_mode is true, it draws only the character ring. When false, it draws the
         * vision base preview, if set, plus every saved vision base point. All rings are stroked
         * with radius lineSpacing.
         */
        void drawMarkers( Canvas canvas, boolean is_char_mode ){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            if( is_char_mode ) {
                paint.setStrokeWidth(4);
                paint.setColor(Color.argb(255, 255, 120, 120));
                canvas.drawCircle(
                        charX,
                        charY,
                        app.lineSpacing, //r
                        paint);
            }else{
                paint.setStrokeWidth( 6 );
                paint.setColor(Color.argb(255, 220, 220, 220));
                if (-1 != tempX && -1 != tempY) {
                    canvas.drawCircle(
                            tempX,
                            tempY,
                            app.lineSpacing, //r
                            paint);
                }
                //視界保持ポイント
                for ( Point p : visionBasePoints ) {
                    canvas.drawCircle(
                            p.x,
                            p.y,
                            app.lineSpacing, //r
                            paint
                    );
                }
            }
        }

        /**
         * For each block center, and for the preview block when it is set, this draws the
         * following. A translucent square with half side blockSize/2 (integer division). An
         * outline enlarged by margin on each side. Both diagonals, the inner outline, and two
         * shaded triangles. Example: blockSize 40 and margin 6 give an inner square of ±20 and an
         * outer outline of ±26.
         */
        void drawBlocks( Canvas canvas ){
            int block_size = app.blockSize /2;
            Paint paint = new Paint();
            Paint borderPaint = new Paint();
            int square_size = block_size + (app.margin);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.argb(120, 160,160,220));
            //枠線
            borderPaint.setStrokeWidth(4);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.argb(255, 180,180,180));
            //進路妨害ブロック表示
            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor( 0x55777777 );
            backgroundPaint.setStyle(Paint.Style.FILL );
            for ( Point p : blockPoints ) {
                //進路布石本体
                canvas.drawRect(
                        p.x - block_size,
                        p.y - block_size,
                        p.x + block_size,
                        p.y + block_size,
                        paint);
                //ブロック
                canvas.drawRect(
                        p.x - square_size,
                        p.y - square_size,
                        p.x + square_size,
                        p.y + square_size,
                        borderPaint);
                //進路
                canvas.drawLine( p.x - block_size, p.y - block_size, p.x + block_size, p.y + block_size, borderPaint );
                canvas.drawLine( p.x - block_size, p.y + block_size, p.x + block_size, p.y - block_size, borderPaint );
                //枠
                canvas.drawRect(
                        p.x - block_size,
                        p.y - block_size,
                        p.x + block_size,
                        p.y + block_size, borderPaint);
                //背景色
                Path path = new Path();
                // The first triangle covers the part of the square below the
                // top-left-to-bottom-right diagonal. The second covers the part below the other
                // diagonal. Where they overlap, in the bottom quarter, the 0x55-alpha fill is
                // applied twice and looks darker.
                path.moveTo( p.x - block_size, p.y - block_size);
                path.lineTo( p.x - block_size, p.y + block_size );
                path.lineTo( p.x + block_size, p.y + block_size );
                path.close();
                canvas.drawPath( path, backgroundPaint );
                path.reset();
                path.moveTo( p.x - block_size, p.y + block_size);
                path.lineTo( p.x + block_size, p.y + block_size );
                path.lineTo( p.x + block_size, p.y - block_size );
                path.close();
                canvas.drawPath( path, backgroundPaint );
            }
            if( -1 != blockTempX && -1 != blockTempY ) {
                //situro temp
                canvas.drawRect(
                        blockTempX - block_size,
                        blockTempY - block_size,
                        blockTempX + block_size,
                        blockTempY + block_size,
                        paint);
                //block temp
                canvas.drawRect(
                        blockTempX - square_size,
                        blockTempY - square_size,
                        blockTempX + square_size,
                        blockTempY + square_size,
                        borderPaint);

                //進路
                canvas.drawLine( blockTempX - block_size, blockTempY - block_size, blockTempX + block_size, blockTempY + block_size, borderPaint );
                canvas.drawLine( blockTempX - block_size, blockTempY + block_size, blockTempX + block_size, blockTempY - block_size, borderPaint );
                //枠
                canvas.drawRect(
                        blockTempX - block_size,
                        blockTempY - block_size,
                        blockTempX + block_size,
                        blockTempY + block_size, borderPaint);
                //背景色
                Path path = new Path();
                path.moveTo( blockTempX - block_size, blockTempY - block_size);
                path.lineTo( blockTempX - block_size, blockTempY + block_size );
                path.lineTo( blockTempX + block_size, blockTempY + block_size );
                path.close();
                canvas.drawPath( path, backgroundPaint );
                path.reset();
                path.moveTo( blockTempX - block_size, blockTempY + block_size);
                path.lineTo( blockTempX + block_size, blockTempY + block_size );
                path.lineTo( blockTempX + block_size, blockTempY - block_size );
                path.close();
                canvas.drawPath( path, backgroundPaint );
            }
        }

        /**
         * On DOWN it removes the first block whose inner square strictly contains the touch. It
         * then leaves delete mode whether or not anything was hit, so each delete command removes
         * at most one block.
         */
        public void handleBlockDeleteTouch(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int block_size = app.blockSize / 2;
                for ( Point p : blockPoints ) {
                    if( p.x - block_size < event.getX() &&
                        event.getX() < p.x + block_size &&
                        p.y - block_size < event.getY() &&
                        event.getY() < p.y + block_size ){
                        blockPoints.remove(p);
                        // Stopping right after remove is required: continuing the for-each over
                        // the changed ArrayList would throw ConcurrentModificationException.
                        break;
                    }
                }
                deleteBlockMode = false;
                windowManager.updateViewLayout( overlayView, passThroughParams );
                message = "";
            // DOWN falls through to this shared break. MOVE and UP change nothing and only reach
            // the invalidate below.
            case MotionEvent.ACTION_MOVE:
            default:
                break;
            }
            overlayView.invalidate();

        }
        /**
         * Same single-shot delete as for blocks, applied to visionBasePoints. It uses half of
         * blockSize as the hit box around each point.
         */
        public void handleVisionBaseDeleteTouch(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int block_size = app.blockSize / 2;
                for ( Point p : visionBasePoints ) {
                    if( p.x - block_size < event.getX() &&
                            event.getX() < p.x + block_size &&
                            p.y - block_size < event.getY() &&
                            event.getY() < p.y + block_size ){
                        visionBasePoints.remove(p);
                        break;
                    }
                }
                deleteVisionBaseMode = false;
                windowManager.updateViewLayout( overlayView, passThroughParams );
                message = "";
            case MotionEvent.ACTION_MOVE:
            default:
                break;
            }
            overlayView.invalidate();

        }

        /**
         * Handles one drag that sets a shot line. DOWN sets the start point. Each MOVE sets the
         * end point and places the target at the mirror of the end through the start. UP returns
         * to pass-through and starts the redraw timer for the moving dot.
         */
        public void handleShotLineTouch( MotionEvent event ){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new drag stops any running animation, so drawMovingDot draws nothing until
                    // this gesture is released.
                    if( null != animTimer ) {
                        animTimer.cancel();
                        animTimer = null;
                    }
                    //フレームがあるエリア内であれば
                    if( event.getY() > app.borderSettings.top &&
                        event.getY() < app.borderSettings.bottom &&
                        event.getX() > app.borderSettings.left &&
                        event.getX() < app.borderSettings.right ) {
                        startX = (int)event.getX();
                        startY = (int)event.getY() - statusBarOffset;
                        endX = -1;  //終点はリセット
                        endY = -1;
                        targetX = -1;  //終点はリセット
                        targetY = -1;
                        //開始点の場合はそのままキャラ座標で更新しておく
                        if( -1 == charX || -1 == charY ) {
                            charX = startX;
                            charY = startY;
                            charSelected = true;
                        }
                    }else if( charSelected ){
                        startX = (int)event.getX();
                        startY = (int)event.getY() - statusBarOffset;
                        endX = -1;  //終点はリセット
                        endY = -1;
                        targetX = -1;  //終点はリセット
                        targetY = -1;
                    }else {
                        // Without a character, a touch outside the frame cancels the mode. Because
                        // shotLineMode is now false, the MOVE and UP of the same gesture no longer
                        // reach this handler.
                        shotLineActive = false;
                        shotLineMode = false;
                        windowManager.updateViewLayout(overlayView, passThroughParams);
                        message = "";
                    }
                break;
                case MotionEvent.ACTION_MOVE:
                    if( shotLineMode ){
                        endX = (int) event.getX();
                        endY = (int) event.getY() - statusBarOffset;
                        //タッチ開始点は起点なので、終点と同じ距離反対側に擬似的を作る
                        targetX = startX + (startX - endX);
                        targetY = startY + (startY - endY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    windowManager.updateViewLayout( overlayView, passThroughParams );
                    message = "";
                    animPhase = 0;
                    animIndex = 0;
                    if( null != animTimer ) {
                        animTimer.cancel();
                        animTimer = null;
                    }
                    //画面レンダリングタイマーをスタート
                    animTimer = new Timer(false);
                    animTimer.schedule(new FrameTickTask(), 5, 15);
                    tickCount = 0; animCycles = 0; shotLineMode = false; shotLineActive = true;

                    //基点指定アドオン起動
                    if( (app.lastAdClickTime + app.adIntervalMillis) > System.currentTimeMillis() ){
                        if( app.adjustButtonAutoShow ){
                            Intent intent = new Intent(appContext, AdjustFingerService.class);
                            intent.putExtra("BAR_POS_X", endX);
                            intent.putExtra("BAR_POS_Y", endY);
                            startService(intent);
                        }
                    }
                default:
                    break;
            }
            overlayView.invalidate();

        }

        /**
         * Places the character while the finger is down. Points outside the frame, with the y
         * range shifted down by fingerOffset, are ignored rather than clamped. UP leaves the mode
         * and may open AdjustCharService. Example: defaultBlockSize 50 gives fingerOffset 70, so a
         * touch at y 900 puts the character at y 830.
         */
        public void handleCharTouch( MotionEvent event ){
            int fingerOffset = (int)(app.defaultBlockSize *1.4f); //指で操作するので距離に余裕を持たせる
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:    //スライドで追従
                case MotionEvent.ACTION_DOWN:
                    //フレームがあるエリア内であれば
                    if( event.getY() > app.borderSettings.top + fingerOffset &&
                            event.getY() < app.borderSettings.bottom + fingerOffset &&
                            event.getX() > app.borderSettings.left &&
                            event.getX() < app.borderSettings.right ) {
                        charX = (int) event.getX();
                        charY = (int) event.getY() - fingerOffset - statusBarOffset;   //指のすぐ上に来るようにオフセットをかけておく
                        charSelected = true;
                        message = "タッチしたまま指を動かして微調整します";
                    }
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    overlayView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // UP sets charSelected even when no DOWN or MOVE in this gesture landed inside
                    // the frame, so charX and charY keep whatever values they had before.
                    charSelected = true;
                    selectCharMode = false;
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    message = "";
                    //微調整アドオン起動
                    if( (app.lastAdClickTime + app.adIntervalMillis) > System.currentTimeMillis() ) {
                        if( app.adjustButtonAutoShow ){
                            Intent intent = new Intent(appContext, AdjustCharService.class);
                            intent.putExtra("BAR_POS_X", charX);
                            intent.putExtra("BAR_POS_Y", charY);
                            startService(intent);
                        }
                    }
                default:
                    overlayView.invalidate();
                    break;
            }

        }

        /**
         * Unlike the character and vision base handlers, this one clamps out-of-frame touches
         * instead of ignoring them. x is kept in [left, right] and y in [top + fingerOffset/2,
         * bottom + fingerOffset]. Example: top 200 and offset 70 turn a touch at y 210 into 235,
         * which gives a block at y 165.
         */
        public void handleBlockTouch( MotionEvent event ){
            int fingerOffset = (int)(app.defaultBlockSize *1.4f); //指で操作するので距離に余裕を持たせる
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:    //スライドで追従
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    if( touchX < app.borderSettings.left )touchX = app.borderSettings.left;
                    else if(touchX > app.borderSettings.right) touchX = app.borderSettings.right;
                    if( touchY < app.borderSettings.top + fingerOffset/2) touchY = app.borderSettings.top + fingerOffset/2;
                    else if(touchY > app.borderSettings.bottom + fingerOffset) touchY = app.borderSettings.bottom + fingerOffset;

                    blockTempX = (int) touchX;
                    blockTempY = (int) touchY - fingerOffset - statusBarOffset;   //指のすぐ上に来るようにオフセットをかけておく
                    message = getString(R.string.assist_touch_and_slide);
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    overlayView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // The block is added from the last clamped DOWN or MOVE position saved in
                    // touchX and touchY, not from the UP event's own coordinates. Clearing
                    // blockTempX and blockTempY removes the preview.
                    blockPoints.add( new Point((int)touchX, (int)touchY - fingerOffset - statusBarOffset) );
                    blockTempX = -1; blockTempY = -1;
                    addBlockMode = false;
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    message = "";
                default:
                    overlayView.invalidate();
                    break;
            }
        }
        /**
         * Previews a vision base point at tempX/tempY with the same in-frame check and finger
         * offset as handleCharTouch. Touches outside the accepted area leave the preview where it
         * was.
         */
        public void handleVisionBaseTouch( MotionEvent event ){
            int fingerOffset = (int)(app.defaultBlockSize *1.4f); //指で操作するので距離に余裕を持たせる
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:    //スライドで追従
                case MotionEvent.ACTION_DOWN:
                    //フレームがあるエリア内であれば
                    if( event.getY() > app.borderSettings.top + fingerOffset &&
                        event.getY() < app.borderSettings.bottom + fingerOffset &&
                        event.getX() > app.borderSettings.left &&
                        event.getX() < app.borderSettings.right ) {
                        tempX = (int) event.getX();
                        tempY = (int) event.getY() - fingerOffset - statusBarOffset;   //指のすぐ上に来るようにオフセットをかけておく
                        message = "タッチしたまま指を動かして微調整します";
                    }
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    overlayView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    addVisionBaseMode = false;
                    // Adds tempX/tempY as left by the last in-frame DOWN or MOVE, if any, then clears
                    // them so the preview marker disappears.
                    if (-1 != tempX && -1 != tempY) {
                        visionBasePoints.add(new Point(tempX, tempY));
                    }
                    tempX = -1; tempY = -1;
                    windowManager.updateViewLayout(overlayView, passThroughParams);
                    message = "";
                default:
                    overlayView.invalidate();
                    break;
            }
        }

        /**
         * Draws in a fixed order, so later layers sit on top. First the frame, then the grid and
         * dimming, the message, the character guides, blocks and vision markers, and last the
         * routed guide path with its animation.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            //フレーム枠
            canvas.drawRect(
                    app.borderSettings.left,
                    app.borderSettings.top,
                    app.borderSettings.right,
                    app.borderSettings.bottom,
                    framePaint);

            // The dim area covers the shot, character and block modes; the two vision base modes
            // leave the frame undimmed. In the covered modes the grid shows only until a character
            // is placed.
            if( shotLineMode || selectCharMode || addBlockMode || deleteBlockMode ){
                if( !charSelected ) {
                    drawGrid(canvas);
                }
                drawDimArea(canvas);
            } else if( app.gridDisplayEnabled && !charSelected && !shotLineActive ){
                drawGrid(canvas);
            }
            if( ! message.isEmpty() ){
                drawMessage(canvas);
            }

            //キャラ固定位置モード中に表示 / キャラは固定位置のまま、射出位置のみを指定する状況の場合 or キャラ移動後
            if( charSelected ){
                // The character cross-hair is shown only until a shot start point is set, so it
                // disappears once a line is drawn.
                if( -1 == startX ) {
                    drawCharGuides( canvas );
                }
                drawMarkers( canvas, true );
            }
            //進路布石
            if( blockPoints.size() > 0 || ( -1 != blockTempX && -1 != blockTempY ) ){
                drawBlocks(canvas);
            }
            //視界保持ポイント
            if( visionBasePoints.size() > 0 || ( -1 != tempX && -1 != tempY ) ){
                drawMarkers(canvas, false);
            }
            //1点タッピング
            //保存されたキャラ位置からのオフセット分
            if( charSelected || shotLineMode || shotLineActive ) {
                //ガイドライン表示
                int to_x, to_y, from_x, from_y;
                // By default the path runs from the start point to the mirrored target.
                to_x = targetX;
                to_y = targetY;
                from_x = startX;
                from_y = startY;
                // Without a target there is nothing to route. Returning here also skips the vision
                // base paths further down.
                if( -1 == targetX || -1 == targetY ) return;
                // When a character is placed, the drag vector is moved to start at the character.
                // Example: start (500,800), target (550,700) and character (300,600) give a path
                // from (300,600) to 550 + (300 - 500) = 350 and 700 + (600 - 800) = 500.
                if (0 < charX || 0 < charY) {
                    to_x = targetX + (charX - startX);
                    to_y = targetY + (charY - startY);
                    from_x = charX;
                    from_y = charY;
                }
                //期限内かつ自動表示設定なら射出基点サポートラインを表示
                if( (app.lastAdClickTime + app.adIntervalMillis) > System.currentTimeMillis() ) {
                    if( app.adjustButtonAutoShow ){
                        activeLinePaint.setAntiAlias(true);
                        activeLinePaint.setStrokeWidth(8);
                        activeLinePaint.setStrokeCap(Paint.Cap.ROUND);
                        activeLinePaint.setColor(Color.argb(250, 240, 100, 100));
                        canvas.drawLine(startX, startY, endX, endY, activeLinePaint);
                        activeCirclePaint.setAntiAlias(true);
                        activeCirclePaint.setStrokeWidth(1);
                        activeCirclePaint.setColor(Color.argb(250, 255, 80, 80));
                        activeCirclePaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(
                                endX,
                                endY,
                                30, //r
                                activeCirclePaint);
                        canvas.drawCircle(
                                startX,
                                startY,
                                10, //r
                                activeCirclePaint);
                    }
                }

                // Blocks are passed to the router as the top-left corners of their margin-enlarged
                // squares. The preview block is included as the last slot while it is being
                // dragged. Example: center 300, blockSize 40 and margin 6 give 300 - 20 - 6 = 274,
                // with size 52 passed below.
                int[] blocksX = new int[blockPoints.size()+((-1 != blockTempX && -1 != blockTempY)?1:0)];
                int[] blocksY = new int[blocksX.length];
                for ( int n = 0; n < blockPoints.size(); n++ ) {
                    Point p = blockPoints.get(n);
                    blocksX[n] = p.x - app.blockSize /2 - app.margin;
                    blocksY[n] = p.y - app.blockSize /2 - app.margin;
                }
                if(( -1 != blockTempX && -1 != blockTempY )){
                        blocksX[blocksX.length-1] = blockTempX - app.blockSize /2 - app.margin;
                        blocksY[blocksY.length-1] = blockTempY - app.blockSize /2 - app.margin;
                }

                //パス探索用のサーチループ数
                int loopCount = (0 < blocksX.length)? 6 + blockPoints.size() : 6;
                if( 10 < loopCount ) loopCount = 10;
                int blockSize = app.blockSize + (app.margin * 2);  //重なり防止のためにマージンを見る
                Point[] path = PathRouter.computePath(
                        from_x, from_y, to_x, to_y, loopCount,
                        app.borderSettings.top,
                        app.borderSettings.bottom,
                        app.borderSettings.left,
                        app.borderSettings.right,
                        blocksX,
                        blocksY,
                        blockSize
                );
                // findStartPoint is called along the first path segment in both directions, and
                // the two results are joined by a thin white cursor line. This indexes path[1], so
                // computePath must return at least two points here.
                Point lineStart = PathRouter.findStartPoint(
                        path[0].x,
                        path[0].y,
                        path[1].x,
                        path[1].y,
                        app.borderSettings.top,
                        app.borderSettings.bottom,
                        app.borderSettings.left,
                        app.borderSettings.right);
                Point lineEnd = PathRouter.findStartPoint(
                        path[1].x,
                        path[1].y,
                        path[0].x,
                        path[0].y,
                        app.borderSettings.top,
                        app.borderSettings.bottom,
                        app.borderSettings.left,
                        app.borderSettings.right);
                canvas.drawLine(
                        lineStart.x, lineStart.y,
                        lineEnd.x, lineEnd.y,
                        cursorPaint);

                // The same polyline is drawn three times. outerPaint is lineSpacing*2 wide,
                // innerPaint is margin*2 wide, and linePaint uses the configured guide width. Each
                // later call paints over the earlier ones.
                drawPolyline(canvas, path, outerPaint);
                drawPolyline(canvas, path, innerPaint);
                drawPolyline(canvas, path, linePaint);
                drawMovingDot(canvas, path);

                //視界保持ポイント
                for ( Point p : visionBasePoints ) {
                    // Each vision base point gets its own route using the same direction and
                    // length as the main path (from minus to), with 4 search loops and the same
                    // blocks.
                    int off_x = (from_x - to_x);
                    int off_y = (from_y - to_y);
                    Point[] path2 = PathRouter.computePath(
                            p.x, p.y, p.x - off_x, p.y - off_y, 4,
                            app.borderSettings.top,
                            app.borderSettings.bottom,
                            app.borderSettings.left,
                            app.borderSettings.right,
                            blocksX,
                            blocksY,
                            blockSize
                    );
                    drawPolyline(canvas, path2, pointLinePaint);
                }
            }
        }

        /**
         * Only the first active mode in this order receives the event. The method always returns
         * true, so the overlay consumes the whole gesture whenever touches reach it, even with no
         * mode active.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if( selectCharMode ){
                handleCharTouch( event );
            }
            else if(addBlockMode) {
                handleBlockTouch( event );
            }
            else if(deleteBlockMode) {
                handleBlockDeleteTouch( event );
            }
            else if(addVisionBaseMode) {
                handleVisionBaseTouch( event );
            }
            else if(deleteVisionBaseMode) {
                handleVisionBaseDeleteTouch( event );
            }
            else if(shotLineMode) {
                handleShotLineTouch(event);
            }
            return true;
        }
    }

    /**
     * Returning null means the service can only be started, never bound. All control goes through
     * onStartCommand extras.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the two layout param sets: TYPE_APPLICATION_OVERLAY from Android O onward,
     * TYPE_SYSTEM_ALERT before that. Both overlay types need the draw-over-other-apps permission.
     * The view is added touchable first, and onStartCommand picks the right params for the current
     * mode.
     */
    @Override
    public void onCreate() {
        app = (MonchaApp)this.getApplication();
        appContext = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //タッチイベントを後ろに受け流す場合
            passThroughParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            //タッチイベントを受ける場合
            touchableParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        } else {
            //タッチイベントを後ろに受け流す場合
            passThroughParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            //タッチイベントを受ける場合
            touchableParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        overlayView = new OverlayView( appContext );
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If the system service were null the view would not be added, but onStartCommand still
        // calls updateViewLayout on this field without checking it.
        if( null != windowManager) windowManager.addView(overlayView, touchableParams);
        super.onCreate();
    }
    /**
     * Stops the animation timer, then removes the overlay and nulls the field. Runnables already
     * posted by FrameTickTask then see null and return without drawing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( null != animTimer ) animTimer.cancel();
        animTimer = null;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if(null != wm && null != overlayView) {
            wm.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Checks three things: positive display size, an ordered default border rectangle, and an
     * ordered current border rectangle. Each failing group shows its own empty long toast. It
     * returns true in every case, so the caller's failure toast is never reached.
     */
    boolean validateSettings(){
        //設定値チェック
        if( app.displaySize.height <= 0 || app.displaySize.width <= 0 ){
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
        if( app.borderSettings.defaultTop < 0 ||
            app.borderSettings.defaultBottom <= 0 ||
            app.borderSettings.defaultTop >= app.borderSettings.defaultBottom ||
            app.borderSettings.defaultLeft < 0 ||
            app.borderSettings.defaultRight <= 0 ||
            app.borderSettings.defaultLeft >= app.borderSettings.defaultRight){
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
        if( app.borderSettings.top < 0 ||
            app.borderSettings.bottom <= 0 ||
            app.borderSettings.top >= app.borderSettings.bottom ||
            app.borderSettings.left < 0 ||
            app.borderSettings.right <= 0 ||
            app.borderSettings.left >= app.borderSettings.right){
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
        return true;
    }
    /**
     * Sets colors and widths for the shared static paints. Some depend on darkMode,
     * guideLineWidth, guideLineColor, lineSpacing, margin and the two line alpha settings, so this
     * runs after app.loadPreferences in onStartCommand.
     */
    void setupPaints(){
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        if( app.toolMenuSettings.darkMode ){
            framePaint.setColor(Color.argb(200, 0x88,0xbb,255));
        }else{
            framePaint.setColor(Color.argb(200, 250,155,155));
        }
        guidePaint.setColor(Color.argb(180, 0xff,0xcc,0xdd));
        guidePaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
        guidePaint.setStrokeWidth(3);
        gridPaint.setColor(Color.argb(220, 0xdd,0xee,0xff));
        gridPaint.setStrokeWidth(2);
        barPaint.setStrokeWidth(6);
        barPaint.setColor(Color.argb(200, 0xff,0xdd,0xee));
        subBarPaint.setColor(Color.argb(100, 0xff,0xdd,0xee));
        subBarPaint.setStrokeWidth(2);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(app.guideLineWidth);
        linePaint.setColor( app.guideLineColor );

        pointLinePaint.setAntiAlias(true);
        pointLinePaint.setStyle(Paint.Style.STROKE);
        pointLinePaint.setStrokeWidth(app.guideLineWidth);
        pointLinePaint.setColor(Color.argb(255, 0xdd,0xdd,0xff));

        outerPaint.setAntiAlias(true);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeCap(Paint.Cap.ROUND);
        outerPaint.setStrokeWidth( (app.lineSpacing * 2) );
        outerPaint.setColor(Color.argb( app.charLineAlpha, 0xdd,0xcc,0xcc));

        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setStrokeWidth( (app.margin * 2) );
        innerPaint.setColor(Color.argb( app.charLineHAlpha, 0xdd,0xcc,0xcc));

        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3);
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);
        cursorPaint.setColor(Color.argb(220, 255,255,255));

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(42);
        textPaint.setColor(Color.argb(255, 0xff,0xaa,0xdd));
    }

    /**
     * Each command does the following in order. It cancels any animation, reloads and checks
     * settings, rebuilds paints and clears all six modes. It then handles one action chosen from
     * the extras, recomputes the frame center, picks the window params and redraws. A null intent,
     * as delivered on a sticky restart, returns before any of this and leaves all state as it was.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        message = "";
        if(null == intent) return Service.START_STICKY_COMPATIBILITY;
        // Cancelling here means any command, even a nudge, stops the moving dot until the next
        // shot line is released.
        if( null != animTimer ){
            animTimer.cancel();
            animTimer = null;
        }
        app.loadPreferences();
        if(!validateSettings()) {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
        setupPaints();

        //一旦調整待受に戻す
        selectCharMode = false;
        shotLineMode = false;
        addBlockMode = false;
        deleteBlockMode = false;
        addVisionBaseMode = false;
        deleteVisionBaseMode = false;


        //指調整モードか
        if( -1 != intent.getIntExtra("ADJUST_FINGER_PARAM", -1) ){
            message = getString(R.string.assist_select_char);
            int adjust = intent.getIntExtra("ADJUST_FINGER_PARAM", 0);
            if( 0 != adjust ) {
                if (charSelected) {
                    switch (adjust) {
                        case 1: endY = endY - 2;
                            break;
                        case 2: endY = endY + 2;
                            break;
                        case 3: endX = endX - 2;
                            break;
                        case 4: endX = endX + 2;
                            break;
                    }
                    //仮のターゲット位置を補正
                    targetX = startX + (startX - endX);
                    targetY = startY + (startY - endY);

                } else {
                    // With no character placed, the nudge is refused, the finger adjust service is
                    // stopped and a centered short toast explains why.
                    Toast toast = Toast.makeText(appContext, getString(R.string.toast_warn_select_char), Toast.LENGTH_SHORT);
                    Intent diag = new Intent(appContext, AdjustFingerService.class);
                    stopService(diag);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }
        else if( -1 != intent.getIntExtra("ADJUST_CHAR_PARAM", -1) ){
            message = getString(R.string.assist_select_char);
            int adjust = intent.getIntExtra("ADJUST_CHAR_PARAM", 0);
            if( 0 != adjust ) {
                if (charSelected) {
                    switch (adjust) {
                        case 1: charY = charY - 2;
                            break;
                        case 2: charY = charY + 2;
                            break;
                        case 3: charX = charX - 2;
                            break;
                        case 4: charX = charX + 2;
                            break;
                    }
                } else {
                    Toast toast = Toast.makeText(appContext, getString(R.string.toast_warn_select_char), Toast.LENGTH_SHORT);
                    Intent diag = new Intent(appContext, AdjustCharService.class);
                    stopService(diag);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }
        else if( -1 == intent.getIntExtra("ADJUST_CHANGE_PARAM", -1) ){
            // Resets the character, shot points and both point lists. The block and vision base
            // previews (blockTempX, tempX) are left untouched.
            if(intent.getBooleanExtra("NOTIFY_GUIDE_CLEAR", false)){
                charX = -1;
                charY = -1;
                startX = -1;
                startY = -1;
                endX = -1;
                endY = -1;
                targetX = -1;
                targetY = -1;
                charSelected = false;
                shotLineActive = false;

                blockPoints.clear();
                visionBasePoints.clear();
            }
            else if(intent.getBooleanExtra("MODE_SET_BLOCK", false)){
                // MODE_SET_BLOCK starts over with an empty list, while MODE_ADD_BLOCK below keeps
                // the existing blocks and shows their count in the message.
                blockPoints.clear();
                selectCharMode = false;
                shotLineMode = false;
                addBlockMode = true;
                deleteBlockMode = false;
                addVisionBaseMode = false;
                deleteVisionBaseMode = false;
                message = getString(R.string.assist_setblock_one);
            }
            else if(intent.getBooleanExtra("NOTIFY_BLOCK_CLEAR", false)){
                blockPoints.clear();
            }
            else if(intent.getBooleanExtra("MODE_ADD_BLOCK", false)){
                selectCharMode = false;
                shotLineMode = false;
                addBlockMode = true;
                deleteBlockMode = false;
                addVisionBaseMode = false;
                deleteVisionBaseMode = false;
                message = getString(R.string.assist_setblocks, blockPoints.size() );
            }
            else if(intent.getBooleanExtra("MODE_DEL_BLOCK", false)){
                selectCharMode = false;
                shotLineMode = false;
                addBlockMode = false;
                addVisionBaseMode = false;
                deleteVisionBaseMode = false;
                // With nothing to delete, no mode is set. The window then returns to pass-through
                // and the message stays empty.
                if( blockPoints.size() > 0 ){
                    message = getString(R.string.assist_delblock);
                    deleteBlockMode = true;
                }
            }
            else if(intent.getBooleanExtra("MODE_SELECT_CHARACTOR", false)){
                addBlockMode = false;
                deleteBlockMode = false;
                addVisionBaseMode = false;
                deleteVisionBaseMode = false;
                selectCharMode = true;
                charSelected = false;
                shotLineMode = false;
                message = getString(R.string.assist_select_target);
                charX = -1;
                charY = -1;
                startX = -1;
                startY = -1;
                endX = -1;
                endY = -1;
                targetX = -1;
                targetY = -1;
            }
            else if(intent.getBooleanExtra("MODE_ADD_VISIONBASE", false)){
                selectCharMode = false;
                shotLineMode = false;
                addBlockMode = false;
                deleteBlockMode = false;
                addVisionBaseMode = true;
                deleteVisionBaseMode = false;
                message = getString(R.string.assist_visionbases, visionBasePoints.size() );
            }
            else if(intent.getBooleanExtra("MODE_DEL_VISIONBASE", false)){
                selectCharMode = false;
                shotLineMode = false;
                addBlockMode = false;
                deleteBlockMode = false;
                addVisionBaseMode = false;
                if( visionBasePoints.size() > 0 ){
                    message = getString(R.string.assist_delvisionbase);
                    deleteVisionBaseMode = true;
                }
            }
            else if(intent.getBooleanExtra("MODE_MAKE_SHOTLINE", false)) {
                addBlockMode = false;
                deleteBlockMode = false;
                addVisionBaseMode = false;
                deleteVisionBaseMode = false;
                selectCharMode = false;
                shotLineMode = true;
                shotLineActive = false;
                startX = -1;
                startY = -1;
                endX = -1;
                endY = -1;
                targetX = -1;
                targetY = -1;
                message = getString(R.string.assist_make_guideline);
            }
            else if(intent.getBooleanExtra("VISIONBASE_LOAD", false)){
                // Slot number defaults to 1. Points are stored as JSON under "visionbase_point_" +
                // slot in the private "moncha" preferences, and Gson fills each Point from its x
                // and y fields.
                int saveSlot = intent.getIntExtra( "NO", 1 );
                Gson gson = new Gson();
                SharedPreferences pref = getSharedPreferences("moncha", MODE_PRIVATE);
                String json = pref.getString( "visionbase_point_" + saveSlot, "" );
                if( ! json.isEmpty() ){
                    // Clearing the old list and then assigning a new one leaves the static field
                    // pointing at the Gson result.
                    visionBasePoints.clear();
                    visionBasePoints = gson.fromJson(json, new TypeToken<ArrayList<Point>>() {
                    }.getType());
                    message = getString(R.string.assist_visionbase_load) + "  [NO: " + saveSlot + "]";
                }else{
                    message = "visionbase data not found. [NO: " + saveSlot + "]";
                }
            }
            else if(intent.getBooleanExtra("VISIONBASE_SAVE", false)){
                int saveSlot = intent.getIntExtra( "NO", 1 );
                // An empty list is never written, so saving with no points leaves whatever the
                // slot held before. commit() writes synchronously on this thread.
                if( visionBasePoints.size() > 0 ) {
                    Gson gson = new Gson();
                    SharedPreferences pref = getSharedPreferences("moncha", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    String json = gson.toJson(visionBasePoints);
                    editor.putString("visionbase_point_" + saveSlot, json);
                    editor.commit();
                    message = getString(R.string.assist_visionbase_save) + "  [NO: " + saveSlot + "]";
                }
            }
            else if(intent.getBooleanExtra("BLOCK_LOAD", false)){
                // Same load scheme as vision bases, using keys "block_point_" + slot, with the
                // same text fallback when the slot is empty.
                int saveSlot = intent.getIntExtra( "NO", 1 );
                Gson gson = new Gson();
                SharedPreferences pref = getSharedPreferences("moncha", MODE_PRIVATE);
                String json = pref.getString( "block_point_" + saveSlot, "" );
                if( ! json.isEmpty() ){
                    blockPoints.clear();
                    blockPoints = gson.fromJson(json, new TypeToken<ArrayList<Point>>() {
                    }.getType());
                    message = getString(R.string.assist_block_load) + "  [NO: " + saveSlot + "]";
                }else{
                    message = "block data not found. [NO: " + saveSlot + "]";
                }
            }
            else if(intent.getBooleanExtra("BLOCK_SAVE", false)){
                int saveSlot = intent.getIntExtra( "NO", 1 );
                // Saving mirrors VISIONBASE_SAVE: empty lists are skipped and the write is
                // committed synchronously.
                if( blockPoints.size() > 0 ) {
                    Gson gson = new Gson();
                    SharedPreferences pref = getSharedPreferences("moncha", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    String json = gson.toJson(blockPoints);
                    editor.putString("block_point_" + saveSlot, json);
                    editor.commit();
                    message = getString(R.string.assist_block_save) + "  [NO: " + saveSlot + "]";
                }
            }
            else if(intent.getBooleanExtra("BLOCK_CLEAR", false)){
                // Same effect as NOTIFY_BLOCK_CLEAR, but it is reached only if none of the earlier
                // extras is true.
                blockPoints.clear();
            }
        } else {
            // ADJUST_CHANGE_PARAM is present. Codes 1 to 4 move the character by 2 px, and 5 and 6
            // swing the target sideways through shiftTarget. Without a character it is refused and
            // AdjustLineService is stopped.
            message = getString(R.string.assist_select_char);
            int adjust = intent.getIntExtra("ADJUST_CHANGE_PARAM", 0);
            if( 0 != adjust ) {
                if (charSelected) {
                    switch (adjust) {
                        case 1: charY = charY - 2;
                            break;
                        case 2: charY = charY + 2;
                            break;
                        case 3: charX = charX - 2;
                            break;
                        case 4: charX = charX + 2;
                            break;
                        case 5:
                            shiftTarget(false);
                            break;
                        case 6:
                            shiftTarget(true);
                            break;
                    }
                } else {
                    Toast toast = Toast.makeText(appContext, getString(R.string.toast_warn_select_char), Toast.LENGTH_SHORT);
                    Intent diag = new Intent(appContext, AdjustLineService.class);
                    stopService(diag);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }


        centerX = app.borderSettings.left + ((app.borderSettings.right - app.borderSettings.left) / 2.0f);
        centerY = app.borderSettings.top + ((app.borderSettings.bottom - app.borderSettings.top) / 2.0f);

        // The window takes touches only while an input mode is active; otherwise every touch
        // passes through to the app underneath.
        windowManager.updateViewLayout(
                overlayView,
                //いずれかのモード中はイベントを貫通させない
                (selectCharMode || shotLineMode || addBlockMode || deleteBlockMode || addVisionBaseMode || deleteVisionBaseMode )? touchableParams : passThroughParams
        );
        overlayView.invalidate();
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // arrives with a null intent, which returns early above.
        return Service.START_STICKY;
    }

    /**
     * 直線的なターゲットの移動を算出
     */
    private void shiftTarget(boolean go_left) {
        // Replaces the target with the point findStartPoint returns for the start-to-target
        // direction. It then moves the target 1 px along a single axis. The axis is the one with
        // the smaller distance from start to target. The sign depends on the target's quadrant and
        // on go_left. Example: start (500,800) and target (450,300) is above-left with |dx| 50 <
        // |dy| 500, so go_left gives targetX 449. endX and endY are not updated.
        Point point = PathRouter.findStartPoint(
                startX, startY,
                targetX, targetY,
                app.borderSettings.top,
                app.borderSettings.bottom,
                app.borderSettings.left,
                app.borderSettings.right);
        targetX = point.x;
        targetY = point.y;
        //擬似的の位置に合わせて移動方向を変える
        int abs_x = Math.abs(targetX - startX);
        int abs_y = Math.abs(targetY - startY);

        // A target level with the start (equal y) takes the lower branch, and one directly above
        // or below it (equal x) takes the right-hand branch.
        if( targetY < startY ){
            if( targetX < startX ){
                if( abs_x < abs_y ){
                    targetX = (go_left)? --targetX : ++targetX;
                } else {
                    targetY = (go_left) ? --targetY : ++targetY;
                }
            } else {
                if( abs_x < abs_y ){
                    targetX = (go_left)? --targetX : ++targetX;
                } else {
                    targetY = (go_left) ? ++targetY : --targetY;
                }
            }
        } else {
            if( targetX < startX ){
                if( abs_x < abs_y ){
                    targetX = (go_left)? ++targetX : --targetX;
                } else {
                    targetY = (go_left) ? --targetY : ++targetY;
                }
            } else {
                if( abs_x < abs_y ){
                    targetX = (go_left)? ++targetX : --targetX;
                } else {
                    targetY = (go_left) ? ++targetY : --targetY;
                }
            }
        }
    }

}
