/*
 * Builds one payment-detail entry per grouped pollution item for the declaration identified by
 * sbbid. It queries air/water, solid-waste and noise records with the same filter, unions them,
 * groups by item name, project and business-dimension columns, and sums bqybtse per group. Each
 * group then becomes a new entry with that sum as the payable and remaining amounts and zero paid
 * and delay amounts.
 */
package kd.taxc.bdtaxr.business.pay.impl.ccxws;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The three select strings must yield the same eight aliases in the same order, because the rows
 * are combined with union before grouping.
 */
public class HbsDimensionPayService implements CcxwsDimensionPayService{
    //大气水污染物查询字段
    private String SELECT_FIELDS_AIR_WATER="wrwmc.projectname as sm,bqybtse," +
            "number as projectnumber,name as projectname," +
            "number1.accountorg as accountorg," +
            "number1.bizdimensiontype as bizdimensiontype," +
            "number1.bizdimensionname as bizdimensionname," +
            "number1.bizdimensionid as bizdimensionid";
    //固体废物查询字段
    private String SELECT_FIELDS_SOLID_WASTE="wrwmc.projectname as sm,bqybtse," +
            "number as projectnumber,pfkname as projectname," +
            "pollutiondataid.accountorg as accountorg," +
            "pollutiondataid.bizdimensiontype as bizdimensiontype," +
            "pollutiondataid.bizdimensionname as bizdimensionname," +
            "pollutiondataid.bizdimensionid as bizdimensionid";
    //噪声污染查询字段
    private String SELECT_FIELDS_NOISE="entryentity.sm as sm,entryentity.bqybtse as bqybtse," +
            "sourcenumber.number as projectnumber,sourcenumber.name as projectname," +
            "sourcenumber.accountorg as accountorg," +
            "sourcenumber.bizdimensiontype as bizdimensiontype," +
            "sourcenumber.bizdimensionname as bizdimensionname," +
            "sourcenumber.bizdimensionid as bizdimensionid";
    @Override
    public void generateEntryEntity(DynamicObject payRecord, DynamicObjectCollection entryentity, long sbbid) {
        // The pay record's own accounting org is the fallback for groups whose accountorg value is
        // 0.
        long accountorg = payRecord.getLong("accountorg");
        // One sbbid filter is shared by all three queries, so only rows of the same declaration
        // are combined.
        QFilter sbbidFilter = new QFilter("sbbid","=",sbbid);
        // 大气水污染项目
        DataSet queryDataSet1 = QueryServiceHelper.queryDataSet(HbsDimensionPayService.class.getName(),
                "tdm_pollution_air_water", SELECT_FIELDS_AIR_WATER, new QFilter[]{sbbidFilter}, null);
        // 固废项目
        DataSet queryDataSet2 = QueryServiceHelper.queryDataSet(HbsDimensionPayService.class.getName(),
                "tdm_solid_waste_info", SELECT_FIELDS_SOLID_WASTE, new QFilter[]{sbbidFilter}, null);
        // 噪音项目
        DataSet queryDataSet3 = QueryServiceHelper.queryDataSet(HbsDimensionPayService.class.getName(),
                "tdm_noise_info", SELECT_FIELDS_NOISE, new QFilter[]{sbbidFilter}, null);
        // 分组求和
        DataSet groupedDataSet = queryDataSet1.union(queryDataSet2).union(queryDataSet3)
                .groupBy(new String[]{"sm", "projectnumber","projectname","accountorg","bizdimensiontype",
                        "bizdimensionname","bizdimensionid"}).sum("bqybtse").finish();
        // The try/finally closes all four data sets even if adding or filling an entry throws.
        try {
        for (Row row:groupedDataSet) {
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem",row.getString("sm"));
            // bqybtse is the group sum, e.g. two air/water rows of 100 and 50 with identical
            // grouping columns give one entry of 150.
            dynamicObject.set("yjjemx",row.getBigDecimal("bqybtse"));
            dynamicObject.set("sjjemx",BigDecimal.ZERO);
            // The remaining amount starts equal to the payable amount because the paid amount is
            // set to zero above.
            dynamicObject.set("syqjjemx",row.getBigDecimal("bqybtse"));
            dynamicObject.set("delaypay",BigDecimal.ZERO);
            dynamicObject.set("projectnumber",row.getString("projectnumber"));
            dynamicObject.set("projectname",row.getString("projectname"));
            Long accorg = row.getLong("accountorg");
            // A row whose accountorg is 0 gets the pay record's org instead, e.g. row 0 with pay
            // record 1001 stores 1001.
            if(accorg != 0){
                dynamicObject.set("accorg",accorg);
            }else {
                dynamicObject.set("accorg",accountorg);
            }
            dynamicObject.set("bizdimensiontype",row.get("bizdimensiontype"));
            dynamicObject.set("bizdimensionname",row.get("bizdimensionname"));
            dynamicObject.set("bizdimensionid",row.get("bizdimensionid"));
        }
        } finally {
            // The grouped set is closed first, then the three source sets it was built from.
            groupedDataSet.close();
            queryDataSet1.close();
            queryDataSet2.close();
            queryDataSet3.close();
        }
    }
}
