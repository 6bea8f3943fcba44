/*
 * A forward-only row cursor whose current row's columns are read by index.
 */
package com.yd.svrplatform.excel;

public interface IExcelBatchData {
	public int size();
    
    public int colSize();

	public boolean next();

	public String getString(int col);

	public int getType(int colIndex);

	public void close();
}
