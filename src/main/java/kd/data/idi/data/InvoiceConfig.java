/*
 * Invoice settings of a decision; an empty {} in JSON gives an instance whose companyFieldName is
 * null.
 */
package kd.data.idi.data;

public class InvoiceConfig {
    private String companyFieldName;

    public String getCompanyFieldName() {
        return companyFieldName;
    }

    public void setCompanyFieldName(String companyFieldName) {
        this.companyFieldName = companyFieldName;
    }
}
