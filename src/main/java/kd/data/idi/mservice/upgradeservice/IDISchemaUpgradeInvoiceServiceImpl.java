/*
 * Fills the index field of invoices whose type is '9' or '10' and whose index field is blank, as
 * an upgrade step. It first reads all matching ids from the bdai route. It then loads those ids in
 * batches of 3000 as idi_invoice entities, builds each key with InvoiceParser and writes the keys
 * back with one batched update per batch. A failure in the query or in any batch marks the shared
 * UpgradeResult as failed and overwrites its error text. Processing still goes on with any ids
 * already read and with later batches.
 */
package kd.data.idi.mservice.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.util.InvoiceParser;

public class IDISchemaUpgradeInvoiceServiceImpl implements IUpgradeService {
    /**
     * The parameters are the new key first and the invoice primary key second, in that order.
     */
    private static final String UPDATE_SQL = "update t_idi_invoice set findexfield = ? where fid = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute idiRoute = DBRoute.of("bdai");
        // Batch size. For example, 7,500 ids give batches of 3000, 3000 and 1500.
        int length = 3000;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("idi_invoice");
        List<Object> idList = new ArrayList<>(length);
        // A blank index field is matched both as a single space and as an empty string, so both
        // forms get rebuilt.
        try (DataSet dataSet = DB.queryDataSet("IDISchemaUpgradeInvoiceServiceImpl.queryTrainAndPlanInvoice",
                idiRoute,
                "select fid from t_idi_invoice " +
                        "where finvoicetype in ('9', '10') and (findexfield  = ' ' or findexfield = '') ")) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    idList.add(row.get("fid"));
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }

        // count is the number of ids found, not the number of rows updated. It goes into the log
        // only when no step failed.
        int count = idList.size();
        if (!idList.isEmpty()) {
            List<Object> batchIdList = new ArrayList<>(length);
            for (int i = 0; i < count; i++) {
                batchIdList.add(idList.get(i));
                if (batchIdList.size() >= length) {
                    // 每满3000条处理一批
                    processIndexField(batchIdList, mainEntityType, result, idiRoute);
                    // The list is cleared only after processIndexField has already turned its ids
                    // into an array, so the same list can be reused for the next batch.
                    batchIdList.clear();
                }
            }
            // Sends the leftover ids when the total is not a multiple of 3000.
            if (!batchIdList.isEmpty()) {
                processIndexField(batchIdList, mainEntityType, result, idiRoute);
            }
        }

        if (result.isSuccess()) {
            result.setLog("total of data " + count);
        }
        return result;
    }

    private void processIndexField(List<Object> idList, MainEntityType mainEntityType,
                                   UpgradeResult result, DBRoute idiRoute) {
        try {
            if (!idList.isEmpty()) {
                // The whole entity is loaded because the key builder takes the loaded invoice
                // object, not just its id.
                DynamicObject[] invoices = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                List<Object[]> updateParamList = new ArrayList<>(5);
                if (invoices != null && invoices.length > 0) {
                    for (DynamicObject invoice : invoices) {
                        String key = InvoiceParser.buildTrainAndPlanInvoiceKey(invoice);
                        Object[] params = new Object[]{key, invoice.getPkValue()};
                        updateParamList.add(params);
                    }
                }
                DB.executeBatch(idiRoute, UPDATE_SQL, updateParamList);
            }
        } catch (Exception e) {
            // The error is recorded rather than thrown, so the caller's loop moves on to the next
            // batch.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
    }
}
