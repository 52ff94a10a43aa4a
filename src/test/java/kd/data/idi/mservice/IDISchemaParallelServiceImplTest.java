/*
 * Tests the parallel schema service for bill 1001 after reseeding the example data before each
 * test. One test starts a run for a page, polls until it reports end, and checks that the final
 * areas equal those of the serial IDISchemaServiceImpl. It also checks that a second page starts
 * with no run of its own and ends with the same result. The other test registers a run with
 * SchemaExeResultHelper by hand and checks that the service reports it as running rather than
 * starting it again.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.example.IDIExample;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

class IDISchemaParallelServiceImplTest {
    private final IDISchemaParallelServiceImpl service = new IDISchemaParallelServiceImpl();
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        IDIExample.seed();
        bill = BusinessDataServiceHelper.loadSingle(1001L, BILL_TYPE);
    }

    /**
     * Tries up to 100 times, 20 ms apart, for roughly two seconds in all. It returns the first
     * result whose end is Boolean TRUE and otherwise fails with an AssertionError that names the
     * page.
     */
    private Map<?, ?> poll(String pageId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Map<?, ?> result = IDIJSONUtils.cast(service.querySchemaResult(bill, pageId), Map.class);
            if (Boolean.TRUE.equals(result.get("end"))) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("run of " + pageId + " did not end");
    }

    @Test
    void parallelRunEndsWithTheResultOfTheSerialRun() throws InterruptedException {
        Map<?, ?> started = IDIJSONUtils.cast(service.executeSchema(bill, "p1"), Map.class);
        // The start call answers before the work is done, so it must report a parallel run that
        // has not yet ended.
        assertEquals(true, started.get("parallel"));
        assertEquals(false, started.get("end"));
        Map<?, ?> done = poll("p1");
        // The serial run of the same bill is the reference; only its areas are compared, because
        // the parallel result carries fields of its own.
        Map<?, ?> serial = IDIJSONUtils.cast(new IDISchemaServiceImpl().executeSchema(bill), Map.class);
        assertEquals(serial.get("areas"), done.get("areas"));
        assertEquals("fail", done.get("status"));
        // 另一个页面有自己的执行
        assertEquals("noexecute", IDIJSONUtils.cast(service.querySchemaResult(bill, "p2"), Map.class).get("status"));
        // Starting p2 with a list holding only IDI001 must end with exactly the same map as p1,
        // including end and status.
        service.executeSchemaByList(bill, List.of("IDI001"), "p2");
        assertEquals(done, poll("p2"));
    }

    @Test
    void runningPageIsNotStartedAgain() throws InterruptedException {
        Schema schema = (Schema) new SchemaSearcher().match(bill)[1];
        // An empty progress map under page held means 0 results against the schema's decisions, so
        // isRunning is true and executeSchema must answer running instead of starting a run.
        SchemaExeResultHelper.start(schema, 1001L, BILL_TYPE, "held");
        assertTrue(service.executeSchema(bill, "IDI001", "held").contains("\"status\":\"running\""));
        // The pause leaves time for any run the call might have begun. The test writes nothing
        // into the held map, so the poll must still show running with end false.
        Thread.sleep(100);
        Map<?, ?> progress = IDIJSONUtils.cast(service.querySchemaResult(bill, "held"), Map.class);
        assertEquals("running", progress.get("status"));
        assertEquals(false, progress.get("end"));
    }
}
