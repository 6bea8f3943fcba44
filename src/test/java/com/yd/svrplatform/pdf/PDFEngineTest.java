/*
 * Converts workbooks built by workbook() with PDFEngine and reads the PDFs back with iText; pieces
 * records where each text chunk landed. The tests check page count, text order, centring, borders,
 * bold and raised text, shrink-to-fit, landscape, page sizes, margins, usePersent and merging.
 * Sizes are compared in points, with A4 at 595 by 842.
 */
package com.yd.svrplatform.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

public class PDFEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The text pieces of one page by their text: {left x, right x, baseline y, font size, render mode}. */
    static Map<String, float[]> pieces(File pdf, int page) throws Exception {
        // Keyed by chunk text, so a repeated chunk keeps only its last position; chunks follow the
        // renderer's split, so 12m2 arrives as 12m and 2.
        final Map<String, float[]> map = new HashMap<String, float[]>();
        new PdfReaderContentParser(new PdfReader(pdf.getPath())).processContent(page, new RenderListener() {
            public void renderText(TextRenderInfo info) {
                map.put(info.getText(), new float[]{info.getBaseline().getStartPoint().get(0), info.getBaseline().getEndPoint().get(0),
                        info.getBaseline().getStartPoint().get(1),
                        info.getAscentLine().getStartPoint().get(1) - info.getDescentLine().getStartPoint().get(1), info.getTextRenderMode()});
            }
            public void renderImage(ImageRenderInfo info) {
            }
            public void beginTextBlock() {
            }
            public void endTextBlock() {
            }
        });
        return map;
    }

    /**
     * Sheet S: a bold centred title over A1:C1, then three bordered cells, the last right-aligned.
     * An empty sheet, then sheet Two: a shrink-to-fit text wider than its column, and after an empty
     * row, a wider row.
     */
    File workbook(boolean landscape) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("S");
        sheet.getPrintSetup().setLandscape(landscape);
        HSSFCellStyle title = wb.createCellStyle();
        HSSFFont bold = wb.createFont();
        bold.setBold(true);
        title.setFont(bold);
        title.setAlignment(HorizontalAlignment.CENTER);
        HSSFCellStyle boxed = wb.createCellStyle();
        boxed.setBorderTop(BorderStyle.THIN);
        boxed.setBorderBottom(BorderStyle.THIN);
        boxed.setBorderLeft(BorderStyle.THIN);
        boxed.setBorderRight(BorderStyle.THIN);
        HSSFCellStyle right = wb.createCellStyle();
        // cloneStyleFrom carries the four thin borders over, so End is bordered too and differs
        // only in alignment.
        right.cloneStyleFrom(boxed);
        right.setAlignment(HorizontalAlignment.RIGHT);
        HSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("Title");
        row.getCell(0).setCellStyle(title);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
        row = sheet.createRow(1);
        String[] values = {"Room", "12m2", "End"};
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
            row.getCell(i).setCellStyle(i == 2 ? right : boxed);
        }
        wb.createSheet("Empty");
        HSSFCellStyle shrink = wb.createCellStyle();
        shrink.setShrinkToFit(true);
        row = wb.createSheet("Two").createRow(0);
        row.createCell(0).setCellValue("A text much wider than its column");
        row.getCell(0).setCellStyle(shrink);
        row.createCell(1).setCellValue("B");
        // Row 1 is never created, which leaves an empty row, and Far in column C makes row 3 the
        // widest.
        row.getSheet().createRow(2).createCell(2).setCellValue("Far");
        File f = new File(dir.getRoot(), "in.xls");
        FileOutputStream out = new FileOutputStream(f);
        wb.write(out);
        out.close();
        return f;
    }

    @Test
    public void convertsEachSheetWithSpansBordersAndStyles() throws Exception {
        File pdf = new File(dir.getRoot(), "out.pdf");
        assertTrue(new PDFEngine().convertExcel2Pdf(workbook(false), pdf));
        PdfReader reader = new PdfReader(pdf.getPath());
        // Three sheets give only two pages because the sheet named Empty yields none.
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("Title\nRoom 12m2 End", PdfTextExtractor.getTextFromPage(reader, 1));
        Map<String, float[]> page = pieces(pdf, 1);
        // the table is centred on the page, and the title across its three columns
        assertEquals(595 / 2f, (page.get("Title")[0] + page.get("Title")[1]) / 2, 0.5f);
        // Render mode 2 is fill then stroke, which is how the bold Title is drawn; plain Room uses
        // mode 0, fill only.
        assertEquals(2, page.get("Title")[4], 0);
        assertEquals(0, page.get("Room")[4], 0);
        // The 2 of 12m2 sits on a higher baseline than 12m, while the extracted text still reads
        // 12m2.
        assertTrue(page.get("2")[2] > page.get("12m")[2]);
        // Room's left edge and End's right edge lie 3 × 64 − 4 points apart; the 4 matches the
        // 2-point inset on each side seen in pageSizeMarginsAndFullWidth.
        assertEquals(page.get("Room")[0] + 3 * 64 - 4, page.get("End")[1], 0.5f);
        // four edges for the first bordered cell, three for each next one
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        // S is the PDF stroke operator, one per edge; split with limit -1 gives one more piece
        // than there are matches, hence the − 1.
        assertEquals(10, content.split("\nS\n", -1).length - 1);
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).endsWith("Far"));
        // The shrink-to-fit text must be drawn above zero but smaller than 10 to fit its column.
        float size = pieces(pdf, 2).get("A text much wider than its column")[3];
        assertTrue(size > 0 && size < 10);

        assertTrue(new PDFEngine().convertExcel2Pdf(workbook(true), pdf));
        // Read with rotation, so the landscape page counts as 842 by 595 whether it was set by
        // size or by rotation.
        Rectangle landscape = new PdfReader(pdf.getPath()).getPageSizeWithRotation(1);
        assertEquals(842, landscape.getWidth(), 0);
        assertEquals(595, landscape.getHeight(), 0);
        // A missing input file gives false rather than an exception.
        assertFalse(new PDFEngine().convertExcel2Pdf(new File(dir.getRoot(), "none.xls"), pdf));
    }

    @Test
    public void pageSizeMarginsAndFullWidth() throws Exception {
        File xls = workbook(false);
        File pdf = new File(dir.getRoot(), "out.pdf");
        PDFProperties props = new PDFProperties();
        props.setPageSize("A3");
        assertTrue(new PDFEngine().convertExcel2Pdf(xls, pdf, props));
        // A3 is 842 by 1191 points.
        assertEquals(842, new PdfReader(pdf.getPath()).getPageSize(1).getWidth(), 0);
        assertEquals(1191, new PdfReader(pdf.getPath()).getPageSize(1).getHeight(), 0);

        // An unknown size name leads to the given 300 by 200 size being used; the bottom margin
        // stays at -1.
        props.setPageSize("ZZ");
        props.setPageWidth(300);
        props.setPageHeight(200);
        props.setMarginLeft(100);
        props.setMarginRight(20);
        props.setMarginTop(30);
        props.setUsePersent(true);
        assertTrue(new PDFEngine().convertExcel2Pdf(xls, pdf, props));
        assertEquals(300, new PdfReader(pdf.getPath()).getPageSize(1).getWidth(), 0);
        assertEquals(200, new PdfReader(pdf.getPath()).getPageSize(1).getHeight(), 0);
        Map<String, float[]> page = pieces(pdf, 1);
        // With usePersent the table fills the space between the margins: Room starts 2 points
        // inside 100, and End ends 2 points inside 280.
        assertEquals(100 + 2, page.get("Room")[0], 0.5f);
        assertEquals(300 - 20 - 2, page.get("End")[1], 0.5f);
        // On the 200-point-high page, the Title baseline lies below the top margin at 170 and no
        // more than 20 points under it.
        assertTrue(page.get("Title")[2] < 200 - 30 && page.get("Title")[2] > 200 - 30 - 20);
    }

    @Test
    public void shrinkToFitKeepsAPositiveSizeOnTheDefaultPageWithFullWidth() throws Exception {
        File pdf = new File(dir.getRoot(), "out.pdf");
        PDFProperties props = new PDFProperties();
        props.setUsePersent(true);
        assertTrue(new PDFEngine().convertExcel2Pdf(workbook(false), pdf, props));
        float[] text = pieces(pdf, 2).get("A text much wider than its column");
        // On the default page with usePersent, the shrunk text still has a size above zero and at
        // most 10, and a positive width.
        assertTrue(text[3] > 0 && text[3] <= 10);
        assertTrue(text[1] > text[0]);
    }

    @Test
    public void mergesEveryPageInOrder() throws Exception {
        File first = new File(dir.getRoot(), "a.pdf");
        File second = new File(dir.getRoot(), "b.pdf");
        new PDFEngine().convertExcel2Pdf(workbook(false), first);
        PDFProperties props = new PDFProperties();
        props.setPageSize("B5");
        new PDFEngine().convertExcel2Pdf(workbook(false), second, props);
        File out = new File(dir.getRoot(), "merged.pdf");
        assertEquals(out, PDFEngine.mergePdfFiles(Arrays.asList(first.getPath(), second.getPath()), out));
        PdfReader reader = new PdfReader(out.getPath());
        // Each file gives two pages, in list order. Page 2 keeps A4's 595 width, and page 3, the
        // first from the B5 file, is 498 wide.
        assertEquals(4, reader.getNumberOfPages());
        assertEquals(595, reader.getPageSize(2).getWidth(), 0);
        assertEquals(498, reader.getPageSize(3).getWidth(), 0);
        assertEquals("Title\nRoom 12m2 End", PdfTextExtractor.getTextFromPage(reader, 3));

        // An empty list gives null, and so does a list whose second entry is an .xls file instead
        // of a PDF.
        assertNull(PDFEngine.mergePdfFiles(Collections.<String>emptyList(), out));
        assertNull(PDFEngine.mergePdfFiles(Arrays.asList(first.getPath(), workbook(false).getPath()), out));
    }
}
