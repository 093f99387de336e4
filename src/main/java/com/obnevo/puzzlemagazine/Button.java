/*
 * Implements a tappable page button. The constructor resolves the icon path and any resource-named
 * label. renderCells paints the background, an optional icon and the label into the page texture,
 * and draw overlays a tinted highlight while the button is pressed. onTouchEvent maps touches into
 * layout units and turns a short tap that starts and ends inside the button into the parent's
 * buttonAction, using the offset and scale set by updatePageState.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.model.PageObjectButtonElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import javax.microedition.khronos.opengles.GL10;

public class Button extends PageObject
{

    protected int[] _cursor = new int[] { 688, 23, 16, -16 };
    protected int[] mTextureIV = new int[4];
    public PageObjectButtonElement mSett;
    protected float _dw, _dh, _dx, _dy;
    protected float _scale;
    private float _mscale;
    private TextObject to;
    private boolean pressed;
    private boolean on_area_click;
    private Bitmap _icon;
    private AngleVector mClickPosition = new AngleVector();

    public Button(final AngleSurfaceView view, Context context, final PageScreen parent, final PageObjectElement settings)
    {

        super(parent, settings, false);

        mSett = (PageObjectButtonElement)settings;

        if (mSett.icon != null)
        {
            // Icon names in the settings are relative to the magazine's data folder and are made
            // absolute once here.
            mSett.icon = DBUtil.DataPath + parent.Magazine.id + "/" + mSett.icon;
        }


        // A label such as "#ok" is looked up as the string resource named ok and replaced by its
        // text.
        if (mSett.text.startsWith("#"))
        {
            int resourceId = Game.Instance.getResources().getIdentifier(mSett.text.substring(1), "string", Game.Instance.getPackageName());
            mSett.text = Game.r.getString(resourceId);
        }
    }

    @Override
    public void renderTex(Paint p, Canvas canvas, float x, float y, float w, float h, float twidth, float theight, float scale)
    {
        // Scale is the ratio of the given height to the layout height, so all settings sizes are
        // in layout units.
        renderCells(p, canvas, x, y, h / mSett.height);
    }

    private void renderCells(Paint p, Canvas canvas, float x, float y, float scale)
    {
        Paint paint = new Paint();
        paint.setColor(mSett.background_color.getColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        float h = mSett.height*scale;
        float w = mSett.width * scale;
        float r = mSett.round*scale;
        if (mSett.round > 0)
        {
            canvas.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, paint);
        }
        else
        {
            canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
        }
        if (mSett.icon != null)
        {
            // With an icon, an h by h square at the left is filled with a brighter variant of the
            // background from getMultiplied(1.2f).
            paint.setColor(mSett.background_color.getMultiplied(1.2f));
            if (mSett.round > 0)
            {
                canvas.drawRoundRect(new RectF(x, y, x + h, y + h), r, r, paint);
            }
            else
            {
                canvas.drawRect(new RectF(x, y, x + h, y + h), paint);
            }
            // The icon bitmap is decoded once and cached, and decoded again only if it was
            // recycled.
            if (_icon == null || _icon.isRecycled())
            {
                _icon = DBUtil.readMemoryFriendlyBitmap(mSett.icon);
            }
            // The icon is inset by 20% of h on each side: for h = 50 it is a 30 by 30 square
            // placed 10 px from the edges.
            float padding = h * 0.2f;

            canvas.drawBitmap(_icon, new Rect(0, 0, _icon.getWidth(), _icon.getHeight()),
                        new RectF(x + padding, y + padding, x + h - padding, y + h - padding), paint);
        }

        Paint text = ChampionatRankTable.getRoboBold();
        text.setTextAlign(Paint.Align.LEFT);
        text.setTextSize(h * 0.73f);
        text.setColor(mSett.text_color.getColor());
        // Text is 73% of h, with its baseline one text size below the top; beside an icon it
        // starts 1.4h from the left, past the icon square, and otherwise it is centred.
        if (mSett.icon != null)
        {
            canvas.drawText(mSett.text, x + h*1.4f, y + text.getTextSize(), text);
        }
        else
        {
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mSett.text, x + w / 2, y + text.getTextSize(), text);
        }

    }

    @Override
    public void updatePageState(float screen_w, float screen_h, float scale)
    {
        _dx = screen_w + Settings.x * scale;
        _dy = screen_h + Settings.y * scale;
        _scale = scale;
    }

    @Override
    public void draw(GL10 gl)
    {
        if (isDone() || !mSett.visible )
        {
            super.draw(gl);
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        // While pressed, the highlight region is stretched over the button in the press colour at
        // 30% alpha.
        if (pressed)
        {
            gl.glColor4f(mSett.press_color.fr, mSett.press_color.fg, mSett.press_color.fb, 0.3f);
            G.draw(gl, _cursor, _dx, _dy, mSett.width * _scale, mSett.height * _scale);
        }

        super.draw(gl);
    }

    @Override
    public void step(float deltaMS)
    {
        super.step(deltaMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        if (!mSett.visible) return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                {
                    on_area_click = false;
                    // Touches are converted back to layout units: with _dx = 100 and _scale = 2, a
                    // touch at x = 160 gives 30. The strict comparisons exclude the edges.
                    int x = (int)((event.getX() - _dx) / _scale);
                    int y = (int)((event.getY() - _dy) / _scale);
                    if (x > 0 && x < mSett.width && y > 0 && y < mSett.height)
                    {
                        on_area_click = true;
                        pressed = true;
                        // The scale and touch point are saved so the release can reject a tap made
                        // during a zoom or a drag.
                        _mscale = _scale;
                        mClickPosition.mX = event.getX();
                        mClickPosition.mY = event.getY();
                        return true;
                    }
                    return false;
                }
            case MotionEvent.ACTION_UP:
                {
                    pressed = false;
                    // A changed scale or a move of 20 px or more cancels the click, and the press
                    // state has already been cleared.
                    if (_mscale != _scale || mClickPosition.distance(event.getX(), event.getY()) >= 20)
                    {
                        return false;
                    }
                    int x = (int)((event.getX() - _dx) / _scale);
                    int y = (int)((event.getY() - _dy) / _scale); 
                    if (x > 0 && x < mSett.width && y > 0 && y < mSett.height)
                    {
                        // A release inside the bounds focuses this button and runs the parent's
                        // action, while one outside clears focus; either way the event is reported
                        // as not handled.
                        _parent.focus(this);
                        doClick(x, y);
                    }
                    else
                        focused = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:   
                // Moves are consumed only for gestures that began inside the button.
                return on_area_click;
            default: 
                break;
        }
        return false;
    }

    /**
     * Passes the action to the parent, which receives only the button itself.
     */
    private void doClick(int x, int y)
    {
        _parent.buttonAction(this);
    }



}
