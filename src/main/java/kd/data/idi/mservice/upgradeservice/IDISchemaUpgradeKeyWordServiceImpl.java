/*
 * Moves keywords typed directly into decision schemes into a shared keyword library, as an upgrade
 * step, with one library row per source entity. It loads every idi_schema and groups the schemas
 * by source entity. It looks up each entity's display name, whether the entity has a costcompany
 * field, and any existing library row keyed by entity number. For each entity it collects the
 * direct keywords from the rule_tag JSON, queues an insert or a merged update of the library row,
 * then writes the library id into those keyword items and rewrites the JSON. The library SQL runs
 * in batches after the loop, and then all schemas are saved.
 */
package kd.data.idi.mservice.upgradeservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;

public class IDISchemaUpgradeKeyWordServiceImpl implements IUpgradeService {
    /**
     * These are keys into the per-entity paramMap shared by the ProcessKeyWord steps. The first
     * holds the keyword Set filled while parsing; the second holds the one-element list of library
     * ids applied while saving.
     */
    private static final String PARAM_KEYWORD = "keywords";
    private static final String PARAM_IDS = "ids";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute bdai = DBRoute.of("bdai");
        String schemaEntity = "idi_schema";
        // Loads only the fields used later. The null filter means every schema is loaded.
        DynamicObject[] schemaArray =
                BusinessDataServiceHelper.load(schemaEntity, "id,sourceentitynumber,rule,rule_tag", null);
        if (schemaArray != null && schemaArray.length > 0) {
            StringBuilder logBuffer = new StringBuilder();
            StringBuilder successMessage = new StringBuilder("Schema update success。");
            // A localized suffix appended to the entity name to form the name of a new library
            // row.
            String nameSuffix = ResManager.loadKDString("敏感词库", "IDISchemaUpgradeServiceImpl_0", "data-idi-mservice", new Object[0]);
            try {
                // 按实体分类
                Map<String, Set<DynamicObject>> schemaMap = classifySchema(schemaArray);
                // 查询实体编码是否有费用公司
                Map<String, Pair<String, Boolean>> entityToHasCompanyMap = queryEntityHasCompany(schemaMap, successMessage);
                // Two visitors walk the same keyword items. The first only reads keywords; the
                // second writes the library id into the items.
                ProcessKeyWord parseKeyWord = new ParseKeyWord();
                ProcessKeyWord setNewKeyWord = new SetNewKeyWord();

                // 查询实体编码对应的关键词库表中id及关键词集合
                Map<String, Pair<Long, String>> keyWordMap = queryKeyWordByEntityNumber(schemaMap, bdai);
                // 敏感词库新增语句
                String insertKeyWordSql = "INSERT INTO t_idi_keyword_library(FID,FKEYWORD,FCREATETIME,FENABLE,FSTATUS," +
                        "FDESC,FNUMBER) VALUES (?,?,?,?,?,?,?)";
                // Inserts, language rows and updates are gathered across all entities and sent as
                // three batches after the loop, so the loop itself writes nothing to the library
                // tables.
                List<Object[]> insertParamList = new ArrayList<>(5);
                // 敏感词库多语新增语句
                String insertKeyWordLangSql = "INSERT INTO T_IDI_KEYWORD_LIBRARY_L(FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,?,?)";
                List<Object[]> insertLParamList = new ArrayList<>(5);
                // 敏感词库更新语句
                String updateKeyWordSql = "UPDATE t_idi_keyword_library SET FKEYWORD = ?, FMODIFYTIME=? WHERE fid = ?";
                List<Object[]> updateParamList = new ArrayList<>(5);
                // 遍历实体编码
                for (Map.Entry<String, Set<DynamicObject>> schemaEntry : schemaMap.entrySet()) {
                    String entityNumber = schemaEntry.getKey();
                    Set<DynamicObject> entityObjSet = schemaEntry.getValue();
                    logBuffer.append(String.format("entitynumber is %s in processing", entityNumber));
                    Pair<String, Boolean> aliasAndHasCompany = entityToHasCompanyMap.get(entityNumber);
                    // hasCompany decides whether the rewritten invoice config gets a default
                    // company field name.
                    boolean hasCompany = aliasAndHasCompany.getValue();
                    Map<String, Object> paramMap = new HashMap<>();
                    Set<String> keywordSet = new HashSet<>();
                    paramMap.put(PARAM_KEYWORD, keywordSet);

                    // 解析出关键词集合
                    parsekeyWord(entityObjSet, paramMap, parseKeyWord, hasCompany, logBuffer, "parse, schema id is %s", false);
                    // The first pass has filled keywordSet without rewriting rule_tag. Only a
                    // non-empty set creates or updates a library row.
                    if (!keywordSet.isEmpty()) {
                        Pair<Long, String> keyWordPair = keyWordMap.get(entityNumber);
                        Long id = 0L;
                        if (keyWordPair == null) {
                            logBuffer.append("keyWord isnot Exist");
                            // 词库中不存在，新增，编码使用实体编码
                            id = createInsertSql(keywordSet, entityNumber, insertParamList);
                            // 使用多语名称
                            createInsertLangSql(id, aliasAndHasCompany, insertLParamList, nameSuffix);
                        } else {
                            // For an existing row, its id is reused and the stored keywords are
                            // merged in. The update is queued only if new words were added.
                            id = keyWordPair.getKey();
                            logBuffer.append(String.format("keyWord 'id is %s", id));
                            // 词库中已存在，更新
                            createUpdateSql(id, keyWordPair.getValue(), keywordSet, updateParamList);
                        }
                        // The same single-id list is set on every direct-keyword item in all of
                        // this entity's schemas.
                        List<Long> ids = new ArrayList<>(1);
                        ids.add(id);
                        paramMap.put(PARAM_IDS, ids);

                        // 给item设置关键词库数据id并保存
                        parsekeyWord(entityObjSet, paramMap, setNewKeyWord, hasCompany, logBuffer, "save,schema id is %s", true);
                    } else {
                        // 没有关键词时仅更新方案配置
                        parsekeyWord(entityObjSet, null, null, hasCompany, logBuffer,
                                "save. keyword is empty. schema id is %s", true);
                    }
                }
                // 批量新增语句
                if (!insertParamList.isEmpty()) {
                    // The inserts run before the language rows, which carry the same generated id
                    // in FID.
                    DB.executeBatch(bdai, insertKeyWordSql, insertParamList);
                }
                if (!insertLParamList.isEmpty()) {
                    DB.executeBatch(bdai, insertKeyWordLangSql, insertLParamList);
                }
                // 批量更新语句
                if (!updateParamList.isEmpty()) {
                    DB.executeBatch(bdai, updateKeyWordSql, updateParamList);
                }
                // 保存schema数据
                SaveServiceHelper.save(schemaArray);
            } catch (Exception e) {
                // The log buffer, with the exception message appended, becomes the error info, so
                // the last entity or schema reached can be seen.
                result.setSuccess(false);
                logBuffer.append(e.getMessage());
                result.setErrorInfo(logBuffer.toString());
            }
        } else {
            // A null or empty schema load is reported as success with nothing to do.
            result.setSuccess(true);
            result.setLog("Schema is empty,do not need update");
        }
        return result;
    }

    /**
     * Groups schemas by the primary key of their sourceentitynumber reference, read as a String
     * entity number. For example, three schemas on two entities give two map entries.
     */
    private Map<String, Set<DynamicObject>> classifySchema(DynamicObject[] schemaArray) {
        Map<String, Set<DynamicObject>> schemaMap = new HashMap<>(5);
        for (DynamicObject schemaObj : schemaArray) {
            DynamicObject sourceEntityNumber = schemaObj.getDynamicObject("sourceentitynumber");
            String entityName = (String) sourceEntityNumber.getPkValue();
            Set<DynamicObject> idSet = schemaMap.get(entityName);
            if (idSet == null) {
                idSet = new HashSet<>();
                schemaMap.put(entityName, idSet);
            }
            idSet.add(schemaObj);
        }
        return schemaMap;
    }

    /**
     * Runs processSchemaConfig with the given visitor on each schema's rule_tag. The returned JSON
     * is stored back into rule_tag only when isUpdate is true, so the read pass leaves schemas
     * unchanged. In the save pass an empty rule_tag becomes null. A null visitor skips the keyword
     * items but still applies the rule and company changes.
     */
    private void parsekeyWord(Set<DynamicObject> entityObjSet, Map<String, Object> paramMap,
                              ProcessKeyWord parseKeyWord, boolean hasCompany, StringBuilder logBuffer,
                              String logStr, boolean isUpdate) throws Exception {
        for (DynamicObject dobj : entityObjSet) {
            String schemaConfigStr = dobj.getString("rule_tag");
            schemaConfigStr = processSchemaConfig(schemaConfigStr, paramMap, isUpdate, parseKeyWord, hasCompany);
            if (isUpdate) {
                dobj.set("rule_tag", schemaConfigStr);
            }
            logBuffer.append(String.format(logStr, dobj.getPkValue()));
        }
    }

    /**
     * Merges the stored hyphen-joined keywords into keywordSet, which is changed in place, and
     * queues an update only if the merge made the set larger. For example, stored "a-b" with new
     * {b,c} gives oldCount 2 and newCount 3, so a, b and c are written joined by '-'.
     */
    private void createUpdateSql(Long id, String keywordStr, Set<String> keywordSet, List<Object[]> updateParamList) {
        Set<String> oldSet = stringToSet(keywordStr);
        // 先获取原有的个数，再与原有合并
        int oldCount = oldSet.size();
        keywordSet.addAll(oldSet);
        // 再次获取后的总数
        int newCount = keywordSet.size();
        // 总数大于原有个数时才更新
        if (newCount > oldCount) {
            Object[] updateParams = new Object[]{setToString(keywordSet), new Date(), id};
            updateParamList.add(updateParams);
        }
    }

    /**
     * Queues one name row for the new library id in the current language. The row uses a fresh
     * Uuid16 value as FPKID and the entity's display name plus the suffix as FNAME.
     */
    private void createInsertLangSql(Long id, Pair<String, Boolean> aliasAndHasCompany,
                                     List<Object[]> insertLParamList, String nameSuffix) {
        Object[] cnParams = new Object[4];
        String lang = Lang.get().toString();
        cnParams[0] = id;
        cnParams[1] = Uuid16.create().toString();
        cnParams[2] = lang;
        // 实体名称
        cnParams[3] = aliasAndHasCompany.getKey() + nameSuffix;
        insertLParamList.add(cnParams);
    }

    /**
     * Takes one id from DB.genLongIds and queues an insert row with the joined keywords, the
     * current time, enable "1", status "C", a localized description and the entity number as
     * FNUMBER. The id is returned so the language row and the keyword items can use it.
     */
    private Long createInsertSql(Set<String> keywordSet, String entityNumber, List<Object[]> insertParamList) {
        long[] casPks = DB.genLongIds("t_idi_keyword_library", 1);
        Long id = casPks[0];
        Object[] params = new Object[7];
        params[0] = id;
        params[1] = setToString(keywordSet);
        params[2] = new Date();
        params[3] = "1";
        params[4] = "C";
        params[5] = ResManager.loadKDString("数据升级创建","IDISchemaUpgradeServiceImpl_1","data-idi-mservice",new Object[0]);
        params[6] = entityNumber;
        insertParamList.add(params);
        return id;
    }

    /**
     * Builds an IN list with one placeholder per entity number, then replaces the trailing comma
     * with the closing parenthesis. For example, two entities give "in (?,?)". If two rows share a
     * number, the later row wins in the map.
     */
    private Map<String, Pair<Long, String>> queryKeyWordByEntityNumber(Map<String, Set<DynamicObject>> schemaMap,
                                                                       DBRoute bdai) {
        Map<String, Pair<Long, String>> keyWordMap = new HashMap<>(5);
        StringBuilder sql = new StringBuilder("select fid,fnumber,fkeyword from t_idi_keyword_library where fnumber in (");
        List<Object> sqlParams = new ArrayList<>(schemaMap.size());
        for(String entityNumber:schemaMap.keySet()){
            sql.append("?,");
            sqlParams.add(entityNumber);
        }
        sql.replace(sql.length()-1,sql.length(),")");
        try (DataSet dataSet = DB.queryDataSet(IDISchemaUpgradeKeyWordServiceImpl.class.getName(), bdai,
                sql.toString(), sqlParams.toArray())) {
            if(dataSet != null){
                for (Row row : dataSet) {
                    String entityNumber = row.getString("fnumber");
                    String keyWord = row.getString("fkeyword");
                    Long id = row.getLong("fid");
                    Pair<Long, String> idToKeyWord = new Pair<>(id, keyWord);
                    keyWordMap.put(entityNumber, idToKeyWord);
                }
            }
        }
        return keyWordMap;
    }

    /**
     * Queries bos_entityobject for the grouped entity numbers, and the alias is the entity's name.
     * The company flag is true only when the business cloud number equals FI (ignoring case) and
     * the entity metadata has a costcompany property. If loading the metadata fails, the flag
     * stays false and the message is added to successMessage.
     */
    private Map<String, Pair<String, Boolean>> queryEntityHasCompany(Map<String, Set<DynamicObject>> schemaMap,
                                                                     StringBuilder successMessage) {
        Map<String, Pair<String, Boolean>> entityToHasCompanyMap = new HashMap<>(5);
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("IDISchemaUpgradeKeyWordServiceImpl.beforeExecuteSqlWithResult.hasCompany",
                        "bos_entityobject",
                        "id,name,bizappid.bizcloud.number",
                        new QFilter[]{new QFilter("id", "in", schemaMap.keySet())}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    Boolean hasCostCompany = Boolean.FALSE;
                    String cloudId = row.getString("bizappid.bizcloud.number");
                    String entityNumber = row.getString("id");
                    if ("FI".equalsIgnoreCase(cloudId)) {
                        try {
                            MainEntityType schemaType = EntityMetadataCache.getDataEntityType(entityNumber);
                            hasCostCompany = schemaType.findProperty("costcompany") != null ? Boolean.TRUE : Boolean.FALSE;
                        } catch (Exception e) {
                            successMessage.append(String.format("metadata is Exception:%s", e.getMessage()));
                        }
                    }
                    String alias = row.getString("name");
                    entityToHasCompanyMap.put(entityNumber, new Pair<>(alias, hasCostCompany));
                }
            }
        }
        return entityToHasCompanyMap;
    }

    /**
     * Joins the keywords with '-' in the set's iteration order. For example, {a,b} becomes "a-b"
     * or "b-a", and null or empty input gives "".
     */
    private String setToString(Set<String> keywords) {
        if (keywords == null || keywords.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String keyWord : keywords) {
                sb.append(keyWord).append('-');
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        }
    }

    /**
     * Reverses setToString: empty text gives an empty set, otherwise the parts split on '-' are
     * added, with duplicates collapsed.
     */
    private Set<String> stringToSet(String keywordStr) {
        Set<String> keywordSet = Sets.newHashSetWithExpectedSize(10);
        if (StringUtils.isNotEmpty(keywordStr)) {
            String[] keywords = keywordStr.split("-");
            Collections.addAll(keywordSet, keywords);
        }
        return keywordSet;
    }

    /**
     * A visitor applied to each keyword item found in a schema's JSON. It shares state with its
     * caller through paramMap.
     */
    private interface ProcessKeyWord {
        void processKeyWord(KeywordConfigItem keyWordItem, Map<String, Object> paramMap) throws Exception;
    }

    /**
     * Collects keywords only from items that have direct keywords and no library ids yet, so items
     * already linked to a library are ignored.
     */
    private static class ParseKeyWord implements ProcessKeyWord {
        @Override
        public void processKeyWord(KeywordConfigItem keyWordItem, Map<String, Object> paramMap) throws Exception {
            List<String> keywords = keyWordItem.getKeywords();
            List<Long> keywordLibraryIds = keyWordItem.getKeywordLibraryIds();
            // 先解析出直接填写的关键词
            if (keywords != null && !keywords.isEmpty()
                    && (keywordLibraryIds == null || keywordLibraryIds.isEmpty())) {
                Set<String> keywordSet = (Set<String>) paramMap.get(IDISchemaUpgradeKeyWordServiceImpl.PARAM_KEYWORD);
                keywordSet.addAll(keywords);
            }
        }
    }

    /**
     * Uses the same condition as ParseKeyWord, so exactly the items whose words were collected
     * receive the library id list.
     */
    private static class SetNewKeyWord implements ProcessKeyWord {
        @Override
        public void processKeyWord(KeywordConfigItem keyWordItem, Map<String, Object> paramMap) throws Exception {
            List<String> keywords = keyWordItem.getKeywords();
            List<Long> keywordLibraryIds = keyWordItem.getKeywordLibraryIds();
            // 更新item里面的ids
            if (keywords != null && !keywords.isEmpty()
                    && (keywordLibraryIds == null || keywordLibraryIds.isEmpty())) {
                List<Long> newKeywordLibraryIds = (List<Long>) paramMap.get(IDISchemaUpgradeKeyWordServiceImpl.PARAM_IDS);
                keyWordItem.setKeywordLibraryIds(newKeywordLibraryIds);
            }
        }
    }

    /**
     * Parses the rule_tag JSON into a Schema and walks area, then decision, then keyword items,
     * calling the visitor on each non-null item. When needToString is true it also adjusts each
     * rule and the invoice config and returns the JSON serialized again; otherwise it returns
     * null.
     */
    private String processSchemaConfig(String schemaConfigStr, Map<String, Object> paramMap,
                                       boolean needToString, ProcessKeyWord processKeyWord,
                                       boolean hasCostCompany) throws Exception {
        // Empty config gives null, which the save pass writes back into rule_tag.
        if (StringUtils.isEmpty(schemaConfigStr)) {
            return null;
        }

        Schema schema = IDIJSONUtils.cast(schemaConfigStr, Schema.class);
        if (schema != null) {
            List<Area> areaList = schema.getArea();
            if (areaList != null && !areaList.isEmpty()) {
                for (Area area : areaList) {
                    List<Decision> decisionList = area.getDecision();
                    if (decisionList != null && !decisionList.isEmpty()) {
                        for (Decision decision : decisionList) {
                            KeywordConfig keywordConfig = decision.getKeywordConfig();
                            if (keywordConfig != null) {
                                List<KeywordConfigItem> keywordItems = keywordConfig.getItems();
                                if (keywordItems != null && !keywordItems.isEmpty()) {
                                    for (KeywordConfigItem item : keywordItems) {
                                        if (item != null && processKeyWord != null) {
                                            processKeyWord.processKeyWord(item, paramMap);
                                        }
                                    }
                                }
                            }
                            if (needToString) {
                                List<DecisionRule> ruleList = decision.getRules();
                                if (ruleList != null && !ruleList.isEmpty()) {
                                    for (DecisionRule dr : ruleList) {
                                        // The deduction grade is stored as the complement of the
                                        // percent. For example, a percent of 30 gives a deduction
                                        // grade percent of 70.
                                        dr.setDeductionGradePercent(100 - dr.getPercent());
                                    }
                                }
                                InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
                                // 仅对含费用公司字段的实体设置
                                if (hasCostCompany && invoiceConfig != null) {
                                    String companyFieldName = invoiceConfig.getCompanyFieldName();
                                    // Only an empty company field name is filled in, so an
                                    // existing value is kept.
                                    if (StringUtils.isEmpty(companyFieldName)) {
                                        invoiceConfig.setCompanyFieldName("costcompany");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The read pass discards the result, so it gets null and skips serializing.
        return needToString ? IDIJSONUtils.toJsonString(schema) : null;
    }

}
