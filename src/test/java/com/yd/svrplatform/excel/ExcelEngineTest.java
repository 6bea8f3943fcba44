/*
 * Exercises ExcelEngine against small .xls templates written to a temporary folder. The template
 * method builds the sheet, fill runs the engine with engine-wide values code=E and total=99 plus
 * the given ExcelSheets, and read, text, row and regions inspect the output. Each test pins down
 * one fill rule, and sorted region strings serve as the merged-cell check.
 */
package com.yd.svrplatform.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the template t.xls: one sheet of the given rows (null for an empty row or a missing cell,
     * a Boolean for a boolean cell) and the merged regions given as {firstRow, lastRow, firstCol, lastCol}.
     */
    void template(Object[][] rows, int[]... regions) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("T");
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] != null) {
                HSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Boolean is tested first because the String cast below would throw for it;
                    // null cells are left uncreated.
                    if (rows[r][c] instanceof Boolean) {
                        row.createCell(c).setCellValue((Boolean) rows[r][c]);
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
        }
        for (int[] g : regions) {
            sheet.addMergedRegion(new CellRangeAddress(g[0], g[1], g[2], g[3]));
        }
        FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), "t.xls"));
        wb.write(out);
        out.close();
    }

    static HSSFWorkbook read(File file) throws Exception {
        return new HSSFWorkbook(new FileInputStream(file));
    }

    /**
     * Throws NullPointerException on a missing row or cell, so asserting an empty string also
     * proves the engine left a cell there.
     */
    static String text(HSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    static List<String> row(HSSFSheet sheet, int r) {
        List<String> list = new ArrayList<String>();
        for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
            list.add(text(sheet, r, c));
        }
        return list;
    }

    static List<String> regions(HSSFSheet sheet) {
        List<String> list = new ArrayList<String>();
        for (CellRangeAddress ca : sheet.getMergedRegions()) {
            list.add(ca.formatAsString());
        }
        Collections.sort(list);
        return list;
    }

    File fill(ExcelSheet... sheets) {
        ExcelEngine engine = new ExcelEngine(dir.getRoot().getPath(), "t.xls", new File(dir.getRoot(), "out.xls"));
        engine.setData("code", "E");
        engine.setData("total", "99");
        for (ExcelSheet s : sheets) {
            engine.addSheet(s);
        }
        return engine.createExcel();
    }

    static TableArea area(String[]... records) {
        TableArea ta = new TableArea(1);
        ta.setData(new ListExcelBatchData(new ArrayList<String[]>(Arrays.asList(records))));
        return ta;
    }

    @Test
    public void valuesAreReplacedSheetFirstAndUnknownKeysBlank() throws Exception {
        // The sheet's code A1 wins over the engine's E. A cell with an unknown key becomes wholly
        // empty and loses its x as well; the boolean cell is never asserted.
        template(new Object[][]{{"No.<%=code%>", "<%=name%>-<%=code%>", "x<%=nokey%>", "plain"}, {true}});
        ExcelSheet es = new ExcelSheet();
        es.setData("name", "Bob");
        es.setData("code", "A1");
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        assertEquals(Arrays.asList("No.A1", "Bob-A1", "", "plain"), row(out, 0));
        // A missing template makes createExcel return null instead of throwing.
        assertNull(new ExcelEngine(dir.getRoot().getPath(), "none.xls", new File(dir.getRoot(), "x.xls")).createExcel());
    }

    @Test
    public void loopRowsPushTheRowsBelowDown() throws Exception {
        // [#2] sits in the first column, so record {a, 1} fills row 1 as 1, a; A3:B3 is merged on
        // the Total row.
        template(new String[][]{{"H1", "H2"}, {"<%=[#2]%>", "<%=[#1]%>"}, {"Total <%=total%>", ""}},
                new int[]{2, 2, 0, 1});
        ExcelSheet es = new ExcelSheet();
        es.addTableArea(area(new String[]{"a", "1"}, new String[]{"b", "2"}, new String[]{"c", "3"}));
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        // Three records take rows 1 to 3, which pushes Total from row 2 to row 4 and its region
        // from A3:B3 to A5:B5.
        assertEquals(Arrays.asList("1", "a"), row(out, 1));
        assertEquals(Arrays.asList("2", "b"), row(out, 2));
        assertEquals(Arrays.asList("3", "c"), row(out, 3));
        assertEquals("Total 99", text(out, 4, 0));
        assertEquals(Arrays.asList("A5:B5"), regions(out));
    }

    @Test
    public void emptyLoopDataBlanksTheDataRowAndKeepsTheRowsBelow() throws Exception {
        template(new Object[][]{{"H1", "H2"}, {"<%=[#1]%>", null, "<%=[#2]%>"}, {"Total <%=total%>", ""}},
                new int[]{2, 2, 0, 1});
        ExcelSheet es = new ExcelSheet();
        es.addTableArea(area());
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        // With no records the data row is kept and blanked in all three columns, even the one the
        // template left without a cell, so nothing below moves.
        assertEquals(Arrays.asList("", "", ""), row(out, 1));
        assertEquals("Total 99", text(out, 2, 0));
        assertEquals(Arrays.asList("A3:B3"), regions(out));
    }

    @Test
    public void dynamicTitlesSpanTheirRowsAndColumns() throws Exception {
        template(new String[][]{{"No", "Quarter", "Sum"}, {"", "<%=[loop_t]%>", ""},
                {"<%=[#1]%>", "<%=[loop_c]%>", "<%=[#2]%>"}, {"end", "", ""}}, new int[]{0, 1, 0, 0}, new int[]{0, 1, 2, 2});
        ExcelSheet es = new ExcelSheet();
        TableArea ta = area(new String[]{"1", "s1", "d0", "da", "db"}, new String[]{"2", "s2", "e0", "ea", "eb"});
        // Title row 1 holds Q0, one column over two rows, and H over two columns, with a and b
        // under H: three columns and two rows of titles.
        ta.setTitles(Arrays.asList(new TableTitle("Q0", 1, 1, 2), new TableTitle("H", 1, 2, 1),
                new TableTitle("a", 2, 1, 1), new TableTitle("b", 2, 1, 1)));
        es.addTableArea(ta);
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        // The single loop column became three, so Sum moves from column 2 to column 4. The second
        // title row pushes the data to row 3 and end to row 5.
        assertEquals(Arrays.asList("Quarter", "Sum"), Arrays.asList(text(out, 0, 1), text(out, 0, 4)));
        assertEquals(Arrays.asList("Q0", "H"), Arrays.asList(text(out, 1, 1), text(out, 1, 2)));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(text(out, 2, 2), text(out, 2, 3)));
        // loop_c takes record elements 2 to 4, one per title column, while [#1] and [#2] take
        // elements 0 and 1, so s1 lands in column 4.
        assertEquals(Arrays.asList("1", "d0", "da", "db", "s1"), row(out, 3));
        assertEquals(Arrays.asList("2", "e0", "ea", "eb", "s2"), row(out, 4));
        assertEquals("end", text(out, 5, 0));
        // No grows from A1:A2 to A1:A3 for the extra title row, Quarter widens to B1:D1, and Sum
        // moves from C1:C2 to E1:E3; B2:B3 and C2:D2 come from the spans of Q0 and H.
        assertEquals(Arrays.asList("A1:A3", "B1:D1", "B2:B3", "C2:D2", "E1:E3"), regions(out));
    }

    @Test
    public void dataAlignReusesOneStylePerColumnForManyRecords() throws Exception {
        template(new String[][]{{"<%=[loop_t]%>"}, {"<%=[loop_c]%>"}});
        // 4100 records exceed the .xls limit of 4000 cell styles, so the fill only completes if
        // aligned cells share one style per column.
        String[][] records = new String[4100][];
        Arrays.fill(records, new String[]{"v"});
        TableArea ta = area(records);
        ta.setTitles(Arrays.asList(new TableTitle("T", 1, 1, 1)));
        ta.setDataAlign(new int[]{1});
        ExcelSheet es = new ExcelSheet();
        es.addTableArea(ta);
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        assertEquals("v", text(out, 4100, 0));
        assertEquals(HorizontalAlignment.RIGHT, out.getRow(4100).getCell(0).getCellStyle().getAlignmentEnum());
    }

    @Test
    public void eachSheetIsACopyFilledWithItsOwnData() throws Exception {
        template(new String[][]{{"<%=v%>", "<%=code%>"}, {"<%=[#1]%>"}});
        ExcelSheet first = new ExcelSheet();
        first.setSheetName("First");
        first.setData("v", "one");
        first.addTableArea(area(new String[]{"x"}));
        ExcelSheet second = new ExcelSheet();
        second.setData("v", "two");
        second.addTableArea(area(new String[]{"y"}, new String[]{"z"}));
        HSSFWorkbook wb = read(fill(first, second));
        // Only the two filled copies remain, not the template sheet T, and the unnamed second
        // sheet is called Sheet2 after its position.
        assertEquals(2, wb.getNumberOfSheets());
        assertEquals("First", wb.getSheetName(0));
        assertEquals("Sheet2", wb.getSheetName(1));
        assertEquals(Arrays.asList("one", "E"), row(wb.getSheetAt(0), 0));
        assertEquals("x", text(wb.getSheetAt(0), 1, 0));
        assertEquals(Arrays.asList("two", "E"), row(wb.getSheetAt(1), 0));
        assertEquals("z", text(wb.getSheetAt(1), 2, 0));
    }

    @Test
    public void narrowerAreasMoveRightByHalfOrAllOfTheDifference() throws Exception {
        String[] two = {"<%=[#1]%>", "<%=[#2]%>"};
        template(new String[][]{{"A", "B"}, two, null, {"C", "D"}, two, null,
                {"W", "X", "Y", "Z"}, {"<%=[#1]%>", "<%=[#2]%>", "<%=[#3]%>", "<%=[#4]%>"}}, new int[]{0, 0, 0, 1});
        ExcelSheet es = new ExcelSheet();
        TableArea centre = area(new String[]{"1", "2"});
        centre.setAlignCenter();
        TableArea right = area(new String[]{"3", "4"}, new String[]{"5", "6"});
        right.setAlignRight();
        es.addTableArea(centre);
        es.addTableArea(right);
        es.addTableArea(area(new String[]{"a", "b", "c", "d"}));
        HSSFSheet out = read(fill(es)).getSheetAt(0);
        // Measured against the four-column block, the centred area moves right by half of 4 − 2,
        // which is one column, and takes A1:B1 along to B1:C1.
        assertEquals(Arrays.asList("", "A", "B"), row(out, 0));
        assertEquals(Arrays.asList("", "1", "2"), row(out, 1));
        // The right-aligned area moves by the whole difference, two columns. Its second record
        // fills row 5, which pushes the last block down one row to row 8.
        assertEquals(Arrays.asList("", "", "C", "D"), row(out, 3));
        assertEquals(Arrays.asList("", "", "5", "6"), row(out, 5));
        assertEquals(Arrays.asList("a", "b", "c", "d"), row(out, 8));
        assertEquals(Arrays.asList("B1:C1"), regions(out));
    }
}
