/*
 * Checks POIUtils helpers on the sheet() fixture. One test copies a whole sheet, rows together
 * with their merged regions, and a cell style; the other inserts rows, shifts a block of cells
 * sideways, and finds, reads and removes merged regions.
 */
package com.yd.svrplatform.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class POIUtilsTest {

    /** Row 0: "a" merged over A1:B1 and "c"; row 1: "x", "y", "z". */
    static HSSFSheet sheet(HSSFWorkbook wb) {
        HSSFSheet sheet = wb.createSheet();
        String[][] rows = {{"a", "", "c"}, {"x", "y", "z"}};
        for (int r = 0; r < rows.length; r++) {
            HSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        sheet.setColumnWidth(0, 5000);
        return sheet;
    }

    static String text(HSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    public void copiesSheetsRowsStylesAndRegions() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet from = sheet(wb);
        HSSFSheet to = wb.createSheet();
        POIUtils.copySheet(wb, from, to, true);
        assertEquals("z", text(to, 1, 2));
        assertEquals(5000, to.getColumnWidth(0));
        assertEquals("A1:B1", to.getMergedRegion(0).formatAsString());

        POIUtils.copyRowWithRegion(from, wb, 0, 3);
        // Copying row 0 onto itself adds no second A1:B1, so the list below still holds just two
        // regions.
        POIUtils.copyRowWithRegion(from, wb, 0, 0);
        assertEquals("c", text(from, 3, 2));
        assertEquals(Arrays.asList("A1:B1", "A4:B4"), ExcelEngineTest.regions(from));
        // Regions come from the passed list: A4:B4 on source row 3 yields A6:B6 on row 5.
        POIUtils.copyRowToWithRegion(from, wb, 3, 5, from.getMergedRegions());
        assertEquals("a", text(from, 5, 0));
        assertEquals(Arrays.asList("A1:B1", "A4:B4", "A6:B6"), ExcelEngineTest.regions(from));

        HSSFCellStyle source = wb.createCellStyle();
        source.setAlignment(HorizontalAlignment.RIGHT);
        source.setBorderLeft(BorderStyle.THICK);
        source.setFont(wb.createFont());
        HSSFCellStyle target = wb.createCellStyle();
        POIUtils.copyCellStyle(source, target);
        assertEquals(HorizontalAlignment.RIGHT, target.getAlignmentEnum());
        assertEquals(BorderStyle.THICK, target.getBorderLeftEnum());
        // The source was given a newly created font, yet the target keeps font index 0, so the
        // font is not carried over.
        assertEquals(0, target.getFontIndex());
    }

    @Test
    public void insertsAndMovesRowsAreasAndRegions() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = sheet(wb);
        // The two new rows 1 and 2 repeat row 0's values, so c appears at row 2 column C and x
        // moves down from row 1 to row 3; no merged region is added for them.
        POIUtils.insertRow(wb, sheet, 1, 2);
        assertEquals("c", text(sheet, 2, 2));
        assertEquals("x", text(sheet, 3, 0));

        // Rows 0 to 3, columns 0 to 2 move two columns right: vacated cells read as empty strings
        // and A1:B1 becomes C1:D1.
        POIUtils.moveSheetArea(sheet, 0, 3, 0, 2, 2);
        assertEquals("", text(sheet, 3, 0));
        assertEquals("x", text(sheet, 3, 2));
        assertEquals("z", text(sheet, 3, 4));
        assertEquals("a", text(sheet, 0, 2));
        assertEquals(Arrays.asList("C1:D1"), ExcelEngineTest.regions(sheet));

        CellRangeAddress region = POIUtils.regionContainsCell(sheet, sheet.getRow(0).getCell(3));
        assertEquals("C1:D1", region.formatAsString());
        assertNull(POIUtils.regionContainsCell(sheet, sheet.getRow(3).getCell(3)));
        // D1 lies inside C1:D1, so its value is the region's top-left a; a cell outside every
        // region gives null, not its own value.
        assertEquals("a", POIUtils.getRegionValue(sheet, 0, 3));
        assertNull(POIUtils.getRegionValue(sheet, 1, 3));
        // Removal matches by bounds, so a newly built equal range removes the existing one.
        POIUtils.removeMergedRegion(sheet, new CellRangeAddress(0, 0, 2, 3));
        assertEquals(0, sheet.getNumMergedRegions());

        // a plain cell left of a merged region, a missing cell and a number move with the block
        HSSFRow block = sheet.createRow(6);
        block.createCell(0).setCellValue("p");
        block.createCell(1).setCellValue("q");
        block.createCell(4).setCellValue(7);
        sheet.addMergedRegion(new CellRangeAddress(6, 6, 1, 2));
        // Shifting row 6, columns 0 to 4, by one: the missing cell D7 arrives at E7 as an empty
        // string, the number 7 lands in F7, and B7:C7 becomes C7:D7.
        POIUtils.moveSheetArea(sheet, 6, 6, 0, 4, 1);
        assertEquals(Arrays.asList("", "p", "q", ""), Arrays.asList(text(sheet, 6, 0), text(sheet, 6, 1), text(sheet, 6, 2), text(sheet, 6, 4)));
        assertEquals(7, block.getCell(5).getNumericCellValue(), 0);
        assertEquals(Arrays.asList("C7:D7"), ExcelEngineTest.regions(sheet));
    }
}
