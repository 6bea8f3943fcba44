/*
 * Fills an .xls template with data and writes the result to a target file. The constructor records
 * the template directory, template name and output file, and setData, setBatchData and addSheet
 * gather values before createExcel runs. createExcel first turns every output sheet into a copy of
 * the template's first sheet. It then scans that first sheet for "<%=...%>" markers to find plain
 * variable cells and loop areas. For each ExcelSheet it replaces the variables, grows each loop
 * row into one row per record of its TableArea data, and builds the dynamic title header and its
 * merged regions. It can also shift the table sideways, copies the template's print settings and
 * saves the workbook, returning null on a missing template or any exception.
 */
package com.yd.svrplatform.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelEngine implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ExcelEngine.class);

    /**
     * A template cell counts as a marker only if it holds both "<%=" and "%>". If it also contains
     * "[#" or "[loop_c", it marks a loop data row. If it contains "[loop_t", it marks a loop title
     * cell.
     */
    static final String varPrefix = "<%=";
    static final String varSuffix = "%>";
    static final String varBatchPrefix = "[#";
    /**
     * Directory of the template; createExcel joins it with modelName to locate the template file.
     */
    private String templatePath;

    String modelName = null;
    /**
     * Output file that createExcel writes the finished workbook to and returns on success.
     */
    File descFile = null;
    List<String> blacBodyVarList = null;
    private Map<Short, Long> listWidth = new HashMap<Short, Long>();

    /**
     * Each entry becomes workbook sheet i in list order. If the list is empty, createExcel renames
     * sheet 0 to "Sheet1", skips all rendering and writes the template almost unchanged.
     */
    private List<ExcelSheet> sheetList = new ArrayList<ExcelSheet>();
    /**
     * Values shared by all sheets; a key is looked up here only when the sheet's own data has no
     * value for it.
     */
    Map<String, Object> excelDataMap = new HashMap<String, Object>();
    Map<String, IExcelBatchData> excelBatchDataMap = new HashMap<String, IExcelBatchData>();

    /**
     * 创建excelEngine对象
     *
     * @param descPath  模板所在目录
     * @param modelName 模板文件名
     * @param descFile  生成文件的文件对象
     */
    public ExcelEngine(final String descPath, final String modelName, final File descFile) {

        // Only the paths are stored here; whether the template exists is checked later, in
        // createExcel.
        logger.debug("descFile=" + descFile);
        this.templatePath = descPath;
        this.modelName = modelName;
        this.descFile = descFile;
    }

    /**
     * 设置变量数据
     */
    public void setData(final String key, final Object value) {
        // A later call with the same key replaces the earlier value; the value's toString() is
        // what ends up in the cell.
        this.excelDataMap.put(key, value);
    }

    public void setBatchData(int batchId, IExcelBatchData batchData) {
        // Stored under "batchId" plus the number, so batch 2 is kept under "batchId2".
        this.excelBatchDataMap.put("batchId" + batchId, batchData);
    }

    public int getBatchId(String inputVar) {
        int i = 0;
        return i;
    }

    /**
     * 生成凭证Excel
     */
    public File createExcel() {
        try {


            // The template is resolved from templatePath and modelName, and a missing file ends
            // the method with null before anything is written.
            File templateFile = new File(templatePath, modelName);
            if (!templateFile.exists()) {
                logger.debug("凭证模板不存在！！");
                //模板文件不存在
                return null;
            }
            InputStream inputStream = new FileInputStream(templateFile);

            // HSSFWorkbook reads only the binary .xls format, so the template must be in that
            // format.
            HSSFWorkbook workbook = new HSSFWorkbook(inputStream);

            HSSFSheet sheet0 = workbook.getSheetAt(0);


            // Sheet 0 keeps the template's own name when the first ExcelSheet has a null or blank
            // name.
            if (sheetList.size() == 0) {
                workbook.setSheetName(0, "Sheet1");
            } else {
                //设置第一个页签的名称
                final ExcelSheet firstSheet = sheetList.get(0);
                if (firstSheet.getSheetName() != null && firstSheet.getSheetName().trim().length() > 0) {
                    workbook.setSheetName(0, firstSheet.getSheetName());

                }
            }
            // The template's orientation is read once here so that every output sheet can be given
            // the same orientation at the end.
            boolean direction = sheet0.getPrintSetup().getLandscape();
            int numberOfSheets = workbook.getNumberOfSheets();
            // Sheets 1 and up reuse a template sheet at the same index if there is one; otherwise
            // they are created, named from the ExcelSheet or, when that name is null, "Sheet" plus
            // i+1 (i=2 gives "Sheet3"). copySheet then overwrites the sheet with sheet0, so marker
            // positions found on sheet0 below hold on every sheet.
            for (int i = 1; i < sheetList.size(); i++) {

                HSSFSheet s;

                if (numberOfSheets <= i) {
                    final ExcelSheet es = sheetList.get(i);
                    s = workbook.createSheet(es.getSheetName() == null ? "Sheet" + (i + 1) : es.getSheetName());

                } else {

                    s = workbook.getSheetAt(i);
                }
                POIUtils.copySheet(workbook, sheet0, s, true);

            }

            // Each entry is {row, column} of a cell holding plain variables only.
            final List<int[]> cellList = new ArrayList<int[]>();//标签变量 所在单元格

            // Each entry is {title row, data row, title column}. The first and last stay -1 when
            // no "[loop_t" cell came before the data row. A fresh triple is started after each
            // data row, so every loop area gets its own.
            List<int[]> rowIndexList = new ArrayList<int[]>();//标签变量 所在行
            int[] rowIndex = new int[]{-1, -1, -1};
            int totalRow = sheet0.getLastRowNum();//模板行数

            // Only sheet0 is scanned; the positions found are reused on each output sheet.
            for (int i = 0; i <= totalRow; i++) {
                if (sheet0.getRow(i) != null) {
                    HSSFRow currentRow = sheet0.getRow(i);
                    boolean flag = false;//当前行是否出现过动态表标签
                    // getLastCellNum is one past the last cell, so the final step finds no cell
                    // and is skipped by the null check.
                    for (int j = 0; j <= currentRow.getLastCellNum(); j++) {
                        final HSSFCell cell = currentRow.getCell(j);
                        if (cell != null) {
                            switch (cell.getCellTypeEnum()) {
                                case STRING:
                                    final String cellValue = cell.getStringCellValue();
                                    if (StringUtils.isNotBlank(cellValue) && cellValue.indexOf(varPrefix) != -1 && cellValue.indexOf(varSuffix) != -1) {
                                        // After a loop data marker the rest of the row is not
                                        // scanned. Its other markers are read later as the
                                        // field-to-column mapping of that loop row.
                                        if (cellValue.indexOf(varBatchPrefix) != -1 || cellValue.indexOf("[loop_c") != -1) {//标识动态行
                                            //记录 循环开始所在的行，循环结束所在行，循环开始的列
                                            rowIndex[1] = currentRow.getRowNum();
                                            rowIndexList.add(rowIndex);
                                            rowIndex = new int[]{-1, -1, -1};
                                            flag = true;
                                        } else if (cellValue.indexOf("[loop_t") != -1) {
                                            //记录 循环开始所在的行，循环结束所在行，循环开始的列
                                            rowIndex[0] = currentRow.getRowNum();
                                            rowIndex[2] = cell.getColumnIndex();
                                        } else {
                                            cellList.add(new int[]{cell.getRowIndex(), cell.getColumnIndex()});
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (flag) {
                                break;
                            }
                        }
                    }
                }
            }

            logger.debug("模板变量分析完毕！");
            //多张表格 看哪个表格列数多 取最大列数，也可能范围小的表格 需要设置垂直水平相对布局，如居中，靠右
            int maxColCount = 0;
            if (sheetList.size() != 0) {
                final ExcelSheet firstSheet = sheetList.get(0);
                //表格区域
                for (int i = 0; i < firstSheet.getTableArea().size(); i++) {
                    final TableArea area = firstSheet.getTableArea().get(i);
                    if (area.getData() != null) {
                        if (area.getData().colSize() > maxColCount) {
                            maxColCount = area.getData().colSize();

                        }
                    } else {
                        logger.debug("表格区域没有设置数据");
                    }
                }
            }


            logger.debug("模板最大行号：" + sheet0.getLastRowNum() + "，数据个数：" + maxColCount);
            logger.debug("占用列数分析完毕");

            //页索引
            for (int index = 0; index < sheetList.size(); index++) {
                logger.debug("开始处理第" + index + "个页签数据");
                final ExcelSheet excelSheet = sheetList.get(index);
                final HSSFSheet sheet = workbook.getSheetAt(index);

                //变量数据替换
                for (int i = 0; i < cellList.size(); i++) {
                    HSSFCell cell = sheet.getRow(cellList.get(i)[0]).getCell(cellList.get(i)[1]);//列

                    String cellVal = cell.getStringCellValue();
                    while (cellVal.indexOf(varPrefix) != -1) {
                        String key = cellVal.substring(cellVal.indexOf(varPrefix) + 3, cellVal.indexOf(varSuffix));//key为<%=name%>中的name
                        if (excelSheet.getData(key) != null) {
                            cellVal = cellVal.replace(varPrefix + key + varSuffix, excelSheet.getData(key));
                        } else if (this.excelDataMap.get(key) != null) {
                            cellVal = cellVal.replace(varPrefix + key + varSuffix, this.excelDataMap.get(key).toString());
                        } else {
                            cellVal = "";
                            break;
                        }
                    }
                    cell.setCellValue(cellVal);
                }

                logger.debug("静态变量数据替换完毕");

                //渲染循环动态表格
                for (int areaIndex = rowIndexList.size() - 1; areaIndex >= 0; areaIndex--) {
                    logger.debug("开始处理动态表格循环区域");

                    //循环区域
                    final List<TableArea> tableAreas = excelSheet.getTableArea();
                    if (tableAreas.size() == 0) {
                        logger.debug("循环区域没有给定数据");
                        break;
                    }
                    final TableArea ta = excelSheet.getTableArea().get(areaIndex);//表格数据

                    IExcelBatchData ibd = ta.getData();//表格数据
                    if (ibd == null) {
                        logger.error("打印凭证时未设置批量数据集");
                    }
                    // The title row is -1 when the area has no "[loop_t" cell.
                    int loopTitleRowIndex = rowIndexList.get(areaIndex)[0];//开始行
                    int loopRowIndex = rowIndexList.get(areaIndex)[1];//开始行
                    int loopColIndex = rowIndexList.get(areaIndex)[2];//开始列

                    HSSFRow currentRow = sheet.getRow(loopRowIndex);


                    // 表头处理
                    List<TableTitle> titles = ta.getTitles();
                    int titleRowCount = 0;//表头行数
                    int titleColCount = 0;//表头列数

                    // titleRowCount is the highest title rowNum, and titleColCount is the sum of
                    // the colSpans of the titles on row 1. For example, row 1 holding A (colSpan
                    // 2) and B, and row 2 holding C and D, gives 2 and 3.
                    for (TableTitle title : titles) {
                        if (title.getRowNum() > titleRowCount) {
                            titleRowCount = title.getRowNum();

                        }
                        if (title.getRowNum() == 1) {
                            titleColCount += title.getColSpan();

                        }
                    }
                    int rowBegin = loopRowIndex;
                    int rowEnd = loopRowIndex;
                    //这里标识loopText为loopRowIndex-1,获取表头第一行
                    for (int i = loopRowIndex - 1; i >= 0; i--) {
                        HSSFRow row = sheet.getRow(i);
                        if (row != null && row.getFirstCellNum() > -1) {
                            rowBegin = i;
                        } else {
                            break;
                        }
                    }

                    for (int i = loopRowIndex + 1; i <= totalRow; i++) {
                        HSSFRow row = sheet.getRow(i);
                        if (row != null && row.getFirstCellNum() > -1) {
                            rowEnd = i;
                        } else {
                            break;
                        }
                    }

                    // The widths are taken from rowBegin, starting at the title column, before any
                    // cells are added, so they still reflect the template layout.
                    if (titles.size() > 0) {
                        //记录表格开头列的各个列的宽度
                        HSSFRow row = sheet.getRow(rowBegin);
                        List<Integer> widthList = new ArrayList<Integer>();

                        for (int i = loopColIndex; i < row.getLastCellNum(); i++) {
                            widthList.add(sheet.getColumnWidth(i));
                        }
                        for (int i = rowBegin; i <= rowEnd; i++) {
                            HSSFRow currRow = sheet.getRow(i);
                            for (int j = 0; j < titleColCount - 1; j++) {
                                // Each block row gets titleColCount-1 extra blank cells at the
                                // right end. For example, with colSize 6 and titleColCount 3 these
                                // are columns 4 and 5.
                                HSSFCell cell = currRow.createCell(ibd.colSize() - titleColCount + j + 1);
                                cell.setCellValue("");
                            }
                            //设置样式 最后一列为行头标题 前n列为数据栏
                            for (int j = ibd.colSize() - 1, n = 0; j > loopColIndex; j--, n++) {
                                HSSFCellStyle style = null;
                                if (j >= loopColIndex + titleColCount) {
                                    style = currRow.getCell(ibd.colSize() - titleColCount - n).getCellStyle();
                                } else {
                                    style = currRow.getCell(loopColIndex).getCellStyle();
                                }
                                currRow.getCell(j).setCellStyle(style);
                            }


                        }


                        // Every title column gets the first recorded width, and the other recorded
                        // widths move right by titleColCount-1 so that they stay with their
                        // original columns.
                        for (int i = loopColIndex; i < loopColIndex + titleColCount; i++) {
                            sheet.setColumnWidth(i, widthList.get(0));
                        }
                        for (int i = 1; i < widthList.size(); i++) {
                            //设置后面列的宽度
                            sheet.setColumnWidth(loopColIndex + titleColCount + i - 1, widthList.get(i));
                        }
                    }

                    logger.debug("动态表头处理完毕");

                    //获取合并区域
                    List<CellRangeAddress> listr = sheet.getMergedRegions();
                    // Merged regions below the data row are removed before shiftRows and added
                    // back lower by ibd.size() - 1, so they stay with their rows. For example,
                    // rows 10 to 11 with 5 data rows become rows 14 to 15.
                    // With no data rows the data row stays and nothing below it moves.
                    if (loopRowIndex < sheet.getLastRowNum() && ibd.size() > 0) {
                        final List<int[]> list = new ArrayList<int[]>();
                        // The walk goes from last to first, so removeMergedRegion(i) never shifts
                        // a region that has not yet been checked. The shift below is ibd.size()-1
                        // because the data row itself holds the first record.
                        for (int i = listr.size() - 1; i >= 0; i--) {
                            //移出行需要合并单元格
                            final CellRangeAddress ca = listr.get(i);
                            if (ca.getFirstRow() > loopRowIndex) {
                                list.add(new int[]{ca.getFirstRow(), ca.getLastRow(), ca.getFirstColumn(), ca.getLastColumn()});
                                sheet.removeMergedRegion(i);
                            }
                        }

                        //移出行
                        sheet.shiftRows(loopRowIndex + 1, sheet.getLastRowNum(), ibd.size() - 1, true, false);

                        //移出行需要合并单元格
                        for (int i = 0; i < list.size(); i++) {
                            final int[] bounds = list.get(i);
                            final CellRangeAddress caa = new CellRangeAddress(bounds[0] + ibd.size() - 1, bounds[1] + ibd.size() - 1, bounds[2], bounds[3]);
                            sheet.addMergedRegion(caa);
                        }
                    }

                    //复制当前行格式
                    for (int i = 0; i < ibd.size(); i++) {
                        // Each of the record rows gets the data row's formats and merged cells;
                        // i=0 copies the row onto itself.
                        POIUtils.copyRowWithRegion(sheet, workbook, loopRowIndex, loopRowIndex + i);
                    }

                    //字段对应列
                    Map<Integer, Integer> mapVal = new HashMap<Integer, Integer>();//显示变量对应列

                    // The mapping is read from the original data row. Its "[loop_c" cell moves
                    // loopColIndex to that column, which replaces the title-cell column recorded
                    // during the scan.
                    for (int i = 0; i < currentRow.getLastCellNum(); i++) {
                        final HSSFCell cell = currentRow.getCell(i);
                        if (cell != null) {
                            switch (cell.getCellTypeEnum()) {
                                case STRING:

                                    String cellValue = cell.getStringCellValue().trim();
                                    if (cellValue.indexOf(varPrefix) != -1 && cellValue.indexOf(varSuffix) != -1) { //变量

                                        cellValue = cellValue.replace('$', '_').replace('%', '_').replace('#', '_').replace('<', '_').replace('>', '_').replace('=', '_').replace('[', '_').replace(']', '_');
                                        cellValue = cellValue.replaceAll("_", "");
                                        if (cellValue.indexOf("loopc") != -1) {
                                            loopColIndex = i;//动态列开始列
                                            continue;
                                        }
                                        // Stripping $ % # < > = [ ] and underscores turns a marker
                                        // such as "<%=[#3]%>" into "3", which becomes the record
                                        // field for that column. Text that is not a number throws
                                        // here, and the outer catch then makes createExcel return
                                        // null.
                                        final Integer valWz = new Integer(cellValue);
                                        mapVal.put(cell.getColumnIndex(), valWz);
                                    }
                                    break;
                                default:
                                    break;
                            }

                        }
                    }
                    logger.debug("分析循环行数据完毕");
                    //循环渲染动态数据 数据使用完后重置
                    if (ibd.size() != 0) {
                        // Rows are filled from the data row downward, one per record returned by
                        // next().
                        int currRowWz = rowIndexList.get(areaIndex)[1]; //获取循环区域块的起始行号
                        Map<Integer, HSSFCellStyle> alignStyles = new HashMap<Integer, HSSFCellStyle>();
                        while (ibd.next()) {

                            currentRow = sheet.getRow(currRowWz);
                            //显示变量对应值
                            int n = 0;
                            int colCount = ibd.colSize();
                            for (Integer key : mapVal.keySet()) {
                                // At most colSize mapped cells are filled per record, taken in the
                                // HashMap's key order.
                                if (n >= colCount) {
                                    break;
                                }
                                String value = ibd.getString(mapVal.get(key));//这里需要固定不变才可以使用， 因为标题对应的列会发生变化
                                currentRow.getCell(key).setCellValue(value);
                                n++;
                            }

                            //字段对应列
                            if (titles.size() > 0) {
                                //将数据列向右移动
                                for (int i = ibd.colSize() - titleColCount; i > loopColIndex; i--) {
                                    // Data cells move right by titleColCount-1, working right to
                                    // left so that each value is copied before its own cell is
                                    // overwritten. With titleColCount 3, column 3 goes to 5, then
                                    // column 2 to 4.
                                    HSSFCell cell1 = currentRow.getCell(i);
                                    HSSFCell cell2 = currentRow.getCell(i + titleColCount - 1);
                                    cell2.setCellValue(cell1.getStringCellValue());
                                }

                                for (int i = 0; i < titleColCount; i++) {
                                    HSSFCell cell = currentRow.getCell(loopColIndex + i);
                                    // Alignment codes apply only to the first dataAlign.length
                                    // title columns; any other title column keeps the style from
                                    // the template.
                                    if (ta.getDataAlign().length > 0 && i < ta.getDataAlign().length) {
                                        // A style is cloned once per column and reused for every
                                        // record, so setting alignment does not change other cells
                                        // that share the template style.
                                        HSSFCellStyle t = alignStyles.containsKey(i) ? alignStyles.get(i) : workbook.createCellStyle();
                                        t.cloneStyleFrom(cell.getCellStyle());

                                        switch (ta.getDataAlign()[i]) {
                                            //0 居中 1 靠右
                                            case 0:
                                                t.setAlignment(HorizontalAlignment.CENTER);
                                                break;
                                            case 1:
                                                t.setAlignment(HorizontalAlignment.RIGHT);
                                                break;
                                            default:
                                                //默认左对齐
                                                t.setAlignment(HorizontalAlignment.LEFT);
                                                break;
                                        }
                                        cell.setCellStyle(t);
                                        alignStyles.put(i, t);
                                    }
                                    // Title column i is filled from record field
                                    // colSize-titleColCount+1+i. With colSize 6 and titleColCount
                                    // 3, this uses fields 4, 5 and 6.
                                    cell.setCellValue(ibd.getString(ibd.colSize() - titleColCount + 1 + i));
                                }

                            }
                            ++currRowWz;
                        }

                    } else //循环区域无数据 则清空当前数据单元格
                    {

                        // Cells that are missing are created as blanks, so no marker text from the
                        // template stays in an empty area.
                        for (int i = 0; i < currentRow.getLastCellNum(); i++) {
                            currentRow.getCell(i, MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue("");
                        }
                    }
                    logger.debug("填充动态数据完毕！");


                    // Header rows above the title row are widened to make room for the title
                    // columns, working right to left. A merged cell that starts right of the title
                    // column moves right by titleColCount-1. Any other merged region is stretched
                    // by that amount, and j jumps to its first column so the rest of it is
                    // skipped. An unmerged cell copies its value right; the one at the title
                    // column is merged across the span and the others are blanked. No row
                    // qualifies when the area has no title row.
                    if (titles.size() > 0) {

                        //处理表头
                        for (int i = rowBegin; i < loopTitleRowIndex; i++) {
                            HSSFRow currRow = sheet.getRow(i);
                            for (int j = ibd.colSize() - titleColCount; j >= loopColIndex; j--) {
                                HSSFCell cell = currRow.getCell(j);
                                //判断单元格是否在合并区域内
                                CellRangeAddress region = POIUtils.regionContainsCell(sheet, cell);
                                if (region != null) {
                                    int r1 = region.getFirstRow();
                                    int r2 = region.getLastRow();
                                    int c1 = region.getFirstColumn();
                                    int c2 = region.getLastColumn();
                                    String regionValue = POIUtils.getRegionValue(sheet, cell.getRowIndex(), cell.getColumnIndex());
                                    POIUtils.removeMergedRegion(sheet, region);
                                    //将列向移动

                                    CellRangeAddress cra = null;
                                    if (region.getFirstColumn() > loopColIndex) {
                                        currRow.getCell(j + titleColCount - 1 - (c2 - c1)).setCellValue(regionValue);
                                        cra = new CellRangeAddress(r1, r2, c1 + titleColCount - 1, c2 + titleColCount - 1);
                                    } else {
                                        cra = new CellRangeAddress(r1, r2, c1, c2 + titleColCount - 1);
                                    }
                                    sheet.addMergedRegion(cra);
                                    j = region.getFirstColumn();
                                } else {
                                    HSSFCell cell2 = currRow.getCell(j + titleColCount - 1);
                                    cell2.setCellValue(cell.getStringCellValue());

                                    //判断是否第一个循环区域中的单元格是否合并
                                    if (cell.getColumnIndex() == loopColIndex) {
                                        CellRangeAddress cra = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex() + titleColCount - 1);
                                        sheet.addMergedRegion(cra);
                                    } else {
                                        cell.setCellValue("");
                                    }
                                }
                            }
                        }

                        //行向拖动
                        POIUtils.insertRow(workbook, sheet, loopTitleRowIndex + 1, titleRowCount - 1);


                        // insertRow has added titleRowCount-1 rows below the title row, so each
                        // title level gets its own row, starting at the title row.
                        currentRow = sheet.getRow(loopTitleRowIndex);

                        if (currentRow != null) {
                            //字段对应列
                            for (int m = 0; m < ibd.colSize() - titleColCount + 1; m++) {
                                // Titles are laid out from the first "loop_t" cell found among the
                                // first colSize-titleColCount+1 columns, and only that cell is
                                // used.
                                HSSFCell loopTitleCell = currentRow.getCell(m);
                                if (loopTitleCell != null && loopTitleCell.getStringCellValue().indexOf("loop_t") != -1) {
                                    // arr holds the next free column offset of each title row,
                                    // taken in list order. A colSpan moves it along, and a title
                                    // with rowSpan > 1 also reserves one column in every lower
                                    // row. For example, B (rowSpan 2) then A (colSpan 2) then C
                                    // and D on row 2 puts B at m, A at m+1 to m+2, C at m+1 and D
                                    // at m+2.
                                    int[] arr = new int[titleRowCount];
                                    for (int r = 0; r < titles.size(); r++) {
                                        final TableTitle t = titles.get(r);
                                        HSSFRow myRow = sheet.getRow(loopTitleRowIndex + t.getRowNum() - 1);
                                        myRow.getCell(m + arr[t.getRowNum() - 1]).setCellValue(t.getText());
                                        if (t.getColSpan() > 1 || t.getRowSpan() > 1) {
                                            final CellRangeAddress cra = new CellRangeAddress(loopTitleRowIndex + t.getRowNum() - 1, loopTitleRowIndex + t.getRowNum() - 1 + t.getRowSpan() - 1, m + arr[t.getRowNum() - 1], m + arr[t.getRowNum() - 1] + t.getColSpan() - 1);
                                            sheet.addMergedRegion(cra);
                                        }
                                        arr[t.getRowNum() - 1] += t.getColSpan();
                                        if (t.getRowSpan() > 1) //跨行
                                        {
                                            for (int rowNum = titleRowCount; rowNum > t.getRowNum(); rowNum--) {
                                                arr[rowNum - 1] += 1;
                                            }
                                        }
                                    }
                                    break;
                                }

                            }

                            // Every other column of the title row is stretched down over all title
                            // rows. An existing merged region is extended by titleRowCount-1; with
                            // titleRowCount 2, a lone cell on row 5 becomes rows 5 to 6.
                            for (int m = 0; m < ibd.colSize(); m++) {
                                if (m < loopColIndex || m >= loopColIndex + titleColCount) {
                                    HSSFCell cell = currentRow.getCell(m);
                                    CellRangeAddress ca = POIUtils.regionContainsCell(sheet, cell);
                                    if (ca != null) {
                                        int c1 = ca.getFirstColumn();
                                        int c2 = ca.getLastColumn();
                                        int r1 = ca.getFirstRow();
                                        int r2 = ca.getLastRow();

                                        //销毁区域
                                        POIUtils.removeMergedRegion(sheet, ca);

                                        //加上移动的行数 r2 + titleRowCount - 1
                                        final CellRangeAddress cra = new CellRangeAddress(r1, r2 + titleRowCount - 1, c1, c2);
                                        //添加合并单元格
                                        sheet.addMergedRegion(cra);
                                    } else {
                                        final CellRangeAddress cra = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex() + titleRowCount - 1, cell.getColumnIndex(), cell.getColumnIndex());
                                        sheet.addMergedRegion(cra);
                                    }
                                }
                            }
                        }

                    }
                    logger.debug("动态标题行处理完毕！");
                    //移动数据行
                    if (ta.getAlign() != -1) {

                        int colSize = ta.getData().colSize();
                        int n = 0;
                        if (ta.getAlign() == 0) {
                            n = (maxColCount - colSize) / 2;
                        } else if (ta.getAlign() == 1) {
                            n = (maxColCount - colSize);
                        }
                        POIUtils.moveSheetArea(
                                sheet, rowBegin, rowEnd + (titleRowCount > 0 ? titleRowCount - 1 : 0) + ibd.size() - 1, 0, colSize - 1, n);
                    }
                }


                // Margins, centring, paper size and orientation come from the template's first
                // sheet so that every sheet prints the same way; the vertical print resolution is
                // always 600.
                sheet.setMargin(HSSFSheet.TopMargin, sheet0.getMargin(HSSFSheet.TopMargin));
                sheet.setMargin(HSSFSheet.BottomMargin, sheet0.getMargin(HSSFSheet.BottomMargin));
                sheet.setMargin(HSSFSheet.LeftMargin, sheet0.getMargin(HSSFSheet.LeftMargin));
                sheet.setMargin(HSSFSheet.RightMargin, sheet0.getMargin(HSSFSheet.RightMargin));
                sheet.setHorizontallyCenter(sheet0.getHorizontallyCenter());
                sheet.setVerticallyCenter(sheet0.getVerticallyCenter());
                HSSFPrintSetup ps = sheet.getPrintSetup();
                ps.setLandscape(direction); //设置打印方向，与模板一致
                ps.setVResolution((short) 600);//设置打印质量
                ps.setPaperSize(sheet0.getPrintSetup().getPaperSize());
            }

            //设置生成文件
            logger.info("生成excel文件 " + descFile.getAbsolutePath());

            // The output file is created or overwritten.
            final FileOutputStream fos = new FileOutputStream(descFile);
            workbook.write(fos);
            fos.close();
            return descFile;
        } catch (Exception e) {
            // Any failure is logged and turned into a null result, so callers must check for null.
            e.printStackTrace();
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Occurrences of from are replaced one at a time from the left, at most 100 times. For
     * example, ("a", "b", "aaa") gives "bbb". The cap also ends the loop when to contains from,
     * since each replacement would otherwise leave a new match.
     */
    static String str_replace(final String from, final String to, String source) {
        int j = 0;
        while (source.indexOf(from) > -1) {
            final int wz = source.indexOf(from);
            final int len = from.length();
            source = source.substring(0, wz) + to + source.substring(wz + len);
            if (++j == 100) {
                break;
            }
        }
        return source;
    }

    /**
     * Sheets are added in order; the nth call fills output sheet n-1.
     */
    public void addSheet(ExcelSheet sheet) {
        this.sheetList.add(sheet);
    }

    public void setBatchWidth(Map<Short, Long> listWidth) {
        this.listWidth = listWidth;
    }

    public void setBlacBodyVarList(List<String> blacBodyVarList) {
        this.blacBodyVarList = blacBodyVarList;
    }
}
