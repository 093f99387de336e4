/*
 * Holds a letter grid with its word list and the lines a player has traced across it, kept in a
 * synchronized list that the methods here scan through array snapshots. Lines come from saved
 * strings (readSolved, readSolvedFillword, readSolvedWordChar) or from input (createSolver plus
 * SolvedLine.addPoint, addSolved). Each line reads its letters from mGrid in update(), and that
 * string is matched against the prepared words. updateSolvedWords must run after lines change
 * before isWordComplete reflects them.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FillWordGrid {

    String mID;
    String mName;
    char[][] mGrid;
    char[][] mGridMask;
    int mCols, mRows;
    ArrayList<String> mWords;
    ArrayList<String> mWordsPrepared;
    List<SolvedLine> mSolved =  Collections.synchronizedList(new ArrayList<SolvedLine>());
    ConcurrentHashMap<String, Boolean> mSolvedWords = new ConcurrentHashMap<>();

    public FillWordGrid(String id, String name, char[][] grid, char[][] gridMask) {
        mID = id;
        mName = name;
        // The first array index is x and the second is y, so mCols counts the outer arrays; grid
        // must have at least one column.
        mCols = grid.length;
        mRows = grid[0].length;
        mGrid = grid;
        mWords = null;
        mGridMask = gridMask;
    }

    public FillWordGrid(String id, String name, char[][] grid, ArrayList<String> words) {
        mID = id;
        mName = name;
        mCols = grid.length;
        mRows = grid[0].length;
        mGrid = grid;
        mWords = words;
        mWordsPrepared = new ArrayList<>();
        for(int i = 0; i < mWords.size(); ++ i){
            // Spaces, dots, hyphens and º are stripped so words can match letters read cell by
            // cell from the grid.
            mWordsPrepared.add(mWords.get(i).replace(" ", "").replace(".","").replace("-","").replace("º",""));
        }
    }

    public boolean isWordComplete(String word){
        if(word == null){
            return false;
        }
        return mSolvedWords.containsKey(word);
    }

    /**
     * Rebuilds the map from scratch, keeping only lines whose letters exactly equal a prepared
     * word; this match is case-sensitive, unlike SolvedLine.isCorrect.
     */
    public void updateSolvedWords(){
        mSolvedWords.clear();
        for(SolvedLine sl : mSolved.toArray(new SolvedLine[0])){
            if(mWordsPrepared.contains(sl._word) && !mSolvedWords.containsKey(sl._word)){
                mSolvedWords.put(sl._word, true);
            }
        }
    }

    public void readSolved(String solved){
        if(solved == null){
            return;
        }
        // Lines are separated by "~", and each is in the "x,y;x,y;" form written by
        // SolvedLine.toString.
        String[] solvedLines = solved.split("~");
        for(String sl : solvedLines){
            if(sl.trim().length() > 0) {
                SolvedLine solvedLine = new SolvedLine();
                solvedLine.loadData(sl);
                mSolved.add(solvedLine);
            }
        }
    }

    public void readSolvedFillword(String solved){
        if(solved == null){
            return;
        }
        // Each char packs one cell, with x in the high byte and y in the low byte, the form
        // written by toStringFSearch; for example 0x0305 becomes Point(3,5).
        String[] solvedLines = solved.split("\uFFFF");
        for(String sl : solvedLines){
            SolvedLine solvedLine = new SolvedLine();
            for(int i = 0; i < sl.length(); ++i) {
                short punto = (short) sl.charAt(i);
                solvedLine.solved.add(new Point(punto >> 8, punto & 0xFF));
            }
            mSolved.add(solvedLine);
            solvedLine.update();
        }
    }

    public void readSolvedWordChar(String solved){
        if(solved == null){
            return;
        }
        try {
            String[] solvedLines = solved.split("\uFFFF");
            for(String sl : solvedLines) {
                // Each line holds only its two end cells, as written by toStringWSearch, and the
                // cells between them are rebuilt.
                short punto = (short)sl.charAt(0);
                int inicioX = punto >> 8;
                int inicioY = punto & 0xFF;

                punto = (short)sl.charAt(1);
                int finX = punto >> 8;
                int finY = punto & 0xFF;

                // For example, start (2,1) and end (2,4) give longitud 3, difX 0 and difY 1, which
                // yields (2,1), (2,2), (2,3), (2,4). When x differs, the x distance sets the step
                // count for both axes.
                int longitud = inicioX ==  finX ? Math.abs(inicioY - finY) : Math.abs(inicioX - finX);
                int difX = inicioX ==  finX ? 0 : (inicioX < finX ? 1 : -1);
                int difY = inicioY ==  finY ? 0 : (inicioY < finY ? 1 : -1);

                SolvedLine solvedLine = new SolvedLine();
                for(int i = 0; i <= longitud; i++){
                    solvedLine.solved.add(new Point(inicioX, inicioY));
                    inicioX += difX;
                    inicioY += difY;
                }
                mSolved.add(solvedLine);
                solvedLine.update();

            }
        } catch (Exception e) {
            // Any failure is logged, and the lines after the failing one are not read.
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    public boolean addSolved(Point[] line){
        // Rejects the whole line if any of its cells already belongs to a stored line.
        if (intersects(line)) {
            return false;
        }
        SolvedLine sl = new SolvedLine();
        sl.setPoints(line);
        mSolved.add(sl);
        return true;
    }

    public SolvedLine createSolver(int x, int y){
        SolvedLine newline = new SolvedLine();
        newline.addPoint(x, y);
        // The line is stored at once, so later findSolver calls, including those inside addPoint,
        // already see its cells.
        mSolved.add(newline);
        return newline;
    }

    public SolvedLine createEmptySolver(){
        return new SolvedLine();
    }

    public void addSolver(SolvedLine line){
        mSolved.add(line);
    }

    public void removeSolver(SolvedLine line){
        if(mSolved.contains(line)){
            mSolved.remove(line);
        }
    }

    private boolean intersects(Point[] line){
        // Iterating over an array snapshot keeps other threads' changes to the synchronized list
        // from breaking the loop.
        for(SolvedLine sl : mSolved.toArray(new SolvedLine[0])){
            for(Point p : line){
                if(sl.contains(p)){
                    return true;
                }
            }
        }
        return false;
    }

    public SolvedLine findSolver(int x, int y){
        for(SolvedLine line : mSolved.toArray(new SolvedLine[0])){
            if(line.contains(x, y)){
                return line;
            }
        }
        return null;
    }

    /**
     * An ordered run of cells, the letters they spell, and a cached result of the word check.
     */
    public class SolvedLine {
        ArrayList<Point> solved = new ArrayList<Point>();
        String _word;
        private boolean fixed;
        /**
         * Cache for isCorrect: -1 not yet computed, 0 wrong, 1 right.
         */
        int correct = -1;

        public void loadData(String line) {
            if(line.trim().length() == 0){
                return;
            }
            String[] focos = line.split(";");
            for (String foco : focos) {
                String[] coords = foco.split(",");
                solved.add(new Point(Integer.parseInt(coords[0]), Integer.parseInt(coords[1])));
            }
            update();
        }

        public void update(){
            try {
                _word = "";
                for (Point bollo : solved) {
                    _word += mGrid[bollo.x][bollo.y];
                }
                // Any change of cells clears the cached check, so isCorrect recomputes it.
                correct = -1;
            } catch (Exception e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
        }

        /**
         * The line counts as right only if its letters match a prepared word, ignoring case, and
         * no other stored line spells the same word.
         */
        public boolean isCorrect(){
            if(correct == -1) {
                for (String word : mWordsPrepared) {

                    if(!word.equalsIgnoreCase(_word)){
                        continue;
                    }

                    // comprovem que la paraula no l'hem utilitzat abans
                    for(SolvedLine line : mSolved.toArray(new SolvedLine[0])){
                        // comprovem que no sigui la mateixa línia
                        if(!line.equals(this)){
                            if(line._word.equalsIgnoreCase(_word)){
                                return false;
                            }
                        }
                    }

                    correct = 1;
                    break;
                }
                correct = (correct == -1 ? 0 : correct);
            }
            return (correct == 1);
        }

        public boolean contains(int x, int y) {
            for (Point foco : solved) {
                if (foco.equals(x, y)) {
                    return true;
                }
            }
            return false;
        }

        public boolean contains(Point point) {
            return contains(point.x, point.y);
        }

        public void setPoints(Point[] points) {
            for(Point p : points){
                solved.add(p);
            }
            update();
        }

        public boolean addPoint(int x, int y) {
            // Checks every stored line, this one included.
            if(findSolver(x, y) != null){   //solo podemos seleccionar una vez cada casilla
                return false;
            }
            Point ultimo = null;
            if(solved.size() > 0){
                ultimo = solved.get(solved.size() -1);
            }
            if(ultimo != null){
                if(ultimo.x == x && ultimo.y == y){
                    return true;
                }else{
                    // The Manhattan distance must be exactly 1, so only horizontal or vertical
                    // neighbours extend the line; for example, (3,4) after (2,3) gives 2 and is
                    // rejected.
                    if(Math.abs(ultimo.x - x) + Math.abs(ultimo.y - y) > 1){    //todas las celdas tienen que ser adyacentes
                        return false;
                    }
                }
            }
            solved.add(new Point(x, y));
            update();
            return true;
        }

        public boolean isFixed() {
            return fixed;
        }

        public void fix(String word) {
            fixed = true;
        }

        /**
         * Keeps the cells up to and including (x,y). For example, with A,B,C,D and a cut at B, p
         * ends at 2 and A,B remain. If (x,y) is absent, p equals the size and nothing is removed.
         */
        public void cut(int x, int y){
            int p = 0;
            for(Point focus : solved){
                ++p;
                if(focus.equals(x,y)){
                    break;
                }
            }
            while(solved.size() > p){
                solved.remove(solved.size() - 1);
            }
            update();
        }

        @Override
        public String toString(){
            // This is the format that loadData parses.
            String trama = "";
            for(Point focus : solved){
                trama += focus.x + ","+ focus.y + ";";
            }
            return trama;
        }

        public String toStringFSearch(){
            String trama = "";
            for(Point foco : solved){
                // This mirrors the packing that readSolvedFillword reads back.
                trama += (char)((foco.x << 8) | foco.y);
            }
            return trama;
        }

        public String toStringWSearch(){
            // This needs at least one cell, and only the endpoints are kept, for
            // readSolvedWordChar to walk between.
            Point inicio = solved.get(0);
            Point fin = solved.get(solved.size() - 1);
            return ""+(char)((inicio.x << 8) | inicio.y) + (char)((fin.x << 8) | fin.y);
        }
    }
}
