/*
 * Contract for starting schema runs tied to a page id and polling them; the example queries
 * querySchemaResult until its text contains "end":true.
 */
package kd.data.idi.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 决策方案并行执行微服务，页面按 pageId 轮询进度
 */
public interface IDISchemaParallelService {

    String executeSchema(DynamicObject bizObj, String pageId);

    String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId);

    String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId);

    String querySchemaResult(DynamicObject bizObj, String pageId);
}
