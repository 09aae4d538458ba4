/*
 * Draws four faint concentric rings and, for a list set through `setTags`, up to eight tags. Each
 * tag is a filled coloured circle with a white outline and its name written inside. Every `onDraw`
 * draws an angle for each tag from one of two four-entry pools and a colour from an eight-entry
 * pool, removing what it takes and refilling a pool once it is empty, so tags can move and change
 * colour on each redraw. The index-based tables `circleRadius` and `radiuTimes` fix each tag's
 * ring and circle size. Each drawn centre and radius is written back into the `Tag`.
 */
package com.meltano.msc.mobilechinacreator.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.meltano.msc.mobilechinacreator.entity.Tag;
import com.meltano.msc.mobilechinacreator.uitls.ChaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SatelliteView extends View {
    public enum RemoveDirection {
        RIGHT, LEFT
    }

    public interface SatelliteTouchListener {
        public void onTouched(Tag tag);
    }

    private int screenWidth;
    private List<Tag> tags;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private RemoveDirection removeDirection;
    private SatelliteTouchListener satelliteTouchListener;
    private int mTouchSlop;
    private int downX;
    private int downY;

    private static final int SNAP_VELOCITY = 600;
    private boolean isInited = false;
    /**
     * Angle pools used without replacement. Indexes 0, 2, 3 and 5 take from `highDegrees` and the
     * rest from `lowDegrees`, so eight tags use up both pools in one draw. With fewer tags, the
     * leftover angles carry into the next draw.
     */
    private List<Integer> highDegrees = new ArrayList<Integer>();
    private List<Integer> lowDegrees = new ArrayList<Integer>();
    private List<Integer> colors = new ArrayList<Integer>();
    private boolean isSlide = false;
    private Paint paint = new Paint();
    /**
     * Indexed by tag position: `radiuTimes` is the circle radius and `circleRadius` the ring its
     * centre sits on, both as fractions of half the width. The ring values 0.32, 0.6 and 0.88
     * match the drawn rings.
     */
    private float[] radiuTimes = new float[] { 0.15f, 0.18f,0.2f, 0.22f, 0.15f, 0.22f, 0.15f, 0.2f};
    private float[] circleRadius = new float[] { 0.88f, 0.6f, 0.88f, 0.88f, 0.32f, 0.88f, 0.6f, 0.6f};
    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SatelliteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SatelliteView(Context context) {
        super(context);
        init();
    }

    private void init() {

        lowDegrees.clear();
        highDegrees.clear();
        colors.clear();
        lowDegrees.addAll(Arrays.asList(new Integer[] { 90, 135, 270,315 }));
        highDegrees.addAll(Arrays.asList(new Integer[] { 0, 45,180,225 }));

        // Eight colours, one per tag slot, so a full eight-tag draw uses each colour once before
        // the pool refills.
        colors.addAll(Arrays.asList(new Integer[] { Color.parseColor("#E801BF"), Color.parseColor("#68d82c"),
                Color.parseColor("#9202ef"), Color.parseColor("#2a85ee"),Color.parseColor("#E841AF"),Color.parseColor("#ec9706"),
                Color.parseColor("#01ebe2"),Color.parseColor("#d93059")}));
        
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scroller = new Scroller(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        screenWidth = this.getWidth();
        int height = this.getHeight();
        int width = this.getWidth();
        // The integer division happens before widening, so an odd width loses half a pixel: width
        // 101 gives 50.
        float radiu = width / 2;
        float x = width / 2f;
        float cy = height / 2f;

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(50);
        canvas.drawCircle(x, cy, radiu * 0.32f, paint);
        canvas.drawCircle(x, cy, radiu * 0.6f, paint);
        canvas.drawCircle(x, cy, radiu * 0.88f, paint);
        canvas.drawCircle(x, cy, radiu * 1.16f, paint);
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                Tag tag = tags.get(i);
                int degree = getRandomDegree(i);
                int color = getRandomColor();
                double dRadiu = radiu * circleRadius[i];
                // Sine gives x and cosine gives y, so 0° lands straight below the centre (canvas y
                // grows downward) and 90° lands to the right.
                float dx = (float) (dRadiu * Math.sin(Math.toRadians(degree)) + x);
                float cx = dx;
                float dy = (float) (dRadiu * Math.cos(Math.toRadians(degree)) + cy);
                // Example with width 400: radiu = 200, so tag 0 sits 176 px out, has a 30 px
                // circle and gets its outline at 35 px.
                float cRadiu = radiu * radiuTimes[i];
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(cx, dy, cRadiu, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);
                canvas.drawCircle(cx, dy, cRadiu + 5, paint);

                int strlen = ChaUtil.getLengthString(tag.getName());
                // Names of 9 or more units get smaller text. For tag 0 at width 400, a short name
                // gets 30 / 1.9 ≈ 15.8 px and a long one 12 px.
                float textSize =    radiu * radiuTimes[i] / (strlen >= 9 ? 2.5f : 1.9f);
                paint.setColor(Color.WHITE);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setStrokeWidth(0);
                // Names of up to 4 units take one line, nudged down by `textSize/2.4` so they sit
                // near the centre. Longer names are split by `ChaUtil.split` with a length of 4
                // for 5–8 units or 6 for longer ones, and drawn as two lines.
                if (strlen <= 4) {
                    canvas.drawText(tag.getName(), cx, dy + textSize / 2.4f, paint);
                } else {
                    float topY = dy - textSize / 2.4f;
                    strlen = strlen > 8 ? 6 : 4;
                    String[] textArr = ChaUtil.split(tag.getName(), strlen);
                    canvas.drawText(textArr[0], cx, topY, paint);
                    canvas.drawText(textArr[1], cx, dy + textSize * 0.8f, paint);
                }

                // Stores this frame's centre and radius on the `Tag`, so they follow the randomly
                // moved circle.
                tag.setX(cx);
                tag.setY(dy);
                tag.setR(radiu * radiuTimes[i]);
                // Stopping after index 7 caps drawing at eight tags, the length of both tables.
                if(i>=7){
                    break;
                }
            }

        }

    }


    public void setSatelliteTouchListener(SatelliteTouchListener satelliteTouchListener) {
        this.satelliteTouchListener = satelliteTouchListener;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    private int getRandomColor() {
        if (colors.size() == 0) {
            colors.addAll(Arrays.asList(new Integer[] { Color.parseColor("#E801BF"), Color.parseColor("#68d82c"),
                    Color.parseColor("#9202ef"), Color.parseColor("#2a85ee"),Color.parseColor("#E841AF"),Color.parseColor("#ec9706"),
                    Color.parseColor("#01ebe2"),Color.parseColor("#d93059")}));

        }

        // `remove(int)` removes by index and returns the colour, so no colour repeats until the
        // pool refills.
        return colors.remove(new Random().nextInt(colors.size()));
    }

    private int getRandomDegree(int index) {
        if (lowDegrees.size() == 0) {
            lowDegrees.addAll(Arrays.asList(new Integer[] { 90, 135, 270,315 }));
        }
        if (highDegrees.size() == 0) {
            highDegrees.addAll(Arrays.asList(new Integer[] { 0, 45,180,225 }));
        }
        if(index==0||index==2||index==3||index==5){
           // The chosen angle is lowered by 0–4° of jitter, so 0 can become -4. Within one pool
           // cycle each base angle is used once.
           return  highDegrees.remove(new Random().nextInt(highDegrees.size())) - new Random().nextInt(5);
        }else{
            return  lowDegrees.remove(new Random().nextInt(lowDegrees.size())) - new Random().nextInt(5);
        }
    }

    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            // A tracker is obtained lazily on the first event and reused until
            // `recycleVelocityTracker` runs.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            // Nulling the field after recycling makes the next `addVelocityTracker` obtain a fresh
            // tracker, not reuse a recycled one.
            velocityTracker = null;
        }
    }

    private float getRadius(int index) {
        // Index 0–1 maps to 0.3, index 2–4 to 0.6 and anything higher to 0.9.
        if (index <= 1) {
            return 0.3f;
        } else if (index <= 4) {
            return 0.6f;
        } else {
            return 0.9f;
        }
    }
}
