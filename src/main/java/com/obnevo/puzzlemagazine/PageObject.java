/*
 * Models an interactive element on a magazine page, and its static Create factory builds the
 * concrete subclass that matches the element's settings type. Many rendering, input and lifecycle
 * hooks here are empty or return false or null, so they act as defaults. It keeps a save flag that
 * can be reset, a modified flag that stays set, and a done flag. setDone updates stored solve
 * counters, unlocks achievements at fixed thresholds and, when the parent screen reports all
 * puzzles solved, records magazine completion and posts its score. scoreCheck posts one puzzle's
 * score once, and renderFinalScore draws the stored score as a tilted medal-colored badge.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class PageObject {
    /**
     * Shadow color for the score badge outline: black at alpha 128 of 255, drawn under the
     * medal-colored stroke in renderFinalScore.
     */
    private static int cBlackShadow = Color.argb(128, 0, 0, 0);
    /**
     * Badge and text color when the score is above 75; silver covers 51 to 75, and bronze covers
     * everything else, including -1.
     */
    private static int cGold = Color.argb(255, 254, 223, 97);
    private static int cSilver = Color.argb(255, 189, 189, 189);
    private static int cBronze = Color.argb(255, 157, 99, 31);

    /**
     * Save flag read by hasChanged; unlike mWasModified, it can be cleared again with
     * setChanged(false).
     */
    private boolean mShouldSave;
    /**
     * Any setChanged call, even with false, sets this to true, and nothing in this class resets
     * it.
     */
    private boolean mWasModified;
    /**
     * Set to true by release and never cleared here.
     */
    public boolean disposed;
    /**
     * Stays -1 until setScreenPageNumber assigns a page number.
     */
    public int mScreenPageNumber = -1;
    public boolean focused;
    protected final PageScreen _parent;
    public PageObjectElement Settings;

    public static final int DIGIT_ENTER_MODE = 1;

    /**
     * Writes forceSolve into Settings.canExtends, so the change is seen by every holder of the
     * same settings element.
     */
    public PageObject(PageScreen _parent, PageObjectElement Settings, boolean forceSolve) {
        this._parent = _parent;
        this.Settings = Settings;
        this.Settings.canExtends = forceSolve;
    }

    public void release() {
        disposed = true;
    }

    public boolean applyHint() {
        return false;
    }

    public void Load() {
    }

    public void changed() {
        setChanged(true);
    }

    public boolean hasChanged() {
        return mShouldSave;
    }

    public boolean hasModified() {
        return mWasModified;
    }

    public void setChanged(boolean value) {
        mShouldSave = value;
        mWasModified = true;
    }

    public void scoreCheck() {
        // Every condition must hold: the magazine and its preferences exist, the puzzle is done,
        // nothing is stored under the id plus "_score" (the -1 default means absent), no "sc_req"
        // string is stored, and the player is signed in.
        if (_parent.Magazine != null && _parent.Magazine.pref != null && isDone()
                && _parent.Magazine.pref.getInt(Settings.id + "_score", -1) == -1
                && Game.pref.getString("sc_req", null) == null && Game.Instance.isSignedIn()) {

            //головоломка решена, но оценка не проставлена
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    /*
     * Флаг того, что решение закончено
     */
    private boolean IsDone;

    /**
     * Counts the solve toward events and achievements; the two-argument form with countScore false
     * only sets the flag.
     */
    public void setDone(boolean value) {
        setDone(value, true);
    }

    public void setDone(boolean value, boolean countScore) {
        // Assigned first, so any isDone() read made during the counter and parent checks below
        // already sees the new value; passing false only clears the flag.
        IsDone = value;
        if (value && countScore && Settings.isScoreCount) {
            Game.incrementEvent(Game.r.getString(R.string.event_solve_puzzle), 1);
            // The solve count is kept through getIntCrypt under "n_puz", and each counted solve
            // adds one; for example, a stored 4 becomes 5 and unlocks both the first-puzzle and
            // five-puzzle achievements.
            int puzzlesSolved = Game.getIntCrypt("n_puz", 0) + 1;
            // Every threshold at or below the new count is unlocked again on each solve, not only
            // the one just crossed.
            if (puzzlesSolved >= 1)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_first_puzzle_solved));
            if (puzzlesSolved >= 5)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_5_puzzles_solved));
            if (puzzlesSolved >= 10)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_10_puzzles_solved));
            if (puzzlesSolved >= 50)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_50_puzzles_solved));
            if (puzzlesSolved >= 100)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_100_puzzles_solved));
            // Written back only after the threshold checks, which already used the incremented
            // value.
            Game.setIntCrypt("n_puz", puzzlesSolved);

            // Magazine-level bookkeeping runs only when the parent's checkAllPuzzlesSolved returns
            // true.
            if (_parent.checkAllPuzzlesSolved()) {
                int magazinesSolved = Game.getIntCrypt("n_mag", 0) + 1;
                if (magazinesSolved >= 1)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_first_magazine_completed));
                if (magazinesSolved >= 5)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_first_5_magazines_finished));
                if (magazinesSolved >= 10)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_first_10_magazines_finished));
                Game.setIntCrypt("n_mag", magazinesSolved);

                // Marks the magazine for archiving, then posts its score with a null page object,
                // unlike the per-puzzle call in scoreCheck, which passes this.
                _parent.Magazine.shouldArchive = true;
                DBUtil.postScoreResult(_parent.Magazine, null);
                Game.incrementEvent(Game.r.getString(R.string.event_solve_magazine), 1);
            }
        }
    }

    public boolean isDone() {
        return IsDone;
    }

    /**** Графические элементы *****/

    private static Paint fillPaint;
    private static PorterDuffColorFilter blueFilter;
    private static PorterDuffColorFilter yellFilter;
    private BitmapShader fillBMPshader;

    /*
     * Отрисовка на текстуре графики
     */
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float scale, float cropX, float cropY) {
    }

    /*
     * Отрисовка через OpenGL
     */
    public void draw(GL10 gl) {
    }

    public void step(float seconds) {

    }

    /*
     * Касание
     */
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /*
     * Нажатие клавиши (может быть не валидным для странички)
     */
    public boolean keyPress(KeyEvent msg, ArrayList<String> answer, int metaState, int keyCode) {

        return false;
    }

    /**
     * Переводит код нажатой клавиши в символ русской раскладки
     *
     * @param keyCode исходный код нажатой клавиши
     * @param info    набор символов, возвращаемый для остальных кодов
     */
    public char[] keyCodeCorrect(int keyCode, char[] info) {
        //для кодов без соответствия возвращается исходный набор
        switch (keyCode) {
            // Letter keys map to the Cyrillic letter at the same physical position on the standard
            // Russian layout; for example, KEYCODE_Q gives 'Й' and KEYCODE_A gives 'Ф', while
            // brackets, semicolon, apostrophe, comma and period supply the remaining letters.
            case KeyEvent.KEYCODE_Q:
                info = new char[]{'Й'};
                break;
            case KeyEvent.KEYCODE_W:
                info = new char[]{'Ц'};
                break;
            case KeyEvent.KEYCODE_E:
                info = new char[]{'У'};
                break;
            case KeyEvent.KEYCODE_R:
                info = new char[]{'К'};
                break;
            case KeyEvent.KEYCODE_T:
                info = new char[]{'Е'};
                break;
            case KeyEvent.KEYCODE_Y:
                info = new char[]{'Н'};
                break;
            case KeyEvent.KEYCODE_U:
                info = new char[]{'Г'};
                break;
            case KeyEvent.KEYCODE_I:
                info = new char[]{'Ш'};
                break;
            case KeyEvent.KEYCODE_O:
                info = new char[]{'Щ'};
                break;
            case KeyEvent.KEYCODE_P:
                info = new char[]{'З'};
                break;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                info = new char[]{'Х'};
                break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                info = new char[]{'Ъ'};
                break;
            case KeyEvent.KEYCODE_AT:
                info = new char[]{'Ё'};
                break;
            case KeyEvent.KEYCODE_A:
                info = new char[]{'Ф'};
                break;
            case KeyEvent.KEYCODE_S:
                info = new char[]{'Ы'};
                break;
            case KeyEvent.KEYCODE_D:
                info = new char[]{'В'};
                break;
            case KeyEvent.KEYCODE_F:
                info = new char[]{'А'};
                break;
            case KeyEvent.KEYCODE_G:
                info = new char[]{'П'};
                break;
            case KeyEvent.KEYCODE_H:
                info = new char[]{'Р'};
                break;
            case KeyEvent.KEYCODE_J:
                info = new char[]{'О'};
                break;
            case KeyEvent.KEYCODE_K:
                info = new char[]{'Л'};
                break;
            case KeyEvent.KEYCODE_L:
                info = new char[]{'Д'};
                break;
            case KeyEvent.KEYCODE_SEMICOLON:
                info = new char[]{'Ж'};
                break;
            case KeyEvent.KEYCODE_APOSTROPHE:
                info = new char[]{'Э'};
                break;
            case KeyEvent.KEYCODE_Z:
                info = new char[]{'Я'};
                break;
            case KeyEvent.KEYCODE_X:
                info = new char[]{'Ч'};
                break;
            case KeyEvent.KEYCODE_C:
                info = new char[]{'С'};
                break;
            case KeyEvent.KEYCODE_V:
                info = new char[]{'М'};
                break;
            case KeyEvent.KEYCODE_B:
                info = new char[]{'И'};
                break;
            case KeyEvent.KEYCODE_N:
                info = new char[]{'Т'};
                break;
            case KeyEvent.KEYCODE_M:
                info = new char[]{'Ь'};
                break;
            case KeyEvent.KEYCODE_COMMA:
                info = new char[]{'Б'};
                break;
            case KeyEvent.KEYCODE_PERIOD:
                info = new char[]{'Ю'};
                break;
            case KeyEvent.KEYCODE_STAR:
                info = new char[]{'Ж'};
                break;
            case 97:
                info = new char[]{'Э'};
                break;
            case 105:
                info = new char[]{'Б'};
                break;
        }
        // A mapped code gets a fresh one-element array; any other code returns the caller's own
        // array unchanged, so a null info stays null.
        return info;
    }

    /*
     * Изменился размер клавиатуры
     */
    public void keyboardSizeChanged(int KeyboardSize) {
    }

    /* Пауза или выход */
    public void pause() {
    }

    /* Этот элемент потерял фокус */
    public void lostFocus() {
    }

    public boolean hasReset() {
        return false;
    }

    public void resetPuzzle() {
    }

    public boolean hasHelp() {
        return false;
    }

    /**
     * Ignores all its parameters and builds the rectangle from Settings alone: left x, top y,
     * right x plus width, bottom y plus height.
     */
    public RectF realBounds(float tx, float ty, float size, float coverSize, float rx, float canvasWidth, float canvasHeight) {
        return new RectF(Settings.x, Settings.y, Settings.x + Settings.width, Settings.y + Settings.height);
    }

    public String helpPreviewText() {
        return null;
    }

    public ArrayList<String[]> GetSaveData() {
        return null;
    }

    public void updatePageState(float pageX, float pageY, float scale) {
    }


    /**
     * Advertise is built without the surface view and context. A type with no case here leaves the
     * result null, which callers must handle, and a null type makes the enum switch throw
     * NullPointerException.
     */
    public static PageObject Create(final AngleSurfaceView angleSurfaceView,
                                    final Context context, final PageScreen parent,
                                    final PageObjectElement settings) {
        PageObject pageObject = null;
        switch (settings.type) {
            case Scanword:
                pageObject = new Scanword(angleSurfaceView, context, parent, settings);
                break;
            case KeywordScanword:
                pageObject = new KeywordScanword(angleSurfaceView, context, parent, settings);
                break;
            case Scancross:
                pageObject = new Scancross(angleSurfaceView, context, parent, settings);
                break;
            case Crossword:
                pageObject = new Crossword(angleSurfaceView, context, parent, settings);
                break;
            case Fitword:
                pageObject = new Fitword(angleSurfaceView, context, parent, settings);
                break;
            case FrenchCrossword:
                pageObject = new FrenchCrossword(angleSurfaceView, context, parent, settings);
                break;
            case Fillword:
                pageObject = new Fillword(angleSurfaceView, context, parent, settings);
                break;
            case Wordsearch:
                pageObject = new Wordsearch(angleSurfaceView, context, parent, settings);
                break;
            case Letremove:
                pageObject = new CrossLetterRemove(angleSurfaceView, context, parent, settings);
                break;
            case Advertise:
                pageObject = new AdvertiseObject(parent, settings);
                break;
            case AmericanScanword:
                pageObject = new AmericanScanword(angleSurfaceView, context, parent, settings);
                break;
            case AntiScanword:
                pageObject = new AntiScanword(angleSurfaceView, context, parent, settings);
                break;
            case Sudoku:
                pageObject = new Sudoku(angleSurfaceView, context, parent, settings);
                break;
            case Answer:
                pageObject = new Answer(angleSurfaceView, context, parent, settings);
                break;
            case SmsAnswer:
                pageObject = new SmsAnswer(angleSurfaceView, context, parent, settings);
                break;
            case Checkbox:
                pageObject = new Checkbox(angleSurfaceView, context, parent, settings);
                break;
            case Button:
                pageObject = new Button(angleSurfaceView, context, parent, settings);
                break;
            case RankTable:
                pageObject = new ChampionatRankTable(angleSurfaceView, context, parent, settings);
                break;
            case ChampRegister:
                pageObject = new ChampionatRegister(angleSurfaceView, context, parent, settings);
                break;
            case ChampStatistic:
                pageObject = new ChampionatStatistic(angleSurfaceView, context, parent, settings);
                break;
            case ChampGames:
                pageObject = new ChampionatGames(angleSurfaceView, context, parent, settings);
                break;
            case PuzzleWrapper:
                pageObject = new PuzzleWrapper(angleSurfaceView, context, parent, settings);
                break;
            case ChallengeQueue:
                pageObject = new ChallengeQueue(angleSurfaceView, context, parent, settings);
                break;
            case ChallengeGames:
                pageObject = new ChallengeGames(angleSurfaceView, context, parent, settings);
                break;
            case Keyword:
                pageObject = new Keyword(angleSurfaceView, context, parent, settings);
                break;
            case Dual:
                pageObject = new Dual(angleSurfaceView, context, parent, settings);
                break;
            case Kakuro:
                pageObject = new Kakuro(angleSurfaceView, context, parent, settings);
                break;
            case Nonogram:
                pageObject = new Nonogram(angleSurfaceView, context, parent, settings);
                break;
            case Puzzleword:
                pageObject = new Puzzleword(angleSurfaceView, context, parent, settings);
                break;
            case Hexword:
                pageObject = new Hexword(angleSurfaceView, context, parent, settings);
                break;
            case SpotDifferences:
                pageObject = new SpotDifferences(angleSurfaceView, context, parent, settings);
                break;
            case SudokuChain:
                pageObject = new SudokuChain(angleSurfaceView, context, parent, settings);
                break;
            case SudokuBlocks:
                pageObject = new SudokuBlocks(angleSurfaceView, context, parent, settings);
                break;
            case Filipino:
                pageObject = new Filipino(angleSurfaceView, context, parent, settings);
                break;
            case Battleships:
                pageObject = new Battleships(angleSurfaceView, context, parent, settings);
                break;
            case Unequal:
                pageObject = new Unequal(angleSurfaceView, context, parent, settings);
                break;
            case NoFour:
                pageObject = new NoFour(angleSurfaceView, context, parent, settings);
                break;
            case Bridges:
                pageObject = new Bridges(angleSurfaceView, context, parent, settings);
                break;
            case Hitori:
                pageObject = new Hitori(angleSurfaceView, context, parent, settings);
                break;
            case FillAPix:
                pageObject = new FillAPix(angleSurfaceView, context, parent, settings);
                break;
        }
        return pageObject;
    }

    public void renderFinalScore(Paint textPaint, Canvas canvas, float tx, float ty, float w, float h, float textScale, float margin, float shift) {
        // Reads the stored numeric score and an optional display string for this element; a stored
        // 0, or no stored score, returns before anything is drawn.
        int score = _parent.Magazine.pref.getInt(Settings.id + "_score", 0);
        String strScore = _parent.Magazine.pref.getString(Settings.id + "_sz_scr", "");
        if (score == 0)
            return;
        // One stroke paint is created lazily and shared by every instance, and its width and color
        // are set again on each call before use.
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setAntiAlias(true);
        }

        float minSize = Math.min(Settings.width, Settings.height);
        // Badge size caps at 150 once the smaller settings side reaches 300, and is otherwise half
        // of it; a 200 by 400 element gives animSize 100 and scale 100/90, about 1.11, which every
        // stroke, radius and padding below multiplies.
        float animSize = minSize >= 300 ? 150f : 0.5f * minSize;
        float scale = animSize / 90f;
        textPaint.setTextSize(animSize * textScale);

        // Tilt in degrees is a quarter of the score: 80 gives 20 degrees, and -1 gives -0.25.
        float angle = score / 4f;
        // -1 shows as "???", but a non-empty "_sz_scr" string overrides both that and the number.
        String scoreStr = score == -1 ? "???" : ("" + score);
        if (strScore.length() > 0)
            scoreStr = strScore;
        fillPaint.setStrokeWidth(16f * scale * textScale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.WHITE);
        // Box width is the text width plus 40 scaled padding units, and its height below is the
        // text size plus 20 such units.
        float txt_w = textPaint.measureText(scoreStr) + textScale * scale * 40f;
        fillPaint.setColor(cBlackShadow);
        float centerX = tx + w / 2f, centerY = ty + h / 2f;
        // Rotates about the badge center and undoes the rotation at the end, so later drawing on
        // the same canvas is not tilted.
        canvas.rotate(angle, centerX, centerY);
        RectF region = new RectF(centerX - txt_w / 2f, centerY - (textPaint.getTextSize() + textScale * scale * 20f) / 2f,
                centerX + txt_w / 2f, centerY + (textPaint.getTextSize() + textScale * scale * 20f) / 2f);
        // The wider translucent shadow stroke goes down first, and the narrower medal stroke drawn
        // over the same box leaves a dark rim on both sides of it.
        canvas.drawRoundRect(region, 10f * textScale * scale, 10f * textScale * scale, fillPaint);
        // Medal color: gold above 75, silver from 51 to 75, bronze otherwise.
        if (score > 75)
            fillPaint.setColor(cGold);
        else if (score > 50)
            fillPaint.setColor(cSilver);
        else
            fillPaint.setColor(cBronze);
        fillPaint.setStrokeWidth(12f * textScale * scale);
        canvas.drawRoundRect(new RectF(region),
                10f * textScale * scale, 10f * textScale * scale, fillPaint);
        if (score > 75)
            textPaint.setColor(cGold);
        else if (score > 50)
            textPaint.setColor(cSilver);
        else
            textPaint.setColor(cBronze);
        // A medal-colored copy is drawn offset by 2 text-scale units right and down, then a black
        // copy is drawn at the true center on top, giving a colored drop shadow; the text size
        // divided by 2.8 lowers the baseline toward the box center.
        canvas.drawText(scoreStr, centerX + textScale * 2f, centerY + textPaint.getTextSize() / 2.8f + textScale * 2f, textPaint);
        // Leaves textPaint black, bold-typefaced, center-aligned and at the badge text size, so a
        // caller reusing the paint must reset those.
        textPaint.setFakeBoldText(false);
        textPaint.setColor(Color.BLACK);
        canvas.drawText(scoreStr, centerX, centerY + textPaint.getTextSize() / 2.8f, textPaint);
        canvas.rotate(-angle, centerX, centerY);
    }

    public void setScreenPageNumber(int mScreenPageNumber) {
        this.mScreenPageNumber = mScreenPageNumber;
    }
}
