package kd.taxc.bdtaxr.business.archive;

public interface ArchiveService {

    /** 缓存时长*/
    int TIME_OUT = 60 * 60 * 2;


    /**
     * 查询组织代生成存档文件
     * @param orgid 签署org
     * @param startdate 申报开始时间
     * @param enddate 申报结束时间
     * @param templateType 存档模版类型
     * @param nsrxxfilter 附加过滤条件
     */
    String createDeclareTempFile(Long orgid, String startdate, String enddate, String templateType, String nsrxxfilter);
}
