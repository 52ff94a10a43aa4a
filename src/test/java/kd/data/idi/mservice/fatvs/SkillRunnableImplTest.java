/*
 * Tests that the skill statistics pull of SkillRunnableImpl counts schemas, covered bill types and
 * check items created up to the context's end time. The expected JSON also pins the skill number,
 * the date taken from the context's start time, and the fail and total counts.
 */
package kd.data.idi.mservice.fatvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.example.IDIExample;
import kd.data.idi.util.IDIJSONUtils;

class SkillRunnableImplTest {

    @Test
    void pullDataCountsSchemasCreatedUntilTheEnd() {
        IDIExample.seed();
        // The end time is taken before IDI000 is saved with a creation time one second later, so
        // that schema must be left out of the counts: 3 schemas, 2 bill types and 4 check items
        // remain.
        Date end = new Date();
        // 结束时间之后创建的方案不计入
        IDIExample.save(EntityMetadataCache.getDataEntityType("idi_schema"), 3L, "number", "IDI000", "enable", "1",
            "sourceentitynumber", BusinessDataServiceHelper.loadSingle("ap_finapbill", "bos_entityobject"),
            "rule_tag", IDIExample.SCHEMA_CONTROL, "createtime", new Date(end.getTime() + 1000));
        String result = IDIJSONUtils.toJsonString(new SkillRunnableImpl().pullData(
            new SkillRunContext("idi_skill", IDIExample.CREATED, end)));
        assertEquals("{\"data\":[{\"number\":\"jcfa\",\"valueType\":\"0\",\"name\":\"决策方案\",\"value\":\"3\"},"
            + "{\"number\":\"fgdjlx\",\"valueType\":\"0\",\"name\":\"覆盖单据类型\",\"value\":\"2\"},"
            + "{\"number\":\"jcxsl\",\"valueType\":\"0\",\"name\":\"检查项数量\",\"value\":\"4\"}],"
            + "\"date\":" + IDIExample.CREATED.getTime() + ",\"skillNum\":\"idi_skill\",\"failCount\":0,\"totalCount\":3}",
            result);
    }
}
