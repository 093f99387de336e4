/*
 * Turns text with backslash markup into positioned pieces of text and draws them on a canvas.
 * parse splits a string into word, space and control items, reading escapes for line and column
 * breaks, bold toggles, non-breaking spaces, colors and horizontal rules. impose lays those items
 * out in fixed-height columns: it wraps and hyphenates words, keeps non-breaking groups together,
 * and then applies horizontal and vertical alignment. render draws the placed items. The three are
 * used in that order with one Paint, because impose measures with the paint's current size and
 * typeface. clear removes color codes and some escapes from a string.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.TextAlign;
import com.obnevo.puzzlemagazine.model.TextElement;
import com.obnevo.puzzlemagazine.model.TextItem;
import com.obnevo.puzzlemagazine.model.TextItemType;
import com.obnevo.puzzlemagazine.model.VerticalAlign;

import java.util.ArrayList;
import java.util.Vector;

public class TextHelper {
    public static String clear(String text) {
        // Complete color codes are removed first, so the later bare "\c" removal only hits
        // malformed ones; "\l" and "\hr" are left in place.
        return text.replaceAll("\\\\c[0-9a-f]{8}", "").replace("\\b", "").replace("\\n", "").replace("\\s", "").replace("\\c", "");
    }

    /**
     * @return возвращает массив слов, пробелов
     * и спец.элементов
     */
    public static ArrayList<TextItem> parse(String text) {
        // Example: the input a\bb  c gives word "a", a bold toggle, word "b", a single space and
        // word "c", because runs of spaces collapse.
        ArrayList<TextItem> result = new ArrayList<>();
        if (text == null || text.equals(""))
            return result;
        // Tabs and line breaks count as plain spaces; only the escape "\n" forces a new line.
        text = text.replace('\t', ' ');
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
        int len = text.length();
        // prevChar is the raw preceding character, used to collapse runs of plain and non-breaking
        // (char 160) spaces into one space item.
        char prevChar = 0;
        String word = "";
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (i > 0)
                prevChar = text.charAt(i - 1);
            // A backslash as the very last character is not an escape and falls through to be kept
            // in the word.
            if (c == '\\' && len > i + 1) {
                // The pending word is flushed first, so control items stay ordered between the
                // words around them.
                word = endWord(word, result);
                i++;
                char nextChar = text.charAt(i);
                if (nextChar == 'n') {
                    result.add(new TextItem(TextItemType.newLine));
                } else if (nextChar == 'b') {
                    result.add(new TextItem(TextItemType.bold));
                } else if (nextChar == 'l') {
                    result.add(new TextItem(TextItemType.newColumn));
                } else if (nextChar == 's') {
                    // "\s" becomes a noBr item whose content is a space, so impose measures and
                    // places it like a space.
                    result.add(new TextItem(" ", TextItemType.noBr));
                } else if (nextChar == 'c') {
                    // The candidate runs from the backslash through the eight characters after
                    // "c", ten in all; the length check keeps substring in range.
                    String color = len >= (i + 9) ? text.substring(i - 1, i + 9) : "";
                    if (color.matches("\\\\c[0-9a-f]{8}")) {
                        color = color.substring(2);
                    } else {
                        color = "";
                    }
                    result.add(new TextItem(color, TextItemType.color));
                    // On a match, i skips the eight hex digits. On a mismatch, a color item with
                    // empty content is still emitted, which impose treats as a reset to the
                    // default color, and the following characters are read as text.
                    i += color.isEmpty() ? 0 : 8;
                } else if (nextChar == 'h' && len > i + 1 && text.charAt(i + 1) == 'r') {
                    result.add(new TextItem(TextItemType.hr));
                    result.add(new TextItem(TextItemType.newLine));
                    i++;
                } else {
                    // not an escape sequence: keep the backslash and read the next character as usual
                    word += "\\";
                    i--;
                }
            } else if (c == ' ' || c == (char) 160) {
                // Only the first of consecutive spaces emits an item and flushes the word.
                if (prevChar != ' ' && prevChar != (char) 160) {
                    word = endWord(word, result);
                    result.add(new TextItem(" ", TextItemType.space));
                }
                continue;
            } else {
                word += c;
            }

            // The last character flushes whatever word is still being built, since no later
            // separator would.
            if (i == len - 1) {
                word = endWord(word, result);
            }
        }
        return result;
    }

    /**
     * Returns "" after adding a non-empty word, otherwise hands back the input, so callers can
     * always assign the result to their accumulator.
     */
    private static String endWord(String word, ArrayList<TextItem> list) {
        if (word != null && !word.equals("")) {
            list.add(new TextItem(word, TextItemType.word));
            word = "";
        }
        return word;
    }

    /**
     * @param text   массив слов, пробелов и спец.элементов
     * @param _paint настройки текста
     * @return возвращает размещённые элементы текста
     */
    public static ArrayList<ImposeItem> impose(final TextElement settings, final ArrayList<TextItem> text, final Paint _paint) {
        // x is measured from the left of the whole element, with column c starting at c *
        // (colWidth + margin). y is the top of a line: currLine * lineHeight plus
        // lastZeroColumnLine.
        ArrayList<ImposeItem> result = new ArrayList<>();
        if (settings == null || text == null || text.size() == 0 || _paint == null)
            return result;
        if (settings.width <= 0 || settings.height <= 0 || settings.cols_count < 1)
            return result;
        float maxHeight = settings.height;
        float margin = settings.cols_margin;
        // Example: width 300, two columns and margin 10 give 300 / 2 - 1 * 10 = 140 per column,
        // and the second column starts at x 150.
        float colWidth = settings.width / (float) settings.cols_count - ((float) settings.cols_count - 1) * margin;
        float lineHeight = _paint.getTextSize() * settings.line_height;
        float hyphenWidth = _paint.measureText("-");
        int len = text.size();
        float currLineWidth = 0;
        float currColumn = 0;
        float currLine = 0;
        // Holds the extra height of rules already placed in the current column; it is reset
        // whenever a new column starts.
        float lastZeroColumnLine = 0;
        // These two indexes bracket a run joined by a non-breaking space; both are cleared at any
        // space, line break or column break.
        int joinFirstWordIndex = -1;
        int joinLastWordIndex = -1;

        // Buffers the items of a joined run until its closing word is placed; each buffered item
        // keeps its width in its x field.
        ArrayList<ImposeItem> join = new ArrayList<>();
        boolean bold = false;
        // Color.TRANSPARENT stands for the element's default color, which render maps back.
        int color = Color.TRANSPARENT;

        for (int i = 0; i < len; i++) {
            TextItem item = text.get(i);

            if (item.type == TextItemType.space || item.type == TextItemType.newLine || item.type == TextItemType.newColumn) {
                joinFirstWordIndex = -1;
                joinLastWordIndex = -1;
            }
            if (item.type == TextItemType.hr) {
                // A rule takes its height and both margins minus half a line, and the line break
                // that parse puts after every rule adds a full line on top.
                float height = settings.hr_height + settings.hr_margin.top + settings.hr_margin.buttom - lineHeight / 2;
                // A rule that does not fit moves to the top of the next column; with no column
                // left, the loop ends and all remaining items are dropped.
                if (currLine * lineHeight + lastZeroColumnLine + height > maxHeight) {
                    currColumn++;
                    if (settings.cols_count <= currColumn)
                        break;
                    currLine = 0;
                    lastZeroColumnLine = 0;
                }
                // The rule is centered in its column; for example, colWidth 140 and hr_width 100
                // give x 20 in the first column.
                float x = colWidth / 2 + - settings.hr_width / 2 + (colWidth + margin) * currColumn;
                float y = currLine * lineHeight + lastZeroColumnLine + settings.hr_margin.top;
                // Rules carry line -1 and width -1; the alignment passes skip them.
                ImposeItem i_item = new ImposeItem(null, x, y, false, -1, (int) currColumn, -1, -1);
                i_item.isHr = true;
                result.add(i_item);

                lastZeroColumnLine += height;
                currLineWidth = 0;
            } else {
                if (item.type == TextItemType.newLine) {
                    currLine++;
                    // A line break that crosses the height limit starts the next column, or ends
                    // the layout after the last column.
                    if (currLine * lineHeight + lastZeroColumnLine > maxHeight) {
                        currColumn++;
                        if (settings.cols_count <= currColumn)
                            break;
                        currLine = 0;
                        lastZeroColumnLine = 0;
                    }
                    currLineWidth = 0;
                } else if (item.type == TextItemType.newColumn) {
                    // In the last column, a column break acts as a line break without the height
                    // check.
                    if (settings.cols_count <= currColumn + 1)
                        currLine++;
                    else {
                        currColumn++;
                        currLine = 0;
                        lastZeroColumnLine = 0;
                    }
                    currLineWidth = 0;
                } else if (item.type == TextItemType.bold) {
                    bold = !bold;
                } else if (item.type == TextItemType.color) {
                    // Eight hex digits are parsed as a long and narrowed to an int ARGB value,
                    // e.g. "ff0000ff" becomes opaque blue. Empty content, from a malformed code,
                    // restores the default, marked Color.TRANSPARENT, in which no text would show.
                    if (item.content.isEmpty())
                        color = Color.TRANSPARENT;
                    else
                        color = (int) Long.parseLong(item.content, 16);
                } else if (item.content != null) {
                    // A word followed by a non-breaking space, before any other word, starts a
                    // joined run, as in the items a, noBr, b for a\sb.
                    if (item.type == TextItemType.word && joinFirstWordIndex == -1) {
                        for (int j = i + 1; j < len; j++) {
                            TextItem next = text.get(j);
                            if (next.type == TextItemType.word)
                                break;
                            if (next.type == TextItemType.noBr) {
                                joinFirstWordIndex = i;
                                break;
                            }
                        }

                    }
                    float word_width = _paint.measureText(item.content);
                    // For a\sb, the scan sets joinLastWordIndex to b's index; it stops at the
                    // first content item after that word.
                    if (joinFirstWordIndex != -1 && joinLastWordIndex == -1) {
                        boolean isWord = false;
                        for (int j = i + 1; j < len; j++) {
                            TextItem next = text.get(j);
                            if (next.content != null) {
                                if (isWord)
                                    break;
                                if (next.type == TextItemType.word) {
                                    joinLastWordIndex = j;
                                    isWord = true;
                                }
                            }
                            if (next.type == TextItemType.noBr)
                                isWord = false;
                        }
                    }
                    Vector<String> toImpose;
                    // Only a word that overflows the rest of the line is split into hyphenation
                    // fragments, and never while it is inside a joined run before the closing
                    // word.
                    if (word_width + currLineWidth > colWidth && item.type == TextItemType.word && (joinLastWordIndex == -1 || joinLastWordIndex == i)) {
                        toImpose = DBUtil.Hyphen.hyphenateWord(item.content);
                    } else {
                        toImpose = new Vector<>();
                        toImpose.add(item.content);
                    }
                    int len2 = toImpose.size();
                    for (int j2 = 0; j2 < len2; j2++) {
                        String word = toImpose.get(j2);
                        float currWord_width = _paint.measureText(word);
                        boolean hyphen = false;
                        // A fragment gets a trailing hyphen, and its width, when the next fragment
                        // would not also fit on this line; a fragment already ending in "-" gets
                        // none.
                        if (!word.endsWith("-") && j2 + 1 < len2) {
                            float nextWord_width = _paint.measureText(toImpose.get(j2 + 1));
                            if (nextWord_width + currWord_width + currLineWidth + hyphenWidth > colWidth) {
                                hyphen = true;
                                currWord_width += hyphenWidth;
                            }
                        }
                        // Example: with colWidth 140, a line filled to 120 and a fragment 30 wide,
                        // 150 > 140, so the fragment starts the next line.
                        if (currWord_width + currLineWidth > colWidth) {
                            currLine++;
                            // Same overflow rule as for line breaks; after the last column, the
                            // rest of this item's fragments are not placed.
                            if (currLine * lineHeight + lastZeroColumnLine > maxHeight) {
                                currColumn++;
                                if (settings.cols_count <= currColumn) {
                                    lastZeroColumnLine = 0;
                                    break;
                                }
                                currLine = 0;
                                lastZeroColumnLine = 0;
                            }
                            currLineWidth = 0;
                        }
                        // A fragment that wrapped to the start of a line drops its hyphen and
                        // gives the hyphen's width back.
                        if (hyphen) {
                            if (currLineWidth != 0)
                                word += "-";
                            else
                                currWord_width -= hyphenWidth;
                        }
                        float x = currColumn * colWidth + currColumn * margin;
                        float y = currLine * lineHeight + lastZeroColumnLine;
                        // Buffered run items advance currLineWidth as if placed; the closing word
                        // subtracts their widths again to find where the run began. If the closing
                        // word wrapped, the difference is negative, is clamped to 0, and the whole
                        // run moves to the new line. Example: colWidth 100, run a (30) and a space
                        // (5) end at 95; b (30) wraps, 0 - 35 clamps to 0, a lands at 0, the space
                        // at 30 and b at 35.
                        if (joinFirstWordIndex != -1 && joinLastWordIndex != -1) {
                            if(joinFirstWordIndex <= i && joinLastWordIndex > i) {
                                // words joined by a non-breaking space are collected and placed together
                                join.add(new ImposeItem(word, currWord_width, 0, bold, 0, 0, 0, color));
                                currLineWidth += currWord_width;
                                continue;
                            }
                            else if (joinLastWordIndex == i) {
                                for (ImposeItem ii : join)
                                    currLineWidth -= ii.x;
                                if (currLineWidth < 0)
                                    currLineWidth = 0;
                                for (ImposeItem ii : join) {
                                    result.add(new ImposeItem(ii.content, x + currLineWidth, y, ii.isBold, (int) currLine, (int) currColumn, ii.x, ii.color));
                                    currLineWidth += ii.x;
                                }
                                join.clear();
                            }
                        }
                        // Spaces are never placed at the start of a line.
                        if (currLineWidth == 0 && item.type == TextItemType.space)
                            continue;

                        result.add(new ImposeItem(word, x + currLineWidth, y, bold, (int) currLine, (int) currColumn, currWord_width, color));
                        currLineWidth += currWord_width;
                    }
                }
            }
        }
        // Each alignment pass groups placed items by line and column, relying on one line's items
        // being adjacent in result. The extra step p == itemLen reuses the last item only to flush
        // the final group. Trailing spaces are dropped from each group before measuring, so they
        // neither count toward the width nor move.
        if (settings.align == TextAlign.justify) {
            float extraSpace = _paint.measureText(" ");
            ArrayList<ImposeItem> line = new ArrayList<>();
            int itemLen = result.size();
            if (itemLen > 0) {
                int _line = 0;
                float _column = 0;
                float _x;
                for (int p = 0; p < itemLen + 1; p++) {
                    ImposeItem item;
                    if (p == itemLen) {
                        item = result.get(p - 1);
                    } else {
                        item = result.get(p);
                    }
                    if (item.isHr && p < itemLen)
                        continue;
                    if (_line != item.line || _column != item.column || p == itemLen) {
                        _x = _column * colWidth + _column * margin;
                        for (int k = line.size() - 1; k >= 0 && line.get(k).content.equals(" "); k--)
                            line.remove(k);
                        float curWidth = 0;
                        float spaces = 0;
                        for (ImposeItem m : line) {
                            curWidth += m.width;
                            if (m.content.equals(" "))
                                spaces++;
                        }
                        // Only lines filled to between 90% and 100% of the column are stretched.
                        // Example: colWidth 200 and width 190 with two spaces of width 5 give each
                        // space an advance of 5 + 10 / 2 = 10, so the line ends exactly at 200.
                        if (0.9f * colWidth < curWidth && colWidth > curWidth ) {
                            float extSp = extraSpace;
                            extSp += (colWidth - curWidth) / spaces;
                            float wordPos = 0;
                            for (ImposeItem m : line) {
                                m.x = _x + wordPos;
                                if (m.content.equals(" "))
                                    wordPos += extSp;
                                else
                                    wordPos += m.width;
                            }
                        }
                        line.clear();
                        _line = item.line;
                        _column = item.column;
                    }
                    line.add(item);
                }
            }
        } else if (settings.align == TextAlign.center) {
            ArrayList<ImposeItem> line = new ArrayList<>();
            int itemLen = result.size();
            if (itemLen > 0) {
                int _line = 0;
                float _column = 0;
                float _x;
                for (int p = 0; p < itemLen + 1; p++) {
                    ImposeItem item;
                    if (p == itemLen) {
                        item = result.get(p - 1);
                    } else {
                        item = result.get(p);
                    }
                    if (item.isHr && p < itemLen)
                        continue;
                    if (_line != item.line || _column != item.column || p == itemLen) {
                        _x = _column * colWidth + _column * margin;
                        for (int k = line.size() - 1; k >= 0 && line.get(k).content.equals(" "); k--)
                            line.remove(k);
                        float curWidth = 0;
                        for (ImposeItem m : line) {
                            curWidth += m.width;
                        }
                        float wordPos = (colWidth - curWidth) / 2;
                        for (ImposeItem m : line) {
                            m.x = _x + wordPos;
                            wordPos += m.width;
                        }
                        line.clear();
                        _line = item.line;
                        _column = item.column;
                    }
                    line.add(item);
                }
            }
        } else if (settings.align == TextAlign.right) {
            ArrayList<ImposeItem> line = new ArrayList<>();
            int itemLen = result.size();
            if (itemLen > 0) {
                int _line = 0;
                float _column = 0;
                float _x;
                for (int p = 0; p < itemLen + 1; p++) {
                    ImposeItem item;
                    if (p == itemLen) {
                        item = result.get(p - 1);
                    } else {
                        item = result.get(p);
                    }
                    if (item.isHr && p < itemLen)
                        continue;
                    if (_line != item.line || _column != item.column || p == itemLen) {
                        _x = _column * colWidth + _column * margin;
                        for (int k = line.size() - 1; k >= 0 && line.get(k).content.equals(" "); k--)
                            line.remove(k);
                        float curWidth = 0;
                        for (ImposeItem m : line) {
                            curWidth += m.width;
                        }
                        // The line's last item ends flush with the column's right edge.
                        float wordPos = colWidth - curWidth;
                        for (ImposeItem m : line) {
                            m.x = _x + wordPos;
                            wordPos += m.width;
                        }
                        line.clear();
                        _line = item.line;
                        _column = item.column;
                    }
                    line.add(item);
                }
            }
        }
        int total = result.size();
        if(settings.vertical_align == VerticalAlign.middle && total > 0){
            ImposeItem last = result.get(total - 1);
            // Occupied height is the lowest item's top plus one line, and half the free height
            // shifts everything down. Example: height 400, lowest y 280 and line height 20 give a
            // shift of 50. Nothing moves when the text fills or overflows the box.
            float top = last.y;
            for (ImposeItem it : result)
                if (it.y > top)
                    top = it.y;
            top += lineHeight;
            float deltaY = settings.height - top;
            if(deltaY > 0){
                deltaY /= 2;
                for(ImposeItem item : result){
                    item.y += deltaY;
                }

            }
        }
        return result;
    }

    public static int lineCount(ArrayList<ImposeItem> items){
        int result = 0;
        int _line = -1;
        for(ImposeItem item: items){
            if(item.line != _line){
                _line = item.line;
                result++;
            }
        }
        return result;
    }

    public static void render(final TextElement settings, final ArrayList<ImposeItem> items, Paint paint, Canvas canvas, float shiftX, float shiftY) {
        Bitmap img = null;
        if (settings.hr_img != null) {
            try {
                // The rule image is decoded on each call and recycled at the end, so all rule
                // items drawn in one call share this bitmap.
                img = BitmapFactory.decodeFile(settings.hr_img);
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }
        }
        // Adding the text size moves the top-of-line y values from impose down to baselines for
        // drawText.
        shiftY += settings.size;
        int len = items.size();
        // -16777216 is 0xFF000000, opaque black, used when the element has no color.
        int currentColor = settings.color == null ? -16777216 : settings.color.getColor();
        int defaultColor = currentColor;
        paint.setColor(currentColor);
        for (int i = 0; i < len; i++) {
            ImposeItem item = items.get(i);
            if (item.isHr) {
                if (img != null)
                    canvas.drawBitmap(img, new Rect(0, 0, img.getWidth(), img.getHeight()), new RectF(item.x + shiftX, item.y + shiftY, item.x + shiftX + settings.hr_width, item.y + shiftY + settings.hr_height), paint);
            } else {
                // Bold is switched on for one item and off right after it, so it never carries
                // into the next item or the rule image.
                if (item.isBold) {
                    paint.setFakeBoldText(true);
                }
                // currentColor tracks the last applied item color, so setColor runs only on
                // changes; TRANSPARENT maps back to the element's default.
                if (currentColor != item.color) {
                    if (item.color == Color.TRANSPARENT)
                        paint.setColor(defaultColor);
                    else
                        paint.setColor(item.color);
                    currentColor = item.color;
                }
                canvas.drawText(item.content, item.x + shiftX, item.y + shiftY, paint);
                if (item.isBold)
                    paint.setFakeBoldText(false);
            }
        }
        if(img != null)
            img.recycle();
    }
}
