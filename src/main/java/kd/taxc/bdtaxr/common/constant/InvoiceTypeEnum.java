package kd.taxc.bdtaxr.common.constant;

/**
 * 按票据实体限定可选的发票类型编码（逗号分隔）。
 * 本模块未登记任何限定，未登记的实体不限定（返回空串）。
 */
public enum InvoiceTypeEnum {
    ;

    private final String entityId;
    private final String invoiceTypes;

    InvoiceTypeEnum(String entityId, String invoiceTypes) {
        this.entityId = entityId;
        this.invoiceTypes = invoiceTypes;
    }

    public static String getEnumByEntityId(String entityId) {
        for (InvoiceTypeEnum e : values()) {
            if (e.entityId.equals(entityId)) {
                return e.invoiceTypes;
            }
        }
        return "";
    }
}
