/*
 * Turns a list of string maps into warning objects, one per map, in the same order. Each object
 * holds a licence flag, id, title, tip, metrics type, index and target values, and a nested list
 * of involving-data rows. createMultiTctrcwarningVoList reads each map's keys with defaults and
 * hands the involvingData entry, a JSON string, to parseInvolvingData. parseInvolvingData returns
 * an empty list for a missing, empty or unparseable string instead of throwing. The same
 * haslicense flag is applied to every item created in one call.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class MultiTctrcwarningVo {

    /**
     * Static logger, private to this class and used only when involving-data JSON fails to parse.
     */
    private static Log LOGGER = LogFactory.getLog(MultiTctrcwarningVo.class);

    private boolean haslicense;  // 是否有使用权限
    private String id;

    private String title;
    private String tip;
    private String metricsType;
    private String indexValue;
    private String targetValue;
    private List<Map<String, String>> involvingData;

    public MultiTctrcwarningVo(boolean haslicense, String id, String title, String tip, String metricsType, String indexValue, String targetValue, List<Map<String, String>> involvingData) {
        this.haslicense = haslicense;
        this.id = id;
        this.title = title;
        this.tip = tip;
        this.metricsType = metricsType;
        this.indexValue = indexValue;
        this.targetValue = targetValue;
        this.involvingData = involvingData;
    }

    /**
     * Never returns null: null or empty input gives a new empty list. Missing keys fall back to
     * defaults: id "0", metricsType "-1", and "" for the other strings. A key present with a null
     * value yields null, because getOrDefault only falls back when the key is absent. Example:
     * {"id":"7","title":"A"} with haslicense true gives id "7", title "A", tip "", metricsType
     * "-1", empty index and target values, and an empty involving-data list.
     */
    public static List<MultiTctrcwarningVo> createMultiTctrcwarningVoList(List<Map<String, String>> tctrcResultMapList, boolean haslicense) {
        List<MultiTctrcwarningVo> multiTctrcwarningVoList = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(tctrcResultMapList)){
            return multiTctrcwarningVoList;
        }
        for(Map<String, String> map: tctrcResultMapList){
            String id = map.getOrDefault("id", "0");
            String title = map.getOrDefault("title", "");
            String tip = map.getOrDefault("tip", "");
            String metricsType = map.getOrDefault("metricsType", "-1");
            String indexValue = map.getOrDefault("indexValue", "");
            String targetValue = map.getOrDefault("targetValue", "");
            List<Map<String, String>> involvingData = parseInvolvingData(map.get("involvingData"));
            MultiTctrcwarningVo multiTctrcwarningVo = new MultiTctrcwarningVo(haslicense, id, title, tip, metricsType, indexValue, targetValue, involvingData);
            multiTctrcwarningVoList.add(multiTctrcwarningVo);
        }
        return multiTctrcwarningVoList;
    }

    /**
     * Null or empty input returns an immutable empty list. A JSONException is logged and also
     * returns an immutable empty list, so callers cannot tell bad JSON from no data and cannot add
     * to that result.
     */
    public static List<Map<String, String>> parseInvolvingData(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // The anonymous TypeReference subclass keeps the generic type List<Map<String,
            // String>> at runtime for fastjson, and the empty Feature array adds no parser
            // options.
            return JSON.parseObject(jsonStr, new TypeReference<List<Map<String, String>>>() {
            }, new Feature[0]);
        } catch (JSONException e) {
            LOGGER.error("parse json data error: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }


    /**
     * Leaves haslicense false and every other field null.
     */
    public MultiTctrcwarningVo() {
    }

    public boolean getHaslicense() {
        return haslicense;
    }

    public void setHaslicense(boolean haslicense) {
        this.haslicense = haslicense;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getMetricsType() {
        return metricsType;
    }

    public void setMetricsType(String metricsType) {
        this.metricsType = metricsType;
    }

    public String getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(String indexValue) {
        this.indexValue = indexValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    public List<Map<String, String>> getInvolvingData() {
        return involvingData;
    }

    public void setInvolvingData(List<Map<String, String>> involvingData) {
        this.involvingData = involvingData;
    }
}
