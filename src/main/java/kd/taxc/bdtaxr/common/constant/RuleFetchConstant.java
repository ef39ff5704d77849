package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.List;

/**
 * 规则取数常量。
 */
public interface RuleFetchConstant {
    /** 默认税收制度id（中国） */
    Long DEFALUT_TAXSYSTEM = AccrualConstant.TAXSYSTEM_CHINA;
    /** 默认税收辖区id（中国） */
    Long DEFALUT_TAXAREAGROUP = AccrualConstant.TAXAREAGROUP_CHINA;
    /** 取数金额不提供明细钻取链接的应用 */
    List<String> NOT_LINK_LIST = Collections.emptyList();
}
