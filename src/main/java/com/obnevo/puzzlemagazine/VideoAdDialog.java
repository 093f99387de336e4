/*
 * Shows one square button that slides in at the right edge of the screen, holds for a while, then
 * slides out and removes itself from its parent. The static show() builds one shared instance on
 * first use, attaches it to its parent and restarts the slide-in. step() then runs three timed
 * phases in order (slide-in, hold, slide-out), and each moving frame calls relayout() to place the
 * button from the current phase timer. Releasing a touch on the button requests a video play and
 * calls hide().
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class VideoAdDialog extends ScreenObject{

    /**
     * Length of the hold phase, in the same units as the dt passed to step().
     */
    private static final float DELAY_TIME = 7;
    /**
     * Length of each slide phase; the slide timers count down from this to zero.
     */
    private static final float ANIMATE_TIME = 1;
    /**
     * Single shared instance, created lazily by show() and kept after it is hidden so later calls
     * reuse it.
     */
    static VideoAdDialog mInstance;

    private AngleObject m_parent;
    protected int[] _paint = new int[]{688, 23, 16, -16};

    SettingsButton mVideoAdButton;

    /**
     * Phase timers run in order by step(): animate_start (slide-in), then animate_delay (hold),
     * then animate_end (slide-out); a phase runs only while the ones before it are at zero.
     */
    private float animate_start = ANIMATE_TIME;
    private float animate_delay;
    private float animate_end;
    Context mContext;
    AngleSurfaceView mGLSurfaceView;
    /**
     * Adds itself to the parent while still invisible and places the button through added();
     * show() is what makes it visible.
     */
    public VideoAdDialog(AngleSurfaceView glsv, Context context, AngleObject parent)
    {
        mContext = context;
        mGLSurfaceView = glsv;
        m_parent = parent;
        setVisible(false);
        m_parent.addObject(this);
        mVideoAdButton = new SettingsButton(this, "");
        addObject(mVideoAdButton);
        added();
    }

    @Override
    public void draw(GL10 gl) {
        // doDraw is cleared on every call, hidden or not.
        doDraw = false;
        if(!isVisible())
            return;
        super.draw(gl);

    }

    @Override
    public void added() {
        relayout();
        super.added();
    }

    private void relayout()
    {
        if(mVideoAdButton != null) {
            int size = (int) (AngleSurfaceView.rScaleInch * 256);

            // The vertical factor is 1 - animate_start during slide-in, and animate_end once
            // slide-out has begun, so the button sinks again as that timer falls. With size 128
            // and animate_start 0.25, y = 0.75 * 128 - 128 = -32; factor 1 gives y 0 and factor 0
            // gives -size.
            float x = 1.0f - animate_start;
            float y = (animate_end > 0) ? animate_end : x;
            y *= size;
            y -= size;
            // Right-aligned, with a gap of a tenth of the size from the right edge of roWidth.
            x = AngleSurfaceView.roWidth - size * 1.1f;
            mVideoAdButton.setBounds(x, y, size, size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private class SettingsButton extends ScreenObject
    {
        boolean enabled = true;
        boolean pressed;
        ScreenObject _parent;
        long press_time;
        int[] _icon;
        int[] _icon_ext;
        float _w;
        SettingsButton(ScreenObject parent, String text)
        {
            this._parent = parent;
            _icon = new int[]{849, 615, 128, -128};
            _icon_ext = new int[]{360, 314, 70, -62};
        }
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch event is consumed (returns true) and marks the button for drawing.
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                press_time = System.currentTimeMillis();
                pressed = true;
            }else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Only a release starts the video request and the slide-out; a down alone just
                // dims the icon.
                press_time = 0;
                pressed = false;
                Game.tapjoy.tapjoyVideoPlay(1, null);
                VideoAdDialog.hide();
            }
            return true;
        }
        @Override
        public void draw(GL10 gl) {
            if(!isVisible())
                return;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_NICEST);
            if(_icon != null)
            {
                // Icons are drawn with source factor GL_ONE, and the blend function is set back to
                // source-alpha blending afterwards so later drawing is unaffected.
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // The icon covers 60% of the button height, centred: for height 128 it is 76.8
                // wide, starting 38.4 left of centre. The second glyph is half that size, shifted
                // left by scaledSize / 1.6 (24 here) and centred vertically.
                float size = getHeight() * 0.6f;
                float scaledSize = size / 2;
                if(pressed)
                    gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
                else
                    gl.glColor4f(0.44f, 0.74f, 0.94f, 1);
                G.draw(gl, _icon, rx() + getWidth()/ 2 - scaledSize, ry() + getHeight()/ 2 - scaledSize, size, size);
                gl.glColor4f(0.1f, 0.1f, 0.12f, 1);
                G.draw(gl, _icon_ext, rx() + getWidth()/ 2 -scaledSize / 1.6f, ry() + getHeight()/ 2 - scaledSize / 2, scaledSize, scaledSize);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); // Set The Blending Function For Translucency

            }
            doDraw = false;
            super.draw(gl);
        }
        @Override
        public void step(float dt) {
            super.step(dt);
        }

    }
    public static void show()
    {
        if(mInstance == null)
            mInstance = new VideoAdDialog(
                    Game.Instance.mGLSurfaceView,
                    Game.Instance,
                    Game.mMagazineUI);

        // Re-attaches to the parent only when hidden, as after a finished slide-out removed it.
        if(!mInstance.isVisible())
        {
            mInstance.m_parent.addObject(mInstance);
            mInstance.setVisible(true);
        }
        // Always restarts the slide-in, even when the dialog is already on screen.
        mInstance.animate_start = ANIMATE_TIME;
    }

    public static void hide ()
    {
        if(mInstance == null)
            return;
        if(!mInstance.isVisible())
            return;
        // Only arms the slide-out timer; step() runs it after the slide-in and hold timers have
        // reached zero.
        mInstance.animate_end = ANIMATE_TIME;
    }

    @Override
    public void step(float dt) {
        if(animate_start > 0)
        {
            animate_start -= dt;
            animate_start = animate_start < 0 ? 0 : animate_start;
            relayout();
            m_parent.moveUp(this);
            // The hold timer is reset on every slide-in frame, so the full DELAY_TIME starts when
            // the slide-in finishes.
            animate_delay = DELAY_TIME;
        }else if(animate_delay > 0)
        {
            animate_delay -= dt;
            animate_delay = animate_delay < 0 ? 0 : animate_delay;
            // Keeping animate_end at ANIMATE_TIME through the hold makes the slide-out always
            // start from its full length.
            animate_end = ANIMATE_TIME;
        }else if(animate_end > 0)
        {
            animate_end -= dt;
            // At the end of slide-out the shared instance is hidden and detached; a later show()
            // re-adds it.
            if(animate_end <= 0) {
                animate_end = 0;
                if(mInstance != null) {
                    mInstance.setVisible(false);
                    mInstance.m_parent.removeObject(mInstance);
                }
            }
            relayout();
        }
        super.step(dt);
    }

}
