/*
 * One row of a mobile card; List.of keeps the items in constructor order, unmodifiable, and
 * rejects null items.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 移动端卡片的一行
 */
public class CardRowModel {
    private final List<ItemModel> mainDesc;

    public CardRowModel(ItemModel... mainDesc) {
        this.mainDesc = List.of(mainDesc);
    }

    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }
}
