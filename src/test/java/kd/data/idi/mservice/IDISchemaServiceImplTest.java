/*
 * Tests the serial schema service against the seeded example data, reloaded before each test, in
 * which bill 1001 fails the checks and bill 1002 passes. It covers listing matching schemas,
 * running by number or by list, and the native, mobile, summary, courier, bill control and ext
 * result forms. Most checks compare exact JSON text, so key order, number formatting and message
 * wording are all part of what is asserted. Bills that are not in the store are built in memory by
 * newBill.
 */
package kd.data.idi.mservice;

import static kd.data.idi.example.IDIExample.BILL_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.example.IDIExample;

class IDISchemaServiceImplTest {
    private final IDISchemaServiceImpl service = new IDISchemaServiceImpl();
    private DynamicObject bill;
    private DynamicObject passBill;

    @BeforeEach
    void seed() {
        IDIExample.seed();
        bill = BusinessDataServiceHelper.loadSingle(1001L, BILL_TYPE);
        passBill = BusinessDataServiceHelper.loadSingle(1002L, BILL_TYPE);
    }

    /** 未入库的单据：只有内存中的值 */
    static DynamicObject newBill(String type, long id, String description) {
        // Only id and description are set. The type must be registered first, or getDataEntityType
        // throws, which is why ar_finarbill is registered before it is used here.
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        obj.set("id", id);
        obj.set("description", description);
        return obj;
    }

    @Test
    void findMatchSchemaListsEnabledSchemasOfTheBillType() {
        assertEquals("[{\"name\":\"报销合规检查\",\"number\":\"IDI001\"},{\"name\":\"报销付款检查\",\"number\":\"IDI002\"}]",
            service.findMatchSchema(bill));
        // ar_finarbill is registered with only a description property and no schema covers it, so
        // the list is empty.
        IDIExample.register("ar_finarbill", "description");
        assertEquals("[]", service.findMatchSchema(newBill("ar_finarbill", 1L, "")));
    }

    @Test
    void executeSchemaReportsFoundKeywordsPerDecision() {
        String fail = service.executeSchema(bill);
        // The decision message lists the found keywords separated by commas, and the overall
        // status closes the JSON object.
        assertTrue(fail.contains("\"message\":\"招待,烟酒\",\"status\":\"fail\""), fail);
        assertTrue(fail.endsWith("\"status\":\"fail\"}"), fail);
        assertTrue(service.executeSchema(passBill).endsWith("\"status\":\"pass\"}"));
        // Running by a list holding IDI001, or with no list at all, must give the same text as the
        // plain run.
        assertEquals(fail, service.executeSchemaByList(bill, List.of("IDI001")));
        assertEquals(fail, service.executeSchemaByList(bill));
        assertTrue(service.executeSchema(bill, "IDI002").contains("\"number\":\"IDI002\""));
        // Unknown schema numbers, given singly or in a list, give only the noschema status.
        assertEquals("{\"status\":\"noschema\"}", service.executeSchema(bill, "IDI000"));
        assertEquals("{\"status\":\"noschema\"}", service.executeSchemaByList(bill, List.of("IDI101")));
    }

    @Test
    void nativeResultListsDecisionsFlat() {
        // An empty list still yields IDI001. The decisions of all areas appear in one flat array,
        // each with its pk, and a passing decision has an empty message.
        assertEquals("{\"number\":\"IDI001\",\"decisions\":[{\"name\":\"敏感词检查\",\"pk\":\"d1\",\"message\":\"招待,烟酒\","
            + "\"status\":\"fail\"},{\"name\":\"娱乐消费检查\",\"pk\":\"d2\",\"message\":\"\",\"status\":\"pass\"}],"
            + "\"status\":\"fail\"}", service.executeSchemaNativeByList(bill, List.of()));
    }

    @Test
    void mobileResultIsCachedUntilRefresh() {
        // Bill 1100 exists only in memory. Its description KTV trips the entertainment check, so
        // the header reads 2 checks with 1 abnormal and the failing item is listed next to the
        // found word.
        String fail = service.executeSchemaMobile(newBill(BILL_TYPE, 1100L, "KTV"), List.of(), false);
        assertTrue(fail.contains("{\"content\":\"共2项检查，1项异常\"}"), fail);
        assertTrue(fail.contains("[{\"content\":\"娱乐消费检查\"},{\"content\":\"KTV\"}]"), fail);
        DynamicObject cleaned = newBill(BILL_TYPE, 1100L, "");
        // With the same type and id but a cleared description, and refresh set to false, the
        // earlier text comes back unchanged, so the lookup ignores the new contents.
        assertEquals(fail, service.executeSchemaMobile(cleaned, List.of(), false));
        // Refresh set to true runs the checks again on the cleared bill, which now has 0 abnormal
        // items.
        assertTrue(service.executeSchemaMobile(cleaned, List.of(), true).contains("共2项检查，0项异常"));
    }

    @Test
    void summaryIsTheMobileHeaderText() {
        // The summary is the mobile header text plus the status. An unknown schema gives empty
        // content and noschema.
        assertEquals("{\"content\":\"共2项检查，1项异常\",\"status\":\"fail\"}", service.getSchemaSummary(bill, List.of()));
        assertEquals("{\"content\":\"\",\"status\":\"noschema\"}", service.getSchemaSummary(bill, List.of("IDI009")));
    }

    @Test
    void courierAndBillControlRunOnTheStoredBill() {
        // The in-memory bill has id 1001 but a harmless description. The courier run and bill
        // control still fail, because they read the stored bill 1001.
        DynamicObject edited = newBill(BILL_TYPE, 1001L, "差旅费");
        assertTrue(service.executeSchemaCourier(edited, "IDI001", Map.of()).endsWith("\"status\":\"fail\"}"));
        // Bill control blocks the bill and names the failing decision as its message.
        assertEquals("{\"control\":true,\"message\":\"敏感词检查\",\"status\":\"fail\"}", service.billControl(edited));
        assertEquals("{\"control\":false,\"message\":\"\",\"status\":\"pass\"}", service.billControl(passBill));
    }

    @Test
    void billControlNeedsASchemaWithControl() {
        DynamicObject apBill = BusinessDataServiceHelper.loadSingle(2001L, "ap_finapbill");
        // The ap bill has no schema with control yet, so nothing runs, and the result is noexecute
        // without blocking.
        assertEquals("{\"control\":false,\"message\":\"\",\"status\":\"noexecute\"}", service.billControl(apBill));
        // 编码靠后但有控制的方案优先
        IDIExample.save(EntityMetadataCache.getDataEntityType("idi_schema"), 3L, "number", "IDI200", "enable", "1",
            "sourceentitynumber", BusinessDataServiceHelper.loadSingle("ap_finapbill", "bos_entityobject"),
            "rule_tag", IDIExample.SCHEMA_CONTROL);
        // Once IDI200 with control is saved, the ap bill is checked and passes.
        assertEquals("{\"control\":false,\"message\":\"\",\"status\":\"pass\"}", service.billControl(apBill));
        IDIExample.register("ar_finarbill", "description");
        // A bill type with no schema at all gives only the noschema status, with no control key.
        assertEquals("{\"status\":\"noschema\"}", service.billControl(newBill("ar_finarbill", 1L, "")));
    }

    @Test
    void extResultPairsTheResultWithTheSchema() {
        String ext = service.executeSchemaByListExt(bill, List.of("IDI001"));
        // The ext form is a JSON array: the result first, with decisionResult mapping each
        // decision pk to its message (d1 holds the found keywords and d2, which passed, is empty),
        // then the schema itself.
        assertTrue(ext.startsWith("[{\"status\":\"fail\",\"decisionResult\":{\"d1\":\"招待,烟酒\",\"d2\":\"\"}},"
            + "{\"number\":\"IDI001\",\"name\":\"报销合规检查\",\"control\":true,"), ext);
    }
}
