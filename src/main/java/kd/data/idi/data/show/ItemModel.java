package kd.data.idi.data.show;

/**
 * 移动端卡片中的一项
 */
public abstract class ItemModel {
}
