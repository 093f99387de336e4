/*
 * Holds a page's textures, wait animation and layout floats; copy takes HDTex and the floats but
 * not Wait or SDTex.
 */
package com.obnevo.puzzlemagazine;

public class PageInfo{
	public WaitAnimation Wait;
	public PuzzlePageTexture HDTex;
	public PuzzlePageTexture SDTex;
	public float lpx,lpy,lsw,lsh,lcw,lch,lScale;
	protected void copy(PageInfo p){
		HDTex = p.HDTex;
		lpx = p.lpx;	lpy = p.lpy; lsw = p.lsw; lsh = p.lsh; lcw = p.lcw; lch = p.lch; lScale = p.lScale;
	}
}
