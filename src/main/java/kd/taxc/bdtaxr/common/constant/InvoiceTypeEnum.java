/*
 * Maps a bill entity to the comma-separated invoice type codes allowed for it; lookups run by
 * entity id.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 按票据实体限定可选的发票类型编码（bd_invoicetype.number，逗号分隔）。未登记的实体不限定（返回空串）。
 */
public enum InvoiceTypeEnum {
    /** 开票（销项发票）只有增值税发票：专用发票、普通发票、电子专用发票、电子普通发票、卷式普通发票、通行费电子普通发票 */
    SIM_VATINVOICE("sim_vatinvoice", "01,04,08,10,11,14");

    private final String entityId;
    private final String invoiceTypes;

    InvoiceTypeEnum(String entityId, String invoiceTypes) {
        this.entityId = entityId;
        this.invoiceTypes = invoiceTypes;
    }

    /**
     * This is a linear scan over the constants; a null or unknown entity id matches none and
     * yields "".
     */
    public static String getEnumByEntityId(String entityId) {
        for (InvoiceTypeEnum e : values()) {
            if (e.entityId.equals(entityId)) {
                return e.invoiceTypes;
            }
        }
        return "";
    }
}
