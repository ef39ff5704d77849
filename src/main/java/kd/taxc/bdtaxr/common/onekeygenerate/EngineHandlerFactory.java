/*
 * Returns a new EngineHandler on every call; templateType is not consulted.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

/** 按申报模板类型取一键生成底稿的处理 */
public class EngineHandlerFactory {

    public static EngineHandler createHandler(String templateType) {
        return new EngineHandler();
    }
}
