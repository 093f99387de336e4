/*
 * Animates a 3x3 grid of coloured tiles that shrink vertically and regrow. Each matrix value is a
 * tile's height fraction, and tiles at exactly 0 or 1 rest. playRandomTile starts a tile moving by
 * setting it to 0.9. While the object is visible and started, step moves each moving tile by its
 * speed. A shrinking tile that bottoms out reverses, regrows and takes a new random colour. A
 * regrown tile reverses and starts another random tile, and draw centres each tile vertically in
 * its cell.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Color;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

public class ChampRegisterAnimation extends ScreenObject {
    private static final int TILE = 3;
    private float[][] matrix;
    private float[][] speed;
    private int[][] colors;
    long _lastTick;

    /**
     * Palette that each tile's colour is drawn from at random.
     */
    int[] flat_colors = new int[]{-15024996, -15294331, -13710223, -14176672, -14176672, -14057287, -6596170,
                                    -7453523, -13350562, -13877680, -932849, -812014, -1671646, -2927616,
                                    -1618884, -4179669, -1249039, -4340793, -6969946, -8418163, -1};

    protected int[] _paint = new int[]{0x2b0, 0x17, 0x10, -0x10};
    /**
     * Minimum milliseconds between animation ticks.
     */
    int _speed = 1;
    boolean animate = false;

    public ChampRegisterAnimation(){
        super();
        matrix = new float[TILE][TILE];
        speed = new float[TILE][TILE];
        colors = new int[TILE][TILE];
        setVisible(false);
        for(int j = 0; j < TILE; ++j)
            for (int i = 0; i < TILE; ++i) {
                // Every tile starts at full height, at rest, with a shrink speed of 0.1 per tick.
                speed[i][j] = -0.1f;
                matrix[i][j] = 1.0f;
                colors[i][j] = flat_colors[(int) (Math.random() * flat_colors.length)];
            }
        playRandomTile();
    }

    @Override
    public void draw(GL10 gl) {
        // Cleared on each draw and set by step after a tick.
        doDraw = false;
        if(!isVisible())
            return;
        G.bindTexture(Game.mGameTexture, gl, GLES20.GL_LINEAR);
        // Switches to premultiplied-alpha blending for the tiles and restores standard alpha
        // blending afterwards.
        gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        float boxWidth = width/TILE;
        float boxHeight = height/TILE;

        for(int j = 0; j < TILE; ++j)
            for(int i = 0; i < TILE; ++i) {
                gl.glColor4f((float)Color.red(colors[i][j]) / 255, (float)Color.green(colors[i][j])/ 255,
                        (float)Color.blue(colors[i][j]) / 255, 1f);
                // Scales the tile by its fraction and offsets it to stay centred. A 30-high cell
                // at 0.5 gives a 15-high tile starting 7.5 below the cell top.
                float height = boxHeight * matrix[i][j];
                G.draw(gl, _paint, i * boxWidth + x, j * boxHeight + boxHeight / 2 + y - height/2,
                        boxWidth, height);
            }
        gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    public boolean isPlay(){
        return animate;
    }

    public void stop() {
        animate = false;
    }

    public void start(){
        animate = true;
    }

    @Override
    public void step(float sec) {
        if(isVisible() && animate && System.currentTimeMillis() - _lastTick > _speed) {
            for(int j = 0; j < TILE; ++j)
                for (int i = 0; i < TILE; ++i) {
                    // Resting tiles are skipped. Only playRandomTile can set them moving.
                    if(matrix[i][j] == 0f || matrix[i][j] == 1.0f)
                        continue;

                    matrix[i][j] += speed[i][j];
                    if(speed[i][j] > 0 && matrix[i][j] >= 1.0f) {
                        matrix[i][j] = 1.0f;
                        speed[i][j] = -speed[i][j];
                        // A finished regrowth hands the animation to another random tile.
                        playRandomTile();
                    }
                    else if(speed[i][j] < 0 && matrix[i][j] <= 0) {
                        speed[i][j] = -speed[i][j];
                        // Bottoming out restarts growth at height 0.1, the speed's magnitude, so
                        // the tile never rests at 0.
                        matrix[i][j] = speed[i][j];
                        colors[i][j] = flat_colors[(int) (Math.random() * flat_colors.length)];
                    }
                }

            _lastTick = System.currentTimeMillis();
            doDraw = true;
        }

        super.step(sec);
    }

    private void playRandomTile() {
        int i = (int) (Math.random() * TILE);
        int j = (int) (Math.random() * TILE);
        matrix[i][j] = speed[i][j] + 1.0f;
    }
}
