package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

/**
 * @Description 申报报表导入
 */
public interface DeclareReportImportHelper {
    /**
     * 导入
     */
    void doImport();

    /**
     * 覆盖
     */
    void doOverride(String buttonId);

    /**
     * 追加
     */
    void doContinue(String buttonId);
}
