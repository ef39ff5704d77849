package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Tiny Excel files and spread templates for the import tests. */
public final class ImportFiles {
    /** Seed of an org whose tax number is 91310000X. */
    public static final String TAX_MAIN = "'tctb_tax_main':[{'id':50,'orgid':{'id':100,'name':'华东公司','number':'HD'},'taxorg':{'id':100,"
            + "'org':{'id':100,'name':'华东公司','number':'HD'},'unifiedsocialcode':'91310000X','taxpayer':'华东公司'},'status':'C','enable':'1'}]";

    private ImportFiles() {
    }

    /** An xlsx file with the cells "sheet|row|col|text"; its path. */
    public static String xlsx(String... cells) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (String c : cells) {
                // The limit of 4 keeps any further '|' inside the cell text. A spec with fewer
                // than four parts fails on p[3].
                String[] p = c.split("\\|", 4);
                // A sheet is made on first use and reused after that, so the cells of one sheet
                // may come in any order.
                XSSFSheet s = wb.getSheet(p[0]) != null ? wb.getSheet(p[0]) : wb.createSheet(p[0]);
                int r = Integer.parseInt(p[1]);
                (s.getRow(r) != null ? s.getRow(r) : s.createRow(r)).createCell(Integer.parseInt(p[2])).setCellValue(p[3]);
            }
            File f = File.createTempFile("imp", ".xlsx");
            // The file is removed when the JVM exits, so each call leaves no file behind.
            f.deleteOnExit();
            try (OutputStream o = new FileOutputStream(f)) {
                wb.write(o);
            }
            return f.getPath();
        }
    }

    /** Spread content of a template: sheet S1, the cell key i in row i, column 1. */
    public static String template(String... keys) {
        // Key i lands at row "i", column "1". For example, template("a","b") gives
        // {"0":{"1":{"value":"${a}"}},"1":{"1":{"value":"${b}"}}}.
        StringBuilder sb = new StringBuilder("{\"sheets\":{\"S1\":{\"name\":\"S1\",\"index\":0,\"data\":{\"dataTable\":{");
        for (int i = 0; i < keys.length; i++) {
            // Keys are inserted unescaped, so they must hold no quote characters.
            sb.append(i > 0 ? "," : "").append('"').append(i).append("\":{\"1\":{\"value\":\"${").append(keys[i]).append("}\"}}");
        }
        // Five braces close dataTable, data, S1, sheets and the root object.
        return sb.append("}}}}}").toString();
    }
}
