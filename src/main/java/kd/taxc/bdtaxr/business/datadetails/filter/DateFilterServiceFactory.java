/*
 * Chooses the date filter implementation for a declaration template type. Each enum constant holds
 * one service instance, created once and shared by every caller. getService scans the constants in
 * declaration order and compares keys ignoring case. create falls back to the DEFAULT constant's
 * service when no key matches.
 */
package kd.taxc.bdtaxr.business.datadetails.filter;

import kd.taxc.bdtaxr.business.datadetails.filter.impl.DefaultDateFilterServiceImpl;
import kd.taxc.bdtaxr.business.datadetails.filter.impl.OverSeasCitDateFilterServiceImpl;

/**
 * 获取过滤的service
 */
public class DateFilterServiceFactory {

    enum DateFilterServiceEnum {
        // 默认
        DEFAULT(new String[]{"default"}, new DefaultDateFilterServiceImpl()),
        // 所得税
        ITP_PROVISTON_TAXES(new String[]{"USA_CIT","Overseas_CIT","sdsjt_bd", "sdsjt_jt"}, new OverSeasCitDateFilterServiceImpl());
        private final String[] templateTypes;
        private final DateFilterService service;



        /**
         * 根据模板类型获取service
         *
         * @param templateType
         * @return
         */
        public static DateFilterService getService(String templateType) {
            for (DateFilterServiceEnum e : DateFilterServiceEnum.values()) {
                for (String key : e.getTemplateTypes()) {
                    // equalsIgnoreCase with a null argument is false, so a null templateType
                    // matches nothing, and create then returns the default service.
                    if (key.equalsIgnoreCase(templateType)) {
                        return e.getService();
                    }
                }
            }
            return null;
        }

        private DateFilterServiceEnum(String[] templateType, DateFilterService service) {
            this.service = service;
            this.templateTypes = templateType;
        }

        public DateFilterService getService() {
            return service;
        }

        public String[] getTemplateTypes() {
            return templateTypes;
        }
    }

    /**
     * 获取日期过滤的service
     *
     * @param templateType 模板类型
     * @return
     */
    public static DateFilterService create(String templateType) {
        DateFilterService dateFilterService = DateFilterServiceEnum.getService(templateType);
        if (null == dateFilterService) {
            dateFilterService = DateFilterServiceEnum.getService("default");
        }
        return dateFilterService;
    }
}
