/*
 * Carries the bill being checked through a schema run; SchemaExecutor.buildContext fills type, pk
 * and bill, and only getBill exposes any of them.
 */
package kd.data.idi.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 方案执行上下文
 */
public class SchemaContext {
    private final String billType;
    private final Object billId;
    private final DynamicObject bill;
    /**
     * Optional and set after construction.
     */
    private Map<String, CourierParam> courierParam;

    public SchemaContext(String billType, Object billId, DynamicObject bill) {
        this.billType = billType;
        this.billId = billId;
        this.bill = bill;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }
}
