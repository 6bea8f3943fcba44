/*
 * Copies formatting and content between HSSF sheets, rows and cells, and keeps merged regions in
 * step with the copies. copySheet runs margins, merged regions, column widths and rows through
 * copyRow, which hands each existing cell to copyCell. Other helpers insert rows below a template
 * row, look up and remove merged regions, and read a region's value. moveSheetArea uses those
 * lookups to shift a rectangular block n columns to the right, merged regions included.
 */
package com.yd.svrplatform.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class POIUtils {

	/**
	 * Carries over alignment, borders and their colours, fill colours and pattern, data format,
	 * hidden and locked flags, indent, rotation and text wrapping. The font is not among the
	 * copied attributes.
	 */
	public static void copyCellStyle(HSSFCellStyle fromStyle, HSSFCellStyle toStyle) {
		System.out.println("copyCellStyle");
		toStyle.setAlignment(fromStyle.getAlignment());
		toStyle.setBorderBottom(fromStyle.getBorderBottom());
		toStyle.setBorderLeft(fromStyle.getBorderLeft());
		toStyle.setBorderRight(fromStyle.getBorderRight());
		toStyle.setBorderTop(fromStyle.getBorderTop());
		toStyle.setTopBorderColor(fromStyle.getTopBorderColor());
		toStyle.setBottomBorderColor(fromStyle.getBottomBorderColor());
		toStyle.setRightBorderColor(fromStyle.getRightBorderColor());
		toStyle.setLeftBorderColor(fromStyle.getLeftBorderColor());

		toStyle.setFillBackgroundColor(fromStyle.getFillBackgroundColor());
		toStyle.setFillForegroundColor(fromStyle.getFillForegroundColor());

		toStyle.setDataFormat(fromStyle.getDataFormat());
		toStyle.setFillPattern(fromStyle.getFillPattern());
		toStyle.setHidden(fromStyle.getHidden());
		toStyle.setIndention(fromStyle.getIndention());// 首行缩进
		toStyle.setLocked(fromStyle.getLocked());
		toStyle.setRotation(fromStyle.getRotation());// 旋转
		toStyle.setVerticalAlignment(fromStyle.getVerticalAlignment());
		toStyle.setWrapText(fromStyle.getWrapText());

	}


	/**
	 * 从源sheet复制到目标sheet<br>
	 * 
	 * @param wb
	 * @param fromSheet
	 * @param toSheet
	 * @param copyValueFlag
	 */
	public static void copySheet(HSSFWorkbook wb, HSSFSheet fromSheet, HSSFSheet toSheet, boolean copyValueFlag) {
		// 页边距
		toSheet.setMargin(Sheet.LeftMargin, fromSheet.getMargin(Sheet.LeftMargin));
		toSheet.setMargin(Sheet.RightMargin, fromSheet.getMargin(Sheet.RightMargin));
		toSheet.setMargin(Sheet.TopMargin, fromSheet.getMargin(Sheet.TopMargin));
		toSheet.setMargin(Sheet.BottomMargin, fromSheet.getMargin(Sheet.BottomMargin));

		// 合并区域处理
		mergerRegion(fromSheet, toSheet);

		// flag stays false, so column widths are copied for every source row, up to that row's
		// last cell number.
		boolean flag = false;
		for (Iterator rowIt = fromSheet.rowIterator(); rowIt.hasNext();) {

			HSSFRow fromRow = (HSSFRow) rowIt.next();
			// Each new row takes its source row's index, so gaps between source rows stay empty in
			// the target.
			HSSFRow newRow = toSheet.createRow(fromRow.getRowNum());// 创建新行
			newRow.setHeight(fromRow.getHeight());
			if (!flag) {
				// getLastCellNum is one past the last cell index, and it is -1 for a row without
				// cells, so such a row copies no widths.
				for (int i = 0; i < (fromRow.getLastCellNum()); i++) {
					toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));// 列宽
				}
			}
			copyRow(wb, fromRow, newRow, copyValueFlag);
		}

	}

	/**
	 * 复制行 
	 * 
	 * @param wb
	 * @param fromRow
	 * @param toRow
	 * @param copyValueFlag 复制值标志
	 */
	public static void copyRow(HSSFWorkbook wb, HSSFRow fromRow, HSSFRow toRow, boolean copyValueFlag) {
		toRow.setHeight(fromRow.getHeight());
		// Only cells present in the source row are visited. Each one is recreated at the same
		// column index, and other target cells are left untouched.
		for (Iterator cellIt = fromRow.cellIterator(); cellIt.hasNext();) {
			HSSFCell tmpCell = (HSSFCell) cellIt.next();
			HSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());// 创建新单元格
			copyCell(wb, tmpCell, newCell, copyValueFlag);
		}
	}

	/**
	 * 合并区域处理
	 * 
	 * @param fromSheet
	 * @param toSheet
	 */
	public static void mergerRegion(HSSFSheet fromSheet, HSSFSheet toSheet) {
		// Regions keep their row and column coordinates, so they line up only when rows land at
		// the same indices, as they do in copySheet.
		int sheetMergerCount = fromSheet.getNumMergedRegions();
		for (int i = 0; i < sheetMergerCount; i++) {
			CellRangeAddress mergedRegionAt = fromSheet.getMergedRegion(i);
			toSheet.addMergedRegion(mergedRegionAt);
		}
	}

	/**
	 * 复制原有sheet的单元格
	 * 
	 * @param wb
	 * @param srcCell
	 * @param distCell
	 * @param copyValueFlag true则连同cell的内容一起复制
	 */
	public static void copyCell(HSSFWorkbook wb, HSSFCell srcCell, HSSFCell distCell, boolean copyValueFlag) {
		HSSFCellStyle newstyle = srcCell.getCellStyle();

		// The source's style object is assigned as it is, so both cells refer to one style and a
		// later change to it shows in both.
		distCell.setCellStyle(newstyle);
		// 批注
		if (srcCell.getCellComment() != null) {
			distCell.setCellComment(srcCell.getCellComment());
		}
		// 类型
		int srcCellType = srcCell.getCellType();
		// The type is set whatever copyValueFlag is, so with the flag false the target gets style,
		// comment and type but no value.
		distCell.setCellType(srcCellType);

		if (copyValueFlag) {
			if (srcCellType == HSSFCell.CELL_TYPE_NUMERIC) {
				if (HSSFDateUtil.isCellDateFormatted(srcCell)) {
					distCell.setCellValue(srcCell.getDateCellValue());
				} else {
					distCell.setCellValue(srcCell.getNumericCellValue());
				}
			} else if (srcCellType == HSSFCell.CELL_TYPE_STRING) {
				distCell.setCellValue(srcCell.getRichStringCellValue());
			} else if (srcCellType == HSSFCell.CELL_TYPE_BLANK) {
				// 空白单元格无需复制值
			} else if (srcCellType == HSSFCell.CELL_TYPE_BOOLEAN) {
				distCell.setCellValue(srcCell.getBooleanCellValue());
			} else if (srcCellType == HSSFCell.CELL_TYPE_ERROR) {
				distCell.setCellErrorValue(srcCell.getErrorCellValue());
			} else if (srcCellType == HSSFCell.CELL_TYPE_FORMULA) {
				// The formula text is copied as written, so relative references still point where
				// they pointed in the source cell.
				distCell.setCellFormula(srcCell.getCellFormula());
			}
		}
	}

	/**
	 * 复制行和合并区域
	 * 
	 * @param sheet
	 * @param wb
	 * @param srcRowNum
	 * @param descRowNum
	 */
	public static void copyRowWithRegion(HSSFSheet sheet, HSSFWorkbook wb, int srcRowNum, int descRowNum) {
		if (srcRowNum == descRowNum) {
			return;
		}
		// The destination row is created if absent. The source row must exist, because copyRow
		// reads its height without a null check.
		HSSFRow descRow = sheet.getRow(descRowNum);
		if(descRow == null) {
			descRow = sheet.createRow(descRowNum);
		}
		// 复制行
		copyRow(wb, sheet.getRow(srcRowNum), descRow, true);

		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		for (int i = 0; i < mergedRegions.size(); i++) {
			CellRangeAddress ca = mergedRegions.get(i);
			// 只针对行合并处理,mergedRegions里包含了所有Region(包括合并了多行的region)
			if (ca.getFirstRow() != ca.getLastRow() || ca.getFirstColumn() != ca.getLastColumn()) {
				if (ca.getFirstRow() == srcRowNum) {
					int firstRow = descRowNum;
					int lastRow = descRowNum;
					int firstCol = ca.getFirstColumn();
					int lastCol = ca.getLastColumn();
					CellRangeAddress caa = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
					sheet.addMergedRegion(caa);
				}
			}
		}

	}

	/**
	 * Like copyRowWithRegion, but it matches against the caller's region list instead of the
	 * sheet's. Regions added by earlier calls are not seen unless the caller adds them to that
	 * list. Single-cell ranges and equal source and destination rows are not filtered out.
	 */
	public static void copyRowToWithRegion(HSSFSheet sheet, HSSFWorkbook wb, int srcRowNum, int descRowNum, List<CellRangeAddress> mergedRegionAts) {
		HSSFRow descRow = sheet.getRow(descRowNum);
		if(descRow == null) {
			descRow = sheet.createRow(descRowNum);
		}
		// 复制行
		copyRow(wb, sheet.getRow(srcRowNum), descRow, true);
		for (int i = 0; i < mergedRegionAts.size(); i++) {
			CellRangeAddress region = mergedRegionAts.get(i);
			if (region.getFirstRow() == srcRowNum) {
				int firstRow = descRowNum;
				int lastRow = descRowNum;
				int firstCol = region.getFirstColumn();
				int lastCol = region.getLastColumn();
				CellRangeAddress reg = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
				sheet.addMergedRegion(reg);
			}
		}
	}

	/**
	 * 在指定行插入指定行数<br>
	 * 对于合并区域和打印区域不处理<br>
	 * @param wb
	 * @param sheet
	 * @param startRow
	 * @param rows
	 */
	public static void insertRow(HSSFWorkbook wb, HSSFSheet sheet, int startRow, int rows) {
        // Rows from startRow to the last row move down by rows, and each new row copies height and
        // cells from the row just above startRow. For example, startRow=5 and rows=2 moves old row
        // 5 to row 7, and new rows 5 and 6 copy row 4. startRow-1 must be an existing row.
        sheet.shiftRows(startRow, sheet.getLastRowNum(), rows) ;
        HSSFRow sourceRow = sheet.getRow(startRow - 1);
        for(int i=0 ; i<rows ; i ++){
        	// The post-increment fills startRow, startRow+1, and so on, one new row per pass.
        	HSSFRow targetRow = sheet.createRow(startRow++) ;
            targetRow.setHeight(sourceRow.getHeight()) ;
            copyRow(wb, sourceRow, targetRow, true);
        }
    }
	
	@Deprecated
	public static List<CellRangeAddress> getRegionList(HSSFSheet sheet) {
		List<CellRangeAddress> rlist = new ArrayList<CellRangeAddress>();
		int sheetMergerCount = sheet.getNumMergedRegions();
		for (int i = 0; i < sheetMergerCount; i++) {
			CellRangeAddress mergedRegionAt = sheet.getMergedRegion(i);
			rlist.add(mergedRegionAt);
		}
		return rlist;
	}
	
	// 判断指定的单元格是否是合并单元格
	public static CellRangeAddress regionContainsCell(HSSFSheet sheet, HSSFCell cell) {
		// Returns the first region, in index order, whose bounds contain the cell's row and
		// column. It returns null for a null cell or for a cell covered by no region.
		if(cell==null) {
			return null;
		}
	    CellRangeAddress region = null;
	    List<CellRangeAddress> rList = sheet.getMergedRegions();
	    for (int i = 0; i < rList.size(); i++) {
	    	CellRangeAddress r = rList.get(i);
	    	int col = cell.getColumnIndex();
	    	int row = cell.getRowIndex();
		    if (r.getFirstColumn() <= col && r.getLastColumn() >= col  
			            && r.getFirstRow() <= row && r.getLastRow() >= row) {  
			    region = r;
			    break;
		    }
	    }
	    return region;
	}
	
	// 删除特定的合并单元格
	public static void removeMergedRegion(HSSFSheet sheet, CellRangeAddress region) {
		// Scanning runs from the highest index down and stops at the first region with the same
		// four bounds, so at most one entry is removed.
		for(int i=sheet.getNumMergedRegions()-1;i>=0;i--) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			if(range.getFirstRow()==region.getFirstRow() &&
					range.getLastRow()==region.getLastRow() &&
					range.getFirstColumn()==region.getFirstColumn() &&
					range.getLastColumn()==region.getLastColumn()	) {
				sheet.removeMergedRegion(i); 
				break;
			}
		}
	}
    
    /**
     * Returns the text of the region's top-left cell, a number as it is displayed. Returns null when
     * the position lies in no merged region.
     */
    public static String getRegionValue(HSSFSheet sheet, int row, int column){  
        // Regions are checked in index order and the first one that contains the position answers.
        // That region's top-left row and cell must exist.
        int count = sheet.getNumMergedRegions();  
        for(int i = 0; i < count; i++){  
            CellRangeAddress ca = sheet.getMergedRegion(i);  
            int r1 = ca.getFirstRow();
            int r2 = ca.getLastRow();  
            int c1 = ca.getFirstColumn();  
            int c2 = ca.getLastColumn();
            if(row >= r1 && row <= r2){  
                if(column >= c1 && column <= c2){  
                    HSSFCell cell = sheet.getRow(r1).getCell(c1);
                    // DataFormatter gives the number as the cell's format displays it, not the raw
                    // double. Any other type is read as a string.
                    return cell.getCellTypeEnum() == CellType.NUMERIC ? new DataFormatter().formatCellValue(cell) : cell.getStringCellValue();  
                }  
            }  
        }  
          
        return null;  
    } 
    
    // 移动
    public static void moveSheetArea(HSSFSheet sheet, int row1, int row2, int col1, int col2, int n) {
    	// Shifts the block of rows row1..row2 and columns col1..col2 right by n, and leaves the n
    	// leftmost columns blank and unstyled. Every row from row1 to row2 must exist. For
    	// example, col1=2, col2=4 and n=2 moves columns 2–4 to 4–6 and clears columns 2–3.
    	if(n==0) {
    		return;
    	}
    	
    	// 新建空白单元格
    	for(int i=row1;i<=row2;i++) {
    		HSSFRow row = sheet.getRow(i);
    		// Columns col2+1..col2+n, past the right edge, are created if missing and take the
    		// style of the cell n columns to their left. In the example, columns 5 and 6 get the
    		// styles of columns 3 and 4.
    		for(int j=col2+1;j<=col2+n;j++) {
    			HSSFCell cell = row.getCell(j);
    			if(cell==null) {
    				HSSFCell cell2 = row.createCell(j);
    				cell2.setCellValue("");
    			}
    			if(j>=col1+n && row.getCell(j-n)!=null) {
    				row.getCell(j).setCellStyle(row.getCell(j-n).getCellStyle());
    			}
    		}
    	}
    	
    	// 合并区域移动
    	Map<int[], String> map = new HashMap<int[], String>();
    	// Only regions lying wholly inside the block move. Their values are read before any cell
    	// moves, and the regions are added again only after the move.
    	for(CellRangeAddress ca : sheet.getMergedRegions()) {
    		int r1 = ca.getFirstRow();
            int r2 = ca.getLastRow();  
            int c1 = ca.getFirstColumn();  
            int c2 = ca.getLastColumn();
    		// Regions removed here come back in the later loop at their shifted columns, so the
    		// top-left value is saved now.
    		if(r1>=row1 && r2<=row2 && c1>=col1 && c2<=col2) {
    			// Each key is {firstRow, lastRow, firstCol+n, lastCol+n}. Arrays compare by
    			// identity, so every region gets its own entry.
    			map.put(new int[] {r1, r2, c1+n, c2+n}, getRegionValue(sheet, r1, c1));
    			removeMergedRegion(sheet, ca);
    		}
    	}
    	
    	// 移动单元格
    	for(int i=row1;i<=row2;i++) {
    		HSSFRow row = sheet.getRow(i);
    		// Columns run right to left, so each cell is read before a later move writes over it.
    		// In the example, column 4 moves to 6 before column 2 moves to 4.
    		for(int j=col2;j>=col1;j--) {
    			HSSFCell fromCell = row.getCell(j);
    			
    			// Regions wholly inside the block were removed above, so their cells are moved
    			// here like plain cells.
    			CellRangeAddress region = regionContainsCell(sheet, fromCell);
    			// Cells inside merged regions that reach past the block are left out here. A missing
    			// cell blanks its target, and a number moves as a number.
    			if(region==null) {
    				HSSFCell toCell = row.getCell(j+n, MissingCellPolicy.CREATE_NULL_AS_BLANK);
    				if(fromCell==null) {
    					toCell.setCellValue("");
    				} else if(fromCell.getCellTypeEnum()==CellType.NUMERIC) {
    					toCell.setCellValue(fromCell.getNumericCellValue());
    					// Only values move. Target styles come from the first loop or stay as they
    					// were, and the source cell keeps its style until cleanup.
    					fromCell.setCellValue("");
    				} else {
            			toCell.setCellValue(fromCell.getStringCellValue());
            			fromCell.setCellValue("");
    				}
    			}
    		}
    	}
    	
    	// 新合并区域
    	for(Map.Entry<int[], String> entry : map.entrySet()) {
    		int[] key = entry.getKey();
    		// The saved text is written as a string into the shifted top-left cell, even when the
    		// original was a number.
    		sheet.getRow(key[0]).getCell(key[2]).setCellValue(entry.getValue());
    		CellRangeAddress cra = new CellRangeAddress(key[0], key[1], key[2], key[3]);
    		sheet.addMergedRegion(cra);
    	}
    	
    	// 清理原单元格
    	for(int i=row1;i<=row2;i++) {
    		HSSFRow row = sheet.getRow(i);
    		for(int j=col1;j<col1+n;j++) {
    			HSSFCell cell = row.getCell(j, MissingCellPolicy.CREATE_NULL_AS_BLANK);
        		cell.setCellStyle(null);
        		cell.setCellValue("");
    		}
    	}
    }
}
