/*
 * Converts an .xls workbook into a PDF in which each non-empty sheet becomes one table followed by
 * a page break; it also merges PDFs by delegating to MergePdf. The page size comes from a
 * named-size table or from custom dimensions, and the first sheet's landscape flag rotates the
 * page. Margins come from the first sheet unless the properties override them. convertExcel2Pdf
 * stores the page geometry and the sheet's total column width in instance fields before building
 * cells, and convertCell reads them to scale shrink-to-fit text. Each call overwrites those
 * fields.
 */
package com.yd.svrplatform.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.font.FontDesignMetrics;

public class PDFEngine {
	
	private static Logger logger = LoggerFactory.getLogger(PDFEngine.class);
	
	/**
	 * "ZZ", like any name not in this map, yields null, which sends convertExcel2Pdf down the
	 * custom width/height path.
	 */
	private static Map<String,com.itextpdf.text.Rectangle> map = new HashMap<String,com.itextpdf.text.Rectangle>();
	
	static{
		map.put("A1", PageSize.A1);
		map.put("A3", PageSize.A3);
		map.put("A4", PageSize.A4);
		map.put("B5", PageSize.B5);
		map.put("ZZ", null);
	}
	/**
	 * These are page dimensions and final margins in points, recorded by convertExcel2Pdf for
	 * convertCell's percentage scaling.
	 */
	private float pageWidth = 0,pageHeight = 0;
	private boolean HV = false;
	/**
	 * This is the sum of the current sheet's column widths in pixels, reset for each sheet, and it
	 * is the denominator of convertCell's width scaling.
	 */
	private float totalColWidth = 0;
	private float pageLeft = 0,pageRight = 0;
	private boolean usePersent ;
	/**
	 * excel导出为pdf
	 */
	public boolean convertExcel2Pdf(File inputFilePath, File outputFilePath){
		PDFProperties prop = new PDFProperties();
		return convertExcel2Pdf(inputFilePath, outputFilePath, prop);
	}
	public boolean convertExcel2Pdf(File excelFile, File outputFilePath,PDFProperties properties ){
		// These instance fields are set on each call and read in convertCell.
		usePersent = properties.isUsePersent();
		try {
			// 生成字体文件
			BaseFont baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
			if(!excelFile.exists()){
				logger.debug(excelFile+"文件不存在");
				return false;
			}
			HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(excelFile));
			com.itextpdf.text.Rectangle rect = map.get(properties.getPageSize());
			if( rect != null){
				//A1,A3.....
			}else{
			    //自定义(需传入width,height)
				float width = properties.getPageWidth();
				float height = properties.getPageHeight();
				// A custom size needs both dimensions nonzero; otherwise A4 is used.
				if(width != 0 && height != 0){
					rect = new com.itextpdf.text.Rectangle(width,height);
				}else{
				    //默认为A4大小
					rect = PageSize.A4;
				}
			}
			pageWidth = rect.getWidth();
			pageHeight = rect.getHeight();
			HSSFSheet sheet0 = workbook.getSheetAt(0);
			//excel文件中的页边距数据，excel中数值单位为英寸。pt = inch*72
			pageLeft = (float)(sheet0.getMargin(Sheet.LeftMargin) *72);
			pageRight = (float)(sheet0.getMargin(Sheet.RightMargin)*72);
			float top =  (float)(sheet0.getMargin(Sheet.TopMargin)*72);
			float bottom = (float)(sheet0.getMargin(Sheet.BottomMargin)*72);
			//是否设置页边距
			if(properties.getMarginLeft() != -1){
				//用属性文件里的页边距
                pageLeft = properties.getMarginLeft();
			}
			// Each side is overridden independently; -1 keeps the sheet's margin, and any other
			// value, including 0, replaces it.
			if(properties.getMarginRight() != -1){
                pageRight = properties.getMarginRight();
			}
			if(properties.getMarginTop() != -1){
			    top = properties.getMarginTop();
			}
			if(properties.getMarginBottom() != -1){
			    bottom = properties.getMarginBottom();
			}
			// Only the first sheet's margins and print setup decide the page for the whole
			// document.
			HSSFPrintSetup hps = sheet0.getPrintSetup();
			// HV makes the scaling use pageHeight as the across-page width on a landscape page.
			HV = hps.getLandscape();
			//横向打印
			if(hps.getLandscape()){
				// rotate swaps width and height.
				rect = rect.rotate();
			}
			//创建Pdf文件
			Document document = new Document(rect,pageLeft,pageRight,top,bottom);
			//获得文件流
			PdfWriter.getInstance(document, new FileOutputStream(outputFilePath));
			document.open(); 
			//导出每一个表的内容
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				HSSFSheet sheet = workbook.getSheetAt(i);
                // Sheets with no physical rows produce neither a table nor a page break.
                if (sheet.getPhysicalNumberOfRows() == 0) {
                    continue;
                }
                //合并区域中缺失的格子用空白格子补齐
                List<CellRangeAddress> regions = sheet.getMergedRegions();
                // Every slot of each merged region is made to exist, so convertCell sees the
                // non-anchor cells and returns null for them. A missing slot would otherwise get
                // an empty filler cell and shift every later cell in the grid.
                for (CellRangeAddress region : regions) {
                    for (int j = region.getFirstRow(); j <= region.getLastRow(); j++) {
                        HSSFRow row = sheet.getRow(j);
                        if (row == null) {
                            row = sheet.createRow(j);
                        }
                        for (int k = region.getFirstColumn(); k <= region.getLastColumn(); k++) {
                            HSSFCell cell = row.getCell(k);
                            if (cell == null) {
                                cell = row.createCell(k);
                                cell.setCellValue("");
                            }
                        }
                    }
                }

                //获取最大的列号
                int maxColCount = 0;
                // getLastCellNum is one past the last cell index, so the maximum is a column
                // count; a row whose last cell is at index 4 gives 5.
                for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                    HSSFRow currRow = sheet.getRow(j);
                    if (currRow != null) {
                        int lastCellNum = currRow.getLastCellNum();
                        if (lastCellNum > maxColCount) {
                            maxColCount = lastCellNum;
                        }
                    }
                }
                logger.debug("excel文件共有【"+ maxColCount+"】列");
                //设置格子宽度
                totalColWidth = 0;
                float[] colWidthArr = new float[maxColCount];
                // These pixel widths serve both as relative column widths and, in fixed mode, as
                // the absolute width.
                for (int j = 0; j < maxColCount; j++) {
                    colWidthArr[j] = sheet.getColumnWidthInPixels(j);
                    totalColWidth += colWidthArr[j];
                }

                //根据宽度设置表格
				PdfPTable table = new PdfPTable(maxColCount);
				//设置表格宽度
				if(usePersent){
					// Percentage mode stretches the table across the usable page width, with the
					// columns proportional to their pixel widths.
					table.setWidthPercentage(100);
					table.setWidths(colWidthArr);
				}else{
					// Fixed mode locks the table to the pixel sum, taken as points.
					table.setTotalWidth(totalColWidth);
					table.setLockedWidth(true);
					table.setWidths(colWidthArr);
				}

				// Each existing row contributes maxColCount slots, minus the nulls convertCell
				// returns for non-anchor merged cells, so the anchors' spans keep the grid
				// aligned.
				for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                    HSSFRow row = sheet.getRow(j);
                    if (row == null) {
                        continue;
                    }
                    //将表格行中的每个格子放入PdfTable中
                    for (int k = 0; k < maxColCount; k++) {
                        HSSFCell cell = row.getCell(k);
                        PdfPCell pdfCell = null;
                        if (cell == null) {
                            // A missing cell becomes a borderless empty placeholder so the
                            // following cells keep their columns.
                            pdfCell = new PdfPCell(new Paragraph(""));
                            pdfCell.setBorder(Rectangle.NO_BORDER);
                        } else {
                            pdfCell = convertCell(workbook,cell,baseFont,sheet);
                        }
                        if (pdfCell != null) {
                            table.addCell(pdfCell);
                        }
                    }
                }
				//将PdfPTable放到文档中
				document.add(table);
				// The break after each sheet starts the next table on a fresh page.
				document.newPage();
			}
			document.close();
			workbook.close();
		}catch (DocumentException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			logger.error("文件未找到："+excelFile.getAbsoluteFile());
			return false;
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 合并PDF文件 
	 * @param filepath 待合并的文件列表
	 * @param newPdf 目标PDF文件
	 * @return 合并成功返回目标文件，否则返回null
	 */
	public static File mergePdfFiles(List<String> filepath , File newPdf){
        // This returns newPdf on success, and null for an empty list or any failure.
        boolean result = MergePdf.mergePdfFiles(filepath,newPdf);
        if(result){
            return newPdf;
        }
		return null;
	}

	/**
	 * Builds the PDF cell for one Excel cell, or returns null when the cell lies inside a merged
	 * region but is not its top-left anchor; the caller skips null. An anchor gets the region's
	 * spans, its top/left borders from the anchor's style and its right/bottom borders from the
	 * region's bottom-right cell. A top or left edge already drawn by the neighbour is suppressed.
	 * Shrink-to-fit cells get a font size reduced to fit the column width. Text containing "m2" is
	 * drawn as "m" followed by a raised 2.
	 */
	private PdfPCell convertCell(HSSFWorkbook workbook,HSSFCell cell, BaseFont baseFont, HSSFSheet sheet) {
		//处理合并的格子
		CellRangeAddress ca = regionContainsCell(cell.getSheet(), cell);
		//跨列数
		int colspan = 1;
		//跨行数
		int rowspan = 1;
		if (ca != null) {
			if ((ca.getFirstColumn() == cell.getColumnIndex()) && (ca.getFirstRow() == cell.getRowIndex())) {
				// A region B2:D3 anchored at B2 gives colspan 3 and rowspan 2.
				colspan = ((ca.getLastColumn() -ca.getFirstColumn())+1);
				rowspan = ((ca.getLastRow() - ca.getFirstRow())+1);
			} else {
				return null;
			}
		}
		//设置单元格的内容
		HSSFCellStyle cellStyle = cell.getCellStyle();
		HSSFFont cellFont = cellStyle.getFont(workbook);
		//默认为真实字体大小
		int fontSize = cellFont.getFontHeightInPoints();
		//是否缩小字体填充
		if (cellStyle.getShrinkToFit()) {
			//单元格内容
			String value = getCellValue(cell);
			//单元格宽度
			float colWidth = 0;
			// A merged cell's width is the sum of its columns' pixel widths.
			if (ca != null) {
				//处理跨列的情况
				int col1 = ca.getFirstColumn();
				int col2 = ca.getLastColumn();
				for (int i = col1; i <= col2; i++) {
					colWidth += sheet.getColumnWidthInPixels(i);
				}
			} else {
				//单列宽度
				colWidth = sheet.getColumnWidthInPixels(cell.getColumnIndex());
			}
			// The width becomes its share of the usable page width: 100 px of a 500 px total on a
			// 595 pt page with 50 pt margins gives 100*(595-50-50)/500 = 99. Landscape uses
			// pageHeight because pageWidth was recorded before the page was rotated.
			if(usePersent){
				//比例设置单元格宽度
				colWidth = colWidth * ((HV ? pageHeight : pageWidth)-pageLeft-pageRight)/totalColWidth; 
			}
			// The measured text is read before the cell is forced to string type below.
			fontSize = getFontSize(colWidth, fontSize, value);//自适应宽度
		}
		Font font = new Font(baseFont,fontSize);
		//设置单元格格式为文本
		cell.setCellType(CellType.STRING);
		//单元格内容
		String value = cell.getStringCellValue();
		//垂直对齐方式
		short codeV = cellStyle.getVerticalAlignmentEnum().getCode();
		PdfPCell pdfCell = new PdfPCell();
		// value is the text after setCellType changed the workbook's cell to a string.
		if (value.indexOf("m2") != -1) {
			//分割字符串
			String[] strArr = value.split("m2", -1);
			Paragraph p = new Paragraph();
			for (int i = 0; i < (strArr.length - 1); i++) {
				String p1 = strArr[i];
				Chunk par = new Chunk(p1 + "m", font);
				if (cellFont.getBold()) {
					par.getFont().setStyle(Font.BOLD);
				}
				p.add(par);
				p.add(getSub("2"));
			}
			String p1 = strArr[strArr.length - 1];
			Chunk par = new Chunk(p1, font);
			if (cellFont.getBold()) {
				par.getFont().setStyle(Font.BOLD);
			}
			p.add(par);
			pdfCell.addElement(p);
		} else {
			Paragraph par = null;
			//3：两端对齐
			if (codeV == 3) {
				// Vertical code 3 adds the paragraph as an element with a fixed leading from
				// getHangju and 10 pt after it. Other codes pass the paragraph to the PdfPCell
				// constructor instead.
				Chunk c = new Chunk(value, font);
				par = new Paragraph(c);
				float dengge;
				dengge = getHangju(0,0,value);
				//每行间距
				par.setLeading(dengge);
				float distance = 10; //段落间距
				par.setSpacingAfter(distance);
				pdfCell.addElement(par);
			} else {
				Chunk c = new Chunk(value, font);
				par = new Paragraph(c);
				pdfCell = new PdfPCell(par);
			}
			// Bold and italic are applied to the paragraph's font after the paragraph is built.
			if (cellFont.getBold()) {
				par.getFont().setStyle(Font.BOLD);
			}
			if (cellFont.getItalic()) {
				par.getFont().setStyle("italic");
			}
		}
		//缩小字体填充时不换行
		if (cellStyle.getShrinkToFit()) {
			// This keeps the text on one line, matching the single-line width that getFontSize
			// measured.
			pdfCell.setNoWrap(true);
		}
		//是否有边框
		boolean borderTop = false;
		boolean borderLeft = false;
		// Side 3 is the bottom edge of the cell above, and side 2 is the right edge of the cell to
		// the left. When a neighbour draws the shared edge, this cell's width for it becomes 0 so
		// the line is not doubled.
		borderTop = haveBorder(sheet,cell.getRowIndex() - 1,cell.getColumnIndex(),3);
		borderLeft = haveBorder(sheet,cell.getRowIndex(),cell.getColumnIndex() - 1,2);
		if (ca != null) {//用于合并行列处理
			if ((ca.getFirstColumn() == cell.getColumnIndex()) && (ca.getFirstRow() == cell.getRowIndex())) {
				if (rowspan != 1) {
					pdfCell.setRowspan(rowspan);
				}
				if (colspan != 1) {
					pdfCell.setColspan(colspan);
				}
				//边框宽度
				HSSFCellStyle styleLT = sheet.getRow(ca.getFirstRow()).getCell(ca.getFirstColumn()).getCellStyle();
				// The POI border code number itself is used as the width in points, so code 0
				// draws nothing.
				pdfCell.setBorderWidthTop(borderTop ? 0 : styleLT.getBorderTopEnum().getCode());
				pdfCell.setBorderWidthLeft(borderLeft ? 0 : styleLT.getBorderLeftEnum().getCode());
				// This row and cell exist because convertExcel2Pdf filled every slot of every
				// merged region first.
				HSSFCell curCell = sheet.getRow(ca.getLastRow()).getCell(ca.getLastColumn());
				HSSFCellStyle styleRB = curCell.getCellStyle();
				pdfCell.setBorderWidthRight(styleRB.getBorderRightEnum().getCode());
				pdfCell.setBorderWidthBottom(styleRB.getBorderBottomEnum().getCode());
			}
		} else {
			pdfCell.setBorderWidthTop(borderTop ? 0 : cellStyle.getBorderTopEnum().getCode());
			pdfCell.setBorderWidthRight(cellStyle.getBorderRightEnum().getCode());
			pdfCell.setBorderWidthBottom(cellStyle.getBorderBottomEnum().getCode());
			pdfCell.setBorderWidthLeft(borderLeft ? 0 : cellStyle.getBorderLeftEnum().getCode());
		}
		short align = Element.ALIGN_LEFT;
		/**
		 * 单元格水平对齐方式 0代表常规；1代表左对齐；2代表居中；3代表右对齐
		 */
		switch (cellStyle.getAlignmentEnum().getCode()) {
		// Codes other than 2 and 3 keep left alignment.
		case 2:
			align = Element.ALIGN_CENTER;
			break;
		case 3:
			align = Element.ALIGN_RIGHT;
			break;
		default:
			break;
		}
		//设置对齐
		pdfCell.setHorizontalAlignment(align);
		short alignV = Element.ALIGN_MIDDLE;
		/**** 垂直对齐方式 **** code
		 * 0：表示上对齐
		 *   1：表示中对齐
		 *   2：居下对齐
		 *   3： 两端对齐
		 **/ 
		switch (codeV) {
		// Code 1 and any unlisted code keep middle alignment.
		case 0:
			alignV = Element.ALIGN_TOP;
			break;
		case 2:
			alignV = Element.ALIGN_BOTTOM;
			break;
		case 3:
			alignV = Element.ALIGN_JUSTIFIED;
			break;
		default:
			break;
		}
		//设置垂直对齐方式
		pdfCell.setVerticalAlignment(alignV);
		//设置格子高度
		pdfCell.setMinimumHeight(cell.getRow().getHeightInPoints());
		return pdfCell;
	}

    /**
     *边框的位置有bottom丶left丶right丶top
     * @param sheet excel文档的sheet
     * @param rowIndex 行号
     * @param colIndex 列号
     * @param side 边框：1上，2右，3下，4左
     * @return 该位置是否有边框
     */
	private boolean haveBorder(HSSFSheet sheet,int rowIndex,int colIndex,int side){
		boolean result = false;
		// Negative indices, which arise at the first row or column, as well as missing rows and
		// cells, all count as no border.
		if(rowIndex < 0 || colIndex < 0){
			return result;
		}
		HSSFRow row = sheet.getRow(rowIndex);
		if(row == null){
			return false;
		}
		HSSFCell cell = row.getCell(colIndex);
		if(cell == null){
			return false;
		}
		HSSFCellStyle style = cell.getCellStyle();
		// Any code above 0 counts as a border, and an unknown side returns false.
		switch (side) {
		case 1:
			if(style.getBorderTopEnum().getCode() > 0){
				result = true;
			}
			break;
		case 2:
			if(style.getBorderRightEnum().getCode() > 0){
				result = true;
			}
			break;
		case 3:
			if(style.getBorderBottomEnum().getCode() > 0){
				result = true;
			}
			break;
		case 4:
			if(style.getBorderLeftEnum().getCode() > 0){
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}


	/**
	 * 查找包含该单元格的合并区域
	 * @param sheet
	 * @param cell
	 * @return 合并区域，不在合并区域内返回null
	 */
	private CellRangeAddress regionContainsCell(HSSFSheet sheet, HSSFCell cell) {
		if (cell == null) {
			return null;
		}

		CellRangeAddress region = null;
		// This is a linear scan of all merged regions for each cell, returning the first region
		// that contains the cell.
		List<CellRangeAddress> rList = sheet.getMergedRegions();
		for (int i = 0; i < rList.size(); i++) {
			CellRangeAddress r = rList.get(i);
			int col = cell.getColumnIndex();
			int row = cell.getRowIndex();
			if (r.getFirstColumn() <= col && r.getLastColumn() >= col && r.getFirstRow() <= row && r.getLastRow() >= row) {
				region = r;
				break;
			}
		}
		return region;
	}
	/**
	 * 上标值
	 */
	private Chunk getSub(String subStr) {
		// The digit is 6 pt bold black Helvetica raised 6 pt above the baseline.
		Font font = new Font(Font.FontFamily.HELVETICA,6,Font.BOLD,BaseColor.BLACK);
		Chunk chunk = new Chunk(subStr,font);
		chunk.setTextRise(6);
		return chunk;
	}


	/**
	 * 计算合适的字体大小
	 * @param targetWidth :目标宽度
	 * @param fontSize :字体大小
	 * @param text :显示的字符串
	 */
	private int getFontSize(float targetWidth, int fontSize, String text) {

		String ziti = "宋体";
		// Text made only of ASCII letters, digits, '_', '.' and '-' (or empty text) is measured in
		// Arial; anything else in 宋体.
		if(text.matches("[A-Za-z0-9_.-]*")){
			ziti = "Arial";
		}
		java.awt.Font awtFont = new java.awt.Font(ziti, java.awt.Font.PLAIN, fontSize);  //选择字体
		FontDesignMetrics fm = FontDesignMetrics.getMetrics(awtFont);  //生成字体宽度测量模块
		
		int width = fm.stringWidth(text);

		// The size drops one point per recursion until the AWT width fits. Text 120 px wide at 11
		// pt against a 100 px target tries 10, then 9, and so on, returning the first size that
		// fits.
		if (width > targetWidth) {
			return getFontSize(targetWidth, fontSize - 1, text);
		} else {
			return fontSize;
		}
	}


	/**
	 * 设置行间的距离
	 *
	 * @return float
	 */
	private float getHangju(float height, float width, String text) {
		// The arguments are ignored, and every call returns 30.
		return 30;
	}

	/**
	 * @param cell
	 * @return 单元格内容的字符串形式
	 */
	private String getCellValue(HSSFCell cell) {
		String tmpValue = "";
		switch (cell.getCellTypeEnum()) {
			case NUMERIC:
				// A double is concatenated as text, so 12 becomes "12.0".
				tmpValue = cell.getNumericCellValue()+"";
				break;
			case BOOLEAN:
				// Boolean cells measure as empty text.
				tmpValue = "";
				break;
			case STRING:
				tmpValue = cell.getRichStringCellValue().getString();
				break;
			case BLANK:
				tmpValue = "";
				break;
			default:
				// Any other type, such as a formula, falls back to the cell's toString.
				tmpValue = cell.toString();
				break;
		}
		return tmpValue ;
	}
	public static void main(String[] args) {
		PDFProperties prop = new PDFProperties();
		// The sample run converts with percentage column widths.
		prop.setUsePersent(true);
		String p = "d:\\";
		PDFEngine engine = new PDFEngine();
		engine.convertExcel2Pdf(new File(p,"dpprt1041.xls"), new File(p+"def.pdf"));
	}
}
