/*
 * Runs as an upgrade step that rewrites the reduction-item (tcvat_ybnsr_jsxm) formulas and the
 * dynamic-row plugin registration for a fixed set of declaration templates.
 * beforeExecuteSqlWithResult first checks that t_bdtaxr_formula and t_bdtaxr_template_dynrow exist
 * on the taxc route. It then builds every insert row in memory and, in one transaction, deletes
 * the matching existing rows before batch-inserting the new ones. The two maps are shared state:
 * TEMPLATE_MAP drives the iteration and supplies each template code and id, and
 * TEMPLATE_TAXPLAYER_MAP is looked up by that id to fill the tax type column. An exception during
 * the delete or insert marks the transaction for rollback and is reported through the returned
 * UpgradeResult instead of being thrown.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.business.constant.TcvatTemplateConstant;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 一般纳税人减税项目公式及动态行插件补录升级服务
 */
public class DeclareReportJsxmFormulaInsertService implements IUpgradeService {
    /**
     * 一般纳税人减税项目模板
     * <p>模板编码-->模板Id</p>
     */
    private Map<String, String> TEMPLATE_MAP = new HashMap<String, String>(32) {{

        // Keys are template codes written to FTEMPLATENUM; values are template ids as decimal
        // strings that both builders pass to Long.parseLong or Long.valueOf, so each value must
        // parse as a long. Each entry yields one dynamic-row row and 21 formula rows, so the id
        // reservations in both builder methods (27 and 27*21) must stay at least that large when
        // entries are added.
        put("VAT202206", "1388990221600714752");
        put("VAT202206-A", "1389922186361365504");
        put("VAT202206-GD", "1392817178188729344");
        put("VAT202206-BJ", "1421743499946245120");
        put("VAT202206-B", "1421799680660253696");
        put("VAT202206-ZJ", "1427515946653870080");

        put("VAT202206-HUNAN","1447826235349590016");

        put("VAT202206-JS","1528852450507884544");

        put("VAT202206-HUBEI","1625237286348225536");

        put("VAT202206-HENAN","1636309081566231552");


        // The ids of these VAT-YB- codes map to zzsybnsr_ybhz in TEMPLATE_TAXPLAYER_MAP; the
        // VAT202206 codes above map to zzsybnsr.
        put("VAT-YB-202206", "1389856116283859968");
        put("VAT-YB-202206-A", "1393323890779899904");
        put("VAT-YB-202206-GD", "1393361441116932096");
        put("VAT-YB-202206-BJ", "1421802796659026944");
        put("VAT-YB-202206-B", "1421817293482273792");
        put("VAT-YB-202206-ZJ", "1427518255299341312");

        put("VAT-YB-202206-HUNAN","1448387391264965632");

        // The ids of these VAT-HOYZ- codes map to zzsybnsr_yz_zjg in TEMPLATE_TAXPLAYER_MAP.
        put("VAT-HOYZ-202201-HUNAN", "1468738649100146688");
        put("VAT-HOYZ-202201-SHANXI", "1470176763819628544");
        put("VAT-HOYZ-202201", "1489029837808065536");
        put("VAT-HOYZ-202201-SHANDONG", "1504334247614317568");

        // The ids of these VAT-HZ- codes map to zzsybnsr_hz_zjg in TEMPLATE_TAXPLAYER_MAP.
        put("VAT-HZ-202206", "1595027512357163008");
        put("VAT-HZ-202206-A", "1595530327298681856");
        put("VAT-HZ-202206-ZJ", "1595541532205657088");
        put("VAT-HZ-202206-GD", "1595565556743116800");
        put("VAT-HZ-202206-BJ", "1595569348821396480");
    }};

    /**
     * 一般纳税人减税项目模板，模板Id+纳税人类型
     * <p>模板Id-->纳税人类型</p>
     */
    private Map<String, String> TEMPLATE_TAXPLAYER_MAP = new HashMap<String, String>(32) {{

        // Each id in TEMPLATE_MAP has an entry here. An id added to TEMPLATE_MAP without a
        // matching entry would put null into FTAXTYPE for all 21 of its formula rows, because
        // buildFormulaParam reads this map with a plain get.
        put("1388990221600714752", "zzsybnsr");
        put("1389922186361365504", "zzsybnsr");
        put("1392817178188729344", "zzsybnsr");
        put("1421743499946245120", "zzsybnsr");
        put("1421799680660253696", "zzsybnsr");
        put("1427515946653870080", "zzsybnsr");
        put("1447826235349590016", "zzsybnsr");
        put("1625237286348225536", "zzsybnsr");
        put("1636309081566231552", "zzsybnsr");
        put("1528852450507884544", "zzsybnsr");

        put("1389856116283859968", "zzsybnsr_ybhz");
        put("1393323890779899904", "zzsybnsr_ybhz");
        put("1393361441116932096", "zzsybnsr_ybhz");
        put("1421802796659026944", "zzsybnsr_ybhz");
        put("1421817293482273792", "zzsybnsr_ybhz");
        put("1427518255299341312", "zzsybnsr_ybhz");
        put("1448387391264965632", "zzsybnsr_ybhz");

        put("1468738649100146688", "zzsybnsr_yz_zjg");
        put("1470176763819628544", "zzsybnsr_yz_zjg");
        put("1489029837808065536", "zzsybnsr_yz_zjg");
        put("1504334247614317568", "zzsybnsr_yz_zjg");

        // Entry order here differs from TEMPLATE_MAP, which is harmless because this map is only
        // read by key.
        put("1595027512357163008", "zzsybnsr_hz_zjg");
        put("1595569348821396480", "zzsybnsr_hz_zjg");
        put("1595530327298681856", "zzsybnsr_hz_zjg");
        put("1595541532205657088", "zzsybnsr_hz_zjg");
        put("1595565556743116800", "zzsybnsr_hz_zjg");
    }};


    /**
     * Upgrade hook that runs before the SQL file; none of its parameters are read. The result
     * stays successful unless the delete or insert throws. When either table is missing, nothing
     * is changed, and the log holds only the start and completion lines.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 升级方法返回-》升级后结果
        UpgradeResult result = new UpgradeResult();
        // 默认true
        result.setSuccess(true);
        // 需要返回的日志
        StringBuilder sb = new StringBuilder("DeclareReportJsxmFormulaInsertService update start\n");
        // Start time; the log reports milliseconds elapsed from here, once at a failure and again
        // at completion.
        long t = System.currentTimeMillis();
        // 判断表是否存在
        if (DB.exitsTable(DBRoute.of("taxc"), "t_bdtaxr_formula") && DB.exitsTable(DBRoute.of("taxc"), "t_bdtaxr_template_dynrow")
        ) {

            // Rows are built before the transaction opens. Both builders draw ids from
            // DBUtils.getLongIds, and an exception thrown here is outside the catch below, so it
            // propagates out of this method instead of becoming a failed result.
            List<Object[]> dynamicRowPluginParamList = createDynamicRowPluginParam();
            // The jsxm#2 cell formulas chain within each dynamic row: bqydjse = qcye + bqfse, qmye
            // = bqydjse - bqsjdjse, and bqsjdjse comes from a custom-formula plugin; the jsxm#1
            // rows sum each column. For qcye 100 and bqfse 50, bqydjse is 150; an actual deduction
            // of 120 leaves qmye 30 and passes the check 0 <= 120 <= 150, while 160 would fail it.
            List<Object[]> formulaParamList = buildFormulaParam();
            // 在事务中执行删除与补录
            try (TXHandle txHandle = TX.required()) {

                // The deletes must run before the inserts because they remove rows under the keys
                // the inserts recreate. The first delete drops jsxm formula keys of types 1 to 4
                // for a listed set of templates. The next two drop the type-1 fjsf ybzzs or xejmje
                // keys and the fb4 keys for two template lists. The last drops every dynamic-row
                // row numbered tcvat_ybnsr_jsxm#2, regardless of template.
                try {
                    //先清除有可能需要补录的静态行公式
                    deleteStaticRowFormula();
                    //补录动态行插件及公式
                    doSave(dynamicRowPluginParamList, formulaParamList);
                } catch (Exception e) {
                    // Marks the transaction for rollback so the deletes are undone together with
                    // any partial batch insert; the handle is then closed by the
                    // try-with-resources.
                    txHandle.markRollback();
                    // Failure is reported through the result flag and the log instead of being
                    // rethrown to the upgrade framework.
                    result.setSuccess(false);
                    // Appends the exception text, the stack trace flattened by Arrays.toString
                    // with no separator, and the time elapsed up to the failure.
                    sb.append(e).append(Arrays.toString(e.getStackTrace())).append(System.currentTimeMillis() - t).append("ms");
                }
            }
        }
        // Runs on every path, including when the tables were missing, so the log always ends with
        // the total elapsed time.
        sb.append("\nDeclareReportJsxmFormulaInsertService update complete ").append(System.currentTimeMillis() - t).append("ms");
        // The log is set only once, here, so it carries the failure details, if any, together with
        // the completion line.
        result.setLog(sb.toString());
        return result;
    }

    /**
     * 创建动态行插件模板参数
     *
     * @return List<Object [ ]>
     */
    private List<Object[]> createDynamicRowPluginParam() {
        // Builds one row per TEMPLATE_MAP entry that registers the plugin_fetch dynamic-row plugin
        // TcvatJmxmFetchDataPlugin on row group tcvat_ybnsr_jsxm#2 of that template. Only 27 ids
        // are reserved, so more than 27 map entries would make idArray[i] throw
        // ArrayIndexOutOfBoundsException.
        List<Object[]> dynamicRowPluginParamList = new ArrayList<>(27);
        // Pre-generated primary keys, consumed in iteration order through index i.
        long[] idArray = DBUtils.getLongIds(null, 27);
        int i = 0;
        // HashMap iteration order is unspecified. Because every row carries its own template id,
        // the order only affects which generated id goes to which template.
        for (Map.Entry<String, String> entry : TEMPLATE_MAP.entrySet()) {
            // Values are positional and must match the 17 columns of the dynrow INSERT in doSave:
            // fid, ftemplate_id, fdynrow_no, frule_id, frule_name, fcreator, fcreatetime,
            // fmodifier, fmodifytime, fenable, fgroup_no, fseq_no, ftype, fpluginpath, fstart_row,
            // fdisablefrontop, fmodeltype. The first three inline labels below come after the
            // value they name; the later ones come before it.
            dynamicRowPluginParamList.add(new Object[]{
                    idArray[i],
                    //ID
                    Long.parseLong(entry.getValue()),
                    //模板ID
                    "tcvat_ybnsr_jsxm#2",
                    //分割后的动态行ID
                    0L,
                    //规则名字，-
                    " ",
                    //创建人
                    Long.parseLong("1647298554089592832"),
                    //创建时间
                    new Date(),
                    //修改人
                    Long.parseLong("13466739"),
                    //修改时间
                    new Date(),
                    //是否启用
                    "1",
                    //分组编码
                    " ",
                    Long.valueOf(0),
                    //动态行类型
                    "plugin_fetch",
                    //动态行插件路径
                    "kd.taxc.tcvat.business.dynamicrow.declare.TcvatJmxmFetchDataPlugin",
                    //动态行生成方式
                    "2",
                    //前端插行位置
                    "0",
                    //模板动态行生成方式
                    "2"

            });
            // Moves to the next reserved id for the next template.
            i += 1;
        }
        return dynamicRowPluginParamList;
    }

    /**
     * <h2>公式补录</h2>
     *
     * @return List<Object[]> 公式实体集合
     */
    private List<Object[]> buildFormulaParam() {
        // Builds 21 formula rows per template: five type-1 jsxm#1 totals that sum the matching
        // jsxm#2 column, five type-1 jsxm#2 cell formulas, a seq(2) sequence row, three type-2
        // checks, a type-3 and a type-4 row on swsxdm, two fb4 rows, and three fjsf rows; the fb4
        // and fjsf rows have a blank formula. Each Object[] is positional against the 18-column
        // formula INSERT in doSave. Check rows put their message in FCONTENT and their title in
        // FTITLE, and the type-3 row carries its dropdown JSON in FFORMULANAME.
        List<Object[]> formulaParamList = new ArrayList<>(27 * 21);
        // 公式补录id
        long[] idArray = DBUtils.getLongIds(null, 27 * 21);
        // i always points at the next unused id. The first row of a template takes idArray[i], and
        // each later row pre-increments with i += 1; Java evaluates the array arguments left to
        // right, so the 21 rows take i through i+20. For the first template starting at 0, the
        // rows get ids 0 to 20, the increment after the branch moves i to 21, and the second
        // template starts there.
        int i = 0;
        /* 遍历模板数据
         * 一个模板对应21个公式
         * */
        for (Map.Entry<String, String> entry : TEMPLATE_MAP.entrySet()) {

            // 期初余额
            formulaParamList.addAll(Arrays.asList(
                    // id, 更新时间, content测试用, title测试用, templatenum参数, fisdelay延时取数, fformulakey静态指标, fformulaname公式名称,fname指标描述, fformulatype解析方式, frow固定行号, ftemplateid模板id, ftaxtype编码, ftable子表编码, fcolumn固定列号, fcelltype单元格类型, fdescribe描述信息, fformula指标值
                    new Object[]{
                            idArray[i], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#qcye",
                            ResManager.loadKDString("期初合计", "DeclareReportJsxmFormulaInsertService_0", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#期初余额", "DeclareReportJsxmFormulaInsertService_1", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "sum ({P[tcvat_ybnsr_jsxm#2#qcye]})"
                    },
                    new Object[]{
                            // 本期发生额
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#bqfse",
                            ResManager.loadKDString("本期发生额合计", "DeclareReportJsxmFormulaInsertService_2", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#本期发生额", "DeclareReportJsxmFormulaInsertService_3", "taxc-bdtaxr", new Object[0]),
                            "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "sum ({P[tcvat_ybnsr_jsxm#2#bqfse]})"
                    },
                    new Object[]{
                            // 本期应抵减税额
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#bqydjse",
                            ResManager.loadKDString("本期应抵减税额合计", "DeclareReportJsxmFormulaInsertService_4", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#本期应抵减税额", "DeclareReportJsxmFormulaInsertService_5", "taxc-bdtaxr", new Object[0]),
                            "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "sum({P[tcvat_ybnsr_jsxm#2#bqydjse]})"
                    },
                    new Object[]{
                            // 本期实际抵减税额
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#bqsjdjse",
                            ResManager.loadKDString("本期实际抵减税额合计", "DeclareReportJsxmFormulaInsertService_6", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_7", "taxc-bdtaxr", new Object[0]),
                            "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "sum({P[tcvat_ybnsr_jsxm#2#bqsjdjse]})"
                    },
                    new Object[]{
                            // 期末余额
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#qmye",
                            ResManager.loadKDString("期末余额合计", "DeclareReportJsxmFormulaInsertService_8", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#期末余额", "DeclareReportJsxmFormulaInsertService_9", "taxc-bdtaxr", new Object[0]),
                            "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "sum({P[tcvat_ybnsr_jsxm#2#qmye]})"
                    },
                    new Object[]{
                            // 期初余额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#qcye",
                            ResManager.loadKDString("一般纳税人减税项目#2#期初余额", "DeclareReportJsxmFormulaInsertService_10", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#期初余额", "DeclareReportJsxmFormulaInsertService_10", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "{P[tcvat_ybnsr_jsxm#qcye]}"
                    },
                    new Object[]{
                            // 本期发生额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#bqfse",
                            ResManager.loadKDString("一般纳税人减税项目#2#本期发生额", "DeclareReportJsxmFormulaInsertService_11", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#本期发生额", "DeclareReportJsxmFormulaInsertService_11", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "{P[tcvat_ybnsr_jsxm#bqfse]}"
                    },
                    new Object[]{
                            // 本期应抵减税额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#bqydjse",
                            ResManager.loadKDString("一般纳税人减税项目#2#本期应抵减税额", "DeclareReportJsxmFormulaInsertService_12", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#本期应抵减税额", "DeclareReportJsxmFormulaInsertService_12", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "{Q[tcvat_ybnsr_jsxm#qcye]}+{Q[tcvat_ybnsr_jsxm#bqfse]}"
                    },
                    new Object[]{
                            // 本期实际抵减税额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#bqsjdjse",
                            ResManager.loadKDString("一般纳税人减税项目#2#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_13", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_13", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "{[DynRowCustomFormula]kd.taxc.tcvat.business.dynamicrow.declare.TcvatJmxmDynamicCustomFormulaPlugin}"
                    },
                    new Object[]{
                            // 期末余额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#qmye",
                            ResManager.loadKDString("一般纳税人减税项目#2#期末余额", "DeclareReportJsxmFormulaInsertService_14", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#期末余额", "DeclareReportJsxmFormulaInsertService_14", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "{Q[tcvat_ybnsr_jsxm#bqydjse]}-{Q[tcvat_ybnsr_jsxm#bqsjdjse]}"
                    },
                    new Object[]{
                            // 序号
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#seqno",
                            ResManager.loadKDString("一般纳税人减税项目#2#序号", "DeclareReportJsxmFormulaInsertService_15", "taxc-bdtaxr"
                                    , new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#序号", "DeclareReportJsxmFormulaInsertService_15", "taxc-bdtaxr"
                                    , new Object[0]), "1", " ", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " ", " ",
                            // 分解字段信息
                            "seq(2)"
                    },
                    new Object[]{
                            // 规则校验配置[0]
                            idArray[i += 1], new Date(),
                            ResManager.loadKDString("本列“本期实际抵减税额”是{F[{Q[tcvat_ybnsr_jsxm#1#bqsjdjse]}]},应≥0 且 ≤ 第3列“本期应抵减税额”列{F[{Q[tcvat_ybnsr_jsxm#1#bqydjse]}]}", "DeclareReportJsxmFormulaInsertService_16", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString(ResManager.loadKDString("《减免税申报明细表》第4列异常", "DeclareReportJsxmFormulaInsertService_17", "taxc-bdtaxr", new Object[0]),
                                    "DeclareReportJsxmFormulaInsertService_", "taxc-bdtaxr", new Object[0]),
                            entry.getKey(), "0", "tcvat_ybnsr_jsxm#1#bqsjdjse",
                            ResManager.loadKDString("一般纳税人减税项目#1#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_7", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#1#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_7", "taxc-bdtaxr", new Object[0]),
                            "2", "1", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_jsxm",
                            "bqsjdjse", " ", " ",
                            "{Q[tcvat_ybnsr_jsxm#1#bqsjdjse]}>=0&&{Q[tcvat_ybnsr_jsxm#1#bqsjdjse]}<={Q[tcvat_ybnsr_jsxm#1#bqydjse]}"
                    },
                    new Object[]{
                            // 规则校验配置[1]
                            idArray[i += 1], new Date(), ResManager.loadKDString("【减税性质代码】列出现了重复的【减税代码】或者【空白行】", "DeclareReportJsxmFormulaInsertService_18", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("《减免税申报明细表》减税项目异常", "DeclareReportJsxmFormulaInsertService_19", "taxc-bdtaxr", new Object[0]),
                            entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#swsxdm",
                            ResManager.loadKDString("一般纳税人减税项目#2#减税性质代码及名称", "DeclareReportJsxmFormulaInsertService_20", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#减税性质代码及名称", "DeclareReportJsxmFormulaInsertService_20", "taxc-bdtaxr", new Object[0]),
                            "2", "2", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_jsxm",
                            "swsxdm", " ", " ",
                            "{[DynRowCustomFormula]kd.taxc.tcvat.business.dynamicrow.declare.TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin}"
                    },
                    new Object[]{
                            // 规则校验配置[2]
                            idArray[i += 1], new Date(), ResManager.loadKDString("本列【本期实际抵减税额】应≥0 且 ≤ 第3列【本期应抵减税额】", "DeclareReportJsxmFormulaInsertService_21", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("《减免税申报明细表》第4列异常", "DeclareReportJsxmFormulaInsertService_17", "taxc-bdtaxr", new Object[0]),
                            entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#bqsjdjse",
                            ResManager.loadKDString("一般纳税人减税项目#2#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_13", "taxc-bdtaxr", new Object[0]),
                            ResManager.loadKDString("一般纳税人减税项目#2#本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_13", "taxc-bdtaxr", new Object[0]),
                            "2", "2", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_jsxm",
                            "bqsjdjse", " ", " ",
                            "{P[tcvat_ybnsr_jsxm#bqsjdjse]}>=0&&{P[tcvat_ybnsr_jsxm#bqsjdjse]}<={P[tcvat_ybnsr_jsxm#bqydjse]}"
                    },
                    new Object[]{
                            // 配置补录2条公式 第一条配置  规则-减税性质代码及名称 公式-主表 js_sbjmmx 减税性质及名称 普通下拉框
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#swsxdm",
                            "[{\"val\":\"tpo_taxdeduction\",\"text\":\"{number}|{name}\",\"listfilter\":\"deductiontype in ('2','3','4')\"}]",
                            ResManager.loadKDString("一般纳税人减税项目#2#减税性质代码及名称", "DeclareReportJsxmFormulaInsertService_20", "taxc-bdtaxr", new Object[0]),
                            "3", "2", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_jsxm", "bqsjdjse", "5"
                            , " ", " "
                    },
                    new Object[]{
                            // 配置补录2条公式 第二条配置 规则-减税性质代码及名称 公式-主表 js_sbjmmx 减税性质及名称 descibe
                            idArray[i += 1], new Date(), " ", " "
                            , entry.getKey(), "0", "tcvat_ybnsr_jsxm#2#swsxdm"
                            , " ",
                            ResManager.loadKDString("一般纳税人减税项目#2#减税性质代码及名称", "DeclareReportJsxmFormulaInsertService_20", "taxc-bdtaxr", new Object[0]),
                            "4", "", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), " ", " ", " "
                            , " "
                            // 分解字段信息
                            , "{P[tcvat_ybnsr_jsxm#swsxdm]}"
                    },

                    new Object[]{
                            // 表4 公式-本期发生额 - 子表
                            idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_fb4#1#bqfse", " "
                            , ResManager.loadKDString("一般纳税人附表四#1#2-本期发生额", "DeclareReportJsxmFormulaInsertService_22", "taxc-bdtaxr", new Object[0]),
                            "1", "1", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_fb4", "bqfse", " "
                            , " ", " "
                    }, new Object[]{
                    // 表4 公式-本期实际抵减税额 - 子表
                    idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_ybnsr_fb4#1#bqsjdjse", " "
                    , ResManager.loadKDString("一般纳税人附表四#1#4-本期实际抵减税额", "DeclareReportJsxmFormulaInsertService_23", "taxc-bdtaxr", new Object[0]),
                    "1", "1", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_ybnsr_fb4", "bqsjdjse", " "
                    , " ", " "
            }
            ));

            // 按模板区分附加税费取数字段：一般增值税或增值税限额减免金额
            if (TcvatTemplateConstant.FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID.contains(Long.valueOf(entry.getValue()))) {
                // Templates in FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID get three type-1 fjsf rows on the
                // ybzzs field, rows 1 to 3, under the same keys the second delete removes.
                formulaParamList.addAll(Arrays.asList(new Object[]{
                        idArray[i += 1], new Date(), " ", " "
                        , entry.getKey(), "0", "tcvat_sb_fjsf#1#ybzzs", " "
                        , ResManager.loadKDString("附加税费#1#一般增值税", "DeclareReportJsxmFormulaInsertService_24", "taxc-bdtaxr", new Object[0]),
                        "1", "1", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "ybzzs", " "
                        , " ", " "
                }
                        , new Object[]{
                        idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_sb_fjsf#2#ybzzs", " "
                        , ResManager.loadKDString("附加税费#2#一般增值税", "DeclareReportJsxmFormulaInsertService_25", "taxc-bdtaxr", new Object[0]),
                        "1", "2", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "ybzzs", " "
                        , " ", " "
                }
                        , new Object[]{
                        idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_sb_fjsf#3#ybzzs", " "
                        , ResManager.loadKDString("附加税费#3#一般增值税", "DeclareReportJsxmFormulaInsertService_26", "taxc-bdtaxr", new Object[0]),
                        "1", "3", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "ybzzs", " "
                        , " ", " "
                }
                ));
            } else {
                // All other templates get the same three rows on xejmje instead, under the keys of
                // the third delete. Both branches add exactly three rows, which keeps every
                // template at the 21 rows that the id arithmetic and the 27*21 reservation rely
                // on.
                formulaParamList.addAll(Arrays.asList(new Object[]{
                        // 表5 公式-附加税费 - 子表
                        idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_sb_fjsf#1#xejmje", " "
                        , ResManager.loadKDString("附加税费#1#增值税限额减免金额", "DeclareReportJsxmFormulaInsertService_27", "taxc-bdtaxr", new Object[0]),
                        "1", "1", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "xejmje", " "
                        , " ", " "
                }
                        , new Object[]{
                        idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_sb_fjsf#2#xejmje", " "
                        , ResManager.loadKDString("附加税费#2#增值税限额减免金额", "DeclareReportJsxmFormulaInsertService_28", "taxc-bdtaxr", new Object[0]),
                        "1", "2", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "xejmje", " "
                        , " ", " "
                }
                        , new Object[]{
                        idArray[i += 1], new Date(), " ", " ", entry.getKey(), "0", "tcvat_sb_fjsf#3#xejmje", " "
                        , ResManager.loadKDString("附加税费#3#增值税限额减免金额", "DeclareReportJsxmFormulaInsertService_29", "taxc-bdtaxr", new Object[0]),
                        "1", "3", entry.getValue(), TEMPLATE_TAXPLAYER_MAP.get(entry.getValue()), "tcvat_sb_fjsf", "xejmje", " "
                        , " ", " "
                }
                ));
            }
            // Steps past the last id this template used (i+20), so the next template starts on a
            // fresh block of 21.
            i += 1;
        }
        // Rows come out in TEMPLATE_MAP iteration order, in blocks of 21 per template.
        return formulaParamList;
    }

    /**
     * 公式删除
     */
    private void deleteStaticRowFormula() {
        //1.根据附加税费，表4，表5，模板集合进行静态行公式清洗
        //1.1根据模板删除，公式key引用相关公式区分表和行
        DBUtils.execute( "delete from t_bdtaxr_formula where ftemplateid  in ('1421817293482273792','1468738649100146688','1421802796659026944','1389922186361365504','1489029837808065536','1427515946653870080','1595027512357163008','1421743499946245120','1595541532205657088','1447826235349590016','1595569348821396480','1393361441116932096','1392817178188729344','1504334247614317568','1470176763819628544','1427518255299341312','1528852450507884544','1448387391264965632','1625237286348225536','1636309081566231552','1389856116283859968','1393323890779899904','1388990221600714752','1595565556743116800','1421799680660253696','1595530327298681856') and fformulakey like 'tcvat_ybnsr_jsxm#%' and fformulatype in ('1','2','3','4') ;");
        //1.2根据公式key+模板id 且指标类型为1的进行删除
        DBUtils.execute( "delete from t_bdtaxr_formula where ftemplateid  in ('1388990221600714752','1421799680660253696','1389856116283859968','1421802796659026944','1421817293482273792','1489029837808065536','1470176763819628544','1595569348821396480','1393361441116932096','1595565556743116800','1595027512357163008')  and fformulakey  in ('tcvat_sb_fjsf#1#ybzzs', 'tcvat_sb_fjsf#2#ybzzs', 'tcvat_sb_fjsf#3#ybzzs', 'tcvat_ybnsr_fb4#1#bqfse','tcvat_ybnsr_fb4#1#bqsjdjse') and fformulatype = '1';");
        //1.3根据公式key+模板id 且指标类型为1的进行删除
        DBUtils.execute( "delete from t_bdtaxr_formula where ftemplateid  in ('1468738649100146688','1389922186361365504','1427515946653870080','1421743499946245120','1595541532205657088','1447826235349590016','1504334247614317568','1427518255299341312','1528852450507884544','1392817178188729344','1448387391264965632','1625237286348225536','1636309081566231552','1393323890779899904','1595530327298681856') and fformulakey  in ('tcvat_sb_fjsf#1#xejmje', 'tcvat_sb_fjsf#2#xejmje', 'tcvat_sb_fjsf#3#xejmje', 'tcvat_ybnsr_fb4#1#bqfse','tcvat_ybnsr_fb4#1#bqsjdjse') and fformulatype = '1';");
        //2.删除动态行插件，jsxm#2
        DBUtils.execute("DELETE FROM t_bdtaxr_template_dynrow where fdynrow_no = 'tcvat_ybnsr_jsxm#2'");
    }
    /**
     * 执行表插入
     *
     * @param dynamicRowPluginParamList 动态行插件参数
     * @param formulaParamList          公式参数
     */
    private void doSave(List<Object[]> dynamicRowPluginParamList, List<Object[]> formulaParamList) {
        // Dynamic-row rows are inserted first, then formulas, while the caller's TXHandle is still
        // open. A failure in either batch is caught in beforeExecuteSqlWithResult, which marks
        // both inserts and the earlier deletes for rollback.
        String insertSQL = "INSERT INTO t_bdtaxr_template_dynrow (fid, ftemplate_id, fdynrow_no, frule_id, frule_name, fcreator, fcreatetime, fmodifier, fmodifytime, fenable, fgroup_no, fseq_no, ftype, fpluginpath, fstart_row, fdisablefrontop, fmodeltype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?,?, ?);";
        DBUtils.executeBatch(insertSQL, dynamicRowPluginParamList);
        // This column order fixes the layout of every Object[] that buildFormulaParam produces;
        // adding or reordering a column means changing all 21 row shapes, including both fjsf
        // branches.
        String insertSql = "INSERT INTO t_bdtaxr_formula(FID,FUPDATETIME,FCONTENT,FTITLE,FTEMPLATENUM,FISDELAY,FFORMULAKEY,FFORMULANAME,FNAME,FFORMULATYPE,FROW,FTEMPLATEID,FTAXTYPE,FTABLE,FCOLUMN,FCELLTYPE,FDESCRIBE,FFORMULA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";
        DBUtils.executeBatch(insertSql, formulaParamList);
    }


}
