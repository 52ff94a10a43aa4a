/*
 * Before upgrade SQL runs, this hook reads every row of t_idi_decisionschema, parses its frule_tag
 * JSON into a Schema, and gives a new Uuid16 pk to each area and decision whose pk is empty.
 * Changed rows are collected as (json, fid) pairs and written back in one batch update. Errors
 * from the query or the update are reported through the UpgradeResult rather than thrown.
 */
package kd.data.idi.mservice.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 补全方案树pk为空的情况
 */
public class IDISchemaUpgradeParallelServiceImpl implements IUpgradeService {

    /**
     * All four parameters are ignored; the method always works on the "bdai" route.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        DBRoute idiRoute = DBRoute.of("bdai");

        // Each entry is {new frule_tag JSON, fid}, in the same order as the two placeholders of
        // the update SQL.
        List<Object[]> updateParamList = new ArrayList<>(5);

        try (DataSet dataSet = DB.queryDataSet("IDISchemaUpgradeParallelServiceImpl.IDISchemaUpgradeParallelServiceImpl", idiRoute,
            "select fid,frule_tag from t_idi_decisionschema")) {

            if (dataSet != null) {

                for (Row row : dataSet) {

                    String rule = row.getString("frule_tag");
                    // Reset for each row, so only rows where at least one pk was filled are
                    // rewritten.
                    boolean hasChange = false;

                    //只判断frule_tag不为空的情况
                    if (StringUtils.isNotEmpty(rule)) {

                        Schema schema = IDIJSONUtils.cast(rule, Schema.class);
                        // Rows whose JSON does not cast to a Schema are skipped and left
                        // unchanged.
                        if (schema == null) {
                            continue;
                        }
                        List<Area> areaList = schema.getArea();

                        if (CollectionUtils.isNotEmpty(areaList)) {

                            for (Area area : areaList) {
                                if (area == null) {
                                    continue;
                                }

                                if (StringUtils.isEmpty(area.getPk())) {
                                    // Existing pks are never overwritten; only empty ones get a
                                    // fresh id.
                                    area.setPk(Uuid16.create().toString());
                                    hasChange = true;
                                }

                                List<Decision> decisionList = area.getDecision();
                                if (CollectionUtils.isNotEmpty(decisionList)) {

                                    for (Decision decision : decisionList) {

                                        if (decision == null) {
                                            continue;
                                        }

                                        if (StringUtils.isEmpty(decision.getPk())) {
                                            decision.setPk(Uuid16.create().toString());
                                            hasChange = true;
                                        }
                                    }

                                }
                            }
                        }

                        //重新生成json字符串
                        rule = IDIJSONUtils.toJsonString(schema);
                    }

                    //需要更新frule_tag，id记下来，更新用
                    if (hasChange) {
                        // Rows that were reserialized but had no empty pk are not stored, so their
                        // stored text stays as it was.
                        updateParamList.add(new Object[] {rule, row.getLong("fid")});
                    }
                }
            }
        } catch (Exception e) {
            // Stops the scan, but rows collected before the exception are still updated below.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }

        int count = updateParamList.size();
        // If nothing was collected and the scan failed, the error info is kept and no log is set
        // here.
        if (updateParamList.isEmpty() && result.isSuccess()) {
            result.setLog("Schema is empty,do not need update");
        } else if (!updateParamList.isEmpty()) {
            try {
                String updateSql = " update t_idi_decisionschema set frule_tag = ? where fid = ? ";
                // All collected rows go to the database in a single batch call.
                DB.executeBatch(idiRoute, updateSql, updateParamList);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
            }
        }

        if (result.isSuccess()) {
            // For example, three rows with filled pks give "total of modified data 3"; with
            // nothing changed the log is set again with 0.
            result.setLog("total of modified data " + count);
        }

        return result;
    }
}
