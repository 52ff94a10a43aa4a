/*
 * One check item; its pk keys SchemaResult's map, and SchemaExecutor.checkDecision reads only its
 * keywordConfig.
 */
package kd.data.idi.data;

import java.util.List;

public class Decision {
    private String pk;
    private String name;
    private KeywordConfig keywordConfig;
    private InvoiceConfig invoiceConfig;
    private List<DecisionRule> rules;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }
}
