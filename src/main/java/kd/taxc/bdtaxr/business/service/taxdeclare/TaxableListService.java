/*
 * Declares reading and refreshing taxable-list data by organization, tax type and period, either
 * from the database or through a timely query. A later overload can restrict the returned fields.
 */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxableListService {
    /**
     * Allowed values 1–3 for queryTimely's queryType argument.
     */
    int QUERY_TYPE_DRAFT = 1;
    int QUERY_TYPE_SBB = 2;
    int QUERY_TYPE_ALL = 3;

    List<Map<String, Object>> queryFromDb(List<Long> orgIds, List<Long> taxTypeIds, Date skssqs);

    List<Map<String, Object>> queryFromDb(List<Long> orgIds, List<Long> taxTypeIds, Date skssqs, List<String> fields);

    /**
     * Takes tax type ids as strings, whereas queryFromDb takes them as Long values.
     */
    List<Map<String, Object>> queryTimely(List<Long> orgIds, List<String> taxTypeIds, List<String> fields, Date sbCalDate, int queryType);

    void updateTaxableListToDB();

    String updateToDBByCondition(Date date,List<Long> orgIdList,List<String> taxableTypeList,List<String> taxfields);
}
