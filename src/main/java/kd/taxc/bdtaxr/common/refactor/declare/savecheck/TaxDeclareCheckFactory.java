/*
 * Returns a new base TaxDeclareCheckHandler on every call; templateType is not consulted.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

/**
 * 按申报表类型取校验处理，没有专门处理的类型用通用校验
 */
public class TaxDeclareCheckFactory {

    public static TaxDeclareCheckHandler createHandler(String templateType) {
        return new TaxDeclareCheckHandler();
    }
}
