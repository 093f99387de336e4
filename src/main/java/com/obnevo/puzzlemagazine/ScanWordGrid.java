/*
 * Holds one puzzle's grid size, word records, saved character data and metadata, and builds the
 * per-cell flag matrix mSpecData. The constructor parses specData into keyword flags with optional
 * per-cell text, then ORs highlight flags over the letters and header of each word whose specType
 * is nonzero. release drops the word array.
 */
package com.obnevo.puzzlemagazine;

import java.util.Date;

public class ScanWordGrid
{
	/**
	 * Bit flags combined with |; a keyword cell inside a highlighted word holds 1|2 = 3.
	 */
	public static final int SPEC_KEYWORD_CELL = 1;
	public static final int SPEC_HIGHLIGHT_CELL = 2;
	public static final int SPEC_HIGHLIGHT_HEADER = 4;
	
	int mState;
	boolean fake = false;
	int mCols, mRows;
	int mFolderId;
	ScanType type;
	ScanWordContainer[] mScanData;
	String mName;
	Date mUpated;
	int percent;
	char[][] mInitData;
	char[][] mExtendedData;
	public boolean drawDividers;
	int ax, ay, aw, ah;
	long start_time;
	float rate;
	int[][] mSpecData;
	String[][] mKeywordChars;
	private boolean blocked;

	public ScanWordGrid(int mColumnsTotal, int mRowsTotal, String puzzleName,
			ScanWordContainer[] scanWordData, long updated, int percent, int ax, int ay, int aw,
			int ah, long start_time, int folderId, float rate, int scan_type,
			char[][] initCharData, char[][] extendedCharData, String specData)
	{
	    this.mCols = mColumnsTotal;
		this.mRows = mRowsTotal;
		this.mFolderId = folderId;
		// scan_type indexes ScanType in declaration order; a value outside 0..3 throws.
		this.type = ScanType.values()[scan_type];
        this.mScanData = scanWordData;
        this.mName = puzzleName;
        this.mUpated = new Date(updated);
        this.percent = percent;
        this.mInitData = initCharData;
        this.mExtendedData = extendedCharData;
        // Only a puzzle named "estonian", in any case, draws dividers.
        this.drawDividers = "estonian".equalsIgnoreCase(puzzleName);
        this.ax = ax;
        this.ay = ay;
        this.aw = aw;
        this.ah = ah;
        this.start_time = start_time;
        this.rate = rate;
        
        // mSpecData is always allocated, while mKeywordChars stays null when specData is null.
        mSpecData = new int[mCols][mRows];
        if (specData != null)
        {
        	mKeywordChars = new String[mCols][mRows];
        	// Items are "x,y" or "x,y,text" separated by semicolons; "2,3,A;4,0" flags both cells
        	// and stores "A" for (2,3). A non-number throws NumberFormatException.
        	String[] items = specData.split(";");
        	for (String item: items)
        	{
        		String[] attr = item.split(",");
        		int x = Integer.parseInt(attr[0]);
        		int y = Integer.parseInt(attr[1]);
        		if (attr.length == 3) mKeywordChars[x][y] = attr[2];
        		mSpecData[x][y] |= SPEC_KEYWORD_CELL;
        	}
        }
        for (ScanWordContainer scan_word: mScanData)
        {
        	if (scan_word.specType != 0)
        	{
        		if (scan_word.horizontal)
        			for (int x=scan_word.x;x<scan_word.x + scan_word.word.length();x++)
        				mSpecData[x][scan_word.y] |= SPEC_HIGHLIGHT_CELL;
        		else
        			for (int y=scan_word.y;y<scan_word.y + scan_word.word.length();y++)
        				mSpecData[scan_word.x][y] |= SPEC_HIGHLIGHT_CELL;
        			
        		// The header is flagged only when it has a position.
        		if (scan_word.hy >= 0 && scan_word.hx >= 0)
            		for (int y=scan_word.hy;y<scan_word.hy + scan_word.hh;y++)
            			for (int x=scan_word.hx;x<scan_word.hx + scan_word.hw;x++)
            				mSpecData[x][y] |= SPEC_HIGHLIGHT_HEADER;
        	}
        }
        System.out.println();
	}

	public void release()
	{
		mScanData = null;
	}

	/**
	 * Each id equals the constant's ordinal, matching the index used by the constructor.
	 */
	public enum ScanType
	{
		Classic		(0),
		American	(1),
		Keyword		(2),
		Crossword	(3);
		public int id = 0;
		ScanType(int id) {this.id = id;}
	}
}
