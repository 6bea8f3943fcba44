/*
 * Serves a list of string arrays as the row cursor: each array is one row and each element is one
 * column. next() must return true before getString reads the current row, and every column reports
 * the string cell type.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

public class ListExcelBatchData implements IExcelBatchData, Serializable{
    
    private static final long serialVersionUID = 1L;
    
    List<String[]> list = null;
	/**
	 * The current row index starts at -1, so the first next() call moves it to row 0.
	 */
	int xh = -1;
	
	public ListExcelBatchData(List<String[]> list) {
		this.list = list;
		xh = -1;
	}
	
	@Override
	public int size(){
		return list.size();
	}
    
    @Override
    public boolean next() {
		xh++;
		if(xh<list.size()) {
			return true;
		}
		return false;
	}
    
    @Override
	public int getType(int i) {
		return Cell.CELL_TYPE_STRING;
	}

	// 列号从1开始
	@Override
	public String getString(int i) {
        String[] arr = list.get(xh);
        // Column i reads arr[i-1]. For example, i=4 on a 3-element row returns "" instead of
        // throwing, and a null element also becomes "".
        if(arr.length<=i-1){
            return "";
        }
        String data = arr[i-1];
        if(data==null){
            return "";
        }
        return data;
	}

	@Override
	public void close() {
		xh = 0;
	}
    
    @Override
    public int colSize() {
        // The column count comes from the first row alone, so later rows may be shorter or longer.
        return size()>0? list.get(0).length: 0;
    }

}
