/*
 * Maps four tax category ids to declaration cell keys, each key being two field names joined by
 * "#", the save separator.
 */
package kd.taxc.bdtaxr.business.constant;

public enum XfsEntryEnum {

    XFSY("xfsbqybtse#xfsbqsfe", 2L),
    CSWHJSS("cswhjssbqybtse#xfsbqsfe", 6L),
    JYFFJ("jyffjbqybtfe#xfsbqsfe", 19L),
    DFJYFJ("dfjyfjbqybtfe#xfsbqsfe", 20L);


    private String cellKey;

    private Long  taxcategoryId;

    XfsEntryEnum(String cellKey, Long taxcategoryId) {
        this.cellKey = cellKey;
        this.taxcategoryId = taxcategoryId;
    }

    public String getCellKey() {
        return cellKey;
    }

    public Long getTaxcategoryId() {
        return taxcategoryId;
    }

    /**
     * Scans the four values in order. An id with no match, including null, falls back to XFSY's
     * key: id 6 returns CSWHJSS's key, and id 7 returns XFSY's.
     */
    public static String getCellKeyById(Long Id){
        for (XfsEntryEnum value : XfsEntryEnum.values()) {
            if(value.getTaxcategoryId().equals(Id)){
                return value.getCellKey();
            }
        }

        // 未匹配时默认返回消费税的单元格键
        return XFSY.getCellKey();
    }


}
