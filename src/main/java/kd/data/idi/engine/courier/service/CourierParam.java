package kd.data.idi.engine.courier.service;

/**
 * 信使参数，随执行上下文传递
 */
public class CourierParam {
}
