/*
 * Shows a checkbox with a text label on a page, draws it in two layers and toggles it on tap.
 * renderTex paints the bordered cell and label onto an Android Canvas, while draw adds the focus
 * highlight and checked fill through GL. Both use the position and scale that updatePageState
 * stores. Touches are hit-tested against the cell plus the label width measured while rendering. A
 * tap toggles the state, notifies the parent and calls changed. The state is saved as one "sve"
 * entry and restored by Load the first time the box is rendered.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageObjectCheckboxElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Checkbox extends PageObject {

    /**
     * Screen position of the press, so the release can be checked against it.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Scale at press time; a release at a different scale is ignored.
     */
    private float _mscale;
    private float _tileSize = 64f;
    public PageObjectCheckboxElement mSett;
    private TextObject to;
    protected float _dx, _dy, _dw, _dh, _scale;
    /**
     * Label width in unscaled tile units, rewritten on every render; it stays 0 until the first
     * render, so until then only the cell responds to touches.
     */
    private float _textWidth = 0;
    private boolean on_area_click;  //Контрольное нажатие по области поля (а не вне ее)

    protected int[] _cursor = new int[]{688, 23, 16, -16};
    protected int[] mTextureIV = new int[4];
    /**
     * Makes Load run once, on the first renderTex rather than in the constructor.
     */
    private boolean should_load = true;


    public Checkbox(AngleSurfaceView view, Context ctx, PageScreen parent, PageObjectElement elem){
        super(parent, elem, false);
        mSett = (PageObjectCheckboxElement)elem;
        // The element height replaces the default of 64 as the base unit for every size and
        // hit-test bound below.
        _tileSize = mSett.height;

        // A leading "#" marks a string resource name, so "#title" loads the resource "title" and
        // replaces the text with it.
        if (mSett.text.startsWith("#")){
            String id = mSett.text.substring(1);
            android.content.res.Resources res = Game.Instance.getResources();
            int rid = res.getIdentifier(id, "string", Game.Instance.getPackageName());
            mSett.text = Game.r.getString(rid);
        }
    }

    public String getParameter1() {
        return mSett._param1;
    }

    public int getParameter1Int(){
        return mSett.getParam1Int();
    }

    public String getParameter2() {
        return mSett._param2;
    }

    public boolean isChecked() {
        return mSett.isChecked;
    }

    @Override
    public void renderTex(Paint paint, Canvas c, float x, float y, float w, float h, float pageScale, float cropX, float cropY){
        if (should_load) Load();
        // Turns the target pixel height into a per-unit factor. With h 128 and _tileSize 64 the
        // factor is 2, so the cell is drawn at 128 px.
        float scale = h/_tileSize;
        renderCells(paint, c, x, y, _tileSize * scale, scale);           //cell size = tileSize * scale

    }
    /*Отрисовка клетки флажка и подписи справа от нее*/
    private void renderCells(Paint paint, Canvas c, float x, float y, float ssize, float scale){
        Paint p_border = new Paint();
        p_border.setColor(mSett.cell_border_color.getColor());
        // The border is rounded down to whole pixels but kept at least 1; for example, stroke 1.5
        // at scale 2 gives 3.
        float border_width = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (border_width < 1) border_width = 1;
        p_border.setStrokeWidth(border_width);
        p_border.setStyle(Paint.Style.STROKE);
        Paint p_cell = new Paint();
        p_cell.setColor(mSett.cell_color.getColor());
        p_cell.setStyle(Paint.Style.FILL);
        // The fill is inset by half the border so it stays inside the stroke that is drawn over it
        // next.
        c.drawRect(new RectF(x + border_width/2, y + border_width/2, x + ssize - border_width/2, y + ssize - border_width/2), p_cell);
        c.drawRect(new RectF(x, y, x + ssize, y + ssize), p_border);

        Paint pt = new Paint();
        pt.setColor(mSett.text_color.getColor());
        pt.setStyle(Paint.Style.FILL);
        pt.setLinearText(true);
        pt.setAntiAlias(true);
        pt.setTextAlign(Paint.Align.LEFT);
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        // The text is 0.8 of the cell height and sits on a baseline one text size below the top;
        // the label starts 1.5 cells right, leaving a half-cell gap.
        pt.setTextSize(_tileSize * scale * .8f);
        // Dividing by scale keeps the width in the same units as the col bound in onTouchEvent.
        _textWidth = pt.measureText(mSett.text) / scale;
        c.drawText(mSett.text, x + _tileSize * 1.5f * scale, y + pt.getTextSize(), pt);
    }

    @Override
    public void updatePageState(float dx, float dy, float dz){
        _dx = dx + Settings.x * dz;
        _dy = dy + Settings.y * dz;
        _dw = _tileSize * dz;
        _dh = _tileSize * dz;
        // _tileSize * _scale equals Settings.height * dz, the cell size in screen pixels used by
        // draw.
        _scale = Settings.height * dz/_tileSize;
    }

    @Override
    public void draw(GL10 gl) {
        if (!isDone() && mSett.visible) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            if (focused){
                gl.glColor4f(1f, 1f, 1f, 0.2f);
                G.draw(gl, _cursor, _dx, _dy, _tileSize * _scale, _tileSize * _scale);
            }
            if(mSett.isChecked){
                gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                float cell_stroke = mSett.grid_stroke_size * _scale;
                // The checked fill is inset by the stroke width on every side so the border stays
                // visible.
                G.draw(gl, _cursor, _dx + cell_stroke, _dy + cell_stroke, _tileSize*_scale - cell_stroke*2, _tileSize*_scale - cell_stroke*2);
            }
            super.draw(gl);

        } else super.draw(gl);
    }

    @Override
    public void step(float dt){
        super.step(dt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSett.visible) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // col and row are offsets in tile units, not cell indices; for example, tile 64,
                // scale 2 and a touch 100 px right of _dx give col 50. Offsets under one unit
                // truncate to 0 and are rejected.
                int col = (int) ((event.getX() - _dx) / _scale);
                int row = (int) ((event.getY() - _dy) / _scale);
                if (col > 0 && col < (_tileSize * 1.5f + _textWidth) && row > 0 && row < _tileSize){
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    // Returning true claims the gesture, and later MOVE events are kept only while
                    // on_area_click holds.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (_mscale != _scale) return false;
                // A release more than 20 px from the press counts as a drag and does not toggle.
                if(mClickPosition.distance(event.getX(), event.getY()) < 20){
                    col = (int) ((event.getX() - _dx) / _scale);
                    row = (int) ((event.getY() - _dy) / _scale);

                    if (col > 0 && col < (_tileSize * 1.5f + _textWidth) && row > 0 && row < _tileSize){
                        _parent.focus(this);

                        doClick(col, row);

                    }
                    else {
                        // A release outside the area drops focus without toggling.
                        focused = false;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                return on_area_click;
        }
        return false;
    }


    private void doClick(int col, int row){
        // The state flips before checkboxAction, so the parent sees the new value.
        mSett.isChecked = !mSett.isChecked;
        _parent.checkboxAction(this);
        changed();
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> l = new ArrayList<String[]>();
        l.add(new String[]{"sve",mSett.isChecked?"1":"0" });
        return l;
    }

    @Override
    public void Load() {
        should_load = false;
        HashMap<String, String> load = CloudSaver.load(_parent.Magazine, this);
        // With no saved data, the state from the page definition is kept.
        if (load == null || load.size() == 0) return;
        String sve = load.get("sve");
        if (sve == null) return;
        // Any stored value other than "1" reads as unchecked.
        mSett.isChecked = "1".equals(sve);
    }
}
