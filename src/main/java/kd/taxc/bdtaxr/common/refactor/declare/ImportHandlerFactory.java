/*
 * Returns a fresh handler that has only the interface defaults; templateType is not consulted.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

/**
 * 按申报表类型取 Excel 引入处理，没有专门处理的类型用通用处理
 */
public class ImportHandlerFactory {

    public static ImportExcelHandler createHandler(String templateType) {
        return new ImportExcelHandler() {
        };
    }
}
