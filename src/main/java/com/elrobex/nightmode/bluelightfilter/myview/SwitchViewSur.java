/*
 * Plays a two-phase moon switch animation on a transparent SurfaceView placed on top, drawn by a
 * background render thread. Each frame the thread raises progress by one. From 0 to 99 a ring
 * fills clockwise while the gray moon fills with its blue version, and direction picks the colours
 * and whether the blue grows or shrinks. From 100 on, the ring and moon shrink toward minScale and
 * move by currentOffset toward topPos. The listener is told when each phase ends. setTopPos must
 * run after measuring, because the per-frame steps read viewHeight and bitmapHeight.
 */
package com.elrobex.nightmode.bluelightfilter.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elrobex.nightmode.bluelightfilter.R;

public class SwitchViewSur extends SurfaceView implements SurfaceHolder.Callback {

    public static int UNSET_POS = -100;
    public static int UNSET_NEG = -200;
    public RenderThread renderThread;
    private Context context;
    private Paint paint;
    private SurfaceHolder holder;

    private int bitmapWidth, bitmapHeight;
    private float baseWidth, baseHeight;
    private float curWidth, curHeight;
    private int viewWidth, viewHeight; //px value

    private int ringWidth = 20;
    private float scale = 1.0f;
    private float minScale = 0.3f;
    private Bitmap blueBitmap, yellowBitmap, grayBitmap;
    /**
     * 0 shows drawOnState after the fill; any other value shows drawOffState.
     */
    private int direction; //0,1
    private SwitchListener listener;
    private boolean running = false;
    private boolean drawing = false;
    /**
     * Each of these two flags keeps one listener callback to a single call; nothing here resets
     * them.
     */
    private boolean firstPhaseDone = false;
    private boolean secondPhaseDone = false;
    /**
     * Set to stateB by drawFrame once progress reaches 100 and never set back; the render loop
     * reads it to start shrinking.
     */
    private int phase = 0;
    private final int stateA = 0;
    private final int stateB = 1;
    /**
     * Values -1 to 99 draw the filling ring, 100 and above draw the second phase, and anything
     * below -1 draws nothing after the clear.
     */
    private int progress;
    private int colorOn;
    private int colorOff;
    private int offsetY, offsetX;

    private int topPos = 100;
    private float offsetStep;
    private float scaleStep;
    /**
     * Target for currentOffset in px, set by computeOffsetStep; it is negative when the target
     * lies above the view centre.
     */
    private int totalUpDis;
    /**
     * An int, so adding the float offsetStep truncates each frame's sum toward zero.
     */
    private int currentOffset;
    private float decay = 0.97f;

    //定义动画效果持续时间
    private int animDuration = 200;
    //定义动画帧率
    private int frameRate = 60;

    /**
     * Size factor of the second phase, running from 1 down to minScale.
     */
    private float animScale = 1.0f;
    private int colorMoon;

    public SwitchViewSur(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stored before initViews, which needs it for dpToPx.
        this.context = context;

        initViews();
    }

    /**
     * Runs once per frame before drawing and does nothing until run sets the outer running flag.
     * onProgressDone fires once, on the tick that takes progress past 100.
     */
    private void tick() {

        if (!running) {
            return;
        }

        setProgress(progress);
        progress++;

        if (progress > 100) {
            if (listener != null && !firstPhaseDone) {
                firstPhaseDone = true;
                listener.onProgressDone();
            }
        }
    }

    public int getImgHeight() {
        return bitmapHeight;
    }

    /**
     * Recomputes both per-frame steps. Until this is called they stay 0, so the second phase
     * neither shrinks nor moves and onSwitchDone never fires.
     */
    public void setTopPos(int topPos) {
        this.topPos = topPos;
        Log.e("--top pos==", topPos + "==");

        offsetStep = computeOffsetStep();
        scaleStep = computeScaleStep();
    }


    /**
     * Rebuilds ringWidth and all three bitmaps at the new scale through initViews, which also adds
     * the callback again and makes a new RenderThread.
     */
    public void setScale(float scale) {
        this.scale = scale;

        initViews();
    }


    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setListener(SwitchListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        // Together with the translucent format, this lets the cleared parts of each frame show
        // what lies beneath.
        setZOrderOnTop(true);//使SurfaceView放到最顶层
        getHolder().setFormat(PixelFormat.TRANSLUCENT);//使窗口支持透明度
        holder = getHolder();
        holder.addCallback(this);
        renderThread = new RenderThread(holder);

        colorOn = 0xFFE6E6E6;
        colorOff = 0xFF40407C;
        colorMoon = 0xFFFFF8D1;
        // 5 dp multiplied by scale; at density 3 and scale 1 this is 15 px.
        ringWidth = (int) (dpToPx(context, 5f) * scale);
        paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moon_gray);
        grayBitmap = scaleBitmap(b, scale);

        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moon_blue);
        blueBitmap = scaleBitmap(b, scale);

        b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moon_yellow);
        yellowBitmap = scaleBitmap(b, scale);

        // Only the gray moon's size is read, and it is used as the box for the blue and yellow
        // moons as well.
        bitmapWidth = grayBitmap.getWidth();
        bitmapHeight = grayBitmap.getHeight();

        baseWidth = bitmapWidth;
        baseHeight = bitmapHeight;
        curWidth = bitmapWidth;
        curHeight = bitmapHeight;
    }

    private void drawFrame(Canvas canvas) {

        if (progress <= 99 && progress >= -1) {
            drawProgress(canvas);
        } else if (progress >= 100) {
            phase = stateB;
            if (direction == 0) {
                drawOnState(canvas);
            } else {
                drawOffState(canvas);
            }
        }
    }

    //固定大小情况下绘制彩色进度条
    private void drawProgress(Canvas canvas) {
        try {
            int centerX = viewWidth / 2;
            int centerY = viewHeight / 2;
            //圆的半径
            int radius = (bitmapWidth / 2) - (ringWidth / 2);

            //绘制外环底部
            if (direction == 0) {
                paint.setColor(colorOn);//设置圆环的颜色
            } else {
                paint.setColor(colorOff);//设置圆环的颜色
            }
            paint.setStyle(Paint.Style.STROKE); //设置空心
            paint.setStrokeWidth(ringWidth); //设置圆环的宽度
            canvas.drawCircle(centerX, centerY, radius, paint);
            //绘制进度
            if (direction == 0) {
                paint.setColor(colorOff); //设置进度的颜色
            } else {
                paint.setColor(colorOn); //设置进度的颜色
            }
            RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);  //用于定义的圆弧的形状和大小的界限
            paint.setStrokeWidth(ringWidth); //设置圆环的宽度
            // drawFrame lets -1 through; it is clamped to 0 here, and the field itself is changed.
            if (progress < 0) {
                progress = 0;
            }
            // The arc starts at the top (-90°) and sweeps clockwise; int math gives 90° for
            // progress 25 and 118° for progress 33.
            canvas.drawArc(oval, -90, 360 * progress / 100, false, paint);  //根据进度画圆弧

            canvas.drawBitmap(grayBitmap, offsetX, offsetY, paint);

            //按进度裁剪后，在灰色图片上绘制蓝色图片
            int clipY = 0;
            // With height 200 and progress 25, direction 0 gives clipY 150, so the bottom 50 px
            // turn blue. Direction 1 gives 50, so the blue starts as the full moon and shrinks as
            // progress grows.
            if (direction == 0) {
                clipY = bitmapHeight - ((bitmapHeight * progress) / 100);
            } else {
                clipY = bitmapHeight - ((bitmapHeight * (100 - progress)) / 100);
            }

            // INTERSECT keeps only the strip from clipY to the bottom, so the blue moon covers the
            // gray one only there.
            canvas.clipRect(offsetX, offsetY + clipY, offsetX + bitmapWidth, offsetY + bitmapHeight, Region.Op.INTERSECT);

            canvas.drawBitmap(blueBitmap, offsetX, offsetY, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawOnState(Canvas canvas) {
        try {
            int centerX = viewWidth / 2;
            int centerY = viewHeight / 2;
            //圆的半径
            int radius = (bitmapWidth / 2) - (ringWidth / 2);

            //绘制外环底部
            paint.setColor(colorMoon);//设置圆环的颜色
            paint.setStyle(Paint.Style.STROKE); //设置空心
            paint.setStrokeWidth(ringWidth * animScale); //设置圆环的宽度
            // The ring moves with currentOffset and shrinks with animScale, and its stroke width
            // shrinks too, so the proportions hold.
            canvas.drawCircle(centerX, centerY + currentOffset, radius * animScale, paint);

            //绘制月亮
            Bitmap b = loadScaledBitmap(R.drawable.ic_moon_yellow, animScale);
            // Adding half the lost size keeps the smaller moon centred on the ring: at width 200
            // and animScale 0.3 the left edge moves in by 70 px.
            canvas.drawBitmap(b, offsetX + (bitmapWidth * (1 - animScale) / 2),
                    offsetY + currentOffset + (bitmapHeight * (1 - animScale) / 2), paint);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the same shrinking and moving picture as drawOnState, with the colorOn ring and the
     * gray moon.
     */
    private void drawOffState(Canvas canvas) {
        try {
            int centerX = viewWidth / 2;
            int centerY = viewHeight / 2;
            //圆的半径
            int radius = (bitmapWidth / 2) - (ringWidth / 2);

            //绘制外环底部
            paint.setColor(colorOn);//设置圆环的颜色
            paint.setStyle(Paint.Style.STROKE); //设置空心
            paint.setStrokeWidth(ringWidth * animScale);//设置圆环的宽度
            canvas.drawCircle(centerX, centerY + currentOffset, radius * animScale, paint);

            //绘制月亮
            Bitmap b = loadScaledBitmap(R.drawable.ic_moon_gray, animScale);
            canvas.drawBitmap(b, offsetX + bitmapWidth * (1 - animScale) / 2,
                    offsetY + currentOffset + bitmapHeight * (1 - animScale) / 2,
                    paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * scaleBitmap recycles the freshly decoded bitmap whenever it returns a new one, so only the
     * returned bitmap may be used.
     */
    private Bitmap loadScaledBitmap(int id, float scale) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), id);
        return scaleBitmap(b, scale);
    }


    /**
     * Both callbacks are called on the render thread, not the UI thread.
     */
    public interface SwitchListener {
        void onProgressDone();

        void onSwitchDone();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        // The ring and the moons are drawn centred in the measured size.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The offsets become negative when the view is smaller than the bitmap, and the moon is
        // then cut off at the edges.
        offsetX = (viewWidth - bitmapWidth) / 2;
        offsetY = (viewHeight - bitmapHeight) / 2;
    }

    private int measureWidth(int widthMeasureSpec) {
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int result = bitmapWidth;
        // EXACTLY and AT_MOST both take the full offered size; only UNSPECIFIED falls back to the
        // bitmap width.
        if (specModeW == MeasureSpec.AT_MOST || specModeW == MeasureSpec.EXACTLY) {
            result = specSizeW;
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        int result = bitmapHeight;
        if (specModeH == MeasureSpec.AT_MOST || specModeH == MeasureSpec.EXACTLY) {
            result = specSizeH;
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //create surfaceview
        Log.e("-surfaceCreated-", "-surfaceCreated-");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("-surfaceChanged-", "-surfaceChanged-" + format + "  " + width + "  " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("-surfaceDestroyed-", "-surfaceDestroyed-");
        // Ends the render loop after its current frame; the outer running flag stays true.
        renderThread.running = false;
    }


    /**
     * Draw loop for one holder; it ends when its own running flag turns false or an exception
     * escapes the loop.
     */
    class RenderThread extends Thread {
        public boolean running;
        private SurfaceHolder holder;

        private long lastFrameStart;

        private long firstFrameTime = 0;


        private boolean firstFrame = true;

        private boolean notified = true;

        private long frameStart = 0;

        public RenderThread(SurfaceHolder holder) {

            this.holder = holder;
            running = true;

        }

        @Override
        public void run() {
            Canvas canvas = null;
            long sleepTime;
            // tick does nothing until this outer flag is set, so progress only advances while a
            // render thread runs.
            SwitchViewSur.this.running = true;
            try {

                while (running) {
                    frameStart = System.currentTimeMillis();

                    lastFrameStart = System.currentTimeMillis();
                    // Stepping, drawing and the frame-rate sleep all happen while the holder's
                    // lock is held.
                    synchronized (holder) {

                        drawing = true;

                        tick();//calculate
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);  //修改背景为透明

                            // phase is set inside drawFrame below, so the shrink starts one frame
                            // after the first second-phase frame.
                            if (phase == stateB) {

                                if (firstFrame) {
                                    firstFrameTime = System.currentTimeMillis();
                                    firstFrame = false;
                                }

                                //计算缩放比例
                                animScale -= scaleStep;
                                if (animScale <= minScale) {
                                    if (notified) {
                                        System.currentTimeMillis();
                                        notified = false;
                                    }
                                    animScale = minScale;
                                }


                                //计算各种刷新状态
                                currentOffset += offsetStep;
                                if (currentOffset <= totalUpDis) {
                                    currentOffset = totalUpDis;
                                }

                                // onSwitchDone fires once both clamps above are reached.
                                // secondPhaseDone keeps it to one call.
                                if (currentOffset <= totalUpDis && animScale <= minScale) {
                                    if (listener != null && !secondPhaseDone) {
                                        secondPhaseDone = true;
                                        listener.onSwitchDone();
                                    }
                                }
                            }

                            drawFrame(canvas);
                        }
                        try {
                            // Aims for 1000/60 = 16 ms per frame by subtracting the time already
                            // spent; a slow frame sleeps 0, because Thread.sleep rejects negative
                            // times.
                            sleepTime = (1000 / frameRate - (System.currentTimeMillis() - lastFrameStart));
                            if (sleepTime <= 0) {
                                sleepTime = 0;
                            }
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The frame is posted after the sleep and outside the lock, and only when this
                    // iteration managed to lock a canvas.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel: 5 dp at density 2.75 gives 13.75
     * + 0.5, which becomes 14.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns origin untouched at scale 1, and null for a null origin or when scaling throws.
     * Otherwise origin is recycled unless createBitmap handed back that same bitmap, so callers
     * must not use origin afterwards.
     */
    private Bitmap scaleBitmap(Bitmap origin, float setScale) {

        if (setScale == 1) return origin;

        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        Matrix matrix = new Matrix();
        matrix.preScale(setScale, setScale); // 长和宽放大缩小的比例

        Bitmap scaled = null;
        try {
            scaled = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
            if (scaled.equals(origin)) {
                return scaled;
            }
            if (!origin.isRecycled()) {
                origin.recycle();
            }
            if (!scaled.isRecycled()) {
                return scaled;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //按动画帧数均分，计算每帧缩放比例的变化量
    private float computeScaleStep() {
        // 1000/60 = 16 ms per frame and 200/16 = 12 frames, so the step is 0.7/12 ≈ 0.058.
        int frameTime = 1000 / (frameRate);
        int frameCount = animDuration / frameTime;
        return (1f - minScale) / frameCount;
    }

    //按动画帧数均分，计算每帧的位移
    private float computeOffsetStep() {

        // Distance in px from the view centre to where the shrunken moon's centre should sit:
        // topPos 100, bitmap height 200 and view height 800 give 100 + 30 - 400 = -270.
        int imgMidToTop = (int) (topPos + ((bitmapHeight * minScale) / 2) - (viewHeight / 2));  //圆心处离最顶部距离-

        totalUpDis = imgMidToTop;

        Log.e("-totalUpDis-", "--" + totalUpDis);

        int frameTime = 1000 / (frameRate);
        Log.e("-frameTime-", "--" + frameTime);

        int frameCount = animDuration / frameTime;
        Log.e("-frameCount-", "--" + frameCount);

        // -270 spread over 12 frames gives -22.5 px per frame.
        return (float) totalUpDis / frameCount;
    }
}
