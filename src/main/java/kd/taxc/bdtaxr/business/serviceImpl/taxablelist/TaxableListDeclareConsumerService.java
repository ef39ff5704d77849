/*
 * Contract for turning a declaration message and its category into filters that select
 * taxable-list rows to update; implementations are looked up through the factory.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxablelist;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;

public interface TaxableListDeclareConsumerService {

    /**
     * 根据申报对象获取需要更新应报清单的过滤条件
     */
    List<QFilter> getUpdateFilters(DeclareMQMessage declareMQMessage, DeclareCateGory declareCateGory);
}
