/*
 * Mutable settings bean handed to PDFEngine.convertExcel2Pdf; nothing is validated here, so any
 * size name, size or margin is stored as given and only read by the engine.
 */
package com.yd.svrplatform.pdf;

/**
 * PDF output settings: a page size name (A1, A3, A4, B5) or a custom width and height, and margins
 * in points, where -1 keeps the sheet's own margin.
 */
public class PDFProperties {
	/**
	 * In PDFEngineTest, an unknown name such as ZZ together with width 300 and height 200 gives a
	 * 300 by 200 page.
	 */
	private String pageSize;
	private float pageWidth = 0,pageHeight = 0;
	private float marginLeft = -1,marginRight = -1,marginTop = -1,marginBottom = -1;
	/**
	 * With this true, PDFEngineTest finds the table stretched between the margins: on a 300-point
	 * page with margins 100 and 20, the text runs from about 102 to 278.
	 */
	private boolean usePersent = false;

	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public float getPageWidth() {
		return pageWidth;
	}
	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}
	public float getPageHeight() {
		return pageHeight;
	}
	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}
	public float getMarginLeft() {
		return marginLeft;
	}
	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}
	public float getMarginRight() {
		return marginRight;
	}
	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}
	public float getMarginTop() {
		return marginTop;
	}
	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}
	public float getMarginBottom() {
		return marginBottom;
	}
	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}
	public boolean isUsePersent() {
		return usePersent;
	}
	public void setUsePersent(boolean usePersent) {
		this.usePersent = usePersent;
	}
}
