/*
 * Carries what is loaded for showing a declaration form as one object: display values, check
 * formulas, risk warnings in both the TctrcwarningVo form and the per-item MultiTctrcwarningVo
 * form, request and response models, the template, a custom control, tree data, type maps, the
 * current sheet id and border cards. Two constructors set a core group of fields. The rest are
 * filled only through setters, so any field may be null when read. All references are stored as
 * given, without copies.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class LoadDeclareDataVo {
    private Map<String, String> showData;
    /**
     * Has no access modifier, so classes in the same package can read or replace it directly as
     * well as through its accessors.
     */
    Map<String, Map<String, String>> parseDataForShow;
    private List<String> hisCellList;
    private List<Map<String, String>> checkFormulaList;
    /**
     * Holds a TctrcwarningVo, that is, a string licence flag plus raw warning rows.
     */
    private TctrcwarningVo riskResultMap;
    private DeclareRequestModel requestModel;
    private DeclareResponseModel responseModel;
    private TemplateVo template;
    /**
     * A UI control object travels with the data, not just plain values.
     */
    private CustomControl control;
    private Map<String, Object> treeData;
    private Map<String, EntityField> typeMap;
    private Map<String, String> baseTypeMap;
    private String currentSheetId;
    /**
     * Typed by the abstract BorderCardVo, so it can hold BorderCardAVo cards or any other
     * subclass.
     */
    private List<BorderCardVo> borderCardVoList;

    public List<MultiTctrcwarningVo> getMultiTctrcwarningVoList() {
        return multiTctrcwarningVoList;
    }

    public void setMultiTctrcwarningVoList(List<MultiTctrcwarningVo> multiTctrcwarningVoList) {
        this.multiTctrcwarningVoList = multiTctrcwarningVoList;
    }

    /**
     * Declared after its accessors. It is filled only by the ten-argument constructor or by
     * setMultiTctrcwarningVoList.
     */
    private List<MultiTctrcwarningVo> multiTctrcwarningVoList;

    /**
     * Leaves every field null.
     */
    public LoadDeclareDataVo() {
    }

    /**
     * Nine-argument form. parseDataForShow, hisCellList, baseTypeMap, currentSheetId,
     * borderCardVoList and multiTctrcwarningVoList stay null until their setters run.
     */
    public LoadDeclareDataVo(Map<String, String> showData, List<Map<String, String>> checkFormulaList,
                             TctrcwarningVo riskResultMap, DeclareRequestModel requestModel, DeclareResponseModel responseModel, TemplateVo template, CustomControl control, Map<String, Object> treeData, Map<String, EntityField> typeMap) {
        this.showData = showData;
        this.checkFormulaList = checkFormulaList;
        this.riskResultMap = riskResultMap;
        this.requestModel = requestModel;
        this.responseModel = responseModel;
        this.template = template;
        this.control = control;
        this.treeData = treeData;
        this.typeMap = typeMap;
    }

    /**
     * Same as the nine-argument form plus multiTctrcwarningVoList. parseDataForShow, hisCellList,
     * baseTypeMap, currentSheetId and borderCardVoList still stay null.
     */
    public LoadDeclareDataVo(Map<String, String> showData, List<Map<String, String>> checkFormulaList, TctrcwarningVo riskResultMap,
                             DeclareRequestModel requestModel, DeclareResponseModel responseModel, TemplateVo template, CustomControl control, Map<String, Object> treeData, Map<String, EntityField> typeMap, List<MultiTctrcwarningVo> multiTctrcwarningVoList) {
        this.showData = showData;
        this.checkFormulaList = checkFormulaList;
        this.riskResultMap = riskResultMap;
        this.requestModel = requestModel;
        this.responseModel = responseModel;
        this.template = template;
        this.control = control;
        this.treeData = treeData;
        this.typeMap = typeMap;
        this.multiTctrcwarningVoList = multiTctrcwarningVoList;
    }

    public Map<String, String> getShowData() {
        return showData;
    }

    public void setShowData(Map<String, String> showData) {
        this.showData = showData;
    }

    public Map<String, Map<String, String>> getParseDataForShow() {
        return parseDataForShow;
    }

    public void setParseDataForShow(Map<String, Map<String, String>> parseDataForShow) {
        this.parseDataForShow = parseDataForShow;
    }

    public List<String> getHisCellList() {
        return hisCellList;
    }

    public void setHisCellList(List<String> hisCellList) {
        this.hisCellList = hisCellList;
    }

    public List<Map<String, String>> getCheckFormulaList() {
        return checkFormulaList;
    }

    public void setCheckFormulaList(List<Map<String, String>> checkFormulaList) {
        this.checkFormulaList = checkFormulaList;
    }

    public TctrcwarningVo getRiskResultMap() {
        return riskResultMap;
    }

    public void setRiskResultMap(TctrcwarningVo riskResultMap) {
        this.riskResultMap = riskResultMap;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public DeclareResponseModel getResponseModel() {
        return responseModel;
    }

    public void setResponseModel(DeclareResponseModel responseModel) {
        this.responseModel = responseModel;
    }

    public TemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(TemplateVo template) {
        this.template = template;
    }

    public CustomControl getControl() {
        return control;
    }

    public void setControl(CustomControl control) {
        this.control = control;
    }

    public Map<String, Object> getTreeData() {
        return treeData;
    }

    public void setTreeData(Map<String, Object> treeData) {
        this.treeData = treeData;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }

    public Map<String, String> getBaseTypeMap() {
        return baseTypeMap;
    }

    public void setBaseTypeMap(Map<String, String> baseTypeMap) {
        this.baseTypeMap = baseTypeMap;
    }

    public String getCurrentSheetId() {
        return currentSheetId;
    }

    public void setCurrentSheetId(String currentSheetId) {
        this.currentSheetId = currentSheetId;
    }

    public List<BorderCardVo> getBorderCardVoList() {
        return borderCardVoList;
    }

    public void setBorderCardVoList(List<BorderCardVo> borderCardVoList) {
        this.borderCardVoList = borderCardVoList;
    }
}
