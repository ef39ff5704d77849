/*
 * Creates a new save handler bound to the given template id, which may be null.
 */
package kd.taxc.bdtaxr.common.declare.handler;

/** 按模板取申报数据的保存处理 */
public class QueryOrSaveDeclareServiceFactory {

    public static QueryOrSaveDeclareHandler create(Long templateId) {
        return new QueryOrSaveDeclareHandler(templateId);
    }
}
