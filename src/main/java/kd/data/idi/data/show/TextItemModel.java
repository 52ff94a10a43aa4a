/*
 * Card item showing a single text, such as a decision name or its message.
 */
package kd.data.idi.data.show;

public class TextItemModel extends ItemModel {
    private final String content;

    public TextItemModel(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
