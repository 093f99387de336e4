/*
 * Draws a ring of ten small circles orbiting a point, each brightening and growing as it goes
 * round. The circles are built on the first visible draw() around the current position. Each
 * step() while visible advances every circle by a few degrees. draw() then paints them with an
 * alpha and size taken from each circle's own angle.
 */
package com.obnevo.puzzlemagazine;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class WaitAnimation extends ScreenObject
{
    protected int[] _paint = new int[]{688, 23, 16, -16};
    private int[] _circle = new int[]{150, 343, 29, -29};
    ArrayList<Circle> mCircles = new ArrayList<Circle>();
    public WaitAnimation(float x, float y)
    {
        super();
        this.x = x;
        this.y = y;
        setVisible(false);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // Moves each circle's orbit centre; their drawn x and y follow on the next rotate().
        for(Circle c : mCircles)
        {
            c.sx = x;
            c.sy = y;
        }
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if(!isVisible())
            return;
        // Circles are built once, using the position at the first visible draw, and spread evenly
        // 36 degrees apart.
        if(mCircles.size() == 0) {
            int mCirclesCount = 10;
            for(int i = 0; i < mCirclesCount; i++)
            {
                mCircles.add(new Circle(x, y, AngleSurfaceView.rScaleX * 100));
            }
            float angle = 0;
            float step = (float)(Math.PI * 2 / mCircles.size());
            for(Circle c : mCircles)
            {
                c.rotate(angle);
                angle += step;
            }

        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for(Circle c : mCircles)
        {
            gl.glColor4f(0.88f, 0.5f, 0.25f, c.alpha);
            // The size factor grows with alpha, from 0.6 at alpha 0 to just under 1.1 near alpha
            // 1.
            float s = (c.alpha + 1.2f) / 2;
            G.draw(gl, _circle, c.x, c.y, _circle[2] * AngleSurfaceView.rScaleX *  s, -_circle[3] * AngleSurfaceView.rScaleX * s);
        }

        super.draw(gl);
    }
    @Override
    public void step(float dt) {
        if(isVisible())
        {
            doDraw = true;
            for(Circle r : mCircles)
                r.moveNext();
        }
        super.step(dt);
    }

    /**
     * One orbiting dot: av holds its offset from the centre (sx, sy), and x, y are recomputed as
     * centre plus offset on each rotate().
     */
    class Circle
    {
        float speed_amplifier = 1.0f;
        float speed_amplifier_dir = -1.f;
        float alpha = 1;
        float rot_speed = (float)(3 * Math.PI / 180.f);
        float angle = 0;
        float x, y, r;
        float sx, sy;
        AngleVector av = new AngleVector();

        public Circle(float x, float y, float r)
        {
            this.r = r;
            this.x = x;
            sx = x;
            this.y = y;
            sy = y;
            // A starting offset of (r/2, r/2) puts the dot about 0.71 r from the centre.
            av.set(r / 2, r / 2);
        }
        public void rotate(float da)
        {
            angle += da;
            av.rotate(da);
            this.x = sx + av.mX;
            this.y = sy + av.mY;
        }



        public void moveNext()
        {
            // The accumulated angle in degrees, wrapped to 0-360, picks a speed factor per quarter
            // turn and sets alpha, so a dot speeds up and fades in over one turn, then drops back
            // to dim at the wrap. At 200 degrees the factor is 1.2, so it turns 3.6 degrees this
            // step with alpha about 0.56.
            float speed = (float)(Math.toDegrees(angle) % 360);


            float da = 1;
            if(speed < 90)
                da = 0.8f;
            else if(speed < 180)
                da = 1;
            else if(speed < 270)
                da = 1.2f;
            else if(speed < 360)
                da = 1.4f;
            alpha = speed / 360.f;
            rotate(rot_speed * da);
        }
    }
}
