/*
 * Parses puzzle files into model objects, with one static reader per puzzle kind; grids are
 * indexed [x][y] unless a comment says otherwise. Most readers accept either a path relative to
 * DBUtil.DataPath/gameName or a "dynamic:" path whose content PuzzleWrapper.readStreamFile returns
 * as a string, and read it line by line; the two nonogram readers read binary files with
 * RandomAccessFile. Text formats either start with fixed header lines followed by rows, or are
 * split into sections under bracketed headers such as [Puzzle] and [Answer], where an inner loop
 * reads until the next line starting with '[' and leaves that line for the outer loop to dispatch.
 * The private sudoku section helpers hand that stop line back to readSudoku. Each reader catches
 * I/O failures, reports them through DBUtil.postError and returns null; the readers keep no shared
 * state, so they can be called in any order.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Point;
import android.util.Log;

import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.PageObjectSubType;
import com.obnevo.puzzlemagazine.model.SudokuElement;
import com.obnevo.puzzlemagazine.model.UnequalElement;
import com.obnevo.puzzlemagazine.util.Pair;
import com.obnevo.puzzlemagazine.util.Quartet;
import com.obnevo.puzzlemagazine.util.Triplet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static parsers and no cache, so every call re-reads its source from the start.
 */
public class FormatReader {

    // Word line of a scanword file
    static final Pattern _scanDataPattern = Pattern.compile("(\\d+)-(\\d+)-(h|v)-?(\\d*)-?(\\d*)-?(\\d*)-?(\\d*)-(\\d+)-([A-z\u0410-\u044f\u0401\u0451]+)-(\\d+)-(\\d+)-(\\d+)-(\\d+)-([A-z\u0410-\u044f\u0401\u0451_\\-\\./0-9\\s=]*)-(.*)",
            Pattern.UNICODE_CASE);

    /**
     * Reads a scanword text file in this order: a title line, a width line, a height line, then
     * word lines (each containing '-'), then up to height grid rows, then an optional image-name
     * line. It returns a ScanWordGrid holding the words in file order, the letter grid and the
     * image name. Only IOException is caught; a malformed number or a short word line throws an
     * unchecked exception that reaches the caller.
     */
    public static ScanWordGrid readTSCN(String gameName, String sc3, String filePath) {

        BufferedReader br;
        String s;
        String title = null;
        byte width = 0, height = 0;
        ArrayList<ScanWordContainer> list = new ArrayList<>();
        char[][] puzzle;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream = null;
            // A "dynamic:" path is not on disk. Its content comes back as a string and is encoded
            // with the default charset. The InputStreamReader below decodes with the same default,
            // so characters that charset can represent survive the round trip.
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                // Disk files sit under DBUtil.DataPath/gameName/. Every backslash in filePath is
                // replaced by "//" before the path is joined.
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }

            br = new BufferedReader(new InputStreamReader(inputStream));
            title = br.readLine();
            // Width and height go through Byte.parseByte, so each must be a decimal from -128 to
            // 127. A grid side larger than 127 cells cannot be described in this format.
            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());
            s = br.readLine();
            // A line counts as a word line only if it contains '-'. The first line without one is
            // the first grid row: it ends this loop and stays in s for the grid loop, so grid rows
            // must never contain '-'.
            while (s != null && s.contains("-")) {
                // The limit of 15 keeps any '-' after the fourteenth separator inside the image
                // field i[14]. A word line needs all 15 fields, since i[14] is read
                // unconditionally.
                String[] i = s.split("-", 15);
                byte x = Byte.parseByte(i[0]);
                byte y = Byte.parseByte(i[1]);
                boolean horisontal = i[2].equals("h");
                // Fields 3 to 6 may be empty, written as two '-' in a row, and an empty field
                // becomes -1. For example, the fields "", "7", "", "" give max -1, min 7, maxI -1
                // and minI -1.
                byte max = !i[3].equals("") ? Byte.parseByte(i[3]) : (byte) -1;
                byte min = !i[4].equals("") ? Byte.parseByte(i[4]) : (byte) -1;
                byte maxI = !i[5].equals("") ? Byte.parseByte(i[5]) : (byte) -1;
                byte minI = !i[6].equals("") ? Byte.parseByte(i[6]) : (byte) -1;
                // Field 7 is never read. Field 8 is the answer, upper-cased using the default
                // locale.
                String word = i[8].toUpperCase();
                // Fields 9 to 12 are four more signed bytes stored as dx, dy, dxc and dyc. Unlike
                // fields 3 to 6 they have no default, so an empty value throws
                // NumberFormatException.
                byte dx = Byte.parseByte(i[9]);
                byte dy = Byte.parseByte(i[10]);
                byte dxc = Byte.parseByte(i[11]);
                byte dyc = Byte.parseByte(i[12]);
                String clue = i[13];
                int splitSize = 0;
                // A clue may carry a count before a '|'. "3|Paris" gives splitSize 3 and clue
                // "Paris", and "3|" gives splitSize 3 and an empty clue. Because of the limit 2,
                // only the first '|' splits, so "3|a|b" keeps "a|b" as the clue. A clue without
                // '|' keeps splitSize 0.
                if (clue.contains("|")) {
                    String[] clueMulti = clue.split("\\|", 2);
                    if (clueMulti.length == 2) {
                        splitSize = Integer.parseInt(clueMulti[0]);
                        clue = clueMulti[1];
                    } else {
                        splitSize = Integer.parseInt(clueMulti[0]);
                    }
                }
                String image = i[14];
                // The id is list.size() taken before the add, so ids run 0, 1, 2 and so on in file
                // order. The second argument and the empty string are fixed for this format.
                list.add(new ScanWordContainer(list.size(), 0, x, y, max, min, maxI, minI, horisontal, word, "", image, dx, dy, dxc, dyc, clue, splitSize));
                s = br.readLine();
            }

            puzzle = null;
            // The grid loop starts from the line the word loop left in s, reads at most height
            // rows and advances s after each row. When it ends, s holds the line after the grid,
            // or null at end of file.
            for (int stringCounter = 0; s != null && stringCounter < height; s = br.readLine(), stringCounter++) {
                // The array is created only once a grid row exists, so a file that ends right
                // after its word lines yields a null puzzle.
                if (puzzle == null) {
                    puzzle = new char[width][height];
                }
                // Character i of the row goes to puzzle[i][row]: '.' becomes 0, ',' becomes 1, and
                // any other character is stored as is. A row shorter than width leaves its tail at
                // 0; rows must not be longer than width.
                for (int i = 0; i < s.length(); i++) {
                    puzzle[i][stringCounter] = '.' == s.charAt(i) ? 0 : ',' == s.charAt(i) ? 1 : s.charAt(i);
                }
            }
            String imageFile;
            // The one line after the grid, trimmed, names an image. A blank line or end of file
            // gives null.
            if (s == null || s.trim().length() <= 0) {
                imageFile = null;
            } else {
                imageFile = s.trim();
            }

            br.close();
            // All numeric header slots are 0 for this format, and there is no block grid.
            return new ScanWordGrid(width, height, title,
                    list.toArray(new ScanWordContainer[list.size()]),0, 0, 0, 0, 0, 0,0,0, 0, 0,
                    puzzle, null, imageFile);
        } catch (IOException e) {
            // Before reporting, the failure passes the same game-relative path to
            // DBUtil.downloadResourceFile; no other reader in this class does that.
            DBUtil.downloadResourceFile(gameName + "/" + filePath);
            DBUtil.postError(e);
        }
        return null;
    }

    /**
     * Reads the same header, word lines and letter grid as readTSCN, then a second grid of the
     * same size that becomes the block grid. The image line, if any, follows the second grid. A
     * read failure is only reported here, with no download request.
     */
    public static ScanWordGrid readTSCN_KEYMIX(String gameName, String sc3, String filePath) {

        BufferedReader br;
        String s;
        String title = null;
        byte width = 0, height = 0;
        ArrayList<ScanWordContainer> list = new ArrayList<>();
        char[][] puzzle;
        char[][] puzzleBlock;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream = null;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }

            br = new BufferedReader(new InputStreamReader(inputStream));

            title = br.readLine();
            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());
            s = br.readLine();
            while (s != null && s.contains("-")) {
                // Word lines use exactly the readTSCN field layout, including the empty-field
                // default of -1 and the "n|clue" count prefix.
                String[] i = s.split("-", 15);
                byte x = Byte.parseByte(i[0]);
                byte y = Byte.parseByte(i[1]);
                boolean horisontal = i[2].equals("h");
                byte max = !i[3].equals("") ? Byte.parseByte(i[3]) : (byte) -1;
                byte min = !i[4].equals("") ? Byte.parseByte(i[4]) : (byte) -1;
                byte maxI = !i[5].equals("") ? Byte.parseByte(i[5]) : (byte) -1;
                byte minI = !i[6].equals("") ? Byte.parseByte(i[6]) : (byte) -1;
                String word = i[8].toUpperCase();
                byte dx = Byte.parseByte(i[9]);
                byte dy = Byte.parseByte(i[10]);
                byte dxc = Byte.parseByte(i[11]);
                byte dyc = Byte.parseByte(i[12]);
                String clue = i[13];
                int splitSize = 0;
                if (clue.contains("|")) {
                    String[] clueMulti = clue.split("\\|", 2);
                    if (clueMulti.length == 2) {
                        splitSize = Integer.parseInt(clueMulti[0]);
                        clue = clueMulti[1];
                    } else {
                        splitSize = Integer.parseInt(clueMulti[0]);
                    }
                }
                String image = i[14];
                list.add(new ScanWordContainer(list.size(), 0, x, y, max, min, maxI, minI, horisontal, word, "", image, dx, dy, dxc, dyc, clue, splitSize));
                s = br.readLine();
            }

            puzzle = null;
            for (int stringCounter = 0; s != null && stringCounter < height; s = br.readLine(), stringCounter++) {
                if (puzzle == null) {
                    puzzle = new char[width][height];
                }
                for (int i = 0; i < s.length(); i++) {
                    puzzle[i][stringCounter] = '.' == s.charAt(i) ? 0 : ',' == s.charAt(i) ? 1 : s.charAt(i);
                }
            }
            // one line is skipped before the block grid
            s = br.readLine();
            // The block grid uses the same character mapping and the same on-demand allocation. If
            // the file ends before any block row, puzzleBlock stays null.
            puzzleBlock = null;
            for (int stringCounter = 0; s != null && stringCounter < height; s = br.readLine(), stringCounter++) {
                if (puzzleBlock == null) {
                    puzzleBlock = new char[width][height];
                }
                for (int i = 0; i < s.length(); i++) {
                    puzzleBlock[i][stringCounter] = '.' == s.charAt(i) ? 0 : ',' == s.charAt(i) ? 1 : s.charAt(i);
                }
            }
            // In this format the image name is the line after the block grid, not after the letter
            // grid.
            String imageFile;
            if (s == null || s.trim().length() <= 0) {
                imageFile = null;
            } else {
                imageFile = s.trim();
            }

            br.close();

            return new ScanWordGrid(width, height, title,
                    list.toArray(new ScanWordContainer[list.size()]),0, 0, 0, 0, 0, 0,0,0, 0, 0,
                    puzzle, puzzleBlock, imageFile);
        } catch (IOException e) {
            DBUtil.postError(e);
        }
        return null;
    }

    /**
     * Reads a hex-grid word file with the same title, width, height, grid and image-line layout as
     * readTSCN. Each word line, however, has seven '-' fields: x, y, a numeric type, optional max
     * and min, the word, and the image.
     */
    public static ScanWordGrid readTHEX(String gameName, String sc3, String filePath) {

        BufferedReader br;
        String s;
        String title = null;
        byte width = 0, height = 0;
        ArrayList<ScanWordContainer> list = new ArrayList<>();
        char[][] puzzle;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream = null;
            // Only disk files are read here; a "dynamic:" path is joined to the data directory
            // like any other name.
            inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            br = new BufferedReader(new InputStreamReader(inputStream));

            title = br.readLine();
            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());
            s = br.readLine();
            while (s != null && s.contains("-")) {
                // The limit of 7 keeps any further '-' inside the image field, so image names may
                // contain dashes.
                String[] i = s.split("-", 7);
                byte x = Byte.parseByte(i[0]);
                byte y = Byte.parseByte(i[1]);
                // the type field is validated but not used
                Byte.parseByte(i[2]);
                // As in readTSCN, an empty max or min field becomes -1.
                byte max = !i[3].equals("") ? Byte.parseByte(i[3]) : (byte) -1;
                byte min = !i[4].equals("") ? Byte.parseByte(i[4]) : (byte) -1;
                String word = i[5].toUpperCase();
                String image = i[6];
                // This format has no direction, clue or offsets, so every word gets maxI and minI
                // 1, horizontal false, all four offsets 0, a null clue and splitSize 0.
                list.add(new ScanWordContainer(list.size(), 0, x, y, max, min, (byte) 1, (byte) 1, false, word, "", image, (byte) 0, (byte) 0, (byte)0, (byte)0, null,0));
                s = br.readLine();
            }

            puzzle = null;
            for (int stringCounter = 0; s != null && stringCounter < height; s = br.readLine(), stringCounter++) {
                if (puzzle == null) {
                    puzzle = new char[width][height];
                }
                for (int i = 0; i < s.length(); i++) {
                    puzzle[i][stringCounter] = '.' == s.charAt(i) ? 0 : ',' == s.charAt(i) ? 1 : s.charAt(i);
                }
            }
            String imageFile;
            if (s == null || s.trim().length() <= 0) {
                imageFile = null;
            } else {
                imageFile = s.trim();
            }

            br.close();
            return new ScanWordGrid(width, height, title,
                    list.toArray(new ScanWordContainer[list.size()]),0, 0, 0, 0, 0, 0,0,0, 0, 0,
                    puzzle, null, imageFile);
        } catch (IOException e) {
            DBUtil.postError(e);
        }
        return null;
    }

    /**
     * Reads a crossword with the readTSCN layout of header, grid and image line, but with
     * eight-field word lines. The title line also chooses whether coordinates are 1-based.
     */
    public static ScanWordGrid readTCRS(String gameName, String scw, String filePath) {

        BufferedReader br;
        String s;
        String title = null;
        byte width;
        byte height;
        ArrayList<ScanWordContainer> list = new ArrayList<>();
        char[][] puzzle;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }
            br = new BufferedReader(new InputStreamReader(inputStream));

            title = br.readLine();

            // When the title equals "scanword text format" in any case, STS is -1 and every
            // coordinate is shifted down by one; any other title leaves STS at 0. For example, a
            // word line starting "3-5-" gives x 2 and y 4 under that title, and x 3 and y 5
            // otherwise.
            byte STS = "scanword text format".equalsIgnoreCase(title) ? (byte) -1 : 0;

            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());
            s = br.readLine();
            while (s != null && s.contains("-")) {
                // The fields are: 0 x, 1 y, 2 "h" for horizontal, 3 and 4 two required bytes, 5
                // unused, 6 the word, 7 the image. The limit of 8 keeps any further '-' inside the
                // image field.
                String[] i = s.split("-", 8);
                // The sum is cast back to byte, so a file value of 0 under the 1-based title
                // becomes -1.
                byte x = (byte) (Byte.parseByte(i[0]) + STS);
                byte y = (byte) (Byte.parseByte(i[1]) + STS);
                boolean horisontal = i[2].equals("h");
                byte minI = Byte.parseByte(i[3]);
                byte maxI = Byte.parseByte(i[4]);
                String word = i[6].toUpperCase();
                String image = i[7];
                // Fields 3 and 4 fill the two constructor slots that readTSCN fills with max and
                // min; maxI and minI are fixed at 1 and the offsets at 0.
                list.add(new ScanWordContainer(list.size(), 0, x, y, minI, maxI, (byte) 1, (byte) 1, horisontal, word, "", image, (byte) 0, (byte) 0, (byte)0, (byte)0, null,0));
                s = br.readLine();
            }

            puzzle = null;
            for (int stringCounter = 0; s != null && stringCounter < height; s = br.readLine(), stringCounter++) {
                if (puzzle == null) {
                    puzzle = new char[width][height];
                }
                for (int i = 0; i < s.length(); i++) {
                    puzzle[i][stringCounter] = '.' == s.charAt(i) ? 0 : ',' == s.charAt(i) ? 1 : s.charAt(i);
                }
            }
            String imageFile;
            if (s == null || s.trim().length() <= 0) {
                imageFile = null;
            } else {
                imageFile = s.trim();
            }

            br.close();

            return new ScanWordGrid(width, height, title,
                    list.toArray(new ScanWordContainer[list.size()]),0, 0, 0, 0, 0, 0,0,0, 0, 0,
                    puzzle, null, imageFile);
        } catch (IOException e) {
            // Besides reporting through postError, the failure is written to the Android log under
            // Game.TAG before null is returned.
            DBUtil.postError(e);
            Log.e(Game.TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads a crossword variant whose word lines and grid rows may appear in any mix, telling them
     * apart line by line. Word coordinates are shifted by one to leave a free first row and
     * column. No image line is read, and the returned grid has no image and no block grid.
     */
    public static ScanWordGrid readTCRSFrench(String gameName, String scw, String filePath) {

        BufferedReader br;
        String s;
        String title = null;
        byte width;
        byte height;
        ArrayList<ScanWordContainer> list = new ArrayList<>();
        ScanWordContainer[][] horisontalWordsTemp;
        ScanWordContainer[][] verticalWordsTemp;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }
            br = new BufferedReader(new InputStreamReader(inputStream));

            title = br.readLine();

            // Width and height each grow by one so the +1 shift of every coordinate below still
            // fits. For example, a file width of 9 gives width 10, and file x values 0 to 8 become
            // 1 to 9.
            width = (byte) (Byte.parseByte(br.readLine())+1);
            height = (byte) (Byte.parseByte(br.readLine())+1);
            s = br.readLine();
            horisontalWordsTemp = new ScanWordContainer[width][height];
            verticalWordsTemp = new ScanWordContainer[width][height];
            char[][] puzzle = null;
            int stringCounter = 0;
            while (s != null){
                // Blank lines are skipped anywhere in the body, before and between both kinds of
                // line.
                if(s.trim().length()==0){
                    s =br.readLine();
                    continue;
                }
                // A line is a grid row only if it has no '-' and is exactly the file's width
                // (width - 1 after the increment). Any other non-blank line is parsed as a word
                // line. Rows fill puzzle from row 0 in the order they appear and are not shifted
                // like the word coordinates.
                if (!s.contains("-")&&s.length()== width-1) {
                    if (puzzle == null) {
                        puzzle = new char[width][height];
                    }
                    for (int i = 0; i < s.length(); i++) {
                        // Only '.' maps to 0 here; ',' is stored as a character, unlike in the
                        // readTSCN-style grids.
                        puzzle[i][stringCounter] = '.' == s.charAt(i) ? 0 : s.charAt(i);
                    }
                    stringCounter++;
                    s = br.readLine();
                    continue;
                }
                // Word line fields match readTCRS (limit 8, field 5 unused), but the word keeps
                // its original case instead of being upper-cased.
                String[] i = s.split("-", 8);
                // Both coordinates are shifted by one, so file position (0,0) lands at (1,1). A
                // file coordinate must be below the file's width and height to fit the enlarged
                // arrays.
                byte x = (byte) (Byte.parseByte(i[0])+1);
                byte y = (byte) (Byte.parseByte(i[1])+1);
                boolean horisontal = i[2].equals("h");
                byte minI = Byte.parseByte(i[3]);
                byte maxI = Byte.parseByte(i[4]);
                String word = i[6];
                String image = i[7];
                ScanWordContainer sww = new ScanWordContainer(list.size(), 0, x, y, minI, maxI, (byte) 1, (byte) 1, horisontal, word, "", image, (byte) 0, (byte) 0, (byte)0, (byte)0, null,0);
                list .add(sww);
                if(horisontal) {
                    horisontalWordsTemp[x][y] = sww;
                } else {
                    verticalWordsTemp[x][y] = sww;
                }
                s = br.readLine();
            }
            br.close();

            // The grid is null when no line of the exact row width appears; this format carries no
            // image name.
            return new ScanWordGrid(width, height, title,
                    list.toArray(new ScanWordContainer[list.size()]), 0, 0, 0, 0, 0, 0,0,0, 0, 0,
                    puzzle, null, null);
        } catch (IOException e) {
            DBUtil.postError(e);
            Log.e(Game.TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads a fill-word file in this order: a title, width and height, exactly height rows of grid
     * characters stored as they are, then every remaining line as a word. It returns the grid
     * together with the word list.
     */
    public static FillWordGrid readTFIL(String gameName, String sip, String filePath) {

        BufferedReader br;
        String s = null;
        String title;
        byte width, height;
        char[][] hexArray;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                // Unlike most readers here, the disk path is joined without replacing backslashes.
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }

            br = new BufferedReader(new InputStreamReader(inputStream));
            title = br.readLine();
            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());

            hexArray = new char[width][height];
            for (int j = 0; j < height; j++) {
                // Each row is trimmed before its characters are copied. If the file has fewer than
                // height rows, readLine returns null and trim throws, and the broad catch below
                // turns that into a null result.
                s = br.readLine().trim();
                for (int i = 0; i < s.length(); i++) {
                    hexArray[i][j] = s.charAt(i);
                }
            }

            ArrayList<String> a = new ArrayList<>();
            // Every remaining line becomes a word, trimmed and upper-cased with the default
            // locale. Blank lines are kept too and add empty strings to the list.
            do {
                s = br.readLine();
                if (s != null) {
                    a.add(s.trim().toUpperCase());
                }
            } while (s != null);

            br.close();
            return new FillWordGrid(sip, title, hexArray, a);
        } catch (Exception e) {
            // This reader catches every Exception, not only IOException, and passes the last line
            // read to postError. That line is still null if the failure happened in the title or
            // size lines.
            DBUtil.postError(e, s);
            return null;
        }
    }

    /**
     * filePath is the file that is read. elementId is passed on only as the grid's id. The file
     * holds title, width and height, then height rows of the fill-word mask, then height rows of
     * letters.
     */
    public static FillWordGrid readTRLET(String gameName, String elementId, String filePath) {

        BufferedReader br;
        String s;
        String title;
        byte width, height;
        char[][] isFillWord;
        char[][] letters;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }

            br = new BufferedReader(new InputStreamReader(inputStream));

            title = br.readLine();
            width = Byte.parseByte(br.readLine());
            height = Byte.parseByte(br.readLine());
            isFillWord = new char[width][height];
            letters = new char[width][height];
            // The first block of height rows is the mask, stored as raw characters. Each line is
            // trimmed, and a short row leaves its tail at char 0.
            for (int k = 0; k < height; k++) {
                s = br.readLine().trim();
                for (int j = 0; j < s.length(); j++) {
                    isFillWord[j][k] = s.charAt(j);
                }
            }
            // The second block holds the letters, with '.' stored as 0. Both blocks must be
            // complete: a missing line makes trim throw a NullPointerException, which the
            // IOException handler does not catch.
            for (int k = 0; k < height; k++) {
                s = br.readLine().trim();
                for (int j = 0; j < s.length(); j++) {
                    letters[j][k] = '.' == s.charAt(j) ? 0 : s.charAt(j);
                }
            }

            br.close();

            return new FillWordGrid(elementId, title, isFillWord, letters);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a spot-the-difference description: two image names, the number of differences, then
     * one rectangle per line. It returns the two full image paths, the count and the rectangles in
     * file order.
     */
    public static Quartet<String, String, Integer, ArrayList<int[]>> readSpotDifferences (String gameName, String filePath){
        BufferedReader br;
        String s;
        String image0, image1;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }

            br = new BufferedReader(new InputStreamReader(inputStream));
            // Image names are relative to the game directory and get the DataPath and gameName
            // prefix, without backslash replacement.
            image0 = DBUtil.DataPath + gameName + "/" + br.readLine();
            image1 = DBUtil.DataPath + gameName + "/" + br.readLine();
            // The count is taken as written; it is not compared with the number of rectangle lines
            // that follow.
            int differences = Integer.parseInt(br.readLine());
            ArrayList<int[]> spotRects = new ArrayList<>();
            while ((s = br.readLine())!=null){
                // Each rectangle line holds four '-'-separated integers, kept in file order in an
                // int[4]. A line with any other number of parts, such as a blank line, is skipped,
                // but a non-numeric part throws NumberFormatException.
                String[] rect = s.split("-");
                if(rect.length==4){
                    int[] ai = new int[4];
                    for (int i = 0; i < 4; i++) {
                        ai[i]=Integer.parseInt(rect[i]);
                    }
                    spotRects.add(ai);
                }
            }
            br.close();
            return new Quartet<>(image0, image1, differences, spotRects);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a sectioned sudoku file into a SudokuItem grid and stores flags, conditions and group
     * definitions on puzzle. The outer loop dispatches on section headers. Readers of open-ended
     * sections return the line that stopped them, which is dispatched next without another read.
     * Fixed-size sections read one line per grid row, and the loop then reads the next line
     * itself. If the file has no [Puzzle] section, the result is null.
     */
    public static SudokuItem[][] readSudoku(String gameName, String filePath, SudokuElement puzzle) {
        BufferedReader br;
        SudokuItem[][] sudokuArray = null;
        Pair<String, SudokuItem[][]> parseResult;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            s = br.readLine();
            while(s!=null){
                // [Puzzle] must come before [Regions], [GroupMatrix], [Answer] and [Special],
                // because those write into sudokuArray, which is null until the puzzle has been
                // read.
                if(s.startsWith("[Puzzle]")) {
                    parseResult = readSudokuPuzzle(br);
                    // The puzzle reader returns the header that ended it, or null at end of file,
                    // so no line is lost between sections.
                    s = parseResult.A;
                    sudokuArray = parseResult.B;
                } else if(s.startsWith("[Regions]")) {
                    // Regions, GroupMatrix, Answer and Special return nothing, so the line after
                    // their rows must be fetched here before the next dispatch.
                    readSudokuRegions(br, sudokuArray);
                    s=br.readLine();
                } else if(s.startsWith("[Conditions]")) {
                    // Conditions, Variations and GroupDefines return their stop line, or null at
                    // end of file, which also ends the loop.
                    s = readSudokuCond(br, puzzle);
                } else if(s.startsWith("[Variations]")) {
                    s = readSudokuVariations(br, puzzle);
                } else if(s.startsWith("[GroupDefines]")) {
                    s = readSudokuGroupDefines(gameName, br, puzzle);
                } else if(s.startsWith("[GroupMatrix]")) {
                    readSudokuGroupMatrix(br, sudokuArray);
                    s=br.readLine();
                } else if(s.startsWith("[Answer]")) {
                    readSudokuAnswer(br, sudokuArray);
                    // These flags record that the optional answer and special sections were
                    // present in the file.
                    puzzle.hasAnswers = true;
                    s=br.readLine();
                } else if(s.startsWith("[Special]")) {
                    readSudokuSpecial(br, sudokuArray);
                    puzzle.hasSpecial = true;
                    s=br.readLine();
                }
                else {
                    // Lines outside a known header, such as text before [Puzzle] or a stray line
                    // between sections, are skipped.
                    s = br.readLine();
                }
            }
            br.close();
            return sudokuArray;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads one trimmed line per row and stores each cell's character as a one-character string in
     * special. Like the other fixed-size section readers, it takes sudokuArray.length (the x size)
     * as the row count and sudokuArray[y].length (the y size) as the column count, so it expects a
     * square grid. A line shorter than a row throws StringIndexOutOfBoundsException.
     */
    private static void readSudokuSpecial(BufferedReader br, SudokuItem[][] sudokuArray) throws IOException {
        for (int y = 0; y< sudokuArray.length; y++){
            String str = br.readLine().trim();
            for (int j = 0; j< sudokuArray[y].length; j++){
                sudokuArray[j][y].special=""+str.charAt(j);
            }
        }
    }

    /**
     * Reads one untrimmed line per row into each cell's answer character, so a leading space
     * becomes the first cell's answer. A line shorter than the row leaves the remaining answers
     * untouched. readSudoku and readSudokuChain both use this method, with the same square-grid
     * row count as readSudokuSpecial.
     */
    private static void readSudokuAnswer(BufferedReader br, SudokuItem[][] sudokuArray) throws IOException {
        for (int y = 0; y< sudokuArray.length; y++){
            String str = br.readLine();
            for (int j = 0; j< sudokuArray[y].length; j++){
                if(str.length()>j)
                sudokuArray[j][y].answer=str.charAt(j);
            }
        }
    }

    /**
     * Reads one trimmed line per row and gives each cell a one-character string as its group key.
     * Each row needs at least one character per column.
     */
    private static void readSudokuGroupMatrix(BufferedReader br, SudokuItem[][] sudokuArray) throws IOException {
        for (int y = 0; y< sudokuArray.length; y++){
            String str = br.readLine().trim();
            for (int j = 0; j< sudokuArray[y].length; j++){
                sudokuArray[j][y].group=""+str.charAt(j);
            }
        }
    }

    /**
     * Replaces puzzle.GroupDefines with a new map, even when the section is empty, and fills it
     * from one definition line per group until the next header. It returns that header, or null at
     * end of file.
     */
    private static String readSudokuGroupDefines(String gameName, BufferedReader br, SudokuElement puzzle) throws IOException {
        String s;
        puzzle.GroupDefines = new HashMap<>();
        do{
            s = br.readLine();
            if(s==null) return null;
            s=s.trim();
            // Lines are trimmed first, so an indented header still ends the section.
            if(s.startsWith("["))break;
            String[] s1 = s.split("-");
            // A line ending in '-' with at least two fields gives a list of comma-separated
            // integers and an optional icon. "A-1,2,3-" maps A to [1,2,3] with an empty icon, and
            // "A-1,2-b.png-" maps A to [1,2] with the prefixed icon path. Trailing empty fields
            // are dropped by split, so the final '-' adds no field.
            if(s1.length>=2&&s.endsWith("-")) {
                String[] s2 = s1[1].split(",");
                int[] chars = new int[s2.length];
                for (int i = 0; i < s2.length; i++){
                    chars[i] = Integer.parseInt(s2[i]);
                }
                String icon = "";
                if(s1.length>=3) {
                    icon = s1[2].trim();
                    icon = DBUtil.DataPath + gameName + "/" + icon; 
                }
                puzzle.GroupDefines.put(s1[0], new Pair<>(chars, icon));
            } else if(s1.length==2) {
                String icon = s1[1].trim();
                icon = DBUtil.DataPath + gameName + "/" + icon; 
                puzzle.GroupDefines.put(s1[0], new Pair<>(new int[0], icon));
            }
        } while(true);
        return s;
    }

    /**
     * Sets puzzle's variation flags from lines until the next header and returns that header, or
     * null at end of file. A line turns a flag on when it starts with the flag's name and ends
     * with '1': "Windoku=1" sets Windoku, while "Windoku=0" leaves it as it was. Flags are never
     * cleared here, and unknown names are ignored.
     */
    private static String readSudokuVariations(BufferedReader br, SudokuElement puzzle) throws IOException {
        String s;
        do{
            s = br.readLine();
            if(s==null) return null;
            s=s.trim();
            if(s.startsWith("["))break;
            if(s.startsWith("Diagonals") && s.endsWith("1")) {
                puzzle.Diagonals = true;
            } else
            if(s.startsWith("Argyle") && s.endsWith("1")) {
                puzzle.Argyle = true;
            } else
            if(s.startsWith("Asterisk") && s.endsWith("1")) {
                puzzle.Asterisk = true;
            } else
            if(s.startsWith("Girandola") && s.endsWith("1")) {
                puzzle.Girandola = true;
            } else
            if(s.startsWith("CenterDot") && s.endsWith("1")) {
                puzzle.CenterDot = true;
            } else
            if(s.startsWith("Windoku") && s.endsWith("1")) {
                puzzle.Windoku = true;
            } else
            if(s.startsWith("Disjoint") && s.endsWith("1")) {
                puzzle.Disjoint = true;
            } else
            if(s.startsWith("AntiKnight") && s.endsWith("1")) {
                puzzle.AntiKnight = true;
            } else
            if(s.startsWith("AntiKing") && s.endsWith("1")) {
                puzzle.AntiKing = true;
            } else
            if(s.startsWith("AntiDiagonal") && s.endsWith("1")) {
                puzzle.AntiDiagonal = true;
            } else
            if(s.startsWith("Groups") && s.endsWith("1")) {
                puzzle.Groups = true;
            }
        } while(true);
        return s;
    }

    /**
     * Reads one untrimmed line per row and sets each cell's region from a single digit. A space or
     * a missing character leaves that cell's region unchanged. Region numbers are therefore
     * limited to 0 to 9, and any other character throws NumberFormatException.
     */
    private static void readSudokuRegions(BufferedReader br, SudokuItem[][] sudokuArray) throws IOException {
        for (int y = 0; y< sudokuArray.length; y++){
            String str = br.readLine();
            for (int j = 0; j< sudokuArray[y].length; j++){
                if(str.length()>j && str.charAt(j)!=' ')
                sudokuArray[j][y].region= Integer.parseInt(""+str.charAt(j));
            }
        }
    }

    /**
     * Collects the non-blank lines up to the next line starting with '[' or the end of file, and
     * returns that stop line with the new grid. The width is the longest line. A cell is a given
     * (isTask, holding its character) unless it is '.', an empty cell, or a space, a hole; short
     * lines are padded with holes. For example, rows "12." and "3" give width 3, givens 1, 2 and
     * 3, an empty cell at (2,0) and holes at (1,1) and (2,1).
     */
    private static Pair<String, SudokuItem[][]> readSudokuPuzzle(BufferedReader br) throws IOException {
        String s;
        ArrayList<String> strings = new ArrayList<>();
        do{
            s = br.readLine();
            if(s==null||s.startsWith("[")) break;
            // Blank lines inside the section are dropped, not kept as rows of holes.
            if(!s.trim().equals(""))strings.add(s);
        }while(true);
        SudokuItem[][] sudokuItems = null;
        int width=0;
        for (int j = 0; j < strings.size(); j++) {
            width=Math.max(width,strings.get(j).length());
        }
        for (int y = 0; y < strings.size(); y++) {
            String str = strings.get(y);
            for (int x = 0; x < width; x++) {
                // The grid is created on the first cell, so a section with no rows returns a null
                // grid.
                if(sudokuItems==null) {
                    sudokuItems = new SudokuItem[width][strings.size()];
                }
                sudokuItems[x][y]=new SudokuItem();
                sudokuItems[x][y].x=x;
                sudokuItems[x][y].y=y;
                char c = str.length()>x? str.charAt(x) : ' ';
                if(c!='.'&&c!=' '){
                    sudokuItems[x][y].c=c;
                    sudokuItems[x][y].isTask =true;
                } else
                if(c==' ') sudokuItems[x][y].isHole =true;
            }
        }
        return new Pair<>(s, sudokuItems);
    }

    /**
     * Adds each line of the exact form "(a,b)|(c,d)" to puzzle.Septa as {a, b, c, d}; for example,
     * "(1,2)|(1,3)" gives {1, 2, 1, 3}. Lines of any other shape, including ones with spaces, are
     * skipped. Septa is appended to, not created, so it must exist beforehand. Returns the next
     * header, or null at end of file.
     */
    private static String readSudokuCond(BufferedReader br, SudokuElement puzzle) throws IOException {
        String s;
        Pattern pattern = Pattern.compile("\\((\\d+),(\\d+)\\)\\|\\((\\d+),(\\d+)\\)");
        do{
            s = br.readLine();
            if(s==null) return null;
            if(s.startsWith("[")) break;
            Matcher matcher = pattern.matcher(s);
            if(matcher.matches()){
                puzzle.Septa.add(new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))});
            }
        } while(true);
        return s;
    }

    /**
     * Reads a chain sudoku in four parts: a discarded first line, grid rows up to "[Chains]",
     * chain lines up to "[Variations]", then an optional "[Answer]" block. It returns the grid
     * indexed [x][y] and the chains, each put into walking order by chainSort.
     */
    public static Pair<SudokuItem[][], ArrayList<ArrayList<Point>>> readSudokuChain(String gameName, String filePath, SudokuElement puzzle) {
        BufferedReader br;
        ArrayList<ArrayList<Point>> chains;
        ArrayList<String> temp;
        SudokuItem[][] sudokuArray = null;
        String s;
        try {
            @SuppressWarnings("UnusedAssignment")
            InputStream inputStream;
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            // The first line is read and discarded; the loop below overwrites s before using it.
            s = br.readLine();
            temp = new ArrayList<>();
            // Every line before [Chains] counts as a grid row after trimming. Blank lines are kept
            // too, so that section must contain only rows.
            do{
                s = br.readLine();
                if(s==null) break;
                s=s.trim();
                if(s.startsWith("[Chains]")) break;
                temp.add(s);
            } while(true);
            chains = new ArrayList<>();
            do{
                s = br.readLine();
                if(s==null) break;
                s=s.trim();
                if(s.startsWith("[Variations]")) break;
                // The first two characters of a chain line are dropped. The rest is "x,y|x,y|..."
                // with 1-based coordinates, which are converted to 0-based. For example, a
                // remainder of "1,1|1,2|2,2" gives the points (0,0), (0,1) and (1,1).
                String[] i = s.substring(2).split("\\|");
                ArrayList<Point> ps = new ArrayList<>();
                for (String s1 : i) {
                    String[] split = s1.split(",");
                    ps.add(new Point(Integer.parseInt(split[0])-1, Integer.parseInt(split[1])-1));
                }
                // chainSort returns null when no single walk covers all the points, and that null
                // is then stored in the chain list.
                chains.add(chainSort(ps));
            } while(true);
            // The width comes from the first grid row and the height from the row count; every row
            // must be at least that long. '.' is an empty cell and any other character is a given;
            // unlike readSudokuPuzzle, spaces are not holes here.
            int width=temp.get(0).length(), height=temp.size();
            sudokuArray = new SudokuItem[width][height];
            for (int y = 0; y < height; y++) {
                String str = temp.get(y);
                for (int x = 0; x < width; x++) {
                    sudokuArray[x][y]=new SudokuItem();
                    sudokuArray[x][y].x=x;
                    sudokuArray[x][y].y=y;
                    char c = str.charAt(x);
                    if(c!='.'){
                        sudokuArray[x][y].c=c;
                        sudokuArray[x][y].isTask =true;
                    }
                }
            }
            // Remaining lines, including the Variations lines, are skipped until [Answer]. The
            // answer block is then read with readSudokuAnswer and reading stops, so anything after
            // it is ignored.
            do {
                s = br.readLine();
                if (s == null) break;
                if(s.trim().startsWith("[Answer]")) {
                    readSudokuAnswer(br, sudokuArray);
                    puzzle.hasAnswers = true;
                    break;
                }
            } while(true);
            br.close();
            return new Pair<>(sudokuArray, chains);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Tries each point in turn as the start of a depth-first walk by hasNextChain, and returns the
     * first walk that visits every point, in walk order. It returns null when no start works, for
     * an empty list, and for a list with repeated points, because a walk never adds an equal point
     * twice.
     */
    private static ArrayList<Point> chainSort(ArrayList<Point> in) {
        for (int i = 0; i < in.size(); i++) {
            ArrayList<Point> points = new ArrayList<>(in);
            ArrayList<Point> out = new ArrayList<>();
            hasNextChain(in.get(i), points, out);
            if(out.size()==in.size()) return out;
        }
        return null;
    }

    /**
     * Appends point to out and extends the walk depth-first from it, returning true once out holds
     * as many points as points. Unit horizontal or vertical steps are tried first, then any point
     * one column away and at most one row away, which adds diagonal steps. A step that leads to a
     * dead end is removed again, so on false out still ends with point. For example, with (0,0),
     * (1,1), (0,1) started at (0,0), the walk goes to (0,1) and then (1,1).
     */
    public static boolean hasNextChain(Point point, ArrayList<Point> points, ArrayList<Point> out){
        out.add(point);
        for (Point p:points) {
            // && binds tighter than ||, so the test reads (|dx| = 1 and dy = 0) or (|dy| = 1 and
            // dx = 0). out.contains compares points by their x and y values.
            if(!out.contains(p)&&(Math.abs(point.x-p.x)==1&&Math.abs(point.y-p.y)==0||Math.abs(point.y-p.y)==1&&Math.abs(point.x-p.x)==0)){
                if(hasNextChain(p, points, out)){
                    return true;
                } else {
                    out.remove(p);
                }
            }
        }
        for (Point p:points) {
            if(!out.contains(p)&&(Math.abs(point.x-p.x)==1&&Math.abs(point.y-p.y)<=1)){
                if(hasNextChain(p, points, out)){
                    return true;
                } else {
                    out.remove(p);
                }
            }
        }
        return out.size()==points.size();
    }

    /**
     * Reads a puzzleword file in four sections: [answer_shape], [answer_data], [open_word] and
     * [task]. It turns the shape-id grid into one PuzzlewordShape per id, each with its bounding
     * box, its block of letters and the cell where its id appears in the task grid.
     */
    public static Triplet readPuzzleword(String gameName, String filePath) {

        BufferedReader br;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath.replace("\\", "//"));
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            ArrayList<int[]> shapes = new ArrayList<>();
            ArrayList<int[]> tasks = new ArrayList<>();
            ArrayList<Character[]> data = new ArrayList<>();
            ArrayList<Point> words = new ArrayList<>();
            // Each pass of the outer loop checks the four headers on the current line in the fixed
            // order above. A section's inner loop stops at the next '[' line and leaves it in s
            // for the checks that follow. A header reached only after a later-checked section,
            // such as [answer_shape] after [task], is overwritten by the outer readLine and its
            // section is skipped, so sections must appear in checked order. Headers are matched
            // with contains, so other text may surround them.
            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[answer_shape]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Shape rows are '.'-separated integer ids, one per cell, and rows may
                        // differ in length.
                        String[] split = s.split("\\.");
                        int[] shapePair = new int[split.length];
                        for (int i = 0; i < shapePair.length; i++) {
                            shapePair[i] = Integer.parseInt(split[i]);
                        }
                        shapes.add(shapePair);
                    } while(true);
                }
                if (s!=null&&s.contains("[answer_data]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Data rows keep every character, spaces included, one per cell.
                        Character[] dataString = new Character[s.length()];
                        for (int i = 0; i < dataString.length; i++) {
                            dataString[i] = s.charAt(i);
                        }
                        data.add(dataString);
                    } while(true);
                }
                if (s!=null&&s.contains("[open_word]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Open-word lines hold comma-separated "x.y" pairs, each added as a point
                        // in file order.
                        String[] split = s.split(",");
                        for (int i = 0; i < split.length; i++) {
                            String[] point = split[i].split("\\.");
                            words.add(new Point(Integer.parseInt(point[0]), Integer.parseInt(point[1])));
                        }
                    } while(true);
                }
                if (s!=null&&s.contains("[task]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Task rows use the same '.'-separated id format as shape rows.
                        String[] split = s.split("\\.");
                        int[] taskPair = new int[split.length];
                        for (int i = 0; i < taskPair.length; i++) {
                            taskPair[i] = Integer.parseInt(split[i]);
                        }
                        tasks.add(taskPair);
                    } while(true);
                }
            } while(true);
            br.close();
            // maxWidth (the longest shape row) and the row count serve as starting values for left
            // and top, so the first cell seen for an id sets both.
            int maxWidth = 0;
            for (int[] shape:shapes
                 ) {
                maxWidth=Math.max(maxWidth, shape.length);
            }
            HashMap<Integer, PuzzlewordShape> shapeMap = new HashMap<>();
            for (int y = 0; y < shapes.size(); y++) {
                int[] shapesRow = shapes.get(y);
                for (int x = 0; x < shapesRow.length; x++) {
                    // Cells are grouped by id through the map, so a shape's cells need not touch;
                    // its box stretches to cover all of them. For example, id 3 at (2,1), (3,1)
                    // and (3,2) gets left 2 and top 1, and right and bottom grow to at least 3 and
                    // 2.
                    if(shapeMap.containsKey(shapesRow[x])){
                        PuzzlewordShape puzzlewordShape = shapeMap.get(shapesRow[x]);
                        puzzlewordShape.rect.left = Math.min(puzzlewordShape.rect.left, x);
                        puzzlewordShape.rect.top = Math.min(puzzlewordShape.rect.top, y);
                        puzzlewordShape.rect.right = Math.max(puzzlewordShape.rect.right, x);
                        puzzlewordShape.rect.bottom = Math.max(puzzlewordShape.rect.bottom, y);
                    } else {
                        PuzzlewordShape puzzlewordShape = new PuzzlewordShape();
                        puzzlewordShape.shapeId = shapesRow[x];
                        puzzlewordShape.rect.left = maxWidth;
                        puzzlewordShape.rect.left = Math.min(puzzlewordShape.rect.left, x);
                        puzzlewordShape.rect.top = shapes.size();
                        puzzlewordShape.rect.top = Math.min(puzzlewordShape.rect.top, y);
                        puzzlewordShape.rect.right = Math.max(puzzlewordShape.rect.right, x);
                        puzzlewordShape.rect.bottom = Math.max(puzzlewordShape.rect.bottom, y);
                        shapeMap.put(puzzlewordShape.shapeId, puzzlewordShape);
                    }
                }
            }
            for (Map.Entry<Integer, PuzzlewordShape> kv : shapeMap.entrySet()
                 ) {
                PuzzlewordShape shapeValue = kv.getValue();
                // w and h count cells inclusively: left 2 and right 3 give w 2.
                shapeValue.h = shapeValue.rect.bottom - shapeValue.rect.top + 1;
                shapeValue.w = shapeValue.rect.right - shapeValue.rect.left + 1;
                // The whole bounding rectangle of data is copied into chars relative to its
                // top-left corner, including cells that belong to other ids. chars must hold at
                // least w by h entries, and data must have a row and column for every cell of the
                // box.
                for (int y1 = shapeValue.rect.top; y1 < shapeValue.rect.bottom + 1; y1++) {
                    Character[] dataRow = data.get(y1);
                    for (int x = shapeValue.rect.left; x < shapeValue.rect.right + 1; x++) {
                        shapeValue.chars[x-shapeValue.rect.left][y1-shapeValue.rect.top] = dataRow[x];
                    }
                }
                // The task grid is scanned row by row, and the last cell holding the id wins. An
                // id missing from the task grid keeps whatever taskX and taskY it was created
                // with.
                for (int id = 0; id < tasks.size(); id++) {
                    int[] taskRow = tasks.get(id);
                    for (int taskX = 0; taskX < taskRow.length; taskX++) {
                        if(taskRow[taskX]==shapeValue.shapeId) {
                            shapeValue.taskX = taskX;
                            shapeValue.taskY = id;
                        }
                    }
                }
            }
            // Shapes come out in HashMap order, which is not guaranteed to follow id or file
            // order. The data grid is returned as rows indexed [y][x], unlike the [x][y] grids
            // elsewhere in this class.
            return new Triplet<>(shapeMap.values().toArray(new PuzzlewordShape[0]),
                    words.toArray(new Point[0]),
                    data.toArray(new Character[0][]));
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a blocks sudoku from disk: a digit region map, answer and task shape-id grids, a
     * character grid, and open-task triples. It groups cells into SudokuBlocksShape objects twice,
     * once by task id and once by answer id, each with a bounding box and a position-only hash,
     * and builds the item grid. Returns the task shapes, the open triples, the items and the
     * answer shapes.
     */
    public static Quartet<SudokuBlocksShape[], int[][], SudokuBlocksItem[][], SudokuBlocksShape[]> readSudokuBlocks(String gameName, String filePath) {

        BufferedReader br;
        String s;
        try {
            FileInputStream inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            br = new BufferedReader(new InputStreamReader(inputStream));
            ArrayList<int[]> answerShapes = new ArrayList<>();
            ArrayList<int[]> taskShapes = new ArrayList<>();
            ArrayList<Character[]> data = new ArrayList<>();
            ArrayList<int[]> open_task = new ArrayList<>();
            ArrayList<int[]> regionsData = new ArrayList<>();
            // As in readPuzzleword, each pass checks the headers in a fixed order ([Regions],
            // [answer_shapes], [task_shapes], [task_data], [open_task]), so sections must appear
            // in that order. A stop header for an earlier-checked section is lost to the outer
            // readLine.
            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Regions]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        // Region rows hold one digit per cell, so region numbers are 0 to 9, and
                        // any other character, including a space, throws NumberFormatException.
                        int[] shapesRow = new int[s.length()];
                        for (int x = 0; x < shapesRow.length; x++) {
                            shapesRow[x] = Integer.parseInt("" + s.charAt(x));
                        }
                        regionsData.add(shapesRow);
                    } while (true);
                }
                if (s!=null&&s.contains("[answer_shapes]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        String[] split = s.split("\\.");
                        int[] shapeLine = new int[split.length];
                        for (int i = 0; i < shapeLine.length; i++) {
                            shapeLine[i] = Integer.parseInt(split[i]);
                        }
                        answerShapes.add(shapeLine);
                    } while(true);
                }
                if (s!=null&&s.contains("[task_shapes]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        String[] split = s.split("\\.");
                        int[] task = new int[split.length];
                        for (int i = 0; i < task.length; i++) {
                            task[i] = Integer.parseInt(split[i]);
                        }
                        taskShapes.add(task);
                    } while(true);
                }
                if (s!=null&&s.contains("[task_data]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        Character[] dataString = new Character[s.length()];
                        for (int i = 0; i < dataString.length; i++) {
                            dataString[i] = s.charAt(i);
                        }
                        data.add(dataString);
                    } while(true);
                }
                if (s!=null&&s.contains("[open_task]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Open-task lines are three '-'-separated integers; lines with any other
                        // count are skipped.
                        String[] point = s.split("-");
                        if (point.length == 3)
                            open_task.add(new int[] {Integer.parseInt(point[0]), Integer.parseInt(point[1]), Integer.parseInt(point[2])});
                    } while(true);
                }
            } while(true);
            br.close();
            HashMap<Integer, SudokuBlocksShape> shapeMap = new HashMap<>();
            // Each task cell joins the shape for its id and carries the data character at the same
            // (x, y), so data needs a row and column for every task cell.
            for (int y = 0; y < taskShapes.size(); y++) {
                int[] shapesRow = taskShapes.get(y);
                for (int x = 0; x < shapesRow.length; x++) {
                    if(shapeMap.containsKey(shapesRow[x])){
                        SudokuBlocksShape sudokuBlocksShape = shapeMap.get(shapesRow[x]);
                        sudokuBlocksShape.items.add(new SudokuBlocksShapeItem(data.get(y)[x], x, y));
                    } else {
                        SudokuBlocksShape sudokuBlocksShape = new SudokuBlocksShape();
                        sudokuBlocksShape.shapeId = shapesRow[x];
                        sudokuBlocksShape.items.add(new SudokuBlocksShapeItem(data.get(y)[x], x, y));
                        shapeMap.put(sudokuBlocksShape.shapeId, sudokuBlocksShape);
                    }
                }
            }
            HashMap<Integer, SudokuBlocksShape> shapeMap1 = new HashMap<>();
            // answer shape rows are read for as many rows as there are task shape rows
            for (int y = 0; y < taskShapes.size(); y++) {
                int[] shapesRow = answerShapes.get(y);
                for (int x = 0; x < shapesRow.length; x++) {
                    if(shapeMap1.containsKey(shapesRow[x])){
                        SudokuBlocksShape sudokuBlocksShape = shapeMap1.get(shapesRow[x]);
                        sudokuBlocksShape.items.add(new SudokuBlocksShapeItem(data.get(y)[x], x, y));
                    } else {
                        SudokuBlocksShape sudokuBlocksShape = new SudokuBlocksShape();
                        sudokuBlocksShape.shapeId = shapesRow[x];
                        sudokuBlocksShape.items.add(new SudokuBlocksShapeItem(data.get(y)[x], x, y));
                        shapeMap1.put(sudokuBlocksShape.shapeId, sudokuBlocksShape);
                    }
                }
            }
            for (SudokuBlocksShape shape : shapeMap.values()
            ) {
                // The bounding box is computed from the items: x and y are the top-left cell, and
                // w and h are inclusive sizes. For example, items spanning x 4 to 6 and y 2 to 3
                // give x 4, y 2, w 3 and h 2.
                int xL = Integer.MAX_VALUE, yL = Integer.MAX_VALUE, xR = Integer.MIN_VALUE, yR = Integer.MIN_VALUE;
                for (
                        SudokuBlocksShapeItem item : shape.items
                ) {
                    xL = Math.min(xL, item.x);
                    yL = Math.min(yL, item.y);
                    xR = Math.max(xR, item.x);
                    yR = Math.max(yR, item.y);
                }
                shape.w = xR - xL +1;
                shape.h = yR - yL + 1;
                shape.x = xL;
                shape.y = yL;
            }
            for (SudokuBlocksShape shape : shapeMap1.values()
            ) {
                // The answer shapes get the same bounding-box pass.
                int xL = Integer.MAX_VALUE, yL = Integer.MAX_VALUE, xR = Integer.MIN_VALUE, yR = Integer.MIN_VALUE;
                for (
                        SudokuBlocksShapeItem item : shape.items
                ) {
                    xL = Math.min(xL, item.x);
                    yL = Math.min(yL, item.y);
                    xR = Math.max(xR, item.x);
                    yR = Math.max(yR, item.y);
                }
                shape.w = xR - xL +1;
                shape.h = yR - yL + 1;
                shape.x = xL;
                shape.y = yL;
            }
            // The item grid takes its width from the first data row and its height from the row
            // count. Every data row must be at least that wide, and regionsData must have a
            // matching row for each.
            int width=data.get(0).length, height=data.size();
            SudokuBlocksItem[][] itemsMap = new SudokuBlocksItem[width][height];
            for (int y = 0; y < height; y++) {
                Character[] rowData = data.get(y);
                int[] regionRow = regionsData.get(y);
                for (int x = 0; x < width; x++) {
                    itemsMap[x][y] = new SudokuBlocksItem();
                    itemsMap[x][y].c=rowData[x];
                    itemsMap[x][y].region=regionRow[x];
                }
            }
            for (SudokuBlocksShape shape: shapeMap.values()
            ) {
                // The hash depends only on cell positions relative to the shape's top-left corner.
                // Two shapes with the same layout in different places, or with items listed in
                // another order, therefore get the same value. For example, items at (5,3), (5,4)
                // and (6,4) give offsets (0,0), (0,1) and (1,1), and the hash is 0 + 1 + 101 =
                // 102.
                int xMin = 9999, yMin = 9999;
                for (SudokuBlocksShapeItem item : shape.items
                ) {
                    xMin = Math.min(xMin, item.x);
                    yMin = Math.min(yMin, item.y);
                }
                shape.hash = 0;
                for (
                        SudokuBlocksShapeItem item : shape.items
                ) {
                    int x = item.x - xMin;
                    int y= item.y - yMin;
                    shape.hash += x * 100;
                    shape.hash += y;
                }
            }
            // The answer shapes get the same hash, so a task shape and an answer shape with equal
            // layout carry equal values.
            for (SudokuBlocksShape shape: shapeMap1.values()
            ) {
                int xMin = 9999, yMin = 9999;
                for (SudokuBlocksShapeItem item : shape.items
                ) {
                    xMin = Math.min(xMin, item.x);
                    yMin = Math.min(yMin, item.y);
                }
                shape.hash = 0;
                for (
                        SudokuBlocksShapeItem item : shape.items
                ) {
                    int x = item.x - xMin;
                    int y= item.y - yMin;
                    shape.hash += x * 100;
                    shape.hash += y;
                }
            }
            // Both shape arrays come out in HashMap order, not in id or file order.
            return new Quartet<>(shapeMap.values().toArray(new SudokuBlocksShape[0]),
                    open_task.toArray(new int[0][]),
                    itemsMap,
                    shapeMap1.values().toArray(new SudokuBlocksShape[0]));
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a Filipino puzzle: a title line that is skipped, rows of space-separated numbers or
     * '.', then region point lists, then an optional palette with a per-cell color matrix. Returns
     * the cell grid, the regions as point lists in file order, and the palette, which is null when
     * no colors are read.
     */
    public static Triplet<FilipinoItem[][], ArrayList<ArrayList<Point>>, ElementColor[]> readFilipino(String gameName, String filePath) {

        BufferedReader br;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }

            br = new BufferedReader(new InputStreamReader(inputStream));
            // title line
            br.readLine();

            ArrayList<String> lines = new ArrayList<>();
            ArrayList<ArrayList<Point>> regions = new ArrayList<>();

            // Task rows end at a blank line, an "[Answer]" line, or the end of file.
            do{
                s=br.readLine();
                if(s==null) break;
                s = s.trim();
                if(s.equals("")) break;
                if(s.equals("[Answer]")) break;
                lines.add(s);
            } while(true);
            // The width is the number of single-space tokens in the first row, and every row needs
            // at least that many. Two spaces in a row make an empty token, which fails to parse.
            int width = lines.get(0).trim().split(" ").length;
            int height = lines.size();
            do{
                s=br.readLine();
                if(s==null) break;
                s = s.trim();
                // All spaces are removed, then the line is read as "x,y;x,y;..." pairs, giving one
                // region per line in file order. For example, "0,0; 1,0" gives the points (0,0)
                // and (1,0).
                s=s.replace(" ", "");
                if(s.equals("")) break;
                if(s.equals("[Colors]")) break;
                ArrayList<Point> region = new ArrayList<>();
                String[] pointStrings = s.split(";");
                for (String pointString : pointStrings) {
                    String[] pointCoordString = pointString.split(",");
                    region.add(new Point(Integer.parseInt(pointCoordString[0]), Integer.parseInt(pointCoordString[1])));
                }
                regions.add(region);
            } while(true);
            int[][] colorMap=null;
            ElementColor[] colors = null;
            // Colors are read only when the line after the one that ended the regions is
            // "[Colors]" in any case, for example a blank line followed by "[Colors]". Otherwise
            // colors stays null and every cell gets color 0.
            if(s!=null) {
                ArrayList<ElementColor> colorList = new ArrayList<>();
                s=br.readLine();
                if(s!=null && "[Colors]".equalsIgnoreCase(s.trim())) {
                    do {
                        s = br.readLine();
                        if (s == null) break;
                        s = s.trim();
                        if (s.equals("")) break;
                        if (s.equals("[ColorMatrix]")) break;
                        // Each color line is split on '=' and its second part goes to
                        // ElementColor; a line with no '=' throws ArrayIndexOutOfBoundsException.
                        colorList.add(new ElementColor(s.split("=")[1]));
                    } while (true);
                    colors = colorList.toArray(new ElementColor[colorList.size()]);
                    colorMap = new int[width][height];
                    int ci = 0;
                    // Matrix rows follow until a blank line or end of file. "[ColorMatrix]" must
                    // directly follow the last color line, because after a blank line the next
                    // line is read as the first matrix row.
                    do{
                        s=br.readLine();
                        if(s==null) break;
                        s = s.trim();
                        if(s.equals("")) break;
                        String[] snums = s.split(" ");
                        for (int k = 0; k < snums.length; k++) {
                            // Matrix rows are space-separated numbers, with '.' meaning 0, stored
                            // at colorMap[k][row]. They must stay within width tokens and height
                            // rows.
                            colorMap[k][ci] = ".".equals(snums[k]) ? 0 : Integer.parseInt(snums[k]);
                        }
                        ci++;
                    } while(true);
                }
                s=br.readLine();
            }

            br.close();
            FilipinoItem[][] items = new FilipinoItem[width][height];
            for (int y = 0; y < height; y++) {
                String[] lineS = lines.get(y).split(" ");
                for (int x = 0; x < width; x++) {
                    FilipinoItem item = items[x][y]=new FilipinoItem();
                    item.x=x;
                    item.y=y;
                    // Without a palette, every cell's color is 0.
                    item.color= colorMap ==null? 0: colorMap[x][y];
                    String task = lineS[x].trim();
                    // '.' marks a plain cell; any other token is a given number, so "4" gives
                    // isTask and value 4.
                    if(!task.equals(".")){
                        item.isTask=true;
                        item.value= Integer.parseInt(task);
                    }
                }
            }
            return new Triplet<>(items, regions, colors);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a battleships or sapper file: two header lines that are skipped, then [Puzzle],
     * [Digits], [Ships] and [Answer] sections. Returns the cell grid with a task and an answer per
     * cell, the digit rows and the ship entries, each as int arrays in file order.
     */
    public static Triplet<BattleshipsItem[][], ArrayList<int[]>, ArrayList<int[]>> readBattleships(String gameName, String filePath, PageObjectSubType subType) {

        BufferedReader br;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            // title and game type lines
            br.readLine();
            br.readLine();
            ArrayList<int[]> puzzleArray = new ArrayList<>();
            ArrayList<int[]> digitsArray = new ArrayList<>();
            ArrayList<int[]> shipsArray = new ArrayList<>();
            ArrayList<int[]> answerArray = new ArrayList<>();

            // On each pass the sections are checked in the order Puzzle, Digits, Ships, Answer, so
            // they must appear in that order, as in readPuzzleword.
            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        int[] readedInt = new int[s.length()];
                        for (int x = 0; x < readedInt.length; x++) {
                            // Puzzle cells are single digits, and '.' is stored as -1.
                            readedInt[x] = s.charAt(x) != '.' ? Integer.parseInt("" + s.charAt(x)) : -1;
                        }
                        puzzleArray.add(readedInt);
                    } while (true);
                }
                if (s!=null&&s.contains("[Digits]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Digit lines are '|'-separated integers, kept as one array per line.
                        String[] split = s.split("\\|");
                        int[] shapeLine = new int[split.length];
                        for (int i = 0; i < shapeLine.length; i++) {
                            shapeLine[i] = Integer.parseInt(split[i]);
                        }
                        digitsArray.add(shapeLine);
                    } while(true);
                }
                if (s!=null&&s.contains("[Ships]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Ship lines are "a=b" integer pairs; lines with any other number of
                        // '='-separated parts are skipped.
                        String[] point = s.split("=");
                        if (point.length == 2)
                            shipsArray.add(new int[] {Integer.parseInt(point[0]), Integer.parseInt(point[1])});
                    } while(true);
                }
                if (s!=null&&s.contains("[Answer]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        int[] answerString = new int[s.length()];
                        for (int i = 0; i < answerString.length; i++) {
                            // Answer cells have no '.' form, so every answer character must be a
                            // digit.
                            answerString[i] = Integer.parseInt("" + s.charAt(i));
                        }
                        answerArray.add(answerString);
                    } while(true);
                }
            } while(true);
            br.close();
            // The width comes from the first puzzle row. Each puzzle row must be at least that
            // long, and every puzzle row needs an answer row of at least the same length.
            int width=puzzleArray.get(0).length, height=puzzleArray.size();
            BattleshipsItem[][] itemsMap = new BattleshipsItem[width][height];
            for (int y = 0; y < height; y++) {
                int[] puzzleRow = puzzleArray.get(y);
                int[] answerRow = answerArray.get(y);
                for (int x = 0; x < width; x++) {
                    BattleshipsItem item = itemsMap[x][y] = new BattleshipsItem();
                    item.x=x;
                    item.y=y;
                    // For the sapper subtype, the raw puzzle number, -1 included, goes to taskInt
                    // and task is not set. Other subtypes map it through
                    // BattleshipsItemType.fromInt. The answer is always mapped.
                    if (subType == PageObjectSubType.sapper) {
                        item.taskInt = puzzleRow[x];
                    } else {
                        item.task = BattleshipsItemType.fromInt(puzzleRow[x]);
                    }
                    item.answer = BattleshipsItemType.fromInt(answerRow[x]);
                }
            }
            return new Triplet<>(itemsMap, digitsArray, shipsArray);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a size-by-size puzzle whose [Puzzle] rows interleave cells with the conditions between
     * them, together with an optional Diagonals variation set on puzzle and the answer rows.
     * Returns the cell grid indexed [x][y].
     */
    public static UnequalItem[][] readUnequal(String gameName, String filePath, UnequalElement puzzle) {

        BufferedReader br;
        UnequalItem[][] items = null;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            // title line
            br.readLine();
            // The second line gives the grid size; the item array is size by size whatever the
            // puzzle section holds, so cells must fit into it.
            int size = Integer.parseInt(br.readLine());
            ArrayList<String> dataString = new ArrayList<>();
            ArrayList<String> answersString = new ArrayList<>();

            // On each pass the sections are checked in the order Puzzle, Variations, Answer, so
            // they must appear in that order.
            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        dataString.add(s);
                    } while (true);
                }
                if (s!=null&&s.contains("[Variations]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        // Only the Diagonals variation is read, switched on by a line that starts
                        // with "Diagonals" and ends in '1'.
                        if(s.startsWith("Diagonals") && s.endsWith("1")) {
                            puzzle.Diagonals = true;
                        }
                    } while(true);
                }
                if (s!=null&&s.contains("[Answer]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        answersString.add(s);
                    } while(true);
                }
            } while(true);
            br.close();

            // puzzle rows alternate: cells with right conditions, then bottom conditions
            int w = dataString.get(0).length();
            int h = dataString.size();
            items= new UnequalItem[size][size];
            // Even puzzle rows hold cells at even indexes, with each cell's right condition at the
            // next odd index; the odd row below holds each bottom condition at the cell's own
            // index. For example, with w = 5, cell (1, yd) comes from index 2 of row 2*yd, its
            // right condition from index 3, and its bottom condition from index 2 of row 2*yd + 1.
            for (int y = 0; y < h; y+=2) {
                int yd =y/2;
                String data = dataString.get(y);
                String data1 = y+1<h? dataString.get(y+1) : null;
                // There is one answer row per cell row, indexed by yd, and character xd of it is
                // the cell's answer. A missing answer row leaves that row's answers unset.
                String answer = yd<answersString.size() ? answersString.get(yd) : null;
                for (int x = 0; x < w; x+=2) {
                    int xd = x/2;
                    UnequalItem item = items[xd][yd]=new UnequalItem();
                    item.x=xd;
                    item.y=yd;
                    if(answer!=null) item.answer=answer.charAt(xd);
                    char c = data.charAt(x);
                    // '.' is an empty cell; any other character is a given value.
                    if(c!='.') {
                        item.c = c;
                        item.isTask = true;
                    }
                    // The last column and the last row have no neighbour, so 0 is passed to
                    // UnequalConditionType.fromChar for them.
                    char right = x+1<w ? data.charAt(x+1) : 0;
                    char bottom = data1!=null ? data1.charAt(x): 0;
                    item.rightCondition = UnequalConditionType.fromChar(right);
                    item.bottomCondition = UnequalConditionType.fromChar(bottom);
                }
            }
            return items;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a grid made of two header lines that are skipped, a [Puzzle] section and an [Answer]
     * section. Returns NoFourItem cells indexed [x][y], each with its given and answer marks.
     */
    public static NoFourItem[][] readNoFour(String gameName, String filePath) {

        BufferedReader br;
        NoFourItem[][] items = null;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            // title and game type lines
            br.readLine();
            br.readLine();
            ArrayList<String> dataString = new ArrayList<>();
            ArrayList<String> answersString = new ArrayList<>();

            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        dataString.add(s);
                    } while (true);
                }
                if (s!=null&&s.contains("[Answer]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        answersString.add(s);
                    } while(true);
                }
            } while(true);
            br.close();
            // The sizes come from the first puzzle row and the row count. Every cell needs an
            // answer character, so the answer section must have at least as many rows, each at
            // least as long.
            int width=dataString.get(0).length(), height=dataString.size();
            items = new NoFourItem[width][height];
            for (int y = 0; y < height; y++) {
                String data = dataString.get(y);
                String answer = answersString.get(y);
                for (int x = 0; x < width; x++) {
                    NoFourItem item = items[x][y]=new NoFourItem();
                    item.x=x;
                    item.y=y;
                    char a = answer.charAt(x);
                    char c = data.charAt(x);
                    // '#' marks a hole, '.' an open cell, and any other character a given mark
                    // read through NoFourMark.fromChar. The answer character is mapped the same
                    // way for every cell, holes included.
                    if(c=='#') {
                        item.isHole = true;
                    } else
                    if(c!='.') {
                        item.isTask = true;
                        item.mark = NoFourMark.fromChar(c);
                    }
                    item.answer = NoFourMark.fromChar(a);
                }
            }
            return items;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a bridges grid: [Puzzle] rows with one digit per island and '.' for empty water, plus
     * a one-line [Answer] of comma-separated two-digit connection codes. Returns BridgesItem cells
     * indexed [x][y].
     */
    public static BridgesItem[][] readBridges(String gameName, String filePath) {

        BufferedReader br;
        BridgesItem[][] items = null;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));

            ArrayList<String> dataString = new ArrayList<>();
            String answerString="";

            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        dataString.add(s);
                    } while (true);
                }
                // Only the first line after [Answer] is taken. If that line is a header, continue
                // skips it and the outer loop reads on, so the answer line must follow the header
                // directly.
                if (s!=null&&s.contains("[Answer]")) {
                    s = br.readLine();
                    if(s==null||s.startsWith("[")) continue;
                    answerString=s;
                }
            } while(true);
            br.close();

            int width=dataString.get(0).length(), height=dataString.size();
            items = new BridgesItem[width][height];
            int counterConnections = 0;
            // Codes are matched to islands in reading order, left to right and top to bottom, so
            // the answer needs one code per island. Each code's first digit is answerLeft and its
            // second is answerTop. For islands at (2,0) and (0,3) and the answer "10,02", (2,0)
            // gets left 1 and top 0, and (0,3) gets left 0 and top 2.
            String[] connections = answerString.split(",");
            for (int y = 0; y < height; y++) {
                String data = dataString.get(y);
                for (int x = 0; x < width; x++) {
                    BridgesItem item = items[x][y]=new BridgesItem();
                    item.x=x;
                    item.y=y;
                    char c = data.charAt(x);
                    if(c!='.') {
                        // Island values are single characters parsed as integers, so they range
                        // from 0 to 9.
                        item.task = Integer.parseInt(""+c);
                        String s1 = connections[counterConnections];
                        item.answerLeft= Integer.parseInt(s1.charAt(0)+"");
                        item.answerTop= Integer.parseInt(s1.charAt(1)+"");
                        ++counterConnections;
                    }
                }
            }
            return items;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a [Puzzle] grid of space-separated numbers and an [Answer] grid with one character per
     * cell; a cell's answer is true when its character is 'X'. Returns cells indexed [x][y].
     */
    public static HitoriItem[][] readHitori(String gameName, String filePath) {

        BufferedReader br;
        HitoriItem[][] items = null;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            ArrayList<String> dataString = new ArrayList<>();
            ArrayList<String> answersString = new ArrayList<>();

            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        dataString.add(s);
                    } while (true);
                }
                if (s!=null&&s.contains("[Answer]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        answersString.add(s);
                    } while(true);
                }

            } while(true);
            br.close();
            // The width counts the tokens of the first row split on single spaces, while answer
            // rows are read by character position, so answer rows carry one character per cell
            // with no separators.
            int width=dataString.get(0).split(" ").length, height=dataString.size();
            items = new HitoriItem[width][height];
            for (int y = 0; y < height; y++) {
                String[] data = dataString.get(y).split(" ");
                String answer = answersString.get(y);
                for (int x = 0; x < width; x++) {
                    HitoriItem item = items[x][y]=new HitoriItem();
                    item.x=x;
                    item.y=y;
                    item.task= Integer.parseInt(data[x]);
                    item.answer = answer.charAt(x)=='X';
                }
            }
            return items;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a binary nonogram and builds a display grid with clue cells; the clue numbers are
     * worked out from the solution, not stored in the file. Returns the grid, the width of the
     * row-clue block on the left, and the height of the column-clue block on top.
     */
    public static Triplet<NonogramItem[][], Integer, Integer> readNonogram(String gameName, String filePath) {
        try {
            RandomAccessFile file = new RandomAccessFile(DBUtil.DataPath + gameName + "/" + filePath, "r");
            // The first two bytes are width and height as signed bytes, so both must be at most
            // 127. Then come w*h cell bytes column by column, with all rows of column 0 first.
            byte w = file.readByte();
            byte h = file.readByte();
            byte[][] field = new byte[w][h];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    field[x][y] = file.readByte();
                }
            }
            file.close();
            // clues are the runs of cells with value 2; a line of n cells holds up to (n+1)/2 of them
            int[][] s0 = new int[w][(h + 1) / 2];
            for (int x = 0; x < w; x++) {
                // Runs are counted down each column: a cell of 2 extends the run, and a run is
                // stored when a non-2 cell or the last cell ends it. For example, a column of 2,
                // 2, 0, 2 gives the clues 2 and 1.
                int counter = 0, sc = 0;
                for (int y = 0; y < h; y++) {
                    if(field[x][y]==2){
                        counter++;
                    }
                    if (counter!=0&&(field[x][y]!=2||y==h-1)){
                        s0[x][sc] = counter;
                        sc++;
                        counter = 0;
                    }
                }
            }
            // s0m is the largest clue count of any column, and it becomes the number of clue rows
            // above the field.
            int s0m = 0;
            for (int x = 0; x < w; x++) {
                int c = 0;
                for (int y = 0; y < s0[x].length; y++) {
                    if(s0[x][y] !=0) c++;
                }
                s0m = Math.max(s0m, c);
            }
            // Row clues are counted the same way along each row into s1. s1m, the largest row
            // count, is the number of clue columns left of the field.
            int[][] s1 = new int[h][(w + 1) / 2];
            for (int y = 0; y < h; y++) {
                int counter = 0, sc = 0;
                for (int x = 0; x < w; x++) {
                    if(field[x][y]==2){
                        counter++;
                    }
                    if (counter!=0&&(field[x][y]!=2||x==w-1)){
                        s1[y][sc] = counter;
                        sc++;
                        counter = 0;
                    }
                }
            }
            int s1m = 0;
            for (int y = 0; y < h; y++) {
                int c = 0;
                for (int x = 0; x < s1[y].length; x++) {
                    if(s1[y][x] !=0) c++;
                }
                s1m = Math.max(s1m, c);
            }
            // The display grid is (w + s1m) by (h + s0m), with the field at offset (s1m, s0m). The
            // top-left corner cells keep their default type.
            NonogramItem[][] itemOld = new NonogramItem[w+s1m][h+s0m];
            for (int y = 0; y < h+s0m; y++) {
                for (int x = 0; x < w+s1m; x++) {
                    itemOld[x][y] = new NonogramItem();
                    itemOld[x][y].y=y;
                    itemOld[x][y].x=x;
                }
            }
            // Row clues are right-aligned against the field: with c clues in a row, clue x goes to
            // column s1m + x - c. For example, s1m = 3 and clues 2, 1 put 2 in column 1 and 1 in
            // column 2, leaving column 0 as an empty Task cell.
            for (int y = s0m; y < h+s0m; y++) {
                for (int x = 0; x < s1m; x++) {
                    itemOld[x][y].type = NonogramItemType.Task;
                    if(s1[y-s0m][x] !=0) {
                        int c = 0;
                        for (int i = 0; i < s1[y-s0m].length; i++) {
                            if(s1[y-s0m][i] !=0) c++;
                        }
                        itemOld[s1m+x-c][y].value = s1[y-s0m][x];
                    }

                }
            }
            // Column clues are bottom-aligned the same way: with c clues, clue y goes to row s0m +
            // y - c.
            for (int x = s1m; x < w+s1m; x++) {
                for (int y = 0; y < s0m; y++) {
                    itemOld[x][y].type = NonogramItemType.Task;
                    if(s0[x-s1m][y] !=0) {
                        int c = 0;
                        for (int i = 0; i < s0[x-s1m].length; i++) {
                            if(s0[x-s1m][i] !=0) c++;
                        }
                        itemOld[x][s0m+y-c].value = s0[x-s1m][y];
                    }

                }
            }
            for (int y = s0m; y < h+s0m; y++) {
                for (int x = s1m; x < w+s1m; x++) {
                    // Field cells take the raw cell byte as their answer, so a filled cell's
                    // answer is 2.
                    itemOld[x ][y ].answer=field[x-s1m][y-s0m];
                }
            }
            return new Triplet<>(itemOld, s1m, s0m);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a binary colored nonogram whose clues, each with a color index, are stored in the
     * file, and builds the same clue-plus-field grid as readNonogram. Returns the grid, the clue
     * block width and height, and the palette in file order.
     */
    public static Quartet<NonogramItem[][], Integer, Integer, ArrayList<ElementColor>> readColoredNonogram(String gameName, String filePath) {
        try {
            RandomAccessFile file = new RandomAccessFile(DBUtil.DataPath + gameName + "/" + filePath, "r");
            // After 5 skipped bytes come the color count and a palette table of 16 four-byte
            // slots. Each color uses three bytes passed to ElementColor and one skipped byte, and
            // the unused slots are then skipped. With up to 16 colors, the width byte therefore
            // sits at offset 5 + 1 + 64 = 70.
            file.skipBytes(5);
            int colorCount = file.readUnsignedByte();
            ArrayList<ElementColor> colorList = new ArrayList<>();
            for (int i = 0; i < colorCount; i++) {
                ElementColor c = new ElementColor(file.readUnsignedByte(), file.readUnsignedByte(), file.readUnsignedByte());
                file.skipBytes(1);
                colorList.add(c);
            }
            // With more than 16 colors nothing is skipped, so the extra entries run on past the
            // 64-byte table.
            if(colorCount<16) {
                file.skipBytes((16-colorCount)*4);
            }
            // The sizes are unsigned bytes from 0 to 255. s1m is the width of the row-clue block
            // and s0m the height of the column-clue block, and the one byte after them is skipped.
            int w = file.readUnsignedByte();
            int h = file.readUnsignedByte();
            int s1m = file.readUnsignedByte();
            int s0m = file.readUnsignedByte();
            file.skipBytes(1);
            // Here s1 holds the column clues, s0m (value, color) pairs per column, and s0 holds
            // the row clues, s1m pairs per row; these names are swapped compared with
            // readNonogram.
            int[][][] s1 = new int[w][s0m][2];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < s0m; y++) {
                    s1[x][y][0] = file.readUnsignedByte();
                    s1[x][y][1] = file.readUnsignedByte();
                }
            }
            int[][][] s0 = new int[s1m][h][2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < s1m; x++) {
                    s0[x][y][0] = file.readUnsignedByte();
                    s0[x][y][1] = file.readUnsignedByte();
                }
            }
            // The field follows row by row, with all columns of row 0 first, which is the reverse
            // of readNonogram's column order.
            int[][] field = new int[w][h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    field[x][y] = file.readUnsignedByte();
                }
            }
            file.close();
            NonogramItem[][] itemOld = new NonogramItem[w+s1m][h+s0m];
            for (int y = 0; y < h+s0m; y++) {
                for (int x = 0; x < w+s1m; x++) {
                    itemOld[x][y] = new NonogramItem();
                    itemOld[x][y].y=y;
                    itemOld[x][y].x=x;
                }
            }
            // Row clues are right-aligned: zero pairs are skipped, and the c nonzero ones are
            // placed in order from column s1m - c. For example, s1m = 4 and values 0, 3, 0, 1 give
            // c = 2, so 3 lands in column 2 and 1 in column 3, each with its color index.
            for (int y = s0m; y < h+s0m; y++) {
                int c = 0;
                for (int i = 0; i < s0.length; i++) {
                    if(s0[i][y-s0m][0] !=0) c++;
                }
                int counter = s1m -c;
                for (int x = 0; x < s0.length; x++) {
                    itemOld[x][y].type = NonogramItemType.Task;
                    if(s0[x][y-s0m][0] !=0) {
                        itemOld[counter][y].value = s0[x][y-s0m][0];
                        itemOld[counter][y].colorId = s0[x][y-s0m][1];
                        counter++;
                    }
                }
            }
            // Column clues are bottom-aligned the same way, starting at row s0m - c and skipping
            // zero pairs.
            for (int x = s1m; x < w+s1m; x++) {
                int c = 0;
                for (int i = 0; i < s1[x-s1m].length; i++) {
                    if(s1[x-s1m][i][0] !=0) c++;
                }
                int counter = s0m -c;
                for (int y = 0; y < s0m; y++) {
                    itemOld[x][y].type = NonogramItemType.Task;
                    if(s1[x-s1m][y][0] !=0) {
                        itemOld[x][counter].value = s1[x-s1m][y][0];
                        itemOld[x][counter].colorId = s1[x-s1m][y][1];
                        counter++;
                    }
                }
            }
            for (int y = s0m; y < h+s0m; y++) {
                for (int x = s1m; x < w+s1m; x++) {
                    itemOld[x][y].answer=field[x-s1m][y-s0m];
                }
            }
            return new Quartet<>(itemOld, s1m, s0m, colorList);
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

    /**
     * Reads a [Puzzle] grid of single-digit clues or '.' and an [Answer] grid where 'X' marks a
     * filled cell. Returns cells indexed [x][y].
     */
    public static FillAPixItem[][] readFillAPix(String gameName, String filePath) {

        BufferedReader br;
        FillAPixItem[][] items = null;
        String s;
        InputStream inputStream;
        try {
            if (filePath.startsWith("dynamic:")) {
                String data = PuzzleWrapper.readStreamFile(filePath);
                inputStream = new ByteArrayInputStream(data.getBytes((Charset.defaultCharset())));
            } else {
                inputStream = new FileInputStream(DBUtil.DataPath + gameName + "/" + filePath);
            }
            br = new BufferedReader(new InputStreamReader(inputStream));

            ArrayList<String> dataString = new ArrayList<>();
            ArrayList<String> answersString = new ArrayList<>();

            // On each pass the sections are checked as Puzzle then Answer, so they must appear in
            // that order.
            do {
                s = br.readLine();
                if(s==null) break;
                if (s.contains("[Puzzle]")) {
                    do {
                        s = br.readLine();
                        if (s == null || s.startsWith("[")) break;
                        dataString.add(s);
                    } while (true);
                }

                if (s!=null&&s.contains("[Answer]")) {
                    do {
                        s = br.readLine();
                        if(s==null||s.startsWith("[")) break;
                        answersString.add(s);
                    } while(true);
                }
            } while(true);
            br.close();
            // The sizes come from the first puzzle row and the row count. Each puzzle row and each
            // answer row must be at least that long, with one answer row per puzzle row.
            int width=dataString.get(0).length(), height=dataString.size();
            items = new FillAPixItem[width][height];
            for (int y = 0; y < height; y++) {
                String data = dataString.get(y);
                String answer = answersString.get(y);
                for (int x = 0; x < width; x++) {
                    FillAPixItem item = items[x][y]=new FillAPixItem();
                    item.x=x;
                    item.y=y;
                    // '.' leaves task at its default; any other character must be a digit, which
                    // becomes the clue.
                    if(data.charAt(x)!='.')
                    item.task=Integer.parseInt(""+data.charAt(x));
                    item.answer = answer.charAt(x)=='X';
                }
            }
            return items;
        } catch (IOException e) {
            DBUtil.postError(e);
            return null;
        }
    }

}
