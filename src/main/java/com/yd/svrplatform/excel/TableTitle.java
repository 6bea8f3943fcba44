/*
 * Immutable value object: the constructor stores all four values and only getters follow, so a
 * title cannot change once built; no row number or span is checked, so zero or negative values are
 * kept as given.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;

/**
 * One dynamic title of a TableArea: its text, its title row (from 1) and its column and row spans.
 */
public class TableTitle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;
	private int rowNum;
	private int colSpan;
	private int rowSpan;

	public TableTitle(String text, int rowNum, int colSpan, int rowSpan) {
		this.text = text;
		this.rowNum = rowNum;
		this.colSpan = colSpan;
		this.rowSpan = rowSpan;
	}

	public String getText() {
		return text;
	}
	public int getRowNum() {
		return rowNum;
	}
	public int getColSpan() {
		return colSpan;
	}
	public int getRowSpan() {
		return rowSpan;
	}
}
