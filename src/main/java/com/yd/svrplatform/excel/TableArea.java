/*
 * Describes one table block of a sheet: an id, its title list, per-column data alignment codes, a
 * row cursor for the data and an alignment setting for the whole table.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableArea implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	/**
	 * getTitles returns this live list, so callers can add to it, and setTitles replaces the
	 * reference.
	 */
	private List<TableTitle> titles = new ArrayList<TableTitle>();
	private int[] dataAlign = new int[0];// 对齐方式
	private IExcelBatchData data;
	/**
	 * Only setAlignCenter and setAlignRight change this value, and no method sets it back to -1.
	 */
	private int align = -1;// -1 默认, 0 居中, 1 右对齐
	
	public TableArea(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public List<TableTitle> getTitles() {
		return titles;
	}
	public void setTitles(List<TableTitle> titles) {
		this.titles = titles;
	}
	public IExcelBatchData getData() {
		return data;
	}
	public void setData(IExcelBatchData data) {
		this.data = data;
	}
	public int[] getDataAlign() {
		return dataAlign;
	}
	public void setDataAlign(int[] dataAlign) {
		this.dataAlign = dataAlign;
	}
	public int getAlign() {
		return align;
	}
	public void setAlignCenter() {
		this.align = 0;
	}
	public void setAlignRight() {
		this.align = 1;
	}
}
