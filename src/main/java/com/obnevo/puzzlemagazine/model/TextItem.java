package com.obnevo.puzzlemagazine.model;

/**
 * One parsed piece of text. Markup items made without content keep content null.
 */
public class TextItem {
	public String content;
	public TextItemType type;

	public TextItem(TextItemType type) {
		this.type = type;
	}

	public TextItem(String content, TextItemType type) {
		this.content = content;
		this.type = type;
	}
}
