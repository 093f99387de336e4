/*
 * A page that can be dragged, flung and pinch-zoomed: touch events update a screen offset (x, y)
 * and a scale, and step then animates those values one frame at a time. onTouchEvent records the
 * gesture state (finger-to-origin offset, a pivot in page coordinates, base scale and finger
 * distance) and, on release, a fling speed. step first decays any fling, then takes the first case
 * that applies: a targeted scale animation, a spring back into the preferred scale range, or a
 * stepped move. Every change sets doDraw so hasDraw reports a redraw; draw clears it.
 */
package com.obnevo.puzzlemagazine;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleVector;

import javax.microedition.khronos.opengles.GL10;

public class PageLayout extends ScreenObject implements IPressButton {
    public final Object sync = new Object();
    AngleTexture bgTexture;
    public float dx = 0.0f;
    public float dy = 0.0f;

    /**
     * Page-to-screen factor: a page point p appears at x + p * scale. tX and tY divide by it, so a
     * zero scale would give infinities or NaN.
     */
    public float scale = 1.13333f;
    /**
     * Page-coordinate point kept under the same screen spot while zooming, through x =
     * mStartPosition.mX - pivot.mX * scale.
     */
    public com.angle.AngleVector pivot = new com.angle.AngleVector();

    public PageLayout(final AngleSurfaceView view, AngleActivity activity) {

    }

    public void added() {
        doDraw = true;
        super.added();
    }

    public void surfaceChanged() {
        super.surfaceChanged();
    }

    /**
     * Writes the inherited x and y, not the dx and dy fields.
     */
    public void setPosition(float dx, float dy) {
        x = dx;
        y = dy;
        doDraw = true;
    }

    public void setScale(float mscale) {
        scale = mscale;
        doDraw = true;
    }

    private float goToX = -1, goToY = -1;
    private float speedX = 0, speedY = 0;
    private float m_step_x = 0;
    private float m_step_y = 0;

    /**
     * Per-step speeds that land on (x, y) after stepCount steps. Example: this.x = 100, target 40,
     * stepCount 10 gives speedX = -6. Fling speed is cleared so inertia does not add to the move.
     * m_step drops by 1 while above 0, so a stepCount of 2.5 runs 3 steps.
     */
    public void setGoToPosition(float x, float y, float stepCount) {
        mScrollSpeedX = 0;
        mScrollSpeedY = 0;
        speedX = -(this.x - x) / stepCount;
        speedY = -(this.y - y) / stepCount;
        m_step_x = stepCount;
        m_step_y = stepCount;
        doDraw = true;
    }

    /**
     * Relative move: an axis with a zero delta gets zero steps, so step leaves that axis alone.
     */
    public void move(float dx, float dy, float stepCount) {
        goToX = dx + this.dx;
        goToY = dy + this.dy;
        speedX = (dx != 0) ? (dx / stepCount) : 0;
        speedY = (dy != 0) ? (dy / stepCount) : 0;
        m_step_x = (dx != 0) ? (stepCount) : 0;
        m_step_y = (dy != 0) ? (stepCount) : 0;
        doDraw = true;
    }
    private float goToScale = -1, scaleSpeed = 0;

    /**
     * Linear step toward the target: 1.0 to 2.0 in 20 steps adds 0.05 per step. The value -1 means
     * no target, so it cannot be requested as a scale.
     */
    public void setGoToScale(float goToScale, float m_steps) {
        this.goToScale = goToScale;
        this.scaleSpeed = (goToScale - scale) / m_steps;
        doDraw = true;
    }

    /**
     * Inverse of the page-to-screen mapping: with x = 50 and scale = 2, screen 150 maps to page
     * 50.
     */
    public float tX(float x) {
        return (x - getScreenX()) / scale;
    }

    public float tY(float y) {
        return (y - getScreenY()) / scale;
    }

    public float getScreenX() {
        return x;
    }

    public float getScreenY() {
        return y;
    }

    public void setPivot(float screenX, float screenY) {
        pivot.mX = tX(screenX);
        pivot.mY = tY(screenY);
        doDraw = true;
    }


    /**
     * Also reports a redraw while a gesture is active.
     */
    public boolean hasDraw() {
        return doDraw || isEvent || super.hasDraw();
    }

    private float mScrollSpeedX;
    private float mScrollSpeedY;

    private boolean isScrolling;
    private boolean isInertScroll;
    private boolean isScaling;

    private long mSavedTime;

    @Override
    public void step(float stepVal) {

        // Fling only runs with no finger down. Speed is multiplied by 0.94 each step, so a speed
        // of 10 drops below 0.2 after about 64 steps.
        if (!isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
            isInertScroll = true;
            mScrollSpeedX *= 0.94f;
            mScrollSpeedY *= 0.94f;
            float oldX = x;
            float oldY = y;
            x += mScrollSpeedX;
            y += mScrollSpeedY;
            // If adding the speed left the coordinate unchanged, that axis's speed is zeroed so
            // the fling ends.
            if (oldX == x) {
                mScrollSpeedX = 0;
            }
            if (oldY == y) {
                mScrollSpeedY = 0;
            }
            if (!(Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
                isInertScroll = false;
            }
            doDraw = true;
        } else {
            isInertScroll = false;
        }

        // Scale animation pauses during a gesture.
        if (goToScale != -1 && !isEvent) {

            // Reverses the increment whenever it points away from the target, so an overshoot
            // turns back.
            if ((goToScale < scale && scaleSpeed > 0) || (goToScale > scale && scaleSpeed < 0)) {
                scaleSpeed = -scaleSpeed;
            }
            scale += scaleSpeed;
            if (Math.abs(scale - goToScale) <= 0.01f) {
                goToScale = -1;
            }
            doDraw = true;
        } else if (!isScrolling && scale > maxPreferedScale) {
            scale -= scaleToPref;
            x = mStartPosition.mX - pivot.mX * scale;
            y = mStartPosition.mY - pivot.mY * scale;
            doDraw = true;
        } else if (!isScrolling && scale < minPreferedScale) {
            scale += scaleToPref;
            x = mStartPosition.mX - pivot.mX * scale;
            y = mStartPosition.mY - pivot.mY * scale;
            doDraw = true;
        } else if ((m_step_x > 0 || m_step_y > 0) && !isEvent) {
            if (m_step_x > 0) {
                x += speedX;
                m_step_x -= 1;
            }
            if (m_step_y > 0) {
                y += speedY;
                m_step_y -= 1;
            }
            doDraw = true;
        }
        super.step(stepVal);
    }

    public void load() {
        Game.Instance.getPreferences(0);
        doDraw = true;
    }

    public void save() {
        Game.Instance.getPreferences(0).edit().apply();
    }

    int[] bg = {0x2A8, 0x100, 0x100, -0x100};

    /**
     * doDraw is cleared first, so any change made during super.draw asks for another frame.
     */
    public void draw(GL10 gl) {
        doDraw = false;
        if (mDie) {
            return;
        }
        gl.glColor4f(1, 1, 1, 1);
        float __w = bg[2] * scale * 2;
        float __h = -bg[3] * scale * 2;
        int __x = (int) (x % __w);
        int __y = (int) (y % __h);
        super.draw(gl);
    }

    private long mLastClick;
    private long mLastLongClick;

    private AngleVector mClickPosition = new AngleVector();
    private AngleVector mStartPosition = new AngleVector();

    private int mClickCounts;
    int mPrevAction = -1;

    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    public float getScale() {
        return scale;
    }

    private float mDiffX, mDiffY;
    private float mBaseScale;
    private double mStartDistance;

    public void stop() {
        System.gc();
    }

    public void destroy() {

    }
    private float minScale = 1;
    private float maxScale = 4f;
    private float minPreferedScale = 1.f;
    private float maxPreferedScale = 3f;
    private float scaleToPref = 0.1f;

    private ScaleMode mScaleMode = ScaleMode.Default;
    private float mscale = 1.0f;
    /**
     * Ring buffer of the last five first-pointer positions. A zero entry counts as empty, so a
     * real coordinate of exactly 0 is left out of the average.
     */
    float[] mNormBufferX = new float[5];
    float[] mNormBufferY = new float[5];
    int normIdx;

    public boolean doClick(MotionEvent event) {
        return true;
    }

    boolean eventProcess = false;
    private boolean isEvent = false;

    /**
     * When the superclass consumes the event, no gesture state changes. Every other event returns
     * true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            // Starting a touch cancels stepped moves and fling and empties the smoothing buffer.
            case 262: {
                m_step_x = 0;
                m_step_y = 0;
                isScrolling = true;
                mScrollSpeedX = 0;
                mScrollSpeedY = 0;
                mLastLongClick = System.currentTimeMillis();
                for (int i = 0; i < mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                // Only a plain ACTION_DOWN records the start time, scale and point that tap and
                // fling detection compare against on release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isScaling = false;
                    mSavedTime = android.os.SystemClock.uptimeMillis();
                    mscale = getScale();
                    mClickPosition.set(event.getX(), event.getY());
                }
                // Finger-to-origin offset, so dragging keeps the same page point under the finger.
                mDiffX = event.getX() - getScreenX();
                mDiffY = event.getY() - getScreenY();
                // Taps more than 1000 ms apart restart the click count.
                if (System.currentTimeMillis() - mLastClick > 1000) {
                    mLastClick = System.currentTimeMillis();
                    mClickCounts = 0;
                }
            }

            break;

            case MotionEvent.ACTION_MOVE:
                if (!isScrolling) {
                    break;
                }
                // Buffer and position changes happen under the shared Game.mSync lock.
                synchronized (Game.mSync) {
                    mNormBufferX[normIdx] = event.getX(0);
                    mNormBufferY[normIdx] = event.getY(0);
                    normIdx++;
                    if (normIdx == mNormBufferY.length) {
                        normIdx = 0;
                    }
                    float avgX = 0;
                    float avgY = 0;
                    int cnt = 0;
                    for (int i = 0; i < mNormBufferX.length; i++) {
                        if (mNormBufferX[i] != 0) {
                            avgX += mNormBufferX[i];
                            avgY += mNormBufferY[i];
                            cnt++;
                        }
                    }
                    // If every buffered sample is zero, cnt is 0 and the averages become NaN. The
                    // distance test below is then false.
                    avgX /= cnt;
                    avgY /= cnt;

                    try {
                        // Moving more than 50 pixels from the down point clears the long-click
                        // timer.
                        if (Math.sqrt(Math.pow(mClickPosition.mX - avgX, 2) + Math.pow(mClickPosition.mY - avgY, 2)) > 50) {
                            mLastLongClick = 0;
                        }
                    } catch (Exception e) {
                        mLastLongClick = 0;
                    }

                    if (event.getPointerCount() == 2) {
                        isScaling = true;
                        isEvent = true;
                        // Base scale times current finger distance over starting distance: base
                        // 1.5, start 200, now 300 gives 2.25. The smoothed first pointer is
                        // measured against the raw second one.
                        float newScale = (float) (mBaseScale * (Math.sqrt(Math.pow(avgX - event.getX(1), 2) + Math.pow(avgY - event.getY(1), 2)) / mStartDistance));
                        setScale(newScale);
                        // Clamps the scale and sets the speed at which step returns it to the
                        // preferred range: (4 - 3) / 10 = 0.1 above, (3 - 1) / 40 = 0.05 below.
                        if (scale > maxScale) {
                            scale = maxScale;
                            scaleToPref = (maxScale - maxPreferedScale) / 10f;
                        }
                        else if (scale < minScale) {
                            scale = minScale;
                            scaleToPref = (maxPreferedScale - minScale) / 40f;
                        }
                        // Repositions so the pivot stays at the screen point where the pinch
                        // began.
                        x = mStartPosition.mX - pivot.mX * scale;
                        y = mStartPosition.mY - pivot.mY * scale;
                    } else if (event.getPointerCount() == 1) {
                        isEvent = true;
                        setPosition(event.getX(0) - mDiffX, event.getY(0) - mDiffY);
                    }

                }
                break;

            case MotionEvent.ACTION_UP: {
                for (int i = 0; i < mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                int dt = (int) (System.currentTimeMillis() - mLastClick);
                // A tap means the scale is unchanged and the finger lifted within 20 pixels of
                // where it went down. The count returns to 0 when it reaches 2.
                if (mscale == getScale() && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    if (dt < 1000) {
                        mClickCounts++;
                        if (mClickCounts == 2) {
                            mClickCounts = 0;
                        }
                    } else {
                        mClickCounts = 0;
                    }
                }
                mLastClick = System.currentTimeMillis();

                mLastLongClick = 0;
                isScrolling = false;
                // Fling only for non-pinch gestures shorter than 500 ms. Speed is the displacement
                // per millisecond times 20, so 100 pixels in 50 ms gives 40 per step.
                if (!isScaling) {
                    dt = (int) (android.os.SystemClock.uptimeMillis() - mSavedTime);
                    if (dt < 500) {
                        float dx = event.getX() - mClickPosition.mX;
                        float dy = event.getY() - mClickPosition.mY;
                        mScrollSpeedX = dx / dt * 20;
                        mScrollSpeedY = dy / dt * 20;

                    }
                }
                // Clearing isEvent lets step resume scale and move animations.
                isEvent = false;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < mNormBufferX.length; i++) {
                    mNormBufferX[i] = 0;
                    mNormBufferY[i] = 0;
                }
                // Rebases the drag offset on pointer index 1 and clears stale samples so they do
                // not skew the next average.
                mDiffX = event.getX(1) - getScreenX();
                mDiffY = event.getY(1) - getScreenY();
                break;

            case 261:
            case MotionEvent.ACTION_POINTER_DOWN:

                isScaling = true;
                // Pinch start: records the finger distance and base scale. The midpoint, truncated
                // to whole pixels, becomes the pivot in page coordinates, and mStartPosition
                // becomes that pivot's screen position, which is the midpoint again.
                mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                mBaseScale = getScale();
                float pivx = (int) ((event.getX(0) + event.getX(1)) / 2);
                float pivy = (int) ((event.getY(0) + event.getY(1)) / 2);
                pivot.set((pivx - x) / scale, (pivy - y) / scale);
                mStartPosition.set(x + pivot.mX * scale, y + pivot.mY * scale);
                mLastLongClick = 0;
                break;
            default:

                break;
        }
        // Stores the raw action of every event that the superclass did not consume.
        mPrevAction = event.getAction();

        return true;
    }

    public void itemPressed(int id, SButton button) {

    }



    public void start() {
    }

}
