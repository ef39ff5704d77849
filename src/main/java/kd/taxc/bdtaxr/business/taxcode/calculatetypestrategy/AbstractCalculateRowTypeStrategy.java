package kd.taxc.bdtaxr.business.taxcode.calculatetypestrategy;

import java.math.BigDecimal;
import java.util.Date;

import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;

/**
 * @Description: 计算行类型策略模式
 */
public abstract class AbstractCalculateRowTypeStrategy {

    // 插件参数键
    public static final String PARAMKEY = "codePluginParam";

    /**
     * 计算方法
     * @param taxcodeDetailDto 税码dto对象
     * @param originalAmount 原始计税金额
     * @param installmentStartDate 拆分起始日期
     * @param startDate 申报期起始日期
     * @param endDate 申报期截止日期
     * @return 结果
     */
    public abstract TaxcodeDetailDto calculateService(TaxcodeDetailDto taxcodeDetailDto, BigDecimal originalAmount, Date installmentStartDate, Date startDate, Date endDate);

}
