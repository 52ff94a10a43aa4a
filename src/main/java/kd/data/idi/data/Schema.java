/*
 * Decision schema parsed from idi_schema.rule_tag; number and name are not in that JSON and are
 * set afterwards from the record by SchemaSearcher.matchAll.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 决策方案，存于 idi_schema 的 rule_tag
 */
public class Schema {
    private String number;
    private String name;
    /**
     * Defaults to false when the JSON has no control key, as in SCHEMA_PLAIN.
     */
    private boolean control;
    private List<Area> area;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasControl() {
        return control;
    }

    public List<Area> getArea() {
        return area;
    }

    /**
     * 所有区域下的检查项
     */
    public List<Decision> getAllDecisions() {
        // Flattens in area order, then decision order, skipping null areas and areas without
        // decisions; returns an empty list, never null, so callers iterate directly.
        List<Decision> decisions = new ArrayList<>();
        if (area != null) {
            for (Area a : area) {
                if (a != null && a.getDecision() != null) {
                    decisions.addAll(a.getDecision());
                }
            }
        }
        return decisions;
    }
}
