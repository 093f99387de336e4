/*
 * Draws a clueless crossword: renderTex lets Crossword draw the grid, then renderWordList lists
 * the words. It builds one marked-up string, with "\n" line breaks and "\c" colour switches, and
 * sends it through TextHelper.parse, impose and render on a canvas scaled by questFactor.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ImposeItem;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A crossword without clues: the grid is read and played like Crossword's, and the clue area
 * lists the words to fit, grouped by length, shortest first, alphabetically inside a group. Each
 * group is headed by quest_wordlength_header (from the element, else the string resource), a
 * format taking the length. Fitted words take quest_color_complete.
 */
public class Fitword extends Crossword
{
	public Fitword(AngleSurfaceView parent, Context context, final PageScreen parentScreen, PageObjectElement settings)
	{
		super(parent, context, parentScreen, settings);
	}

	@Override
	public void renderTex(Paint rep, Canvas canvas, float xOffset, float yOffset,
			float width, float height, float questFactor, float qX, float qY)
	{
		super.renderTex(rep, canvas, xOffset, yOffset, width, height, questFactor, qX, qY);
		renderWordList(rep, canvas, questFactor, qX, qY);
	}

	private void renderWordList(Paint rep, Canvas c, float questSize, float qX, float qY)
	{
		// No list is drawn while the quest area is unset (any side at -1) or has fewer than one
		// column.
		if (!(mSett.quest.x != -1 && mSett.quest.y != -1 && mSett.quest.width != -1
				&& mSett.quest.height != -1 && mSett.quest.cols_count >= 1))
		{
			return;
		}

		// The TreeMap iterates its length keys in ascending order, which gives the shortest-first
		// grouping; items without Data are skipped.
		TreeMap<Integer, ArrayList<ScanItem>> groups = new TreeMap<Integer, ArrayList<ScanItem>>();
		for (ScanItem item : _scanWords)
		{
			if (item == null || item.Data == null)
				continue;
			ArrayList<ScanItem> group = groups.get(item.WordLength);
			if (group == null)
				groups.put(item.WordLength, group = new ArrayList<ScanItem>());
			group.add(item);
		}

		String header = mSett.quest_wordlength_header != null ? mSett.quest_wordlength_header
				: Game.r.getString(R.string.quest_wordlength_header);
		// The colours go into the markup as hex ARGB, e.g. 0xFF000000 becomes "ff000000", after
		// each "\c" escape.
		String regular = Integer.toHexString(mSett.quest.color.getColor()), silver = Integer.toHexString(mSett.quest_color_complete.getColor()), colorDelimeter = Integer.toHexString(mSett.delimiter_color.getColor());
		String text = "";
		for (Map.Entry<Integer, ArrayList<ScanItem>> group : groups.entrySet())
		{
			Collections.sort(group.getValue(), new Comparator<ScanItem>()
			{
				@Override
				public int compare(ScanItem lhs, ScanItem rhs)
				{
					// String.compareTo is case-sensitive, so upper-case words sort before
					// lower-case ones.
					return lhs.Data.word_initial.compareTo(rhs.Data.word_initial);
				}
			});
			// The "\\n" is the two characters backslash and n, a TextHelper line token. A blank
			// line separates groups but none precedes the first; a header "%d letters" with key 5
			// gives "5 letters".
			text = text + (text.equals("") ? "" : "\\n") + String.format(header, group.getKey()) + "\\n";
			String words = "";
			for (ScanItem item : group.getValue())
			{
				// Words after the first are preceded by char_delim in the delimiter colour; fixed
				// words take the complete colour, and one_clue_per_row adds a break after every
				// word.
				words = words
						+ (words.equals("") ? "" : "\\c" + colorDelimeter + mSett.char_delim + "\\c ")
						+ "\\c" + (item.IsFixed ? silver : regular) + item.Data.word_initial + "\\c"
						+ (mSett.one_clue_per_row ? "\\n" : "");
			}
			text = text + words;
		}
		ArrayList<TextItem> textLines = TextHelper.parse(text);

		rep.setStyle(Style.FILL);
		rep.setAntiAlias(true);
		rep.setTextAlign(Align.LEFT);
		rep.setTextScaleX(1);
		rep.setFakeBoldText(false);
		rep.setTypeface(Typeface.create(mSett.quest.font, 0));
		rep.setColor(mSett.quest.color.getColor());
		rep.setSubpixelText(true);
		rep.setLinearText(true);
		rep.setTextSize(mSett.quest.size);

		// The origin is the quest position scaled and shifted by the scroll offsets. Scaling about
		// it lets text be laid out at quest.size in unscaled units; restore undoes the scale.
		float x = mSett.quest.x * questSize - qX;
		float y = mSett.quest.y * questSize - qY;

		c.save();
		c.scale(questSize, questSize, x, y);
		ArrayList<ImposeItem> qLine = TextHelper.impose(mSett.quest, textLines, rep);
		TextHelper.render(mSett.quest, qLine, rep, c, x, y);
		c.restore();
	}
}
