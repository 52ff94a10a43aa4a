/*
 * Builds lookup keys for train and plane invoices.
 */
package kd.data.idi.util;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票解析
 */
public class InvoiceParser {

    /**
     * 火车票（9）、飞机票（10）的索引：类型_乘客_出行日期_车次（飞机为航班号）
     */
    public static String buildTrainAndPlanInvoiceKey(DynamicObject invoice) {
        // Invoice 3001 gives "9_张三_" plus the travel date as yyyyMMdd plus "_G1234"; a new
        // SimpleDateFormat each call avoids sharing that non-thread-safe class, and traveldate
        // must hold a Date.
        return invoice.getString("invoicetype") + "_" + invoice.getString("passenger") + "_"
            + new SimpleDateFormat("yyyyMMdd").format(invoice.get("traveldate")) + "_" + invoice.getString("trainno");
    }
}
