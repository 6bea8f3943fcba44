/*
 * Concatenates the pages of several PDF files, in list order, into one output file. The first
 * input's first page sets the page size of the output document. Each input is then opened in turn,
 * and every page from 1 to its page count is imported and appended through one copier that writes
 * to the target file.
 */
package com.yd.svrplatform.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergePdf {
	private static Logger logger= LoggerFactory.getLogger(MergePdf.class);
	/**
	 * 合并PDF文件
	 * @param filepath 待合并的文件列表
	 * @param newPdf 目标PDF文件
	 * @return 是否合并成功
	 */
	public static boolean mergePdfFiles(List<String> filepath , File newPdf ) {
	    // An empty list returns false before the target file is opened.
	    if(filepath.size() == 0){
	        return false;
        }
        logger.debug("目标PDF文件："+newPdf.getAbsolutePath());
		boolean retValue = false;
		Document document = null;
		try {
		    PdfReader pdfReader = new PdfReader(filepath.get(0));
		    //获取第一页的大小
            document = new Document(pdfReader.getPageSize(1));
			//输出文件流
			FileOutputStream fos = new FileOutputStream(newPdf);
			PdfCopy copy = new PdfCopy(document, fos);
			document.open();
			for (int i = 0; i < filepath.size(); i++) {
				PdfReader reader = new PdfReader(filepath.get(i));
				int n = reader.getNumberOfPages();
				for (int j = 1; j <= n; j++) {
					document.newPage();
					PdfImportedPage page = copy.getImportedPage(reader, j);
					copy.addPage(page);
				}
			}
			retValue = true;
		} catch (Exception e) {
            logger.error("文件合成异常",e);
			retValue = false;
		}finally {
			// Closing the document finishes the output file, and it runs whether copying completed
			// or threw.
			if (document != null) {
				document.close();
			}
		}
		return retValue;
	}

}
