/*
 * Runs the whole library once. An ExcelEngine built from a template folder, a template name and an
 * output file takes one engine-wide value and two ExcelSheet objects, each with its own name,
 * values and a three-record TableArea, and createExcel writes the workbook. That workbook is then
 * converted to PDF with default settings, and again with B5 size, margins and usePersent. Both
 * PDFs are merged in that order, and each output path is printed.
 */
package com.yd.svrplatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.yd.svrplatform.excel.ExcelEngine;
import com.yd.svrplatform.excel.ExcelSheet;
import com.yd.svrplatform.excel.ListExcelBatchData;
import com.yd.svrplatform.excel.TableArea;
import com.yd.svrplatform.pdf.PDFEngine;
import com.yd.svrplatform.pdf.PDFProperties;

/**
 * Example caller, not part of the library's jar: fills src/test/resources/example/example.xls
 * with two sheets, converts it to PDF twice and merges the two PDFs into target/example.
 */
public class Example {

    public static void main(String[] args) {
        File out = new File("target/example");
        out.mkdirs();
        ExcelEngine engine = new ExcelEngine("src/test/resources/example", "example.xls", new File(out, "example.xls"));
        engine.setData("customer", "Yd Trading");
        for (int i = 1; i <= 2; i++) {
            List<String[]> rows = new ArrayList<String[]>();
            // Record elements map to the template's [#n] placeholders one-based, so [#1] takes
            // element 0, as ExcelEngineTest shows.
            rows.add(new String[]{"Desk", String.valueOf(i), "2m2"});
            rows.add(new String[]{"Chair", String.valueOf(i * 4), "1m2"});
            rows.add(new String[]{"Shelf", String.valueOf(i * 2), "3m2"});
            TableArea area = new TableArea(1);
            area.setData(new ListExcelBatchData(rows));
            ExcelSheet sheet = new ExcelSheet();
            sheet.setSheetName("Order " + i);
            sheet.setData("orderNo", "A-" + i);
            sheet.setData("total", String.valueOf(i * 7));
            sheet.addTableArea(area);
            engine.addSheet(sheet);
        }
        File xls = engine.createExcel();
        System.out.println(xls.getPath());

        File pdf = new File(out, "example.pdf");
        new PDFEngine().convertExcel2Pdf(xls, pdf);
        System.out.println(pdf.getPath());

        PDFProperties props = new PDFProperties();
        props.setPageSize("B5");
        props.setMarginLeft(20);
        props.setMarginRight(20);
        props.setMarginTop(30);
        props.setUsePersent(true);
        File b5 = new File(out, "example-b5.pdf");
        new PDFEngine().convertExcel2Pdf(xls, b5, props);
        System.out.println(b5.getPath());

        // Per PDFEngineTest, mergePdfFiles returns the output file on success, and null for an
        // empty list or for an input that is not a PDF.
        File merged = PDFEngine.mergePdfFiles(Arrays.asList(pdf.getPath(), b5.getPath()), new File(out, "merged.pdf"));
        System.out.println(merged.getPath());
    }
}
