/*
 * Drives the self-defined filter form and checks the FilterDto JSON and text returned on OK. Each
 * entry row picks a datasource field, a comparison and a value. The scenario fills three rows: a
 * plain text value, a base-data value chosen in a list, and a join whose value is a field of
 * another source. The entityId param maps datasource ids to entity numbers.
 */
package kd.taxc.bdtaxr.formplugin.rule.filter;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class SelfDefineFilterOperPluginTest {
    /** Rows with a picked base-data list and a join to another source come back as FilterDto JSON and text. */
    @Test
    public void returnsFilterDtosAndDescription() {
        // Prefix of every base-data field declaration; the entity name and closing brace follow at
        // each use.
        String ref = "{'type':'basedata','entity':";
        // Each closedCallBack key carries, after '#', the index of the row whose value cell was
        // clicked.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'meta':{'sim_vatinvoice':{'fields':{'billno':'text','buyer':" + ref + "'bd_customer'}}},"
                + "'bdtaxr_selfdefine_filter':{'fields':{'entryentity':{'type':'entry','rows':1,'fields':{'leftbracket':'text','table':" + ref + "'bdtaxr_datasource'},"
                + "'field':" + ref + "'bdtaxr_datasource_entry'},'condition':" + ref + "'bdtaxr_comparetype'},'value':'text','truevalue':'text','rightbracket':'text','logic':'text'}}}}},"
                + "'data':{'bdtaxr_comparetype':[{'id':1,'number':'=','name':'等于'},{'id':3,'number':'in','name':'在其中'},{'id':4,'number':'left join','name':'左关联'}],"
                + "'bdtaxr_datasource':[{'id':10000000009,'bizname':'发票','entityname':'sim_vatinvoice'},{'id':10000000008,'bizname':'明细','entityname':'sim_detail'}],"
                + "'bdtaxr_datasource_entry':[{'id':21,'tableid':10000000009,'fieldname':'billno','fieldsubname':'sim_vatinvoice','bizsubname':'发票号'},"
                + "{'id':22,'tableid':10000000009,'fieldname':'buyer','fieldsubname':'sim_vatinvoice','bizsubname':'购方'},"
                + "{'id':23,'tableid':10000000009,'fieldname':'id','fieldsubname':'sim_vatinvoice','bizsubname':'主键'},"
                + "{'id':24,'tableid':10000000008,'name':'invoiceid','fieldname':'invoiceid','fieldsubname':'sim_detail','bizsubname':'发票ID'}],"
                + "'bd_customer':[{'id':31,'number':'C1','name':'Acme'},{'id':32,'number':'C2','name':'Bolt'}]},"
                + "'steps':[{'form':'bdtaxr_selfdefine_filter','plugins':['kd.taxc.bdtaxr.formplugin.rule.filter.SelfDefineFilterOperPlugin'],"
                + "'params':{'entityId':{'10000000009':'sim_vatinvoice','10000000008':'sim_detail'}},'events':[{'setValue':'field','value':21,'row':0},"
                + "{'setValue':'value','value':'FP001','row':0},{'setValue':'logic','value':'or','row':0},{'operation':'newentry'},{'setValue':'field','value':22,'row':1},"
                + "{'setValue':'condition','value':3,'row':1},{'select':[1],'entry':'entryentity'},{'cellClick':'entryentity','field':'value','row':1},"
                + "{'closedCallBack':'settingBasedata#1','selectedRows':[31,32],'entity':'bd_customer'},{'operation':'newentry'},{'setValue':'field','value':23,'row':2},"
                + "{'setValue':'condition','value':4,'row':2},{'select':[2],'entry':'entryentity'},{'cellClick':'entryentity','field':'value','row':2},"
                + "{'closedCallBack':'settingBasedata#2','selectedRows':[24],'entity':'bdtaxr_datasource_entry'},{'click':'ok'}]}]}"), 0);
        // Row 0's logic 'or' is rendered between rows 0 and 1. Base-data values show record names,
        // and the join shows the other entry's fieldsubname and fieldname.
        assertEquals("发票.发票号 等于 FP001 或者 发票.购方 在其中 Acme,Bolt 发票.主键 左关联 sim_detail.invoiceid", JSONPath.eval(s, "$.returnData.filterdescription"));
        Object dtos = JSON.parse((String) JSONPath.eval(s, "$.returnData.filtervalue"));
        // Picked records are stored by id, as strings, not by the names shown in the text.
        assertEquals("[\"31\",\"32\"]", JSONPath.eval(dtos, "$[1].value").toString());
        assertEquals("[\"24\"]", JSONPath.eval(dtos, "$[2].value").toString());
        // The datasource's bizname and entity name travel with each row.
        assertEquals("发票|sim_vatinvoice", JSONPath.eval(dtos, "$[0].dataSourceCn") + "|" + JSONPath.eval(dtos, "$[0].dataSourceNumber"));
        // Clicking row 1's value cell opened the bd_customer list first.
        assertEquals("bd_customer", JSONPath.eval(s, "$.forms[0].billFormId"));
    }
}
