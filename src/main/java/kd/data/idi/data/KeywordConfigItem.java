package kd.data.idi.data;

import java.util.List;

/**
 * Group of literal keywords that SchemaExecutor.checkDecision matches, plus keyword library ids,
 * which JSON or setKeywordLibraryIds can fill and checkDecision does not read.
 */
public class KeywordConfigItem {
    private List<String> keywords;
    private List<Long> keywordLibraryIds;

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Long> getKeywordLibraryIds() {
        return keywordLibraryIds;
    }

    public void setKeywordLibraryIds(List<Long> keywordLibraryIds) {
        this.keywordLibraryIds = keywordLibraryIds;
    }
}
