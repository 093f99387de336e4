/*
 * Places one puzzle word onto its parent's shared grids and keeps its clue, arrow and letters in
 * step with them. The constructor copies the word's cell and header coordinates from a
 * ScanWordContainer and clears the word's tiles. It then adds a direction arrow beside the header
 * and stamps the given index into the horizontal or vertical word-lookup matrix over header, image
 * and letter cells. Finally it marks header and image tiles and runs setWordData, which splits the
 * clue into display lines and writes the opening letters through setChars. Afterwards setSelected,
 * getWord, checkFinished and pointCursor all walk the same run of cells from (X, Y) along the
 * word's direction.
 */
package com.obnevo.puzzlemagazine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public class ScanItem
{	
	/**
	 * Values for textAlign; setTextAlign copies the chosen one onto the Arrow.
	 */
	public static final int ALIGN_MID 					= 0; 
	public static final int ALIGN_TOP 					= 1;
	public static final int ALIGN_BOTTOM 				= 2;
	
	/**
	 * Set by loadImages to the digit for the parent's image counter ('0' plus ImageNum, for 0..9),
	 * to '*' above 9, or to 0 when the header lies on the image.
	 */
	public char Char = 0;
	public char CharPos = 0;
	public Arrow Arrow;
	/**
	 * Clue lines: up to six from the semicolon split, or any number after word wrapping.
	 */
	public String[] Lines;
	private CrosswordBase _parent;
	public ScanWordContainer Data;
	public String ImagePath;
	public int WordLength = 0;
	public int X, Y;					// Первый символ (левый верхний)
	public int HX, HY; 					// Заголовок (левый верхний)
	public int HW, HH; 					// Заголовок (ширина, длина)
	public int textAlign = ALIGN_MID; 
	
	public boolean IsFixed;
	public boolean Horizontal;
	
	private String _word;
	private char[] _written;
	/**
	 * Image subfolder, chosen from the parent's Settings.src before loadImages builds ImagePath
	 * from it.
	 */
	private final String _folder;
	
	public ScanItem(ScanWordContainer swc, CrosswordBase parent, int index)
	{
                WordLength = swc.word.length();
		_parent = parent; 
		Lines = new String[5];
		X = swc.x;
		Y = swc.y;
		HX = swc.hx;
		HY = swc.hy;
		// Header offset from the first letter, each expected in -1..1; for a horizontal word with
		// its header directly to the left, hPos is -1 and vPos is 0, so the R_R arrow lands on
		// (HX+1, HY), the first letter cell.
		int hPos = swc.hx - swc.x;
		int vPos = swc.hy - swc.y;
		Horizontal = swc.horizontal;
		// Clears the word's tiles with no bounds check, so every letter cell must lie inside
		// TileMatrix.
		for (int i=swc.x; i<swc.x + (swc.horizontal?WordLength:1); i++)
			for (int j=swc.y; j<swc.y + (swc.horizontal?1:WordLength); j++)
				_parent.TileMatrix[i][j] = 0;

    	if (_parent.ArrowsMatrix != null)
    	{
	    	// Offset pairs without a case, such as 0/0, leave Arrow null.
	    	if (HX > -1 && HY > -1)
	    	// Заголовок имеет позицию
	    	// перемещаем стрелку на заголовок, заменяем направление
		    	switch (hPos)
		    	{
		    		case -1:
		    			switch (vPos)
		    			{
		    				case -1:
		    					Arrow = Horizontal?Arrow.RB_R.clone():Arrow.RB_B.clone();
		    					_parent.ArrowsMatrix[HX + 1][HY + 1].add(Arrow);
		    					break;
		    				case 0:
		    					Arrow = Horizontal?Arrow.R_R.clone():Arrow.R_B.clone();
		    					_parent.ArrowsMatrix[HX + 1][HY].add(Arrow);
		    					break;
		    				case 1:
		    					Arrow = Horizontal?Arrow.RT_R.clone():Arrow.RT_B.clone();
		    					_parent.ArrowsMatrix[HX + 1][HY - 1].add(Arrow);
        					break;
		    			}
		    			break;
		    		case 0:
		    			switch (vPos)
		    			{
		    				case -1:
		    					Arrow = Horizontal?Arrow.B_R.clone():Arrow.B_B.clone();
		    					_parent.ArrowsMatrix[HX][HY + 1].add(Arrow);
		    					break;
		    				case 1:
		    					Arrow = Arrow.T_R.clone();
		    					_parent.ArrowsMatrix[HX][HY - 1].add(Arrow);
		    					break;
		    			}
		    			break;
		    		case 1:
		    			switch (vPos)
		    			{
		    				case -1:
		    					Arrow = Horizontal?Arrow.LB_R.clone():Arrow.LB_B.clone();
		    					_parent.ArrowsMatrix[HX - 1][HY + 1].add(Arrow);
	    						break;
		    				case 0:
		    					Arrow = Arrow.L_B.clone();
		    					_parent.ArrowsMatrix[HX - 1][HY].add(Arrow);
		    					break;
		    				case 1:
		    					Arrow = Horizontal?Arrow.LT_R.clone():Arrow.LT_B.clone();
		    					_parent.ArrowsMatrix[HX - 1][HY - 1].add(Arrow);
		    					break;
		    			}
		    			break;
		    	}
    	}
		this.Data = swc;
		swc.word = DBUtil.wordNormalize(swc.word.toUpperCase());

		HW = swc.hw;
		HH = swc.hh;
		
		int i,j;
		if (Horizontal)
		{
			// Header, image block and letter cells all get this word's index, so a tap on any of
			// them can find the word; cells outside Colls by Rows are skipped.
			for (i=HX;i<HX+HW;i++)
				for (j=HY;j<HY+HH;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixHor[i][j] = index;

			if (swc.iR > 0 && swc.iC > 0)
			for (i=swc.iX;i<swc.iX + swc.iC;i++)
				for (j=swc.iY;j<swc.iY + swc.iR;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixHor[i][j] = index;	
				
			for (i=X;i<X+WordLength;i++)
				for (j=Y;j<Y+1;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixHor[i][j] = index;
		}
		else
		{
			for (i=HX;i<HX+HW;i++)
				for (j=HY;j<HY+HH;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixVer[i][j] = index;
			
			if (swc.iR > 0 && swc.iC > 0)
			for (i=swc.iX;i<swc.iX + swc.iC;i++)
				for (j=swc.iY;j<swc.iY + swc.iR;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixVer[i][j] = index;	
			
			for (i=X;i<X+1;i++)
				for (j=Y;j<Y+WordLength;j++)
					if (i>-1 && i<_parent.Colls && j>-1 && j<_parent.Rows)
						_parent.FindWordMatrixVer[i][j] = index;
			
		}
		// Заголовок, общий для двух слов, помечается отдельно
		if (HX > -1 && HY > -1)
			for (j=HY;j<HY+HH;j++)
				for (i=HX;i<HX+HW;i++)
					if (_parent.TileMatrix[i][j] == 1)
						_parent.TileMatrix[i][j] = 10;
					else
						_parent.TileMatrix[i][j] = 1;

		// setWordData fails only on a null description, which is logged unless the word carries an
		// image name.
		if (this.setWordData(swc.word_open, swc.description) == false)
			if (swc.iName == null || swc.iName.length() == 0)
				Log.e(Game.TAG,"Invalid Scanword Header " + swc.c_id + " " + swc.word);

		// Outside "dynamic:" sources, the folder is src up to its last slash, so "a/b/c" gives
		// "a/b".
		if (_parent.Settings.src.contains("dynamic:"))
			_folder = "images";
		else
			_folder = _parent.Settings.src.substring(0, _parent.Settings.src.lastIndexOf("/"));
		loadImages();
	}

	public boolean setWordData(String word, String description)
	{
		return setWordData(word, description, false);		
	}
	
	public boolean setWordData(String word, String description, boolean forceIntoLines)
	{
		_word = word;
		if (description == null)
			return false;
		
		// 1. Делим описание на строки если возможно
		// 2. Если не удается вывести в одной строке, разбиваем на несколько с переносом слов
		Lines = description.split(";", 6);
		
		// Wrapping applies only to a single line longer than 10 characters, for Scanword or
		// Scancross parents or when forced.
		if (((_parent instanceof Scanword)
			|| (_parent instanceof Scancross)
			|| forceIntoLines)
			&& Lines.length == 1 && Lines[0].length() > 10)
		{
			// Делим на слова
			String[] words = description.split(" ");
			// With HW 1 the limit is 9: "one two three" builds "one two " (8 characters), and
			// "three" then fails the check and goes through hyphenation.
			int WORD_LIMIT = HW*9; // 9 Символов в ширину
			ArrayList<String> newLines = new ArrayList<String>();
			String line = "";
			for (int i=0;i<words.length;i++)
			{
				words[i] = words[i].trim();
				if (line.length() + words[i].length() < WORD_LIMIT)
					line += words[i] + " ";
				else
				{
					// Не лезет, пробуем переносить
					Vector<String> hyphenated = DBUtil.Hyphen.hyphenateWord(words[i]);
					boolean next = false;
					for (int h=0;h<hyphenated.size();h++)
					{
						String subword = hyphenated.elementAt(h);
						// A word starting with a hyphen can yield an empty first part, which is
						// replaced by a space.
						if (subword.length() == 0 && words[i].startsWith("-")) subword = " ";
						if (!next && line.length() + subword.length() <= WORD_LIMIT) line += subword;
						else
						{
							if (!next) 
							{
								newLines.add((line + ((h>0 && h<hyphenated.size())?"-":"")).trim());
								line = "";
								next = true;
							}
							if (line.length() + subword.length() > WORD_LIMIT)
							{
								newLines.add((line + ((h>0 && h<hyphenated.size())?"-":"")).trim());
								line = "";
							}
							line += subword;
						}
					}
					line += " ";
				}
			}
			if (line.length() > 0)
				newLines.add(line);
			Lines = newLines.toArray(new String[newLines.size()]);
		}
				
		// An over-long sixth line loses its spaces and is cut to 8 characters plus "...", so
		// "abcdefghijk" becomes "abcdefgh...".
		if (Lines.length == 6 && Lines[5].length() > 9) // Максимум 9 символов
			Lines[5] = Lines[5].replace(" ", "").substring(0, Math.min(8, Lines[5].replace(" ", "").length())) + "..."; 
		
		if (Lines.length > 0 && Lines[0].length() > 0) 
			Lines[0] = Lines[0].substring(0,1).toUpperCase() + Lines[0].substring(1, Lines[0].length());

		// Writes the opening letters given as word into CharMatrix.
		this.setChars(_word.toCharArray());

		return true;
	}
	
	public String getDescription()
	{
		String result = "";
		// Skips null entries and joins the rest with single spaces.
		for (int i=0;i<Lines.length;i++)
			if (Lines[i]!=null) result += " " + Lines[i];
		return result.trim();
	}
	
	public void setChars(char[] word)
	{
		_written = word;
		int ch = 0;
		// Spaces become 0, meaning an empty cell; extra letters beyond WordLength are ignored, and
		// a short array leaves the remaining cells unchanged.
		for (int i=X;i<X+(Horizontal?WordLength:1);i++)
			for (int j=Y;j<Y+(Horizontal?1:WordLength);j++)
			{
				if (ch < _written.length)
					_parent.CharMatrix[i][j] = _written[ch]!=' '?_written[ch]:0;
				ch ++;
			}
	}

	public void setSelected(boolean select)
	{
		if (_parent == null || _parent.TileMatrix == null) return;
		
		// Letter cells become 2 when selected and 0 otherwise; the header becomes 3 or 1, or 30 or
		// 10 when shared.
		for (int i=X;i<X+(Horizontal?WordLength:1);i++)
			for (int j=Y;j<Y+(Horizontal?1:WordLength);j++)
				_parent.TileMatrix[i][j] = select?2:0;
		
		// Ячейки картинок (5) не трогаем
		if (HX > -1 && HY > -1)
			if (_parent.TileMatrix[HX][HY] != 5)
				if (_parent.TileMatrix[HX][HY] != 10 && _parent.TileMatrix[HX][HY] != 30)
					_parent.TileMatrix[HX][HY] = select?3:1;
				else
					_parent.TileMatrix[HX][HY] = select?30:10;				
	}

    public void loadImages()
    {
    	if (Data == null) return;
		// Image tiles are marked 5, which setSelected leaves alone; only the upper bounds are
		// checked, and out-of-range cells are logged and skipped.
		if (Data.iName != null && Data.iName.length() > 0)
		{
			// Image is valid. Just load things
			ImagePath = DBUtil.DataPath + _parent._parent.Magazine.id + "/" + _folder + "/" + Data.iName;
			if (_parent.ImageNum <= 9) Char = (char) (48 + _parent.ImageNum); 
			else Char = '*';
			// ImageNum is shared by every word of the parent, so markers number images in load
			// order.
			_parent.ImageNum ++;
			// Check if header located on top of image. In this case hide symbol
			if (Data.hx >= Data.iX && Data.hx < Data.iX + Data.iC 
					&& Data.hy >= Data.iY && Data.hy < Data.iY + Data.iR)
			{
				Char = 0;
				_parent.ImageNum--;
			}
			
			for (int j=0;j<Data.iR;j++)
				for (int i=0;i<Data.iC;i++)
				{
					if (Data.iX + i >= _parent.TileMatrix.length 
							|| Data.iY + j >= _parent.TileMatrix[0].length)
						Log.e(Game.TAG,"Load error: loadImages: " + Data.iName + "," + Data.word);
					else
						_parent.TileMatrix[Data.iX + i][Data.iY + j] = 5;
				}
		}
    }
    
	/**
	 * Returns null if CharMatrix is missing; otherwise the result always has WordLength
	 * characters, with a space for each empty cell.
	 */
	public String getWord()
	{
		if (_parent.CharMatrix == null) return null;
		char[] chars = new char[WordLength];
		for (int i=0;i<chars.length;i++)
		{
			if (Horizontal) chars[i] = _parent.CharMatrix[X + i][Y] != 0 ? _parent.CharMatrix[X + i][Y] : ' '; 
			else chars[i] = _parent.CharMatrix[X][Y + i] != 0 ? _parent.CharMatrix[X][Y + i] : ' ';
		}
		return new String(chars);
	}
	
	public void updateFixMatrix()
	{
		for (int i=X;i<X+(Horizontal?WordLength:1);i++)
			for (int j=Y;j<Y+(Horizontal?1:WordLength);j++)
				_parent.TileMatrixFixed[i][j] = _parent.isCheckFixed(i, j)?1:0;
	}

	public boolean checkFinished()
	{
		// Both sides are uppercased and normalized the same way, and the fixed matrix is refreshed
		// only when the result changes.
		boolean ret = DBUtil.wordNormalize(Data.word.toUpperCase()).equalsIgnoreCase(DBUtil.wordNormalize(getWord().toUpperCase()));
		
		if (ret != this.IsFixed)
		{
			this.IsFixed = ret;
			this.updateFixMatrix();
		}
		return this.IsFixed;
	}
	
	public boolean match(char[] word)
	{
		// Compares against Data.word, which the constructor already uppercased and normalized.
		if (word.length != Data.word.length()) return false;
		return Data.word.equalsIgnoreCase(new String(word));
	}

	public void pointCursor(int i) {
		// An index past the end moves the cursor to the last letter.
		if (i >= Data.word.length()) i = Data.word.length() - 1;
		if (Horizontal) { _parent.CursorX = X + i; _parent.CursorY = Y; } 
		else { _parent.CursorX = X; _parent.CursorY = Y + i;}
	}

	public void setTextAlign(int align) {
		textAlign = align;
		// Keeps the arrow's alignment equal to the word's.
		if (Arrow != null) Arrow.align = textAlign;
	}	
}
