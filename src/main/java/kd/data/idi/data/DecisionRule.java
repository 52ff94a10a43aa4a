/*
 * Rule entry of a decision, filled by field from JSON such as {"percent":30}.
 */
package kd.data.idi.data;

public class DecisionRule {
    private int percent;
    private int deductionGradePercent;

    public int getPercent() {
        return percent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }
}
