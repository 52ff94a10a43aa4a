/*
 * Tests three upgrade services against the H2 tables filled by the seeded example data. The
 * services build the invoice index field, move keywords into keyword libraries and link the
 * schemas to them, and fill missing pks in stored schema trees. A further test checks that a
 * failing query is not reported as success. Results are read back directly from the tables through
 * DB, and the log texts with their counts are asserted exactly.
 */
package kd.data.idi.mservice.upgradeservice;

import static kd.data.idi.example.IDIExample.BDAI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.example.IDIExample;
import kd.data.idi.util.IDIJSONUtils;

class UpgradeServiceTest {

    @BeforeEach
    void seed() {
        IDIExample.seed();
    }

    /** 表中 fid 对应的某列 */
    private static Map<Object, String> column(String table, String key, String column) {
        // Maps each value of the key column to the other column as a string; a later row with the
        // same key overwrites an earlier one. Keys stay raw objects, so bigint ids are looked up
        // with Long values such as 3001L.
        Map<Object, String> values = new HashMap<>();
        // Table and column names are concatenated into the SQL text, and every caller passes only
        // fixed names.
        for (Row row : DB.queryDataSet("test", BDAI, "select " + key + "," + column + " from " + table)) {
            values.put(row.get(key), row.getString(column));
        }
        return values;
    }

    private static String log(UpgradeResult result) {
        // Fails with the whole result as JSON, so its error information appears in the test
        // report, and otherwise returns the log text for an exact comparison.
        assertTrue(result.isSuccess(), IDIJSONUtils.toJsonString(result));
        return result.getLog();
    }

    @Test
    void invoiceIndexKeyForTrainAndPlaneTickets() {
        // The log counts 2 rows. Rows 3001 and 3002 get their parts joined by underscores, while
        // 3003 is set to a single space.
        assertEquals("total of data 2", log(new IDISchemaUpgradeInvoiceServiceImpl().beforeExecuteSqlWithResult("1", "1", "bdai", null)));
        assertEquals(Map.of(3001L, "9_张三_20260101_G1234", 3002L, "10_李四_20260101_CA1501", 3003L, " "),
            column("t_idi_invoice", "fid", "findexfield"));
    }

    @Test
    void keywordsMoveIntoTheLibrary() {
        UpgradeResult result = new IDISchemaUpgradeKeyWordServiceImpl().beforeExecuteSqlWithResult("1", "1", "bdai", null);
        assertTrue(result.isSuccess(), IDIJSONUtils.toJsonString(result));
        // Libraries are keyed by entity number and hold keywords joined by a dash, so the words
        // are compared as sets and their order does not matter.
        Map<Object, String> library = column("t_idi_keyword_library", "fnumber", "fkeyword");
        // 已有词库合并，新实体新增词库
        assertEquals(Set.of("回扣", "返利"), Set.of(library.get("ap_finapbill").split("-")));
        assertEquals(Set.of("招待", "烟酒", "KTV", "返利"), Set.of(library.get(IDIExample.BILL_TYPE).split("-")));
        // The new library's id links its name row in the _l table to the schema rule tags checked
        // below.
        long id = Long.parseLong(column("t_idi_keyword_library", "fnumber", "fid").get(IDIExample.BILL_TYPE));
        assertEquals("日常费用报销单敏感词库", column("t_idi_keyword_library_l", "fid", "fname").get(id));
        // Schema 1 must now reference the new library, use costcompany as its company field and
        // carry the percent 30 and deduction 70 settings.
        String er = BusinessDataServiceHelper.loadSingle(1L, "idi_schema").getString("rule_tag");
        assertTrue(er.contains("\"keywordLibraryIds\":[" + id + "]"), er);
        assertTrue(er.contains("{\"companyFieldName\":\"costcompany\"}"), er);
        assertTrue(er.contains("{\"percent\":30,\"deductionGradePercent\":70}"), er);
        // Schema 4 reuses the existing library 9001 and gets a null company field.
        String ap = BusinessDataServiceHelper.loadSingle(4L, "idi_schema").getString("rule_tag");
        assertTrue(ap.contains("\"keywordLibraryIds\":[9001]") && ap.contains("{\"companyFieldName\":null}"), ap);
    }

    @Test
    void libraryHoldingPartOfTheKeywordsGetsTheRest() {
        // A library that already exists for the expense bill type with two of the words must
        // receive the missing words.
        IDIExample.execute("insert into t_idi_keyword_library(fid,fnumber,fkeyword,fenable) values (?,?,?,?)",
            new Object[]{9002L, IDIExample.BILL_TYPE, "招待-烟酒", "1"});
        log(new IDISchemaUpgradeKeyWordServiceImpl().beforeExecuteSqlWithResult("1", "1", "bdai", null));
        assertEquals(Set.of("招待", "烟酒", "KTV", "返利"),
            Set.of(column("t_idi_keyword_library", "fid", "fkeyword").get(9002L).split("-")));
    }

    @Test
    void missingTreePksAreFilled() {
        Map<Object, String> before = column("t_idi_decisionschema", "fid", "frule_tag");
        // Only one stored schema is changed, which means the complete one and the unparseable one
        // are skipped.
        assertEquals("total of modified data 1", log(new IDISchemaUpgradeParallelServiceImpl().beforeExecuteSqlWithResult("1", "1", "bdai", null)));
        Map<Object, String> after = column("t_idi_decisionschema", "fid", "frule_tag");
        Set<String> pks = new HashSet<>();
        // Collects the pks of every area and decision of schema 4001. Exactly 2 distinct values of
        // 16 characters must result.
        IDIJSONUtils.cast(after.get(4001L), Schema.class).getArea()
            .forEach(a -> { pks.add(a.getPk()); a.getDecision().forEach(d -> pks.add(d.getPk())); });
        assertEquals(2, pks.size());
        assertTrue(pks.stream().allMatch(pk -> pk.length() == 16), pks.toString());
        // 完整的和无法解析的保持不变
        assertEquals(before.get(4002L), after.get(4002L));
        assertEquals("{broken", after.get(4003L));
    }

    @Test
    void failedSchemaQueryIsNotReportedAsSuccess() {
        // Dropping frule_tag makes the schema query fail, and the service must then report
        // failure. The finally block adds the column back, because H2 keeps an in-memory database
        // with DB_CLOSE_DELAY=-1 open for later connections.
        IDIExample.execute("alter table t_idi_decisionschema drop column frule_tag");
        try {
            assertFalse(new IDISchemaUpgradeParallelServiceImpl().beforeExecuteSqlWithResult("1", "1", "bdai", null).isSuccess());
        } finally {
            IDIExample.execute("alter table t_idi_decisionschema add column frule_tag varchar");
        }
    }
}
