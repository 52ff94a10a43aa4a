/*
 * Keyword items of a decision; items stays null when the JSON omits it.
 */
package kd.data.idi.data;

import java.util.List;

public class KeywordConfig {
    private List<KeywordConfigItem> items;

    public List<KeywordConfigItem> getItems() {
        return items;
    }
}
