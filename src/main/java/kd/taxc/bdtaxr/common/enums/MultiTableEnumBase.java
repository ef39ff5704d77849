/*
 * Gives MultiTableEnum.TSD001 a second name; it is the same constant, so both == and equals
 * compare true.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 多维申报模型，同 {@link MultiTableEnum}（部分调用方使用此名）。
 */
public final class MultiTableEnumBase {
    public static final MultiTableEnum TSD001 = MultiTableEnum.TSD001;

    private MultiTableEnumBase() {
    }
}
