/*
 * Shows a magazine as a horizontal strip of pages drawn with OpenGL, and handles pan, pinch zoom,
 * fling inertia and snapping to pages. It also owns the interactive page objects of the pages near
 * the current index. onTouchEvent turns touches into changes of Dx, Dy, Scale and the scroll
 * speeds; step runs moves and inertia, adapts to screen size and saves changed objects; draw
 * renders each visible page from a full-page SD texture plus an HD texture clipped to the screen.
 * Textures are created during drawing into _pagesToGen, preloaded by a background thread that
 * resume starts, and swapped into _pages once ready. _index is stored per magazine in
 * SharedPreferences, and cleanFarPages keeps objects and textures only within two pages of it.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.ActiveComponentListener;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.Page;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlemagazine.model.PageObjectAnswerElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * The page scroller and the keyboard are added with addObject and handed to the ScreenObject base;
 * super.onTouchEvent runs before any page handling and its true result wins.
 */
public class PageScreen extends ScreenObject {
    /**
     * Lock held by draw, onTouchEvent and scaleManual while they read or change the page position
     * and zoom.
     */
    private static final Object sync = new Object();
    /**
     * Guards the check-then-create in getPageObject, so two threads cannot build two objects for
     * one element.
     */
    private static final Object mPagesSync = new Object();
    /**
     * ScreenWidth and ScreenHeight come from AngleSurfaceView.roWidth and roHeight in step; both
     * stay 0 until the first measurement.
     */
    public float ScreenWidth;
    public float ScreenHeight;
    /**
     * Factor that fits a 1450 by 2048 reference page inside the screen; page objects are laid out
     * with BScale * Scale.
     */
    public float BScale;

    /**
     * User zoom, clamped to 1..6 by setScale; step sets it directly to ScreenWidth / PageWidth in
     * landscape so the page fills the width.
     */
    public float Scale = 1;
    /**
     * Resolution factor for SD textures; _sow and _soh are the page size times this value,
     * whatever the zoom.
     */
    private float _sdscale = 1.0f;
    public float PageWidth;
    /**
     * Dx and Dy place the top-left of page 0 on screen; page i starts at Dx + i * (getPageWidth()
     * + _pageMargin).
     */
    public float Dx;
    public float Dy;
    private float _pageHeight;
    /**
     * Gap between pages; step replaces this start value with max((ScreenWidth - PageWidth) / 2,
     * 10) on the first measurement.
     */
    private float _pageMargin = 100 * Game.inchScale;
    /**
     * Cleared by touches, moveTo and inertia, and set again when they end; while false, drawPage
     * requests no HD texture and the preload thread skips HD work.
     */
    private boolean _doPreload = true;

    private float[] _mNormBufferX = new float[5];
    private float[] _mNormBufferY = new float[5];

    private float _startY = -1;
    /**
     * Starts true so the preload thread only runs after resume; pause sets it again, and the
     * thread exits on its next wake.
     */
    private boolean _stopPreload = true;

    /**
     * Current page, held as a float but given whole page numbers by setPageIndex and cast to int
     * wherever it indexes.
     */
    public float _index = 0;

    /**
     * A single move whose delta, divided by Scale, is larger than this arms a fling.
     */
    private final float _inertSens = 3 * Game.inchScale;
    /**
     * Horizontal when |diffX| > 0.3 * |diffY|; for example diffX 10 and diffY 30 gives 10 > 9, so
     * it counts as horizontal.
     */
    private boolean _isHorisSwipe;

    /**
     * Becomes true once the finger leaves the 16-pixel dead zone and stays so for the gesture;
     * touchDown clears it.
     */
    private boolean minDistOutMove;
    /**
     * _doMove, _goToX, _goToY and _moveStart hold the animated move that moveTo sets up and step
     * advances.
     */
    private boolean _doMove;
    private float _goToX;
    private float _goToY;
    private long _moveStart;

    /**
     * True from the first move past the dead zone until ACTION_UP; step runs no inertia while it
     * is set.
     */
    public boolean IsScrolling;
    /**
     * Scale at the moment the second finger went down; pinch offsets are rescaled by Scale /
     * _sScale.
     */
    private float _sScale;

    /**
     * Time of ACTION_DOWN, zeroed once the gesture pans past the dead zone or pinches, and by
     * scaleManual; a nonzero value at ACTION_UP marks a gesture that did neither.
     */
    private long _startTouch;
    /**
     * _isInert is armed by a fast move; _inertStart is the time of that move, and step continues
     * the fling only if its first step comes within 200 ms of it.
     */
    private boolean _isInert;
    private long _inertStart;
    public final Context Context;
    /**
     * True only when the gesture began with one pointer and never had more; it controls whether
     * the page scroller may be shown or hidden.
     */
    private boolean _onePointer;
    /**
     * Fling speed in pixels per step, taken from the last fast move and decayed by step.
     */
    private float _mScrollSpeedX;
    private float _mScrollSpeedY;
    /**
     * Finger spacing and Scale at pinch start; the new scale is base * current / start, so spacing
     * going from 200 to 300 px at Scale 1 gives 1.5.
     */
    private double _mStartDistance;
    private double _mBaseScale;
    /**
     * Offset from (Dx, Dy) to the finger or pinch midpoint, so the point that was grabbed stays
     * under the finger.
     */
    private float _mDiffX;
    private float _mDiffY;
    private int _normIdx;
    private Runnable _preloadAction;
    /**
     * Volatile so the running preload thread sees the current value; a thread that no longer
     * matches it returns.
     */
    private volatile Thread _preloadThread;
    /**
     * _pages holds the textures being drawn and _pagesToGen those still being built; drawPage
     * moves a built one into _pages and releases the old one, so the old image stays up until its
     * replacement is ready.
     */
    private PageInfo[] _pages;
    private PageInfo[] _pagesToGen;
    private AngleSurfaceView _view;
    /**
     * Reload flags set by reloadTexture and cleared by the next drawPage call, so the SD rebuild
     * applies only to the first page drawn after it.
     */
    private boolean _doReloadHD;
    private boolean _doReloadSD;
    private long mPageCooldown;
    /**
     * True when the finger moved right (diffX > 0), which on release means going back a page.
     */
    private boolean _isLeftSwipe;
    public Magazine Magazine;
    private final MagazineUI _parent;
    private int _pagesCount;
    /**
     * Set true when an animated page turn reaches its target in step.
     */
    public  boolean newPage;
    /**
     * Marks the running moveTo as a page turn, so step recomputes _index when it arrives.
     */
    private boolean _toChagePage;
    /**
     * _index at ACTION_DOWN; a swipe turns the page only if the release left _index unchanged.
     */
    private float
            _downIndex;
    /**
     * Next time step checks the current page for changed objects, pushed forward by
     * _saveTimePeriod (10000 ms) after each check.
     */
    private long _lastSaveTime;
    private long _saveTimePeriod = 10000;
    /**
     * Set when some object was saved through CloudSaver; saveMagazine then saves the whole
     * magazine once and clears it.
     */
    private boolean _cloudSaveChanged;
    private long _saveTimePeriodCloud = 5 * 60 * 1000;
    private long _lastSaveTimeCloud = System.currentTimeMillis() + _saveTimePeriodCloud;
    /**
     * Static, so the NPOT query runs on the first draw of any instance in the process.
     */
    public static boolean _npotCall;

    /**
     * Builds one drawn and one pending PageInfo per page, with a wait animation only on the drawn
     * side. It restores the saved index, which also builds the object cache, and then adds the
     * page scroller and keyboard. The preload thread is not started here; resume starts it.
     */
    public PageScreen(AngleSurfaceView view, Context context, MagazineUI parent, Magazine magazine) {
        super();

        _view = view;
        Context = context;
        _parent = parent;
        Magazine = magazine;

        _pagesCount = Magazine.pages.size();
        _pages = new PageInfo[_pagesCount];
        _pagesToGen = new PageInfo[_pagesCount];
        for (int i = 0; i < _pagesCount; i++) {
            _pages[i] = new PageInfo();
            _pages[i].Wait = new WaitAnimation(0, 0);
            _pagesToGen[i] = new PageInfo();
        }

        final PageScreen self = this;
        // Background loop: preloads textures of pages near the current one and drops the far ones
        _preloadAction = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Polls every 100 ms; an interrupt is only printed, so the loop stops only
                        // through _stopPreload or a new _preloadThread.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // An older thread left behind by a second resume sees a different
                    // _preloadThread and ends.
                    if (_stopPreload || Thread.currentThread() != _preloadThread)
                        return;

                    // The clamp keeps the array reads below in range if _index is past the last
                    // page.
                    if (_index >= _pages.length && _pages.length > 0)
                        _index = _pages.length - 1;

                    if (_index >= 0 && _index < _pages.length) {
                        // The current page's SD texture is preloaded first so it is ready before
                        // its neighbours.
                        PageInfo pg_f = _pages[(int) _index];
                        PuzzlePageTexture sdTexF = pg_f.SDTex;
                        if (sdTexF != null && !sdTexF.isPreloading && !sdTexF.isPreloaded) {
                            sdTexF.preLoad();
                            // doDraw asks for a frame, so the texture is swapped in once its
                            // preload completes.
                            doDraw = true;
                        }

                        for (int i = 0; i < _pages.length; i++) {
                            PageInfo pg_i = _pages[i];
                            PuzzlePageTexture sdTex = pg_i.SDTex;
                            if (sdTex != null && !sdTex.isPreloading && !sdTex.isPreloaded) {
                                // Textures more than two pages away are dropped, not loaded; with
                                // _index 5, pages 3 to 7 are kept. Only the reference is cleared
                                // here.
                                if (Math.abs(_index - i) > 2) {
                                    pg_i.SDTex = null;
                                } else {
                                    sdTex.preLoad();
                                    doDraw = true;
                                }
                            }
                        }


                        for (int i = 0; i < _pagesToGen.length; i++) {
                            PageInfo pg_i = _pagesToGen[i];
                            // HD textures are preloaded only while _doPreload is set, so no HD
                            // work happens during a gesture or animation; continue skips the SD
                            // check for a page whose HD entry was dropped.
                            if (_doPreload && pg_i.HDTex != null && !pg_i.HDTex.isPreloading && !pg_i.HDTex.isPreloaded) {
                                if (Math.abs(_index - i) > 2) {
                                    pg_i.HDTex = null;
                                    continue;
                                }
                                pg_i.HDTex.preLoad();
                                doDraw = true;
                            }

                            if (pg_i.SDTex != null && !pg_i.SDTex.isPreloading && !pg_i.SDTex.isPreloaded) {
                                if (Math.abs(_index - i) > 2) {
                                    pg_i.SDTex = null;
                                } else {
                                    pg_i.SDTex.preLoad();
                                    doDraw = true;
                                }
                            }

                        }
                    }
                }
            }
        };


        // The index is restored before the scroller is created, so the scroller starts on the
        // saved page.
        loadPageIndex();
        _pageScroller = new PageScroller(self, (int) _index, _pagesCount);
        addObject(_pageScroller);

        // The keyboard lives in the static Game.mKeyboard, which setPosition and the keyboard
        // helpers read; release removes it and sets it to null.
        Game.mKeyboard = new KeyboardView(self);
        addObject(Game.mKeyboard);

        doDraw = true;
    }

    private PageScroller _pageScroller;

    private ConcurrentHashMap<PageObjectElement, PageObject> _pageObjects = new ConcurrentHashMap<>();


    @Override
    public void draw(GL10 gl) {
        // NPOT support is asked for here because it needs a live GL context.
        if(_npotCall == false) {
            _npotCall = true;
            G.isNPOTSupported = G.isNPOTSupported(gl);
        }

        // Nothing is drawn until step has measured the screen; PageWidth and _pageHeight start at
        // 0.
        if (PageWidth == 0 || _pageHeight == 0)
            return;

        synchronized (sync) {
            // doDraw is cleared at the start of the frame, so anything in this frame that sets it
            // again asks for another frame.
            doDraw = false;

            // redraw sets redrawTries to 10, so the ten frames after it keep asking for redraws
            // while textures finish loading.
            if (redrawTries > 0) {
                redrawTries--;
                doDraw = true;
            }

            // Re-clamps Dy against the current keyboard and _maxY before pages are placed.
            setPosition(Dx, Dy);
            float pageWidth = getPageWidth();

            for (int i = 0; i < _pagesCount; i++) {
                float maxX = ScreenWidth;
                float offsetPerPage = pageWidth + _pageMargin;
                float maxPrevX = -(1 + i) * pageWidth - (i * _pageMargin);
                // Page i spans Dx + i * (w + m) to that plus w and is drawn only when it overlaps
                // the screen; with w 1000 and m 100, page 2 is drawn while -3200 < Dx <
                // ScreenWidth - 2200.
                if (Dx > maxPrevX && Dx < maxX - (i * offsetPerPage)) {
                    manageTex(i);

                    drawPage(gl, Dx, i, i * (pageWidth + _pageMargin));
                } else {
                    // Pages off screen hide their wait animation, so step stops animating them.
                    PageInfo p = _pages[i];
                    if (p.Wait.isVisible())
                        p.Wait.setVisible(false);
                }
            }


            super.draw(gl);
        }
    }

    /**
     * Ensures SD textures exist for page index and its two neighbours. It then deletes SD and HD
     * textures of pages at index - 4 and below and index + 5 and above; with index 6, pages 0 to 2
     * and 11 onward are freed and 3 to 10 kept.
     */
    private void manageTex(int index) {
        // SD textures always cover the whole page at _sow by _soh, whatever the zoom.
        if (_pages[index].SDTex == null) {
            _pages[index].SDTex = new PuzzlePageTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), Magazine.pages.get(index),
                    _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }
        if (index + 1 < _pagesCount) {
            if (_pages[index + 1].SDTex == null)
                _pages[index + 1].SDTex = new PuzzlePageTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), Magazine.pages.get(index + 1),
                        _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }
        if (index - 1 >= 0) {
            if (_pages[index - 1].SDTex == null)
                _pages[index - 1].SDTex = new PuzzlePageTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), Magazine.pages.get(index - 1),
                        _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }

        // Free the textures of pages far from the current one
        int indexTail = index + 5;
        for (int indexHead = index - 4; indexHead >= 0; indexHead--) {
            if (_pages[indexHead].SDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[indexHead].SDTex);
                _pages[indexHead].SDTex = null;
            }
            if (_pages[indexHead].HDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[indexHead].HDTex);
                _pages[indexHead].HDTex = null;
            }
        }

        for (; indexTail < _pagesCount; indexTail++) {
            if (_pages[indexTail].SDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[indexTail].SDTex);
                _pages[indexTail].SDTex = null;
            }
            if (_pages[indexTail].HDTex != null) {
                _view.getTextureEngine().deleteTexture(_pages[indexTail].HDTex);
                _pages[indexTail].HDTex = null;
            }
        }

    }

    int _sow, _soh;


    /**
     * Draws page idx with its left edge at xx + margin. Its steps are: swap in a finished SD
     * texture, draw it or a centred wait animation, bind neighbours, work out the visible part of
     * the page, request an HD texture for that part when the view changed, draw the newest HD
     * texture over the SD one, and finally draw the page objects.
     */
    public void drawPage(GL10 gl, float xx, int idx, float margin) {
        gl.glColor4f(1, 1, 1, 1);
        PageInfo page_draw = _pages[idx];
        PageInfo page_gen = _pagesToGen[idx];


        float x = xx + margin;
        float pageWidth = getPageWidth();
        float sh = _pageHeight * Scale;

        // The first page drawn after reloadTexture gets a new pending SD texture; the flag is
        // cleared at once, so other pages keep theirs.
        if (_doReloadSD) {
            _doReloadSD = false;
            page_gen.SDTex = new PuzzlePageTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), Magazine.pages.get(idx),
                    _sdscale, new int[]{0, 0, _sow, _soh}, this);
        }

        // A preloaded pending SD texture replaces the drawn one; the old one is deleted, and the
        // pending slot is emptied so it is not swapped twice.
        if (page_gen.SDTex != null && page_gen.SDTex.isPreloaded) {
            releaseSDTex(page_draw);
            page_draw.SDTex = page_gen.SDTex;
            page_gen.SDTex = null;
        }


        // Until an SD texture is preloaded, a wait animation centred on the page stands in for it.
        if (page_draw.SDTex == null || !page_draw.SDTex.isPreloaded) {

            if (!page_draw.Wait.isVisible()) {
                page_draw.Wait.setVisible(true);
                doDraw = true;
            }

            float pw = page_draw.Wait.getWidth();
            float ph = page_draw.Wait.getHeight();
            page_draw.Wait.setPosition(x + pageWidth / 2 - pw / 2, ScreenHeight / 2 - ph / 2);
            page_draw.Wait.draw(gl);

        } else {
            if (page_draw.Wait.isVisible()) {
                page_draw.Wait.setVisible(false);
                doDraw = true;
            }
            G.bindTexture(page_draw.SDTex, gl, GL10.GL_LINEAR);
            // The source rectangle starts at row _soh with height -_soh, so the texture rows are
            // read bottom-up.
            G.draw(gl, new int[]{0, _soh, _sow, -_soh}, x, Dy, pageWidth, sh);
            // An SD texture that still reports isCreated false after binding is dropped, and
            // manageTex makes a new one on the next frame.
            if (page_draw != null && page_draw.SDTex != null && !page_draw.SDTex.isCreated) {
                page_draw.SDTex = null;
                return;
            }
        }


        gl.glColor4f(1, 1, 1, 1);
        // Neighbour SD textures that are preloaded but not created are bound here, before either
        // neighbour is drawn.
        if (idx + 1 < _pagesCount && _pages[idx + 1].SDTex != null && _pages[idx + 1].SDTex.isPreloaded) {
            if (!_pages[idx + 1].SDTex.isCreated)
                G.bindTexture(_pages[idx + 1].SDTex, gl, GL10.GL_LINEAR);
        }
        if (idx - 1 >= 0) {
            if (_pages[idx - 1].SDTex != null && _pages[idx - 1].SDTex.isPreloaded) {
                if (!_pages[idx - 1].SDTex.isCreated)
                    G.bindTexture(_pages[idx - 1].SDTex, gl, GL10.GL_LINEAR);
            }
        }


        // cx and cy are how far the page reaches past the left and top screen edges, which gives
        // the first visible pixel in scaled page space.
        float cx = (x < 0 ? Math.abs(x) : 0);
        float cy = (Dy < 0 ? Math.abs(Dy) : 0);


        // Visible width of the page; with screen 1080 and page 1200, x = -300 gives 900, and x =
        // 100 gives 1080 - 100 = 980.
        float cw = getPageWidth();
        if (x < 0) {
            cw = cw + x;
            if (cw > ScreenWidth) {
                cw = ScreenWidth;
            }
        } else if (x + cw > ScreenWidth)
            cw = ScreenWidth - x;

        // Visible height, worked out the same way from Dy.
        float ch = _pageHeight * Scale;
        if (Dy < 0) {
            ch = ch + Dy;
            if (ch > ScreenHeight) {
                ch = ScreenHeight;
            }
        } else if (Dy + ch > ScreenHeight)
            ch = ScreenHeight - Dy;

        // A new HD texture is requested only when part of the page is visible and zoom, position
        // or size changed since the last request, or a reload is pending. It covers just the
        // visible rectangle at the current Scale, so its size stays near the screen size at any
        // zoom.
        if (_doPreload && cw > 0 && ch > 0 && (page_gen.lScale != Scale || x != page_gen.lpx || Dy != page_gen.lpy
                || pageWidth != page_gen.lsw || sh != page_gen.lsh || _doReloadHD)) {
            page_gen.lScale = Scale;
            page_gen.lpx = x;
            page_gen.lpy = Dy;
            page_gen.lsw = pageWidth;
            page_gen.lsh = sh;
            page_gen.lcw = cw;
            page_gen.lch = ch;
            _doReloadHD = false;

            page_gen.HDTex = new PuzzlePageTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), Magazine.pages.get(idx),
                    Scale, new int[]{
                    (int) cx, (int) cy, (int) cw, (int) ch}, this);
        }

        // When the pending HD texture is preloaded, the old drawn one is released, the pending
        // entry is copied into the drawn one, and the pending HDTex is cleared.
        if (page_gen.HDTex != null && page_gen.HDTex.isPreloaded) {
            releaseHDTex(page_draw);
            page_draw.copy(page_gen);
            page_gen.HDTex = null;
        }

        if (page_draw.HDTex != null && page_draw.HDTex.isPreloaded) {
            G.bindTexture(page_draw.HDTex, gl, GL10.GL_LINEAR);


            // The HD image was made for position lpx, lpy at zoom lScale; scaling by Scale /
            // lScale keeps it aligned if the zoom changed since. For example, lpx -400 at lScale 2
            // drawn at Scale 3 is offset by 600, and its width becomes lcw / 2 * 3.
            float drawX = page_draw.lpx < 0 ? x - (page_draw.lpx / page_draw.lScale) * Scale : x;
            float drawY = page_draw.lpy < 0 ? Dy - (page_draw.lpy / page_draw.lScale) * Scale : Dy;
            float width = (page_draw.lcw / page_draw.lScale) * Scale;
            float height = (page_draw.lch / page_draw.lScale) * Scale;
            G.draw(gl, new int[]{0, (int) page_draw.lch, (int) page_draw.lcw, -(int) page_draw.lch}, drawX, drawY, width, height);
        }


        // Page objects are drawn only once the SD texture is up. A copy of the list is iterated,
        // and objects are skipped when the page starts at or past the right screen edge.
        if (page_draw.SDTex != null && page_draw.SDTex.isPreloaded) {
            List<PageObject> objects = new ArrayList<>(getPageObjects(idx));
            for (PageObject btn : objects) {
                if (btn.disposed || x >= AngleSurfaceView.roWidth) continue;
                btn.updatePageState(x, Dy, BScale * Scale);
                btn.draw(gl);
            }
            objects.clear();
        }

        super.draw(gl);
    }

    public int redrawTries;

    @Override
    public void redraw() {
        // The next ten frames keep asking to be drawn (see draw).
        redrawTries = 10;
        doDraw = true;
    }

    /**
     * Child objects get the event first. Next come the current page's objects, but only if the
     * page is available, tried from last to first because later objects are drawn on top.
     * Otherwise the event drives pan, zoom, swipe and scroller toggling. Every event that reaches
     * the page code returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        synchronized (sync) {
            doDraw = true;
            float pageX = 0;
            float pageY = 0;
            boolean handled = super.onTouchEvent(motionEvent);
            if (!handled) {

                pageX = getPageX();
                pageY = Dy;

                // Objects get the current page origin and BScale * Scale before hit testing, so
                // their hit areas match the drawing.
                List<PageObject> specialPage = getPageObjects((int) _index);
                for (PageObject btn : specialPage) {
                    btn.updatePageState(pageX, pageY, BScale * Scale);
                }

                // isPageAvailable and daysLeft take the page number counted from 1.
                boolean availablePage = Magazine._mi.isPageAvailable((int) (_index + 1));
                if (availablePage) {
                    for (int i = specialPage.size() - 1; i >= 0; i--) {
                        if (specialPage.get(i).disposed)
                            continue;

                        if (specialPage.get(i).onTouchEvent(motionEvent)) {
                            return true;
                        }
                    }
                }

                // The keyboard is hidden whenever no page object holds focus.
                boolean noFoused = true;
                for (Map.Entry<PageObjectElement, PageObject> entry : _pageObjects.entrySet()) {
                    noFoused = !entry.getValue().focused && noFoused;
                }

                if (noFoused) {
                    hideKeyboard();
                }
                // Any touch that reaches the page code stops HD texture requests until the gesture
                // and its animations end.
                _doPreload = false;


                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    // 6 + (1 << 8) is ACTION_POINTER_UP for pointer index 1; routing it to
                    // touchDown re-anchors the drag on pointer 0 when the second finger lifts, so
                    // panning goes on without a jump.
                    case 6 + (1 <<8):
                        touchDown(motionEvent);

                        break;
                    // Pointer-down for the first and second index (261); the pinch starts
                    // from here.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case 261:
                        touchPointer2Down(motionEvent);

                        break;
                    // The first pointer lifted, so the drag is re-anchored on pointer 1, which is
                    // still down.
                    case MotionEvent.ACTION_POINTER_UP:
                        _mDiffX = motionEvent.getX(1) - Dx;
                        _mDiffY = motionEvent.getY(1) - Dy;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = motionEvent.getX(0);
                        float y = motionEvent.getY(0);
                        // Once more than one pointer is seen, _onePointer stays false until the
                        // next single-pointer down.
                        if (motionEvent.getPointerCount() > 1) {
                            _onePointer = false;
                        }
                        // Pinch: the zoom follows the ratio of finger spacing, and the page is
                        // moved so the point under the pinch midpoint stays there.
                        if (motionEvent.getPointerCount() == 2) {
                            _doMove = false;
                            double distance = Math.sqrt(Math.pow(x - motionEvent.getX(1), 2) + Math.pow(y - motionEvent.getY(1), 2));
                            float scale = (float) (_mBaseScale * (distance / (_mStartDistance)));
                            setScale(scale);

                            float eventX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                            float eventY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;

                            // The offset to the anchor is rescaled from _sScale to Scale, but page
                            // margins do not scale, so the margin part is taken out first and
                            // added back; _mDiffX 1300, index 1, margin 100, _sScale 1 and Scale 2
                            // gives (1300 - 100) * 2 + 100 = 2500.
                            float dx = _mDiffX;
                            dx -= _pageMargin * _index;
                            dx /= _sScale;
                            dx *= Scale;
                            dx += _pageMargin * _index;

                            // The new Dx works out to eventX - dx, which keeps the anchored page
                            // point under the midpoint.
                            float DxDiff = dx;
                            DxDiff -= (eventX - Dx);

                            float dy = _mDiffY;
                            dy /= _sScale;
                            dy *= Scale;
                            dy -= eventY - Dy;

                            setPosition(Dx - DxDiff, Dy - dy);
                            // Zeroed so the release is not taken as a tap.
                            _startTouch = 0;
                        } else if (motionEvent.getPointerCount() == 1) {

                            // diffX and diffY are this event's movement: the anchored position the
                            // finger asks for minus the current one.
                            float diffX = Dx - (x - _mDiffX);
                            diffX = -diffX;
                            float diffY = Dy - (y - _mDiffY);
                            diffY = -diffY;


                            if (_startY == -1) {
                                _startY = motionEvent.getY();
                            }

                            // Ignore small movements until the finger leaves the dead zone
                            if (minDistOutMove || (Math.abs(diffX) > 16 || Math.abs(diffY) > 16)) {
                                // The first move out of the dead zone is animated with moveTo to
                                // avoid a 16-pixel jump; later moves set the position directly and
                                // cancel any move.
                                boolean inForFirsTime = !minDistOutMove;
                                minDistOutMove = true;

                                IsScrolling = true;
                                x = x - _mDiffX;
                                y = y - _mDiffY;

                                // A locked page limits x to the current page. A page wider than
                                // the screen can slide between its two edges, and a narrower one
                                // stays centred; pw 2000 on a 1080 screen at index 0 allows x from
                                // -920 to 0. diffX is then recomputed from the clamped x, so
                                // inertia keeps to the lock.
                                if (Settings.IS_PAGE_LOCKED) {
                                    float pw = PageWidth * Scale;
                                    float minX = pw > ScreenWidth ? ScreenWidth - pw : (ScreenWidth - pw) / 2;
                                    float maxX = pw > ScreenWidth ? 0 : (ScreenWidth - pw) / 2;
                                    float pos = (-_index * (PageWidth * Scale + _pageMargin));
                                    float pxMin = minX + pos;
                                    float pxMax = maxX + pos;

                                    if (x < pxMin) {
                                        x = pxMin;
                                    } else if (x > pxMax) {
                                        x = pxMax;
                                    }


                                    diffX = Dx - x;
                                    diffX = -diffX;
                                }


                                if (inForFirsTime) {
                                    moveTo(x, y);
                                } else {
                                    _doMove = false;
                                    setPosition(x, y);
                                }

                                // A fast move arms the fling and records its direction and speed,
                                // and a slow one disarms it, so only the last moves before release
                                // decide the fling.
                                if (Math.abs(diffX / Scale) > _inertSens || Math.abs(diffY / Scale) > _inertSens) {
                                    _isInert = true;
                                    _inertStart = System.currentTimeMillis();
                                    _isLeftSwipe = diffX > 0;
                                    _isHorisSwipe = Math.abs(diffX) > Math.abs(diffY) * 0.3;
                                    _mScrollSpeedX = diffX;
                                    _mScrollSpeedY = diffY;

                                    boolean scrollerShown = false;
                                    // A single-finger vertical fling that starts in the bottom
                                    // tenth of the screen and leaves it shows the page scroller,
                                    // if no keyboard is up and no move is running.
                                    if (_startScreenY > ScreenHeight * 0.9 && motionEvent.getY() < ScreenHeight * 0.9) {
                                        if (!_doMove && !_isHorisSwipe && _onePointer && !_pageScroller.isVisible && !Game.mKeyboard.isVisible()) {
                                            _pageScroller.show();
                                            scrollerShown = true;
                                        }
                                    }

                                    // A vertical fling that ends inside the bottom tenth hides the
                                    // scroller.
                                    if (!scrollerShown && motionEvent.getY() > ScreenHeight * 0.9) {
                                        if (!_doMove && !_isHorisSwipe && _onePointer) {
                                            if (_pageScroller.isVisible) {
                                                _pageScroller.hide();
                                            }
                                        }
                                    }
                                } else {
                                    _isInert = false;
                                    _mScrollSpeedX = 0;
                                    _mScrollSpeedY = 0;
                                }

                                _startTouch = 0;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        // On release the page with the largest visible part becomes current before
                        // any swipe or snap is decided.
                        setPageIndex();


                        IsScrolling = false;
                        // A swipe turns the page only when pages are unlocked, the last move was a
                        // horizontal fling, and the release left _index unchanged. pageX is the
                        // current page's left edge taken before the release. With a 1000-pixel
                        // screen, hTres is 200, so going back needs pageX >= 200, and going
                        // forward needs the right edge at least 200 pixels in from the screen's
                        // right.
                        if (!Settings.IS_PAGE_LOCKED && _isInert && _isHorisSwipe && _downIndex == _index) {

                            float width = getPageWidth();
                            float lowTreshold = 0.2f;
                            float maxX = ScreenWidth - getPageWidth();
                            float hTres = ScreenWidth * lowTreshold;
                            if (_isLeftSwipe && _index > 0 && pageX >= hTres) {
                                _isInert = false;
                                _mScrollSpeedX = 0;
                                _mScrollSpeedY = 0;

                                _toChagePage = true;
                                // The target is the previous page's offset, right-aligned when the
                                // page is wider than the screen and centred when it is narrower.
                                moveTo(-(_index - 1) * (width + _pageMargin) + (ScreenWidth < width ? ScreenWidth - width : 0) + (maxX > 0 ? maxX / 2 : 0), Dy);
                            } else if (!_isLeftSwipe && _index < _pagesCount - 1 && pageX + width - ScreenWidth + hTres <= 0) {
                                _isInert = false;
                                _mScrollSpeedX = 0;
                                _mScrollSpeedY = 0;

                                _toChagePage = true;
                                moveTo(-(_index + 1) * (width + _pageMargin) + (maxX > 0 ? maxX / 2 : 0), Dy);
                            }
                        } else {
                            // Without a page turn the page snaps back so no blank area shows at
                            // its sides.
                            pageToCenter(false);
                        }

                        // HD requests resume at once only if nothing animates; otherwise step
                        // turns them back on when the move or fling ends.
                        if (!_doMove && !_isInert) {
                            _doPreload = true;
                        }

                        // A tap with the keyboard hidden shows the scroller, or hides it. On
                        // hiding, a locked page either opens a dialog when daysLeft is -1 or
                        // otherwise records the magazine info on the UI thread.
                        if (!_isInert && _startTouch > 500 && Game.mKeyboard != null && !Game.mKeyboard.isVisible()) {
                            if (!_pageScroller.isVisible() && noFoused && _onePointer) {
                                _pageScroller.show();
                            } else {
                                _pageScroller.hide();

                                if (!availablePage) {
                                    if (Magazine._mi.daysLeft((int) (_index + 1)) == -1) {
                                        Game.latestMagazineInfo = Magazine._mi;
                                        Game.Instance.showOldDialog(115, Game.r.getString(R.string.info),
                                                Game.r.getString(R.string.how_page_locked_archive));
                                    } else {
                                        Game.Instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Game.latestMagazineInfo = Magazine._mi;
                                            }
                                        });
                                    }
                                }

                            }
                        }


                        // Per-gesture values are reset for the next touch.
                        _startY = -1;
                        _startTouch = 0;
                        break;
                }

                doDraw = true;
                return true;
            }

            return handled;
        }
    }

    private float _startScreenY;

    /**
     * Records the finger spacing and scale that the pinch is measured from. The anchor is taken
     * after setPosition, so it is relative to the clamped position.
     */
    public void touchPointer2Down(MotionEvent motionEvent) {
        _mStartDistance = Math.sqrt(Math.pow(motionEvent.getX(0) - motionEvent.getX(1), 2) + Math.pow(motionEvent.getY(0) - motionEvent.getY(1), 2));
        _mBaseScale = Scale;

        float eventX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
        float eventY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;

        setPosition(Dx, Dy);
        _mDiffX = eventX - Dx;
        _mDiffY = eventY - Dy;
        _sScale = Scale;
    }

    /**
     * Starts a gesture. It resets the dead zone and any move, stops a fling by zeroing its speeds,
     * records the index and time, and anchors the finger offset; _onePointer is set only when a
     * single pointer is down.
     */
    public void touchDown(MotionEvent motionEvent) {
        float x;
        float y;
        minDistOutMove = false;
        _doMove = false;
        _downIndex = _index;

        _mScrollSpeedX = 0;
        _mScrollSpeedY = 0;
        x = motionEvent.getX();
        y = motionEvent.getY();
        _mDiffX = x - Dx;
        _mDiffY = y - Dy;

        _startTouch = System.currentTimeMillis();
        _startScreenY = motionEvent.getY();

        if (motionEvent.getPointerCount() == 1) {
            _onePointer = true;
        }
    }

    /**
     * Makes the next drawPage rebuild one SD texture and request an HD texture even if the view
     * did not change.
     */
    public void reloadTexture() {
        _doReloadHD = true;
        _doReloadSD = true;
        _doPreload = true;
        doDraw = true;
    }

    /**
     * Reads the pending entries in _pagesToGen; drawPage clears them once they are swapped into
     * _pages, so this is true only between a finished preload and its swap, and only with no
     * reload pending.
     */
    public boolean textureDone() {
        boolean v1 = !_doReloadHD && _pagesToGen[(int) _index].HDTex != null && _pagesToGen[(int) _index].HDTex.isPreloaded;
        boolean v2 = !_doReloadSD && _pagesToGen[(int) _index].SDTex != null && _pagesToGen[(int) _index].SDTex.isPreloaded;

        return v1 || v2;
    }

    /**
     * Left edge of the current page on screen.
     */
    public float getPageX() {
        float offset = getOffset();
        return Dx + offset;
    }

    /**
     * Snaps the current page so no blank space shows beside it. If its left edge is inside the
     * screen it aligns left or centres; if its right edge is inside it aligns right or centres. A
     * page that covers the screen width is left alone. With page 1200 and screen 1080 at index 0,
     * Dx 50 gives 0 and Dx -200 gives -120.
     */
    private void pageToCenter(boolean instant) {
        _doMove = false;
        float offset = getOffset();
        float pageX = Dx + offset;
        float width = getPageWidth();
        float maxX = ScreenWidth - width;

        float posx;
        if (pageX > 0) {
            posx = -offset + (maxX > 0 ? maxX / 2 : 0);
            if (instant) {
                setPosition(posx, Dy);
            } else {
                moveTo(posx, Dy);
            }
            moveTo(posx, Dy);
        } else if (pageX + width - ScreenWidth < 0) {
            posx = -offset + (ScreenWidth < width ? ScreenWidth - width : 0) + (maxX > 0 ? maxX / 2 : 0);
            if (instant) {
                setPosition(posx, Dy);
            } else {
                moveTo(posx, Dy);
            }
        }
    }

    public float getPageWidth() {
        return PageWidth * Scale;
    }

    /**
     * Distance from page 0 to the current page; index 2, width 1000 and margin 40 give 2080.
     */
    public float getOffset() {
        float w = getPageWidth();
        float offsetPerPage = w + _pageMargin;
        float offset = _index * offsetPerPage;
        return offset;
    }

    // Picks the page that occupies the largest visible part of the screen
    private void setPageIndex() {

        boolean entered = false;

        float width = getPageWidth();
        int indx = 0;
        int indmax = 0;
        float index_max = 0;
        for (int i = 0; i < _pagesCount; i++) {
            float maxX = ScreenWidth;
            float margin = ScreenWidth - _pageMargin;
            float offset_prev = -(i + 1) * (PageWidth * Scale + _pageMargin);
            if (Dx >= offset_prev && Dx < maxX - (margin * i)) {
                float offset = i * (PageWidth * Scale + _pageMargin);
                float x = Dx + offset;
                float outer_width = 0;
                // A page starting on screen counts ScreenWidth - x; one starting left of it counts
                // its right edge, capped at the screen width.
                if (x > 0) {
                    outer_width = ScreenWidth - x;
                } else {
                    outer_width = x + width;
                    outer_width = outer_width - ScreenWidth < 0 ? outer_width : ScreenWidth;
                }

                // The widest visible part wins, and a tie keeps the earlier page.
                if (index_max < outer_width) {
                    index_max = outer_width;
                    indmax = i;
                    indx = indmax;
                    entered = true;
                } else {
                    indx = i;
                }
            }
        }

        // If no page had a positive visible width, the last page that passed the range test is
        // used, or 0 if none did.
        if (entered) {
            indx = indmax;
        }


        // Clamped to a valid page, since the loop can leave 0 with an empty magazine.
        indx = indx < 0 ? 0 : indx;
        indx = indx >= _pagesCount ? _pagesCount - 1 : indx;
        float old_index = _index;
        _index = indx;
        // Objects and textures beyond two pages are released, the cache is rebuilt around the new
        // index, and the index is saved.
        cleanFarPages();
        savePageIndex();
        // On a page change the unlock dialog is updated, objects on the old page lose focus, the
        // keyboard is hidden, the old page's textures drop their preload data, and the scroller
        // moves.
        if (old_index != _index) {
            checkUnlockDialog();
            int oldIndex = (int) old_index;
            List<PageObject> objects = getPageObjects(oldIndex);
            for (PageObject obj : objects) {
                obj.focused = false;
                obj.lostFocus();
            }
            hideKeyboard();

            PuzzlePageTexture texSD = _pages[oldIndex].SDTex;
            if (texSD != null) {
                texSD.releasePreload();
            }
            PuzzlePageTexture texHD = _pages[oldIndex].HDTex;
            if (texHD != null) {
                texHD.releasePreload();
            }
            _pageScroller.setPage((int) _index, _pagesCount);
        }
    }

    private void checkUnlockDialog() {
        // Shows the unlock dialog when the current page is not available and hides it otherwise.
        boolean available = Magazine._mi.isPageAvailable((int) (_index + 1));
        if (!available) {
            UnlockDialog.show();
        } else {
            UnlockDialog.hide();
        }
    }

    /**
     * Jumps to a page; a jump of more than one page is placed at once, so 3 to 7 is instant while
     * 3 to 4 is animated.
     */
    public void setPageIndex(int pageIndex) {
        float oldIndex = _index;
        boolean instance = Math.abs(oldIndex - pageIndex) > 1;
        _index = pageIndex;
        cleanFarPages();
        pageToCenter(instance);
        savePageIndex();
        checkUnlockDialog();
    }

    /**
     * Per frame, in order: fling inertia, handling a screen size change, the move animation,
     * stepping page objects and wait animations, then the periodic save.
     */
    @Override
    public void step(float timePassed) {

        // The fling goes on while no finger is scrolling, a speed is above 0.2, and the first step
        // came within 200 ms of the last fast move. Speed decays by 0.94 each step, so 30 falls
        // below 0.2 after about 81 steps. It drops by a further 0.4 each step while a blank area
        // shows beside the page.
        if (!IsScrolling && (Math.abs(_mScrollSpeedX) > 0.2f || Math.abs(_mScrollSpeedY) > 0.2f) && (_inertStart == 0 || (System.currentTimeMillis() - _inertStart < 200))) {
            _inertStart = 0;
            _doPreload = false;
            _mScrollSpeedX *= 0.94f;
            _mScrollSpeedY *= 0.94f;
            float dx = Dx + _mScrollSpeedX;
            float dy = Dy + _mScrollSpeedY;
            setPosition(dx, dy);
            float offset = getOffset();
            float pageX = Dx + offset;
            float width = getPageWidth();

            if (pageX > 0) {
                _mScrollSpeedX *= 0.4f;
                _mScrollSpeedY *= 0.4f;
            } else if (pageX + width - ScreenWidth < 0) {
                _mScrollSpeedX *= 0.4f;
                _mScrollSpeedY *= 0.4f;
            }
            doDraw = true;
        } else if (!IsScrolling && _isInert) {
            _isInert = false;
            _doPreload = true;
            pageToCenter(false);
            doDraw = true;
        }

        int nx = AngleSurfaceView.roWidth;
        int ny = AngleSurfaceView.roHeight;
        // Runs on the first measurement and on every size change.
        if ((ScreenWidth == 0 || ScreenWidth != nx || ScreenHeight != ny) && nx != 0 && ny != 0) {
            boolean changedSize = ScreenWidth != 0;
            ScreenWidth = nx;
            ScreenHeight = ny;
            // Portrait 1080x1920 gives BScale min(0.9375, 0.745) = 0.745, PageWidth 1080, margin
            // 10 and Scale 1. Landscape 1920x1080 gives BScale 0.527, PageWidth about 765, margin
            // about 578 and Scale about 2.51.
            BScale = Math.min(ScreenHeight / 2048f, ScreenWidth / 1450f);
            PageWidth = 1450 * BScale;
            _pageHeight = 2048 * BScale;
            _pageMargin = Math.max((ScreenWidth - PageWidth) / 2, 10);


            _sow = (int) (PageWidth * _sdscale);
            _soh = (int) (_pageHeight * _sdscale);

            if (ScreenHeight < ScreenWidth) {
                Scale = ScreenWidth / PageWidth;
            } else {
                Scale = 1;
            }
            // Textures made for the old size are released, but not on the first measurement, when
            // none exist yet.
            if (changedSize) {
                removeTex();
            }
            _pageScroller.relayout();
            Game.mKeyboard.relayout();
            pageToCenter(true);
            checkUnlockDialog();
            doDraw = true;
        }

        int oldIndex = (int) _index;
        if (_doMove) {

            // Each step moves toward the target by the milliseconds passed since moveTo, capped at
            // the target, so the move speeds up: a step 50 ms in moves 50 px, one 200 ms in moves
            // 200 px.
            float diffMove = (float) ((System.currentTimeMillis() - _moveStart));
            if (_goToX - Dx >= 0) {
                float dxdiff = Dx + diffMove;
                if (dxdiff > _goToX) {
                    Dx = _goToX;
                } else {
                    Dx += diffMove;
                }
            }

            if (_goToX - Dx < 0) {
                float dxdiff = Dx - diffMove;
                if (dxdiff < _goToX) {
                    Dx = _goToX;
                } else {
                    Dx -= diffMove;
                }
            }


            if (_goToY - Dy >= 0) {
                float dxdiff = Dy + diffMove;
                if (dxdiff > _goToY) {
                    Dy = _goToY;
                } else {
                    Dy += diffMove;
                }
            }

            if (_goToY - Dy < 0) {
                float dxdiff = Dy - diffMove;
                if (dxdiff < _goToY) {
                    Dy = _goToY;
                } else {
                    Dy -= diffMove;
                }
            }
            // On arrival a page turn saves any pending cloud changes and recomputes _index; HD
            // requests then resume.
            if (Dx == _goToX && Dy == _goToY) {
                if (_toChagePage) {
                    _toChagePage = false;
                    newPage = true;
                    if (_cloudSaveChanged) {
                        saveMagazine();
                    }
                    setPageIndex();

                }
                _doMove = false;
                _doPreload = true;
            }
            doDraw = true;
        }

        // If the index changed during this step, the old page's objects get one last step.
        if (oldIndex != (int) _index) {
            for (Object obj : getPageObjects(oldIndex).toArray()) {
                ((PageObject) obj).step(timePassed);
            }
        }

        // An array copy is stepped, so the list may change while objects step.
        PageObject[] objs = getPageObjects((int) _index).toArray(new PageObject[0]);
        for (PageObject btn : objs) {
            btn.step(timePassed);
        }



        for (PageInfo p : _pages) {
            WaitAnimation wait = p.Wait;
            if (wait.isVisible) {
                p.Wait.step(timePassed);
                doDraw = true;
            }
        }

        // Every 10 seconds, changed objects on the current page are saved through CloudSaver and
        // the magazine is marked for a full save.
        if (_lastSaveTime < System.currentTimeMillis()) {
            for (PageObject obj : getPageObjects((int) _index)) {
                if (obj.hasChanged()) {
                    CloudSaver.save(Magazine, obj);
                    _cloudSaveChanged = true;
                }
            }

            _lastSaveTime = System.currentTimeMillis() + _saveTimePeriod;
        }
        super.step(timePassed);
    }

    /**
     * Tears the screen down. pause stops preloading, frees textures and saves; then objects are
     * released, the magazine is archived if flagged, and caches, the keyboard, dialog and
     * listeners are cleared before a garbage collection is requested.
     */
    public void release() {
        Game.pageControl.setEnabled(false);
        pause();

        for (Map.Entry<PageObjectElement, PageObject> entry : _pageObjects.entrySet()) {
            entry.getValue().release();
        }

        if (Magazine.shouldArchive) {
            Magazine.archiveMagazine();
        }
        if(Magazine.customArrows) {
            Game.cleanArrowBitmap();
        }

        for(List<PageObject> list : mPagesByIndex.values()) {
            list.clear();
        }
        mPagesByIndex.clear();

        removeObject(Game.mKeyboard);
        Game.mKeyboard = null;

        UnlockDialog.hide();
        mComponentListeners.clear();

        DBUtil.clearBitmapCache();
        Avatar.release();
        System.gc();
    }

    /**
     * Saves every changed object in the map, not just the current page, then saves the magazine
     * once if anything was saved here or earlier.
     */
    public void saveMagazine() {
        for (Map.Entry<PageObjectElement, PageObject> entry : _pageObjects.entrySet()) {
            PageObject po = entry.getValue();
            if(po.hasChanged()) {
                CloudSaver.save(Magazine, po);
                _cloudSaveChanged = true;
            }
        }

        if(_cloudSaveChanged) {
            _cloudSaveChanged = false;
            CloudSaver.saveMagazine(Magazine);
        }
    }

    public void pause() {
        // The preload thread sees this within its 100 ms sleep and returns.
        _stopPreload = true;
        for (Map.Entry<PageObjectElement, PageObject> entry : _pageObjects.entrySet()) {
            entry.getValue().pause();
        }
        removeTex();
        saveMagazine();
    }

    public void resume() {
        // A new thread starts only when preloading is stopped; _preloadThread is set before start,
        // so an older thread still asleep exits when it wakes.
        if (_stopPreload) {
            Thread preloadThread = new Thread(_preloadAction);
            _preloadThread = preloadThread;
            _stopPreload = false;
            preloadThread.start();
        }
    }

    /**
     * Releases drawn and pending textures on every page; setting lsw to 0 makes the next drawPage
     * request an HD texture again.
     */
    private void removeTex() {

        for (PageInfo page : _pages) {
            releaseHDTex(page);
            releaseSDTex(page);
            page.lsw = 0;
        }

        for (PageInfo page : _pagesToGen) {
            releaseHDTex(page);
            releaseSDTex(page);
            page.lsw = 0;
        }
    }

    private float _maxY = 0;

    /**
     * Stores y as a lower bound on the largest Dy allowed and shifts Dy by y; setPosition then
     * lets a tall page be pulled down to leave y pixels above it.
     */
    public void setMaxY(float y) {
        if (_maxY == y)
            return;

        _maxY = y;

        setPosition(Dx, Dy + y);
        doDraw = true;
    }

    @Override
    public void setPosition(float x, float y) {

        // NaN coordinates become 0. Only y is clamped here; horizontal limits come from
        // pageToCenter and the page lock.
        x = Float.isNaN(x) ? 0 : x;
        y = Float.isNaN(y) ? 0 : y;

        float sh = _pageHeight * Scale;

        // A page taller than the screen can rise until its bottom meets the screen bottom, or the
        // keyboard top when the keyboard shows; a shorter page is centred. For example, page
        // height 3000, screen 1920 and keyboard 600 give a lowest Dy of -1680.
        float minYPageCentr = sh > ScreenHeight ? ScreenHeight - sh : (ScreenHeight - sh) / 2;
        float maxYPageCentr = sh > ScreenHeight - _maxY ? _maxY : (ScreenHeight - sh) / 2;
        maxYPageCentr = _maxY > maxYPageCentr ? _maxY : maxYPageCentr;
        float kHeight = 0;

        if (Game.mKeyboard != null && Game.mKeyboard.isVisible()) {
            kHeight = Game.mKeyboard.getVisibleHeight();
            minYPageCentr = sh > ScreenHeight - kHeight ? ScreenHeight - kHeight - sh : (ScreenHeight - kHeight - sh) / 2;
        }

        if (y < minYPageCentr) {
            y = minYPageCentr;
        } else if (y > maxYPageCentr) {
            y = maxYPageCentr;
        }


        // A redraw is requested only when the position really changed.
        if (Dx != x || Dy != y) {
            redraw();
        }

        Dx = x;
        Dy = y;

    }


    public void setScale(float scale) {
        // NaN becomes 1 and Infinity becomes 6, for example from a pinch whose start spacing was
        // 0.
        if (Float.isNaN(scale) || scale < 1) {
            scale = 1;
        } else if (scale > 6) {
            scale = 6;
        }

        Scale = scale;
        doDraw = true;
    }

    /**
     * Zooms about the screen centre. bendX and bendY are the page fraction under the centre; Dx
     * shifts by the growth of earlier pages plus the width growth times that fraction. At index 0,
     * width 1000 to 2000 with the centre at 0.5 moves Dx left by 500, and pageToCenter then fixes
     * the edges.
     */
    public void scaleManual(float scale) {
        synchronized (sync) {
            _doMove = false;
            float pageX = getPageX();
            float pageY = Dy;
            float width = getPageWidth();
            float height = _pageHeight * Scale;
            setScale(scale);
            float screenCenterX = ScreenWidth / 2;
            float screenCenterY = ScreenHeight / 2;
            float bendX = (screenCenterX - pageX) / width;
            float bendY = (screenCenterY - pageY) / height;
            float pageDiffX = _index * getPageWidth() - _index * width;
            float pageWidthDiff = getPageWidth() - width;
            float pageHeightDiff = _pageHeight * Scale - height;
            float dxScaled = Dx - pageDiffX - pageWidthDiff * bendX;
            float dyScaled = Dy - pageHeightDiff * bendY;
            setPosition(dxScaled, dyScaled);
            pageToCenter(true);
            _startTouch = 0;
        }
    }

    /**
     * Does nothing if already at the target. Otherwise it starts a move that step advances, with
     * HD requests paused until arrival.
     */
    public void moveTo(float x, float y) {

        if (x == Dx && y == Dy)
            return;

        _goToX = x;
        _goToY = y;
        _moveStart = System.currentTimeMillis();
        _doMove = true;
        _doPreload = false;
        doDraw = true;
    }

    /**
     * Returns one object per element, creating it and running scoreCheck on first use.
     */
    public PageObject getPageObject(PageObjectElement pe) {
        synchronized (mPagesSync) {
            PageObject btn = null;
            if (!_pageObjects.containsKey(pe)) {
                btn = PageObject.Create(_view, Context, this, pe);
                btn.scoreCheck();
                _pageObjects.put(pe, btn);
            } else {
                btn = _pageObjects.get(pe);
            }
            return btn;
        }
    }

    /**
     * Never creates an object; returns null for an element with none.
     */
    public PageObject getPageObjectNoCreate(PageObjectElement pe) {
        if (!_pageObjects.containsKey(pe))
            return null;

        return _pageObjects.get(pe);
    }

    /**
     * Deletes the GL texture, drops the preloaded data and clears the slot; the HD variant below
     * does the same.
     */
    private void releaseSDTex(PageInfo page) {
        if (page.SDTex != null) {
            _view.getTextureEngine().deleteTexture(page.SDTex);
            page.SDTex.releasePreload();
            page.SDTex = null;
        }
    }

    private void releaseHDTex(PageInfo page) {
        if (page.HDTex != null) {
            _view.getTextureEngine().deleteTexture(page.HDTex);
            page.HDTex.releasePreload();
            page.HDTex = null;
        }
    }

    /**
     * Gives focus to btn alone; every other object gets lostFocus on each call, even if it had no
     * focus.
     */
    public void focus(PageObject btn) {
        for (Map.Entry<PageObjectElement, PageObject> pageObject : _pageObjects.entrySet()) {
            PageObject po = pageObject.getValue();
            if (btn == po) {
                po.focused = true;
            } else {
                po.focused = false;
                po.lostFocus();
            }
        }
    }

    public void showKeyboardTooltip(String text) {
        if (Game.mKeyboard != null)
            Game.mKeyboard.setTooltipText(text);
    }

    public void showKeyboard(KeyboardView.KeyboardType type, PageObject obj) {
        // Shows the keyboard only when it is hidden or a different type is needed, and hides the
        // page scroller so the two do not overlap.
        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != type)) {
            Game.mKeyboard.show(true, type, obj);
            _pageScroller.hide();
        }
    }

    public void hideKeyboard() {
        if (Game.mKeyboard != null)
            Game.mKeyboard.hide();
        // Re-clamps Dy, since the hidden keyboard no longer limits how high the page may go.
        setPosition(Dx, Dy);
    }

    /**
     * Sends the key to every focused object. _hintObject is cleared first so a stale target is
     * never used.
     */
    public void keyEnter(int metaState, int keyCode) {
        for (Map.Entry<PageObjectElement, PageObject> entry : _pageObjects.entrySet()) {
            final PageObject po = entry.getValue();
            if (po.focused) {
                _hintObject = null;
                // Key 7 asks for a hint; 8 asks to confirm a reset, and resetPuzzle later acts
                // on _hintObject.
                if (keyCode == 7) {
                    useHint(po);
                } else if (keyCode == 8) {
                    _hintObject = po;
                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Game.Instance.showOldDialog(107, Game.r.getString(R.string.info),
                                    Game.r.getString(R.string.reset_warning), null);
                        }
                    });
                } else {
                    po.keyPress(null, null, metaState, keyCode);
                }
            }
        }
        redraw();
    }

    PageObject _hintObject = null;

    /**
     * Does nothing in online mode. With no hints left it opens the buy dialog; otherwise it
     * remembers po for applyHint and shows a preview when helpPreviewText is not null.
     */
    public void useHint(PageObject po) {
        if (Game.isOnlineMode())
            return;

        int hintsCount = Game.getHintsCount();
        if (hintsCount <= 0) {
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.Instance.showOldDialog(106, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.help_buy), null);
                }
            });

        } else {

            final String help_text = po.helpPreviewText();
            _hintObject = po;
            if (help_text != null) {
                Game.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (help_text.trim().length() > 0) {
                            Game.Instance.showOldDialog(105, Game.r.getString(R.string.info),
                                    String.format(Game.r.getString(R.string.help_preview), help_text), null);

                        } else {
                            Game.Instance.showOldDialog(105, Game.r.getString(R.string.info),
                                    Game.r.getString(R.string.help_preview_empty), null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Re-clamps the page to the new keyboard height and passes it to focused objects on the
     * current page.
     */
    public void keyboardSizeChanged(int kHeight) {
        setPosition(Dx, Dy);

        List<PageObject> objects = getPageObjects((int) _index);
        for (PageObject po : objects)
            if (po.focused)
                po.keyboardSizeChanged(kHeight);
    }

    /**
     * Empties the page's list so initPagesCache rebuilds it, but only if the page is within one of
     * the current index.
     */
    public void rebuildPageIndex(int pageIndex) {

        if(mPagesByIndex.containsKey(pageIndex)) {
            mPagesByIndex.get(pageIndex).clear();
        }
        initPagesCache();
    }

    /**
     * Fills the cache for the current page and its two neighbours, creating objects as needed.
     * Pages with no object elements get no entry, so getPageObjects returns empty_list for them.
     */
    private void initPagesCache() {
        int indexStart = (int) (_index - 1);
        if (indexStart < 0) indexStart = 0;
        int indexEnd = (int) (_index + 1);
        if (indexEnd >= _pages.length) indexEnd = _pages.length - 1;

        for(int i = indexStart; i <= indexEnd; i++) {
            if(!mPagesByIndex.containsKey(i) || mPagesByIndex.get(i).size() == 0) {
                List<PageObject> list = Collections.synchronizedList(new ArrayList<PageObject>());
                Page page = Magazine.pages.get(i);
                synchronized(mElementsSync) {
                    for (PageElement pe : page.elements) {
                        if(pe instanceof PageObjectElement) {
                            PageObject po = getPageObject((PageObjectElement) pe);
                            po.setScreenPageNumber(i);
                            list.add(po);
                        }
                    }
                }
                if(list.size() > 0) {
                    mPagesByIndex.put(i, list);
                }
            }
        }
    }

    /**
     * Pages more than two away from the index lose their objects (released and removed from both
     * maps) and their textures; with 10 pages at index 0, pages 0 to 2 are kept. Every tenth call
     * also requests a garbage collection.
     */
    private void cleanFarPages() {
        int indexStart = (int) (_index - 2);
        if (indexStart < 0) indexStart = 0;
        int indexEnd = (int) (_index + 2);
        if (indexEnd >= _pages.length) indexEnd = _pages.length - 1;

        for (int i = 0; i < _pages.length; i++) {
            if (i < indexStart || i > indexEnd) {
                List<PageObject> pageObjects = getPageObjects(i);
                for (PageObject po : pageObjects) {
                    po.release();
                }
                if(mPagesByIndex.containsKey(i)) {
                    mPagesByIndex.remove(i);
                }
                for (PageElement p : Magazine.pages.get(i).elements) {
                    if (_pageObjects.containsKey(p)) {
                        _pageObjects.remove(p);
                    }
                }
                releaseHDTex(_pages[i]);
                releaseSDTex(_pages[i]);
                _pages[i].lsw = 0;
            }
        }
        initPagesCache();
        clean_count++;
        if(clean_count >= 10) {
            System.gc();
            clean_count = 0;
        }
    }

    private int clean_count;

    /**
     * Reloads only objects held in the cache, which are not disposed and report no modification,
     * then forces new textures.
     */
    public void reload() {
        for (int i = 0; i < _pages.length; i++) {
            List<PageObject> pageObjects = new ArrayList<>(getPageObjects(i));
            for (PageObject po : pageObjects) {
                if (!po.disposed && !po.hasModified()) {
                    po.Load();
                }
            }
            pageObjects.clear();
        }
        reloadTexture();
    }

    /**
     * Page number to objects, kept only for pages near the index; empty_list is shared and
     * returned for all other pages.
     */
    ConcurrentHashMap<Integer, List<PageObject>> mPagesByIndex = new ConcurrentHashMap<>();
    List<PageObject> empty_list = Collections.synchronizedList(new ArrayList<PageObject>());
    /**
     * Reads this magazine's saved index, defaulting to 0 and clamped to the last page, then builds
     * the object cache around it.
     */
    private void loadPageIndex() {
        SharedPreferences sp = Context.getSharedPreferences(Context.getPackageName() + "_page_index", Context.MODE_PRIVATE);
        _index = Float.parseFloat(sp.getString(Magazine.id, "0"));
        _index = _index >= _pages.length ? _pages.length - 1 : _index;
        cleanFarPages();
    }

    /**
     * Stored as a float string under the magazine id; commit writes synchronously.
     */
    private void savePageIndex() {
        SharedPreferences sp = Context.getSharedPreferences(Context.getPackageName() + "_page_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Magazine.id, Float.toString(_index));
        editor.commit();
    }

    private  List<PageObject> getPageObjects(int index) {
        if(mPagesByIndex.containsKey(index)) {
            return mPagesByIndex.get(index);
        }
        return empty_list;
    }

    /**
     * Looks only on the current page, and creates the object if needed.
     */
    public PageObject getPageObjectById(String elementKey) {
        PageElement pe = getElementById(elementKey, (int) _index);
        PageObject po = null;
        if (pe != null) {
            po = getPageObject((PageObjectElement) pe);
        }
        return po;
    }

    /**
     * Returns the first element on the page whose id matches, ignoring case, or null.
     */
    public PageElement getElementById(String elementKey, int pageIndex) {
        List<PageElement> elements = Magazine.pages.get(pageIndex).elements;
        for (PageElement e : elements) {
            if (elementKey.equalsIgnoreCase(e.id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Same match across all pages, first page first.
     */
    public PageElement getElementById(String elementKey) {
        for (Page page : Magazine.pages) {
            for (PageElement e : page.elements) {
                if (elementKey.equalsIgnoreCase(e.id)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Uses only objects that already exist, so answers on pages whose objects were never built or
     * were released are left out.
     */
    public ArrayList<Answer> getAnswersByGroup(String groupId) {
        ArrayList<Answer> list = new ArrayList<>();
        for (Page page : Magazine.pages) {
            for (PageElement e : page.elements) {
                if (e instanceof PageObjectAnswerElement) {
                    Answer po = (Answer) _pageObjects.get(e);
                    if (po != null && groupId.equalsIgnoreCase(po.mSett.group_id)) {
                        list.add(po);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Each scoring element that is not an advertisement must be solved: its loaded object isDone,
     * its saved done flag is "1", or its saved score is above 0. A magazine with no such elements
     * counts as solved.
     */
    public boolean checkAllPuzzlesSolved() {
        for (Page page : Magazine.pages) {
            for (PageElement e : page.elements) {
                if (e instanceof PageObjectElement) {
                    PageObjectElement poe = (PageObjectElement) e;

                    if (poe.isScoreCount && !(poe instanceof PageObjectAdvertiseElement)) {
                        PageObject po = getPageObjectNoCreate(poe);
                        boolean zeroScoredCount = ((po != null && po.isDone()) || "1".equals(Magazine.pref.getString(e.id + "_isDone", "0")) || Magazine.pref.getInt(e.id + "_score", 0) > 0);
                        if (!zeroScoredCount) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counts scoring elements that are not advertisements; answers sharing a group_id count once,
     * while answers without a group each count.
     */
    public int countPuzzles() {
        int puzzlesCount = 0;
        Hashtable groups = new Hashtable();
        for (Page page : Magazine.pages) {
            for (PageElement e : page.elements) {
                if (e instanceof PageObjectElement) {
                    PageObjectElement poe = (PageObjectElement) e;
                    if (poe.isScoreCount) {
                        // Answers sharing a group are counted once
                        if (e instanceof PageObjectAnswerElement) {
                            PageObjectAnswerElement paoe = (PageObjectAnswerElement) e;
                            if (paoe.group_id == null || !groups.containsKey(paoe.group_id)) {
                                if (paoe.group_id != null) {
                                    groups.put(paoe.group_id, paoe.group_id);
                                }
                            } else {
                                continue;
                            }
                        }

                        if (!(poe instanceof PageObjectAdvertiseElement)) {
                            puzzlesCount++;
                        }
                    }
                }
            }
        }
        groups.clear();
        return puzzlesCount;
    }


    /**
     * Does nothing in online mode and opens the purchase flow when no hints are left. Otherwise it
     * applies a hint to the object chosen by useHint and, on success, marks it changed. The stored
     * count is lowered only when the zhint preference already exists.
     */
    public void applyHint() {
        if (Game.isOnlineMode())
            return;

        int count = Game.getHintsCount();
        if (count <= 0) {
            Game.iap.buy30Hints();
            return;
        }

        if (_hintObject != null) {
            if (_hintObject.applyHint()) {
                _hintObject.changed();
                if (Game.pref.getString("zhint", null) != null) {
                    SharedPreferences.Editor editor = Game.pref.edit();
                    editor.putString("zhint", DBUtil.encrypt((count - 1) + "," + ((int) (Math.random() * 100))));
                    editor.apply();
                    Game.mKeyboard.redraw();
                    Game.incrementEvent(Game.r.getString(R.string.event_consume_hints),1);
                }
            }
        }
    }

    /**
     * Acts on the object stored when key 8 opened the reset dialog.
     */
    public void resetPuzzle() {
        if (_hintObject != null) {
            _hintObject.resetPuzzle();
        }
    }

    public void close() {
        _parent.closeMag();
    }

    ArrayList<ActiveComponentListener> mComponentListeners = new ArrayList<ActiveComponentListener>();

    /**
     * A listener already present is not added twice.
     */
    public void addActiveComponentListener(ActiveComponentListener listener) {
        if (mComponentListeners.contains(listener) == false) {
            mComponentListeners.add(listener);
        }
    }

    public void remopveActiveComponentListener(ActiveComponentListener listener) {
        if (mComponentListeners.contains(listener) == true) {
            mComponentListeners.remove(listener);
        }
    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void checkboxAction(Checkbox cb) {
        for (int i = 0; i < mComponentListeners.size(); ++i) {
            mComponentListeners.get(i).checkboxPressed(cb);
        }
    }

    public void buttonAction(Button btn) {
        for (int i = 0; i < mComponentListeners.size(); ++i) {
            mComponentListeners.get(i).buttonPressed(btn);
        }
    }

    /**
     * Lists only cached objects of the current page.
     */
    public List<Checkbox> enumerateCheckboxes() {
        List<Checkbox> checkboxes = new ArrayList<Checkbox>();
        List<PageObject> objects = getPageObjects((int) _index);
        for (PageObject obj : objects) {
            if (obj instanceof Checkbox) {
                checkboxes.add((Checkbox) obj);
            }
        }
        return checkboxes;
    }

    public List<Button> enumerateButtons() {
        List<Button> buttons = new ArrayList<Button>();
        List<PageObject> objects = getPageObjects((int) _index);
        for (PageObject obj : objects) {
            if (obj instanceof Button) {
                buttons.add((Button) obj);
            }
        }
        return buttons;
    }

    /**
     * Held by initPagesCache while it walks page elements and creates their objects.
     */
    public final Object mElementsSync = new Object();
}
