/*
 * Draws a busy indicator over a dark shadow: a base ring image with up to eight segment images
 * layered on top, growing one segment at a time and then shrinking from the front. start() and
 * stop() switch the timed advance on and off. step() moves the frame counter by wall-clock time
 * while visible, and draw() turns that counter into the set of segments to paint.
 */
package com.obnevo.puzzlemagazine;

import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class WaitRefreshAnimation extends ScreenObject
{
    long _lastTick;
    /**
     * Frame counter from 0 to 15: values below 8 draw segments 0..n, higher values draw segments
     * n-8..7, and 8 is skipped.
     */
    int _step;
    /**
     * Milliseconds between frames, measured with the system clock rather than dt.
     */
    int _speed = 100;
    boolean animate = false;
    private int[][] _parts =
            {
            {220, 80, 80, -80},
            {300, 80, 80, -80},
            {380, 80, 80, -80},
            {460, 80, 80, -80},

            {220, 160, 80, -80},
            {300, 160, 80, -80},
            {380, 160, 80, -80},
            {460, 160, 80, -80},
    };
    protected int[] _circle = new int[]{140, 80, 80, -80};
    protected int[] _cursor = new int[]{724, 867, 118, -118};

    protected int[] _paint = new int[]{688, 23, 16, -16};
    public WaitRefreshAnimation(float x, float y)
    {
        super();
        this.x = x;
        this.y = y;
        setVisible(false);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if(!isVisible())
            return;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Both sides scale by rScaleX. The shadow extends a fifth of the width past every edge:
        // for width 80 at scale 1 it is 112 square, offset 16 back on both axes.
        float w = width * AngleSurfaceView.rScaleX;
        float h = height * AngleSurfaceView.rScaleX;
        float d = w / 5;
        gl.glColor4f(0, 0, 0, 0.3f);
        G.draw(gl, _cursor, x - d , y - d, w + d * 2, h + d * 2);
        // Ring and segments use source factor GL_ONE; blending returns to source-alpha at the end.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(1, 1, 1, 1);
        G.draw(gl, _circle, x , y, w, h);
        if(_step < _parts.length)
        {
            for(int i = 0; i <= _step; i++)
                G.draw(gl, _parts[i], x , y, w, h);
        }else
        {
            // After the skip, frame 9 drops segment 0 and frame 15 shows only segment 7; without
            // the skip, frame 8 would repeat the full ring of frame 7.
            for(int i = _step - _parts.length; i < _parts.length; i++)
                G.draw(gl, _parts[i], x , y, w, h);
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); // Set The Blending Function For Translucency
        super.draw(gl);
    }
    public boolean isPlay() {
        return animate;
    }

    public void stop()
    {
        // Both stop() and start() rewind to the first frame, so a stopped but visible indicator
        // keeps drawing segment 0.
        _step = 0;
        animate = false;
    }
    public void start()
    {
        _step = 0;
        animate = true;
    }
    @Override
    public void step(float dt) {
        if(isVisible())
        {
            doDraw = true;
            // _lastTick starts at 0, so the first advance comes on the next visible step after
            // start().
            if(animate &&  System.currentTimeMillis() - _lastTick > _speed) {
                _step++;
                // Wraps from 15 back to 0.
                if(_step >= _parts.length * 2)
                    _step = 0;
                else if(_step == _parts.length)
                    _step++;
                _lastTick = System.currentTimeMillis();
            }
        }
        super.step(dt);
    }


}
