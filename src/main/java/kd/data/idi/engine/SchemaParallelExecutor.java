/*
 * Starts each decision of a schema as its own asynchronous task, writing its message into the map
 * from SchemaExeResultHelper.start so a page can poll progress.
 */
package kd.data.idi.engine;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 并行执行方案的检查项，结果记入 SchemaExeResultHelper 供页面轮询
 */
public class SchemaParallelExecutor {

    /**
     * Loads the bill by id, then returns the key of SchemaExeResultHelper.build without waiting,
     * so decisions not yet written read as running.
     */
    public SchemaResult execute(Schema schema, String billType, long billId, String pageId) {
        SchemaContext context = new SchemaExecutor().buildContext(schema, billType, billId);
        Map<String, String> run = SchemaExeResultHelper.start(schema, billId, billType, pageId);
        for (Decision decision : schema.getAllDecisions()) {
            // runAsync without an executor uses the common fork-join pool, and the futures are not
            // kept.
            CompletableFuture.runAsync(
                () -> run.put(decision.getPk(), SchemaExecutor.checkDecision(decision, context.getBill())));
        }
        return SchemaExeResultHelper.build(schema, billId, billType, pageId).getKey();
    }
}
