/*
 * Demonstration driver that plays the platform's part. seed registers entity types and saves
 * bills, invoices, schema records and raw upgrade-table rows. main then calls each method of the
 * schema service and of the parallel service, the skill data pull and three upgrade services,
 * printing every result. seed must run first, because every loadSingle and load reads records that
 * save stored. The parallel section starts runs under page ids and then polls page1 until its
 * progress reports the end.
 */
package kd.data.idi.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.mservice.IDISchemaParallelServiceImpl;
import kd.data.idi.mservice.IDISchemaServiceImpl;
import kd.data.idi.mservice.fatvs.SkillRunnableImpl;
import kd.data.idi.mservice.upgradeservice.IDISchemaUpgradeInvoiceServiceImpl;
import kd.data.idi.mservice.upgradeservice.IDISchemaUpgradeKeyWordServiceImpl;
import kd.data.idi.mservice.upgradeservice.IDISchemaUpgradeParallelServiceImpl;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 示例启动：扮演平台，注册实体、保存记录与单据，再调用本模块的各项服务并打印结果
 */
public class IDIExample {
    /**
     * This name is the bill entity type and also the string id of its bos_entityobject record, so
     * a schema's sourceentitynumber reference carries it as pk; SchemaSearcher.matchAll compares
     * sourceentitynumber.id with the bill type name.
     */
    public static final String BILL_TYPE = "er_dailyreimbursebill";
    /**
     * Route used by every direct SQL statement in execute and upgrade.
     */
    public static final DBRoute BDAI = DBRoute.of("bdai");
    /**
     * Fixed time shared by the schema createtime values, the invoice travel dates and the start of
     * the skill run context.
     */
    public static final Date CREATED = new Date(1767225600000L);

    /**
     * Controlling schema with two decisions; SchemaExecutor.checkDecision on bill 1001 yields d1 =
     * "招待,烟酒" and d2 = "", so the result is fail.
     */
    public static final String SCHEMA_CONTROL = """
        {"control":true,"area":[{"pk":"a1","name":"费用检查","decision":[
          {"pk":"d1","name":"敏感词检查","keywordConfig":{"items":[{"keywords":["招待","烟酒"]}]},
           "invoiceConfig":{},"rules":[{"percent":30}]},
          {"pk":"d2","name":"娱乐消费检查","keywordConfig":{"items":[{"keywords":["KTV"]}]}}]}]}""";
    /**
     * Has no control key, so Schema.hasControl stays false; its single decision d3 hits the remark
     * "供应商返利" of payable bill 2001.
     */
    public static final String SCHEMA_PLAIN = """
        {"area":[{"pk":"a2","name":"付款检查","decision":[
          {"pk":"d3","name":"返利检查","keywordConfig":{"items":[{"keywords":["返利"]}]},"invoiceConfig":{}}]}]}""";

    public static void main(String[] args) throws Exception {
        seed();
        IDISchemaServiceImpl service = new IDISchemaServiceImpl();
        // Bill 1001's description contains 招待 and 烟酒, while none of bill 1002's text contains any
        // configured keyword.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1001L, BILL_TYPE);
        DynamicObject passBill = BusinessDataServiceHelper.loadSingle(1002L, BILL_TYPE);
        // Payable bill whose only enabled schema is IDI101.
        DynamicObject apBill = BusinessDataServiceHelper.loadSingle(2001L, "ap_finapbill");
        List<String> numbers = List.of("IDI001");
        print("findMatchSchema", service.findMatchSchema(bill));
        print("findMatchSchema(ap_finapbill)", service.findMatchSchema(apBill));
        print("executeSchema", service.executeSchema(bill));
        print("executeSchema(pass)", service.executeSchema(passBill));
        // IDI002 is enabled for the reimbursement type, but no idi_schema record has number
        // IDI009.
        print("executeSchema(IDI002)", service.executeSchema(bill, "IDI002"));
        print("executeSchema(IDI009)", service.executeSchema(bill, "IDI009"));
        print("executeSchemaByList", service.executeSchemaByList(bill, numbers));
        // Overload without a number list, called on the bill with no keyword hits.
        print("executeSchemaByList()", service.executeSchemaByList(passBill));
        print("executeSchemaNativeByList", service.executeSchemaNativeByList(bill, numbers));
        print("executeSchemaMobile", service.executeSchemaMobile(bill, numbers, false));
        print("executeSchemaMobile(refresh)", service.executeSchemaMobile(bill, numbers, true));
        print("getSchemaSummary", service.getSchemaSummary(bill, numbers));
        print("executeSchemaCourier", service.executeSchemaCourier(bill, "IDI001",
            Collections.singletonMap("courier", new CourierParam())));
        print("executeSchemaByListExt", service.executeSchemaByListExt(bill, numbers));
        // Among the reimbursement schemas only IDI001 has control:true, while ap_finapbill's
        // single enabled schema IDI101 has none.
        print("billControl", service.billControl(bill));
        print("billControl(ap_finapbill)", service.billControl(apBill));

        IDISchemaParallelServiceImpl parallelService = new IDISchemaParallelServiceImpl();
        // page1 is the id that the polling loop below queries.
        print("parallel executeSchema", parallelService.executeSchema(bill, "page1"));
        print("parallel executeSchema(IDI001)", parallelService.executeSchema(passBill, "IDI001", "page1"));
        print("parallel executeSchemaByList", parallelService.executeSchemaByList(bill, numbers, "page2"));
        String progress;
        // Sleeps 50 ms between queries and leaves only once the returned text contains "end":true,
        // so it keeps polling until then.
        do {
            Thread.sleep(50);
            progress = parallelService.querySchemaResult(bill, "page1");
        } while (!progress.contains("\"end\":true"));
        print("parallel querySchemaResult", progress);

        // Skill run covers the span from CREATED to the current time.
        SkillRunContext runContext = new SkillRunContext("idi_skill", CREATED, new Date());
        print("SkillRunnableImpl.pullData", IDIJSONUtils.toJsonString(new SkillRunnableImpl().pullData(runContext)));

        // Each upgrade prints the service's result and then the columns of its table; the schema
        // listing sits after the keyword upgrade and before the parallel one.
        upgrade(new IDISchemaUpgradeInvoiceServiceImpl(), "select fid,findexfield from t_idi_invoice");
        upgrade(new IDISchemaUpgradeKeyWordServiceImpl(), "select fid,fnumber,fkeyword from t_idi_keyword_library");
        for (DynamicObject schema : BusinessDataServiceHelper.load("idi_schema", "number,rule_tag", null)) {
            System.out.println("  " + schema.getString("number") + " " + schema.getString("rule_tag"));
        }
        upgrade(new IDISchemaUpgradeParallelServiceImpl(), "select fid,frule_tag from t_idi_decisionschema");
    }

    private static void print(String job, String json) {
        System.out.println(job + ": " + json);
    }

    /**
     * Calls beforeExecuteSqlWithResult with fixed arguments, prints the result as JSON under the
     * service's class name, then prints every selected column of each row of sql.
     */
    private static void upgrade(IUpgradeService upgradeService, String sql) {
        print(upgradeService.getClass().getSimpleName(),
            IDIJSONUtils.toJsonString(upgradeService.beforeExecuteSqlWithResult("1.0", "1", "bdai", null)));
        for (Row row : DB.queryDataSet("IDIExample", BDAI, sql)) {
            List<String> values = new ArrayList<>();
            // Offset 7 skips "select ", so "select fid,findexfield from t_idi_invoice" yields the
            // columns fid and findexfield; sql must begin exactly that way and list its columns
            // without spaces.
            for (String column : sql.substring(7, sql.indexOf(" from")).split(",")) {
                values.add(row.getString(column));
            }
            System.out.println("  " + values);
        }
    }

    /**
     * 平台的部分：注册实体类型，保存记录、单据及升级前的表数据
     */
    public static void seed() {
        // Each register call also adds an id property, and the returned types feed the save calls
        // below.
        MainEntityType billType = register(BILL_TYPE, "billno", "description", "costcompany");
        MainEntityType apType = register("ap_finapbill", "billno", "remark");
        MainEntityType schemaType = register("idi_schema", "number", "name", "enable", "sourceentitynumber",
            "rule_tag", "createtime");
        MainEntityType invoiceType = register("idi_invoice", "invoicetype", "passenger", "traveldate", "trainno");
        MainEntityType entityObjType = register("bos_entityobject", "name", "bizappid");
        // Builds the reference chain cloud FI, app er, entity objects; each save returns its
        // object so the next one can point to it.
        DynamicObject cloud = save(register("bos_devportal_bizcloud", "number"), "FI", "number", "FI");
        DynamicObject app = save(register("bos_devportal_bizapp", "bizcloud"), "er", "bizcloud", cloud);
        DynamicObject erEntity = save(entityObjType, BILL_TYPE, "name", "日常费用报销单", "bizappid", app);
        DynamicObject apEntity = save(entityObjType, "ap_finapbill", "name", "财务应付单", "bizappid", app);
        save(schemaType, 1L, "number", "IDI001", "name", "报销合规检查", "enable", "1", "sourceentitynumber", erEntity,
            "rule_tag", SCHEMA_CONTROL, "createtime", CREATED);
        save(schemaType, 2L, "number", "IDI002", "name", "报销付款检查", "enable", "1", "sourceentitynumber", erEntity,
            "rule_tag", SCHEMA_PLAIN, "createtime", CREATED);
        // Disabled through enable "0", so the enable = "1" filter in SchemaSearcher.matchAll drops
        // it.
        save(schemaType, 3L, "number", "IDI000", "name", "停用的方案", "enable", "0", "sourceentitynumber", erEntity,
            "rule_tag", SCHEMA_PLAIN, "createtime", CREATED);
        save(schemaType, 4L, "number", "IDI101", "name", "应付检查", "enable", "1", "sourceentitynumber", apEntity,
            "rule_tag", SCHEMA_PLAIN, "createtime", CREATED);
        save(billType, 1001L, "billno", "BX-1001", "description", "业务招待烟酒费用", "costcompany", "华南公司");
        save(billType, 1002L, "billno", "BX-1002", "description", "差旅交通费", "costcompany", "华南公司");
        save(apType, 2001L, "billno", "AP-2001", "remark", "供应商返利");
        // Invoice 3001 is type 9 (train) and 3002 is type 10 (plane), whose flight number is held
        // in trainno as InvoiceParser expects.
        save(invoiceType, 3001L, "invoicetype", "9", "passenger", "张三", "traveldate", CREATED, "trainno", "G1234");
        save(invoiceType, 3002L, "invoicetype", "10", "passenger", "李四", "traveldate", CREATED, "trainno", "CA1501");

        // merge with key(fid) overwrites rows on a rerun instead of adding duplicates; 3003 has no
        // idi_invoice record.
        execute("merge into t_idi_invoice(fid,finvoicetype,findexfield) key(fid) values (?,?,?)",
            new Object[]{3001L, "9", " "}, new Object[]{3002L, "10", ""}, new Object[]{3003L, "1", " "});
        // Clearing the table first leaves exactly one keyword row after each run.
        execute("delete from t_idi_keyword_library");
        execute("insert into t_idi_keyword_library(fid,fnumber,fkeyword,fenable) values (?,?,?,?)",
            new Object[]{9001L, "ap_finapbill", "回扣", "1"});
        // 4001 carries no pk values, 4002 is the plain schema and 4003's text is not valid JSON.
        execute("merge into t_idi_decisionschema(fid,frule_tag) key(fid) values (?,?)",
            new Object[]{4001L, "{\"area\":[{\"name\":\"费用检查\",\"decision\":[{\"name\":\"敏感词检查\"}]}]}"},
            new Object[]{4002L, SCHEMA_PLAIN}, new Object[]{4003L, "{broken"});
    }

    /**
     * Puts id first in the property list, which lets save set "id" on every type.
     */
    public static MainEntityType register(String name, String... properties) {
        List<String> names = new ArrayList<>(Arrays.asList(properties));
        names.add(0, "id");
        MainEntityType type = new MainEntityType(name, names.toArray(new String[0]));
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * values alternate property name and value, so an odd count fails at values[i + 1]; the saved
     * object is returned for use as a reference.
     */
    public static DynamicObject save(MainEntityType type, Object id, Object... values) {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static void execute(String sql, Object[]... rows) {
        // With no rows the statement runs once with an empty parameter array, as the delete needs.
        DB.executeBatch(BDAI, sql, rows.length == 0 ? List.<Object[]>of(new Object[0]) : Arrays.asList(rows));
    }
}
