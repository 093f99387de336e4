/*
 * Provides an answer-entry row of letter or digit cells on a magazine page. It paints the empty or
 * solved cells into a canvas texture and draws the player's typed characters and cursor with
 * OpenGL. Taps and key presses edit a per-cell char buffer. renderTex restores saved entries
 * through Load before the first paint, and updatePageState must run before draw and touch handling
 * because both read the screen offsets and scale it computes. Each typed character triggers
 * checkFinished, which compares this row, or every row sharing its group id, with the expected
 * answers and, on success, marks them done, runs their show/hide actions and fades their colours.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectAnswerElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class Answer extends PageObject {


    /**
     * Screen point where the current press began; ACTION_UP measures from it to tell a tap from a
     * drag.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Cursor index from before the most recent tap, stored by doClick.
     */
    int _prevCursor = 0;
    /**
     * Unscaled size of one square cell; the row's unscaled width is the answer length times this.
     */
    private float _tileSize = 64f;
    /**
     * Passed to G.draw with the game texture bound to draw the cursor highlight.
     */
    protected int _cursor[]={688,23,16,-16};
    /**
     * Reused buffer that charTextureInt fills for each typed glyph before it is drawn.
     */
    protected int[] mTextureIV = new int[4];
    /**
     * Cleared by Load, so saved state is read only once, on the first renderTex.
     */
    boolean should_load = true;

    public PageObjectAnswerElement mSett;

    /**
     * Sizes the row from the answer length: a 5-character answer gives _w 320 and _h 64.
     * _enter_answer starts all zeros, and zero means an empty cell.
     */
    public Answer(AngleSurfaceView surfaceView, Context context, PageScreen puzzle_parent, PageObjectElement sett) {
        super(puzzle_parent, sett, false);
        mSett = (PageObjectAnswerElement) sett;
        _w = mSett._answer.length()*_tileSize;
        _h = _tileSize;

        _alength = mSett._answer.length();
        _enter_answer= new char[_alength];
    }

    /**
     * Screen-space placement set by updatePageState; _dx and _dy are the row's top-left corner.
     */
    protected float _dh;
    protected float _dw;
    protected float _dx;
    protected float _dy;
    private TextObject textObject;
    /**
     * Screen pixels per unscaled unit; _mscale is a copy taken at ACTION_DOWN.
     */
    protected float _scale;
    private float _mscale;

    @Override
    public void renderTex(Paint paint, Canvas textCanvas, float x_start, float y_start, float w, float h, float pageScale, float cropX, float cropY) {
        // Saved entries and the done flag must be in place before the cells are painted.
        if (should_load)
            Load();

        // Fits the row into w and its height into h; with _w 320 and w 160 the scale is 0.5.
        float scale = Math.min(h / _h, w / _w);
        renderCells(paint, textCanvas, x_start, y_start, scale * _tileSize, scale);
    }

    /**
     * Fills and outlines each cell, prints the solved answer centred in its cell only once done,
     * strokes an outer border and puts keyword characters in each cell's bottom-right corner.
     * Letter height is 0.6 of a cell, and getTextWidths gives per-letter widths for centring.
     */
    private void renderCells(Paint paint, Canvas textCanvas, float x_start, float y_start, float tile_size, float scale) {
        Paint tp = new Paint();
        float[] bounds = new float[mSett._answer.length()];
        float th = 0;
        if (isDone()) {
            tp.setTypeface(Game.mDefaultCrossFontTypeFace);
            th = tile_size * 0.6f;
            tp.setTextSize(th);
            tp.setStyle(Paint.Style.FILL);
            tp.setColor(mSett.text_color.getColor());
            tp.getTextWidths(mSett._answer, bounds);
        }
        Paint dash = new Paint();
        dash.setColor(mSett.cell_border_color.getColor());
        // Cell lines round down but stay at least 1 pixel: grid_stroke_size 1.5 at scale 0.5 gives
        // floor(0.75) = 0, raised to 1. The outer border below rounds up instead.
        float dash_width =  (float)Math.floor(mSett.grid_stroke_size * scale);
        if (dash_width < 1) dash_width = 1;
        dash.setStrokeWidth(dash_width);
        dash.setStyle(Paint.Style.STROKE);

        Paint paint2 = new Paint();
        paint2.setColor(mSett.cell_color.getColor());
        paint2.setStyle(Paint.Style.FILL);
        if (isDone()) paint2.setColor(mSett.fixed_color.getColor());

        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(mSett.border_color.getColor());
        float border_width =  (float)Math.ceil(mSett.border_stroke_size * scale);
        border.setStrokeWidth(border_width<1?1:border_width);

        Paint keyword_paint = new Paint();
        keyword_paint.setColor(mSett.border_color.getColor());
        keyword_paint.setStyle(Paint.Style.FILL);
        keyword_paint.setLinearText(true);
        keyword_paint.setAntiAlias(true);
        keyword_paint.setTextAlign(Paint.Align.RIGHT);
        keyword_paint.setTypeface(Typeface.DEFAULT_BOLD);
        keyword_paint.setTextSize(18*scale);

        for (int i=0; i<_alength; i++) {
            // The fill is inset by half the line width, so the outline drawn next sits over the
            // cell edge.
            textCanvas.drawRect(new RectF(x_start+i*tile_size+dash_width/2, y_start+dash_width/2, x_start+i*tile_size+tile_size-dash_width/2, y_start+tile_size-dash_width/2), paint2);
            textCanvas.drawRect(new RectF(x_start+i*tile_size, y_start, x_start+i*tile_size+tile_size, y_start+tile_size), dash);
            // The text block's top is centred in the cell and the baseline sits 0.9 of its height
            // below, so the baseline lands at tile/2 + 0.4·th from the cell top.
            if (isDone())
                textCanvas.drawText(mSett._answer, i, i+1, x_start+i*tile_size+tile_size/2-bounds[i]/2, y_start+tile_size/2-th/2+0.9f*th, tp);
        }
        textCanvas.drawRect(new RectF(x_start, y_start, x_start+_alength * tile_size, y_start+tile_size ), border);


        // keyword_chars may be shorter than the row; cells past its end get no keyword.
        if (mSett.keyword_chars != null)
            for (int i = 0; i< _alength; i++) {
                if (i < mSett.keyword_chars.length) {
                    textCanvas.drawText(mSett.keyword_chars[i],
                            x_start + i * tile_size + tile_size - 5 * scale,
                            y_start + tile_size - 5 * scale,
                            keyword_paint);
                }
            }
    }

    @Override
    public void updatePageState(float dx, float dy, float page_scale) {
        // Offsets the Settings box by the page position and scale. The smaller axis ratio keeps
        // the row inside that box: with a box of 320×64, a row of 320×64 and page_scale 2, _scale
        // is 2.
        _dx = dx+Settings.x*page_scale;
        _dy = dy+Settings.y*page_scale;
        _dw = _w*page_scale;
        _dh = _tileSize*page_scale;

        _scale = Math.min(Settings.height*page_scale/_h, Settings.width*page_scale/_w);
    }

    @Override
    public void draw(GL10 gl) {
        // A done row's letters are already in the canvas texture from renderCells, so no typed
        // glyphs or cursor are drawn over them.
        if (isDone()) {
            super.draw(gl);
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        if (focused) {
            // Every channel of the select colour, alpha included, is divided by 1.5 for the cursor
            // tint.
            gl.glColor4f(mSett.select_color.fr/1.5f, mSett.select_color.fg/1.5f, mSett.select_color.fb/1.5f, mSett.select_color.fa/1.5f);
            G.draw(gl, _cursor, _dx + mCursor*_tileSize*_scale,  _dy, _tileSize * _scale, _tileSize*_scale);
        }

        // Cells narrower than 64 screen pixels use the small font.
        AngleFont use_font = (_tileSize * _scale < 64)?(Game.crossFontSmall):(Game.crossFont);
        G.bindTexture(use_font.mTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1,1,1,1);
        // The glyphs use this blend mode; the usual alpha blend is restored after the loop.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);
        float tile_size = _scale*_tileSize;

        // Glyph tops sit 14 unscaled units below the row's top.
        float yp = _dy+_scale*14;

        for (int i=0; i<_alength; i++)
            if (_enter_answer[i]!= 0) {
                // Scales the glyph's font width by its font height so the glyph is 0.6 of a cell
                // tall, then centres it horizontally in cell i.
                float scaled_width = _tileSize *use_font.charWidth(_enter_answer[i])/ use_font.mHeight*_scale*0.6f;
                float xp = _dx + i * tile_size+tile_size/2 - scaled_width / 2;
                use_font.charTextureInt(_enter_answer[i], mTextureIV);
                G.draw(gl, mTextureIV, xp, yp, scaled_width, tile_size * 0.6f);
            }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
    }

    @Override
    public void step(float dt) {
        super.step(dt);
    }

    private boolean on_area_click;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Converts the touch to unscaled row coordinates; the strict bounds make points on
                // the edge, such as x 0, count as outside.
                int x = (int) ((event.getX() - _dx)/ _scale);
                int y = (int) ((event.getY() - _dy)/ _scale);
                if (x > 0 && x < _w && y > 0 && y < _h)
                    on_area_click = true;
                if (!on_area_click)
                    return false;
                // ACTION_UP drops the gesture if the scale changed since this press or the finger
                // moved 20 pixels or more.
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed only for presses that began inside the row.
                return on_area_click;
            case MotionEvent.ACTION_UP:
                if (_mscale != _scale || mClickPosition.distance(event.getX(), event.getY()) >= 20)
                    break;
                x = (int) ((event.getX() - _dx)/ _scale);
                y = (int) ((event.getY() - _dy)/ _scale);
                if (x > 0 && x < _w && y > 0 && y < _h) {
                    // Focuses the row, moves the cursor to the tapped cell and opens the keyboard
                    // that matches the answer format. The number keyboard has its ? + - * / keys
                    // disabled.
                    _parent.focus(this);
                    doClick(x, y);
                    if (Game.mKeyboard != null) {
                        Game.mKeyboard.setTooltipText(null);
                        if (mSett._format == PageObjectAnswerElement.AnswerFormat.text)
                            _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                        else {
                            _parent.showKeyboard(KeyboardView.KeyboardType.numbers, this);
                            Game.mKeyboard.setEnabledButton('?', false);
                            Game.mKeyboard.setEnabledButton('+', false);
                            Game.mKeyboard.setEnabledButton('-', false);
                            Game.mKeyboard.setEnabledButton('*', false);
                            Game.mKeyboard.setEnabledButton('/', false);
                        }
                    }
                } else
                    focused = false; // If click somewhere else
                break;

        }


        // An up event is never reported as consumed.
        return false;
    }

    /**
     * Turns an unscaled x into a cell index clamped to the row, so x 150 with 64-unit cells
     * selects cell 2.
     */
    private void doClick(int x, int y) {
        _prevCursor = mCursor;

        mCursor = (int) (x / _tileSize);
        mCursor = mCursor<0?0: mCursor;
        mCursor = mCursor>=_alength?(_alength -1): mCursor;
    }

    private int _alength;
    /**
     * One char per cell; 0 marks an empty cell.
     */
    char[] _enter_answer;

    private int mCursor;
    private float _w;
    private float _h;

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> compose, int keyCode, int specKey) {
        _parent.redraw();
        changed();
        String key = null;
        if (compose != null) {
            for (String comp : compose)
                if (comp.equalsIgnoreCase(mSett._answer)) {
                    key = comp;
                    break;
                }

            if (key == null)
                for (String comp : compose)
                    if (comp.length() == _alength) {
                        key = comp;
                        break;
                    }
            if (key == null)
                key = compose.get(0);
            if (key != null && !key.matches(Game.r.getString(R.string.word_regexp)))
                return true;
        }

        int keycode = -1;
        int keyAction = MotionEvent.ACTION_UP;
        if (event != null) {
            keyAction = event.getAction();
            key = event.getCharacters();
            keycode = event.getKeyCode();
        }
        if (specKey != -1)
            switch (specKey) {
                case 0:
                    return true;
                case 1:
                    keycode = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    keycode = KeyEvent.KEYCODE_SPACE;
                    key = " ";
                    break;
                case 3:
                    return true;
                case 4:
                    return true;
                default:
                    key = new String(new char[]{(char) specKey});
                    break;
            }
        // Only the release completes an edit; a key-down is reported as unhandled.
        if (keyAction == MotionEvent.ACTION_DOWN)
            return false;
        // Delete clears the current cell, then steps back; at cell 0 the cursor stays put.
        if (keycode == KeyEvent.KEYCODE_DEL) {
            _enter_answer[mCursor] = 0;
            if (mCursor > 0)
                mCursor--;
            return true;
        } else {
            // Only the first character of key is stored. The cursor stops at the last cell, so
            // further typing overwrites it. The answer is checked only after an entry, never after
            // a delete.
            _enter_answer[mCursor] = key.charAt(0);
            if (mCursor<_alength-1)
                mCursor++;
            checkFinished();
        }

        return true;
    }

    /**
     * Checks the whole group, so a grouped row finishes only when every member is correct.
     */
    private void checkFinished() {
        if (isDone())
            return;

        ArrayList<Answer> groups = null;
        if (mSett.group_id != null)
            groups = _parent.getAnswersByGroup(mSett.group_id);
        else {
            groups = new ArrayList<Answer>();
            groups.add(this);
        }

        boolean total_done = true;
        for (Answer answer : groups) {
            // Text answers need an exact, case-sensitive match in every cell, so any empty cell
            // fails.
            if (answer.mSett._format == PageObjectAnswerElement.AnswerFormat.text)
                for (int i = 0; i<answer._alength; i++) {
                    if (answer._enter_answer[i] != answer.mSett._answer.charAt(i)) {
                        total_done = false;
                        break;
                    }
                }
            else if (answer.mSett._format == PageObjectAnswerElement.AnswerFormat.number) {
                // Empty cells are skipped, so cells "4", empty, "2" read as "42", and an all-empty
                // row reads as "0". Float comparison lets "042" match an answer of "42". Text that
                // cannot be parsed counts as wrong.
                String num = "";
                for (int i = 0; i<answer._alength; i++) {
                    if (answer._enter_answer[i] != 0)
                        num += answer._enter_answer[i];
                }
                try {
                    if (num.length() == 0)
                        num = "0";
                    float fnum = Float.parseFloat(num);
                    float fanum = Float.parseFloat(answer.mSett._answer);
                    if (fnum != fanum) {
                        total_done = false;
                        break;
                    }
                } catch (NumberFormatException e) {
                    total_done = false;
                    break;
                }
            }
            if (!total_done)
                break;
        }
        if (total_done) {
            // Only the first member not already done posts the score, with this row as the
            // argument, and later gets setDone(true, true). Every member is set done, runs its
            // actions and fades.
            boolean done = false;
            Answer done_answer = null;
            for (Answer answer : groups) {
                if (!done && !answer.isDone()) {
                    if (mSett.isScoreCount)
                        DBUtil.postScoreResult(_parent.Magazine, this);
                    done = true;

                    done_answer = answer;
                }
                answer.setDone(true, false);
                answer.doAction();
                answer.setTransparent();
                answer.changed();
            }
            if (done_answer!= null)
                done_answer.setDone(true, true);
            if (com.obnevo.puzzlemagazine.Settings.SCAN_VIBRO_ON_CORRECT)
                Game.mVibrator.vibrate(100);
            if (com.obnevo.puzzlemagazine.Settings.PLAY_SOUND_ON_CORRECT)
                MagazineUI.playPool(MagazineUI.sound_correct);

            // Reloading lets renderCells repaint with the solved letters and faded colours.
            _parent.reloadTexture();
        }
    }

    // Runs the element actions: "s:<id>" shows an element, "h:<id>" hides it.
    public void doAction() {
        if (mSett.action != null) {
            // Commands are separated by ";" and each has the form type:id. Unknown types and ids
            // with no matching element are ignored.
            String[] actions = mSett.action.split(";");
            for (String cmd : actions) {
                String[] aaction = cmd.split(":");
                PageElement el = _parent.getElementById(aaction[1].trim());
                if (el != null)
                    switch (aaction[0]) {
                        case "s":
                            el.visible = true;
                            break;
                        case "h":
                            el.visible = false;
                            break;
                    }
            }
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        // Saves the cell buffer as a string under "sve", with empty cells kept as zero chars so
        // positions survive, and the done flag as "1" or "0" under "isDone".
        ArrayList<String[]> sd = new ArrayList<String[]>();
        String answer = "";
        for (char c: _enter_answer) {
            answer += c;
        }

        sd.add(new String[]{"sve",answer});
        sd.add(new String[]{"isDone",isDone()?"1":"0"});
        return sd;
    }
    @Override
    public void Load() {
        HashMap<String, String> stored;
        should_load = false;
        stored = CloudSaver.load(_parent.Magazine, this);


        if (stored == null || stored.size() == 0)
            return;
        String sve = stored.get("sve");
        if (sve == null) return;
        for (int i = 0; i<sve.length(); i++)
            if (i<_enter_answer.length) {
                _enter_answer[i] = sve.charAt(i);
            }

        setDone("1".equals(stored.get("isDone")), false);
        // Actions and fading are not saved, so they are applied again for a row restored as done.
        if (isDone()) {
            doAction();
            setTransparent();
        }
    }

    /**
     * Sets alpha 0.2 on all six colours of mSett, so the fade lasts for as long as those settings
     * objects do.
     */
    private void setTransparent() {
        mSett.fixed_color.setA(0.2f);
        mSett.select_color.setA(0.2f);
        mSett.text_color.setA(0.2f);
        mSett.border_color.setA(0.2f);
        mSett.cell_border_color.setA(0.2f);
        mSett.cell_color.setA(0.2f);
    }
}
