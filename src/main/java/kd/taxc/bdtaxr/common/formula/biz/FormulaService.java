/*
 * Drops formula-editing state from a page cache: cancel removes the computed results and both
 * changed-cell keys, so later reads of the same cache find none of them.
 */
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

/**
 * 申报页面公式计算的页面状态
 */
public class FormulaService {

    /** 取消编辑：丢弃页面缓存里的计算结果与改动的单元格 */
    public static void cancel(IPageCache pageCache) {
        pageCache.remove("resultData");
        pageCache.remove("updata_cellid");
        pageCache.remove("updata_cellid_save");
    }
}
