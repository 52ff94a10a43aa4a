/*
 * One area of a schema: its pk, name and decisions, all filled from rule_tag JSON through field
 * access.
 */
package kd.data.idi.data;

import java.util.List;

public class Area {
    private String pk;
    private String name;
    private List<Decision> decision;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public List<Decision> getDecision() {
        return decision;
    }
}
