/*
 * Shows a blocking wait overlay that dims the screen and spins a ring of ten fading circles, with
 * an optional percentage, message and skip button. A single instance is made by init and toggled
 * by the static show and hide. Static setters update that instance, and the message is guarded by
 * syncText because draw reads it under the same lock. step advances the circles while the overlay
 * is visible. Pressing skip sets DBUtil.interrupt_request, marks the shop's IAP sync done and
 * calls ShopView.toolwaitHide.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ToolWait extends ScreenObject implements IPressButton {

    AngleObject m_parent;
    AngleSurfaceView mGLSurfaceView;
    Context mContext;

    /**
     * Single instance created by init; show and hide call it without a null check, so init must
     * run first.
     */
    static ToolWait mInstance = null;
    public static final Object syncText=new Object();
    public static AngleString mText = null;
    /**
     * -1 means no percentage: draw shows the text only above -1, and show and hide reset it to -1.
     */
    static public int _percent=-1;

    AngleString mPercentString;
    DialogButton btnSkip;

    public ToolWait(AngleSurfaceView p, Context c, AngleObject parent) {
        mContext= c;
        mGLSurfaceView = p;
        m_parent = parent;
        mPercentString=new AngleString(Game.mainFont, "", 0, 0, 1, 1f,1f,1f,0.5f);
        this.setVisible(false);

        btnSkip = new DialogButton(0, Game.r.getString(R.string.skip), this, this);

    }

    /**
     * The value is stored even before init, but the drawn text and redraw are updated only once an
     * instance exists; e.g. 42 draws as "42%".
     */
    public static void setPercent(int pp) {
        _percent=pp;
        if (mInstance!=null) {
            mInstance.doDraw = true;
            mInstance.mPercentString.set(_percent + "%");
        }
    }

    /**
     * Each call builds a new string and swaps it in under syncText; null removes the message.
     */
    public static void setText(String text) {
        if (mInstance!=null) {
            mInstance.doDraw = true;
        }
        synchronized (syncText) {

            if (text != null) {
                mText = new AngleString(Game.mainFont, text, 0, 0, 1, 1f, 1f, 1f, 0.5f);
            } else
                mText = null;
        }
    }

    /**
     * Places the button 450 by 150 scaled pixels, centred horizontally, with its top 240 scaled
     * pixels below the screen centre; does nothing before init.
     */
    public static void showSkipButton() {
        ToolWait w = mInstance;
        if (w != null) {
            w.addObject(w.btnSkip);
            float width = 450f* AngleSurfaceView.rScaleX;
            float height = 150f* AngleSurfaceView.rScaleY;
            float vert = ((float) AngleSurfaceView.roHeight) / 2f + 240f* AngleSurfaceView.rScaleY;
            w.btnSkip.setBounds(((float) AngleSurfaceView.roWidth) / 2f - width / 2, vert, width, height);
        }
    }

    public static void hideSkipButton() {
        ToolWait w = mInstance;
        if (w != null) {
            w.removeObject(w.btnSkip);
        }
    }

    public static String getText() {
        synchronized (syncText) {
            if (mText != null) {
                return mText.mOrigString;
            }
            return null;
        }
    }

    public static int getPercent() {
        return _percent;
    }

    @Override
    public void draw(GL10 gl) {
        // Clearing the flag first lets step or the setters request the next frame.
        doDraw = false;
        if (!isVisible())
            return;

        // The circles are built on the first visible draw and then reused. Each starts at the
        // centre and is rotated by a multiple of 2π/10 (36°), so they sit evenly around the ring.
        if (mCircles.size() == 0) {
            for (int i = 0; i < 10;i++)
                mCircles.add(new Circle(0, 0, 100f * AngleSurfaceView.rScaleX));

            float delta = (float) (2 * Math.PI) / mCircles.size();
            float a = 0;
            for (ToolWait.Circle c : mCircles) {
                c.rotate(a);
                a += delta;
            }
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(0f, 0f, 0f, 0.8f);
        G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

        for (ToolWait.Circle c : mCircles) {
            gl.glColor4f(1f, 1f, 1f, c.alpha);
            // Size follows alpha: the scale runs from 0.5 at alpha 0 to 1 at alpha 1, e.g. alpha
            // 0.5 draws at 0.75 of full size.
            float s = (1f+c.alpha)/2f;
            G.draw(gl, _circle, c.x+AngleSurfaceView.roWidth / 2f, c.y+AngleSurfaceView.roHeight / 2f,
                    _circle[2] * AngleSurfaceView.rScaleX * s, -_circle[3] * AngleSurfaceView.rScaleX * s);
        }

        if (_percent>-1) {
            mPercentString.mPosition.set(AngleSurfaceView.roWidth / 2f + 10 * AngleSurfaceView.rScaleX, AngleSurfaceView.roHeight / 2f - mPercentString.getHeight()/4f);
            mPercentString.draw(gl);
        }

        // Read under the same lock as setText and hide, so the message cannot change mid-draw.
        synchronized (syncText) {
            if (mText != null) {
                mText.mPosition.set(AngleSurfaceView.roWidth / 2f + 10 * AngleSurfaceView.rScaleX, AngleSurfaceView.roHeight / 2f + 120 * AngleSurfaceView.rScaleX);
                mText.draw(gl);
            }
        }
        // Children are drawn last, so the skip button sits over the overlay.
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning true while visible consumes the touch, so nothing underneath reacts during the
        // wait.
        return isVisible();
    }

    protected int[] _paint = new int[]{688, 23, 16, -16};
    private int[] _circle = new int[]{150, 343, 29, -29};
    ArrayList<Circle> mCircles = new ArrayList<Circle>();

    public static void init(AngleSurfaceView sv, Context c, AngleObject p) {
        mInstance = new ToolWait(sv, c, p);
    }

    public static void show() {
        _percent=-1;
        mInstance.setVisible(true);
    }
    public static void hide() {
        _percent=-1;
        synchronized (syncText) {
            mText = null;
            mInstance.setVisible(false);
        }
    }

    @Override
    public void step(float delta) {
        // Only a visible overlay animates: each step moves every circle one increment and asks for
        // a redraw.
        if (isVisible()) {
            doDraw = true;
            for (Circle c : mCircles)
                c.moveNext();
        }
        super.step(delta);
    }

    @Override
    public void itemPressed(int id, SButton b) {
        // Id 0 is the skip button built in the constructor.
        if (id==0) {
            DBUtil.interrupt_request = true;
            Game.mMagazineUI.mShopView.syncIAPDone=true;
            ShopView.toolwaitHide();
        }
    }

    @Override
    public void added() {

    }

    class DialogButton extends ScreenObject {

        AngleString aText;
        ScreenObject _parent;
        IPressButton _listener;
        int _id;
        boolean pressed;

        public DialogButton(int id, String text, ScreenObject parent, IPressButton listener) {
            aText = new AngleString(Game.mainFont, text, 0, 0, 1);
            _parent = parent;
            _listener = listener;
            _id = id;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Shows the pressed state on down and fires the listener on up; the event is always
            // consumed.
            doDraw = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                _listener.itemPressed(_id, null);
            }
            return true;
        }

        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

            aText.color(0.3f, 0.3f, 0.3f, 1f);

            gl.glColor4f(0.97f, 0.97f, 0.97f, 1f);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if (pressed) {
                gl.glColor4f(0.7f, 0.9f, 0.7f, 1f);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            gl.glColor4f(0.78f, 0.78f, 0.78f, 1f);
            G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);

            aText.mPosition.set(rx() + getWidth() / 2f, ry() + getHeight() / 2f - aText.getHeight() / 2f);
            aText.draw(gl);

            doDraw = false;
            super.draw(gl);
        }
    }

    /**
     * One dot of the spinner: after each rotate its position is the start point (sx, sy) plus av,
     * which starts at (r/2, r/2).
     */
    class Circle {
        public Circle(float x, float y, float r) {
            this.r = r;
            this.x=x;
            this.y=y;
            sx=x;
            sy=y;
            av.set(r/2, r/2);
        }

        float r;
        /**
         * Base increment of π/60 radians (3°) per step, scaled by the quadrant factor in moveNext.
         */
        float rot_speed = (float) (Math.PI/60f);

        float x;
        float y;
        float sx;
        float sy;
        float alpha = 1;

        AngleVector av=new AngleVector();
        private double angle;

        public void rotate(float a) {
            angle += a;
            av.rotate(a);
            x=sx+av.mX;
            y=sy+av.mY;
        }

        public void moveNext() {
            // The ever-growing angle is converted to degrees and wrapped to 0..360; e.g. 4π
            // radians becomes 720° and then 0°.
            float a = (float) (angle * (180 / Math.PI) % 360);
            float k=1;
            // Speed rises by quadrant (0.8, 1, 1.2, 1.4), so a circle at 200° advances 3.6° per
            // step.
            if (a < 90) k = 0.8f;
            else if (a < 180) k = 1f;
            else if (a < 270) k = 1.2f;
            else if (a < 360) k = 1.4f;

            // Opacity ramps with the wrapped angle, e.g. 270° gives 0.75, and drops back near 0
            // after passing 360°.
            alpha = a/360f;

            rotate(rot_speed*k);
        }
    }
}
