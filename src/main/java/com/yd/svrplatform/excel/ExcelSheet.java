/*
 * Holds one sheet's content: a sheet name, a string map of single values set and read by key, and
 * an ordered list of table areas. setData replaces any earlier value under the same key, and
 * getData returns null for a key never set.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelSheet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sheetName;

	//static data
	Map<String, String> staticDataMap = new HashMap<String, String>();
	
	//table
	List<TableArea> tableArea = new ArrayList<TableArea>();
	
	/**
	 * Areas keep the order they are added in, and getTableArea returns this same list rather than
	 * a copy.
	 */
	public void addTableArea(TableArea area) {
		tableArea.add(area);
	}
	
	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public List<TableArea> getTableArea() {
		return tableArea;
	}

	public String getData(String key) {
		return staticDataMap.get(key);
	}

	public void setData(String key, String value) {
		staticDataMap.put(key, value);
	}
}
