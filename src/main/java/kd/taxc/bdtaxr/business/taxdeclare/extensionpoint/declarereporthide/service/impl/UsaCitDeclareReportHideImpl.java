/*
 * Decides which report sheets, rows and columns stay hidden in a US corporate income tax
 * declaration. Hidden sheets are chosen in one of two ways. For an add, recalc or regetdata event,
 * the tax-area ids in the request's extend params are resolved to area names, and every listed
 * state not among them is hidden. For any other event, the tabs already stored for the draft id
 * are read, and every known area not among them is hidden. hideRowByRequestModel repeats that
 * sheet choice, turns each hidden state into its overview row key and adds those keys to a fixed
 * row set picked by draft purpose. hideCol picks one column by the same draft purpose.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class UsaCitDeclareReportHideImpl implements DeclareReportHideService {

    
    /**
     * Extend-params key whose value is parsed as a JSON list of tax-area ids; when the key is
     * absent on an event path, no sheet is hidden.
     */
    public static final String USA_CIT_TAX_AREA_LIST = "USA_CIT_TAX_AREA_LIST";
    /**
     * Custom event names, compared ignoring case, that make the sheet choice come from the
     * selected tax-area ids instead of the tabs saved for the draft.
     */
    public static final String ADD = "add";
    protected static final String RECALC_KEY = "recalc";
    protected static final String REGETDATA_KEY = "regetdata";
    
    /**
     * Every sheet name that can be hidden when reading a saved draft: the Federation, Texas (FT)
     * and state overview sheets plus each state; any name missing from the draft's stored tabs is
     * hidden.
     */
    public static final List<String> ALL_VALUEABLE_AREA_LIST = Arrays.asList("Federation",
            "Texas (FT)",
            "State income tax overview",
            "Alabama",
            "Alaska",
            "Arizona",
            "Arkansas",
            "California",
            "Colorado",
            "Connecticut",
            "Delaware",
            "Florida",
            "Georgia",
            "Hawaii",
            "Idaho",
            "Illinois",
            "Indiana",
            "Iowa",
            "Kansas",
            "Kentucky",
            "Louisiana",
            "Maine",
            "Maryland",
            "Massachusetts",
            "Michigan",
            "Minnesota",
            "Mississippi",
            "Missouri",
            "Montana",
            "Nebraska",
            "New Hampshire",
            "New Jersey",
            "New Mexico",
            "New York",
            "North Carolina",
            "North Dakota",
            "Oklahoma",
            "Oregon",
            "Pennsylvania",
            "Rhode Island",
            "South Carolina",
            "Tennessee",
            "Utah",
            "Vermont",
            "Virginia",
            "West Virginia",
            "Wisconsin",
            "Washington D.C.");
    
    /**
     * States that can be hidden after an add, recalc or regetdata event; it leaves out Federation,
     * Texas (FT) and the overview sheet, so name matching never hides those there. Names must
     * equal the name field of bastax_taxareagroup exactly, since contains is case-sensitive.
     */
    private final static List<String> VALUEABLE_AREA_LIST = Arrays.asList("Alabama","Alaska","Arizona","Arkansas","California",
            "Colorado","Connecticut","Delaware","Florida","Georgia","Hawaii","Idaho","Illinois","Indiana","Iowa",
            "Kansas","Kentucky","Louisiana","Maine","Maryland","Massachusetts","Michigan","Minnesota","Mississippi",
            "Missouri","Montana","Nebraska","New Hampshire","New Jersey","New Mexico","New York","North Carolina",
            "North Dakota","Oklahoma","Oregon","Pennsylvania","Rhode Island","South Carolina","Tennessee","Utah",
            "Vermont","Virginia","West Virginia","Wisconsin","Washington D.C.");
    
    /**
     * Maps a hidden state sheet name to that state's row key in the income tax overview, e.g. New
     * Hampshire to New_Hampshire_state. Its keys cover every name in VALUEABLE_AREA_LIST; Texas
     * (FT), Federation and the overview sheet have no entry.
     */
    private static final Map<String, String> STATE_INCOME_TAX_OVERVIEW_HIDEROW = new HashMap<String, String>() {
        // The double-brace initializer creates an anonymous HashMap subclass, which is why it
        // declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            put("Alabama", "Alabama_state");
            put("Alaska", "Alaska_state");
            put("Arizona", "Arizona_state");
            put("Arkansas", "Arkansas_state");
            put("California", "California_state");
            put("Colorado", "Colorado_state");
            put("Connecticut", "Connecticut_state");
            put("Delaware", "Delaware_state");
            put("Florida", "Florida_state");
            put("Georgia", "Georgia_state");
            put("Hawaii", "Hawaii_state");
            put("Idaho", "Idaho_state");
            put("Illinois", "Illinois_state");
            put("Indiana", "Indiana_state");
            put("Iowa", "Iowa_state");
            put("Kansas", "Kansas_state");
            put("Kentucky", "Kentucky_state");
            put("Louisiana", "Louisiana_state");
            put("Maine", "Maine_state");
            put("Maryland", "Maryland_state");
            put("Massachusetts", "Massachusetts_state");
            put("Michigan", "Michigan_state");
            put("Minnesota", "Minnesota_state");
            put("Mississippi", "Mississippi_state");
            put("Missouri", "Missouri_state");
            put("Montana", "Montana_state");
            put("Nebraska", "Nebraska_state");
            put("New Hampshire", "New_Hampshire_state");
            put("New Jersey", "New_Jersey_state");
            put("New Mexico", "New_Mexico_state");
            put("New York", "New_York_state");
            put("North Carolina", "North_Carolina_state");
            put("North Dakota", "North_Dakota_state");
            put("Oklahoma", "Oklahoma_state");
            put("Oregon", "Oregon_state");
            put("Pennsylvania", "Pennsylvania_state");
            put("Rhode Island", "Rhode_Island_state");
            put("South Carolina", "South_Carolina_state");
            put("Tennessee", "Tennessee_state");
            put("Utah", "Utah_state");
            put("Vermont", "Vermont_state");
            put("Virginia", "Virginia_state");
            put("Washington D.C.", "Washington_DC_state");
            put("West Virginia", "West_Virginia_state");
            put("Wisconsin", "Wisconsin_state");
        }
    };

    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        return null;
    }

    @Override
    public List<String> hideModificationNotes() {
        return null;
    }

    /**
     * Returns the sheet names to hide; the result is never null, and an empty list means every
     * sheet is shown.
     */
    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel){
        Map<String, Object> extendParams = requestModel.getExtendParams();
        List<String> hideSheets = new ArrayList<>();
        String customEvent = requestModel.getCustomEvent();
        String operation = requestModel.getOperation();
        // The constant is the receiver, so a null customEvent compares as false and falls to the
        // saved-draft branch.
        if (ADD.equalsIgnoreCase(customEvent) || RECALC_KEY.equalsIgnoreCase(customEvent) || REGETDATA_KEY.equalsIgnoreCase(customEvent)) {
            // With no extend params there is no selection to compare against, so nothing is
            // hidden.
            if (MapUtils.isEmpty(extendParams)) {
                return hideSheets;
            }
            if(extendParams.containsKey(USA_CIT_TAX_AREA_LIST) ){
                // A key present with a null value is treated like no selection.
                if(extendParams.get(USA_CIT_TAX_AREA_LIST) == null) return hideSheets; 
                String taxAreaIdsStr = extendParams.get(USA_CIT_TAX_AREA_LIST).toString();
                // The value's toString is parsed as a JSON list of longs, so a value like "[1,2]"
                // yields ids 1 and 2.
                List<Long> taxAreaIds = SerializationUtils.fromJsonStringToList(taxAreaIdsStr, Long.class);
                // Texas (FT) is not matched by name like the states; it is hidden only when this
                // fixed id is missing from the selected ids.
                if(!taxAreaIds.contains(1681071243350195200L)) {
                    hideSheets.add("Texas (FT)");
                }
                // Resolves the selected ids to area names in bastax_taxareagroup; an id with no
                // record simply contributes no name.
                QFilter filter = new QFilter("id", "in", taxAreaIds);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bastax_taxareagroup", "id,name", filter.toArray());
                //用取到的州去空值自定义集合中的值，若有差值则为隐藏列
                List<String> nameList = dynamicObjects.stream().map(m->m.getString("name")).distinct().collect(Collectors.toList());
                // Set difference against the state list: if the names are California and New York,
                // every other state is hidden, and any name outside VALUEABLE_AREA_LIST is
                // ignored.
                List<String> collect = VALUEABLE_AREA_LIST.stream().filter(m -> !nameList.contains(m)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    hideSheets.addAll(collect);
                }
            }
        }else{
            // Any other event reads the saved draft instead; a null id leaves the list empty, so
            // nothing is hidden.
            Long id = requestModel.getId();
            if (id != null) {
                // Each gtcp_draft_tab row for this draft names a tab that stays visible.
                QFilter filter = new QFilter("draftid", "=", id);
                DynamicObjectCollection notHideSheets =
                        QueryServiceHelper.query("gtcp_draft_tab", "id,tab,draftid", filter.toArray());
                // A draft with no stored tabs hides nothing rather than everything.
                if (CollectionUtils.isNotEmpty(notHideSheets)) {
                    List<String> tabList = notHideSheets.stream().map(m -> m.getString("tab")).distinct()
                            .collect(Collectors.toList());
                    // Replaces the list with every known area not stored as a tab; e.g. stored
                    // tabs Federation and Alabama hide Texas (FT), the overview sheet and every
                    // state except Alabama.
                    hideSheets = ALL_VALUEABLE_AREA_LIST.stream().filter(m -> !tabList.contains(m)).collect(Collectors.toList());
                }
            }
        }
        return hideSheets;
    }

    /**
     * Builds the row keys to hide: a fixed set chosen by draft purpose, then the overview row of
     * each state whose sheet is hidden, with hidden sheets worked out as in hideSheets.
     */
    @Override
    public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
        // 32 is only the starting capacity; the settlement branch adds more entries than that, and
        // the list grows as needed.
        List<String> list = new ArrayList<>(32);
        list.add("tpo_declare_main_tsd"); // 1120:9.Federal taxable income before other taxes and licenses
        list.add("Federal_taxable_income_before_other_taxes_and_licenses_spec");//报税清册
        // The value is cast to String before comparison; sjjt selects the settlement row set, and
        // any other value goes to the estimate branch, which hides only the two accrual rows.
        Object draftpurpose = requestModel.getExtendParams().get("draftpurpose");
        if(StringUtil.equalsIgnoreCase((String)draftpurpose, "sjjt")){//申报目的:实际结算
            list.add("Estimated_tax_penalty");

            // 已付税款及退税抵免
            list.add("Tax_paid_and_refundable_credit");//已付税款及退税抵免(主表明细合计行)
            list.add("Tax_paid_and_refundable_credit_fe_dyn");//已付税款及退税抵免 Federation
            list.add("Amount_dueto_be_refunded");//本期应退税金额
            
            list.add("Tax_paid_and_refundable_credit_item");//已付税款及退税抵免(主表合计行)
            // Maine's credit and refund rows use their own keys here, and Maine has no entry among
            // the per-state _dyn credit rows added below.
            list.add("Tax_paid_and_refundable_credit_maine_dyn");//已付税款及退税抵免 Maine
            list.add("Amount_dueto_be_refunded_maine");//本期应退税金额 Maine
            
            list.add("Prior_payment");//估计/延期预付
            list.add("Net_tax_due");//应交税款 净额（16-17）
            list.add("Penalty");//罚款
            list.add("Interest_Texas_FT");//利息
            list.add("Total_amount_due_and_payable");//本期应交金额(17+18+19) Texas(FT)
            // Together with the Texas (FT) and Maine rows above, these common items make up the
            // full set of credit and refund summary rows hidden for settlement.
            list.add("Tax_paid_and_refundable_credit_common_item");//7.已付税款及退税抵免(主表合计行) 除 Tx FT,Maine
            list.add("Amount_dueto_be_refunded_common");//8.当期应退款项 除 Tx FT,Maine
            
            
            // 已付税款及退税抵免(明细) 文件夹
            list.add("Alabama_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Alabama
            list.add("Alaska_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Alaska
            list.add("Arizona_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Arizona
            list.add("Arkansas_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Arkansas
            list.add("California_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 California
            list.add("Colorado_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Colorado
            list.add("Connecticut_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Connecticut
            list.add("Delaware_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Delaware
            list.add("Florida_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Florida
            list.add("Georgia_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Georgia
            list.add("Hawaii_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Hawaii
            list.add("Idaho_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Idaho
            list.add("Illinois_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Illinois
            list.add("Indiana_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Indiana
            list.add("Iowa_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Iowa
            list.add("Kansas_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Kansas
            list.add("Kentucky_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Kentucky
            list.add("Louisiana_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Louisiana
            list.add("Maryland_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Maryland
            list.add("Massachusetts_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Massachusetts
            list.add("Michigan_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Michigan
            list.add("Minnesota_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Minnesota
            list.add("Mississippi_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Mississippi
            list.add("Missouri_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Missouri
            list.add("Montana_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Montana
            list.add("Nebraska_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Nebraska
            list.add("New_Hampshire_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 New Hampshire
            list.add("New_Jersey_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 New Jersey
            list.add("New_Mexico_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 New Mexico
            list.add("New_York_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 New York
            list.add("North_Carolina_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 North Carolina
            list.add("North_Dakota_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 North Dakota
            list.add("Oklahoma_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Oklahoma
            list.add("Oregon_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Oregon
            list.add("Pennsylvania_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Pennsylvania
            list.add("Rhode_Island_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Rhode Island
            list.add("South_Carolina_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 South Carolina
            list.add("Tennessee_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Tennessee
            list.add("Utah_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Utah
            list.add("Vermont_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Vermont
            list.add("Virginia_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Virginia
            list.add("Washington_DC_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Washington_DC
            list.add("West_Virginia_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 West Virginia
            list.add("Wisconsin_Tax_paid_and_refundable_credit_dyn");//已付税款及退税抵免 Wisconsin
        }
        else{//申报目的:预估申报
            // In the estimate case the accrual rows are hidden instead, while hideCol hides the
            // Amount_to_be_accrued column for the same purpose.
            list.add("Amount_accrued");
            list.add("Amount_to_be_accrued");
        }
        
        // From here the hidden sheet names are computed the same way as in hideSheets, but every
        // early exit returns the fixed rows already in list rather than an empty result.
        Map<String, Object> extendParams = requestModel.getExtendParams();
        List<String> hideSheets = new ArrayList<>();
        String customEvent = requestModel.getCustomEvent();
        String operation = requestModel.getOperation();
        if (ADD.equalsIgnoreCase(customEvent) || RECALC_KEY.equalsIgnoreCase(customEvent) || REGETDATA_KEY.equalsIgnoreCase(customEvent)) {
            if (MapUtils.isEmpty(extendParams)) {
                return list;
            }
            if(extendParams.containsKey(USA_CIT_TAX_AREA_LIST) ){
                if(extendParams.get(USA_CIT_TAX_AREA_LIST) == null) return list; 
                String taxAreaIdsStr = extendParams.get(USA_CIT_TAX_AREA_LIST).toString();
                List<Long> taxAreaIds = SerializationUtils.fromJsonStringToList(taxAreaIdsStr, Long.class);
                if(!taxAreaIds.contains(1681071243350195200L)) {
                    hideSheets.add("Texas (FT)");
                }
                QFilter filter = new QFilter("id", "in", taxAreaIds);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bastax_taxareagroup", "id,name", filter.toArray());
                //用取到的州去空值自定义集合中的值，若有差值则为隐藏列
                List<String> nameList = dynamicObjects.stream().map(m->m.getString("name")).distinct().collect(Collectors.toList());
                List<String> collect = VALUEABLE_AREA_LIST.stream().filter(m -> !nameList.contains(m)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    hideSheets.addAll(collect);
                }
            }
        }else{
            Long id = requestModel.getId();
            if (id != null) {
                QFilter filter = new QFilter("draftid", "=", id);
                DynamicObjectCollection notHideSheets =
                        QueryServiceHelper.query("gtcp_draft_tab", "id,tab,draftid", filter.toArray());
                if (CollectionUtils.isNotEmpty(notHideSheets)) {
                    List<String> tabList = notHideSheets.stream().map(m -> m.getString("tab")).distinct()
                            .collect(Collectors.toList());
                    hideSheets = ALL_VALUEABLE_AREA_LIST.stream().filter(m -> !tabList.contains(m)).collect(Collectors.toList());
                }
            }
        }
        //隐藏对应州的行
        hideSheets.stream().filter(row -> STATE_INCOME_TAX_OVERVIEW_HIDEROW.containsKey(row))
        .forEach(row -> list.add(STATE_INCOME_TAX_OVERVIEW_HIDEROW.get(row)));
        
        // The result holds the fixed rows followed by one overview row per hidden state; hidden
        // sheets with no map entry add nothing, so hidden sheets Texas (FT) and Alabama add only
        // Alabama_state.
        return list;
    }
    
    
    /**
     * Hides exactly one column chosen by draft purpose: Amount_dueto_be_refunded for settlement
     * (sjjt), Amount_to_be_accrued otherwise.
     */
    @Override
    public List<String> hideCol(DeclareRequestModel requestModel) {
        // Declared as a raw List and returned as List<String>; only string literals are ever
        // added, so callers always get strings.
        List list = new ArrayList<>();
        Object draftpurpose = requestModel.getExtendParams().get("draftpurpose");
        if(StringUtil.equalsIgnoreCase((String)draftpurpose, "sjjt")){//申报目的:实际结算
            list.add("Amount_dueto_be_refunded");//当期应退款项
        }
        else{//申报目的:预估申报
            list.add("Amount_to_be_accrued");//当期应计款项
        }
        return list;
    }
}
