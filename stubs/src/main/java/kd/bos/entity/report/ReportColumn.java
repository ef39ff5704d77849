package kd.bos.entity.report;

/** Host stand-in (Kingdee Cosmic platform): a report column; the source of packageData in a report. */
public class ReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
