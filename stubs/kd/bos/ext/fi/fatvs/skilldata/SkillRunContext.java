// 平台替身：技能运行上下文
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {
    private final SkillRunResult skillResult = new SkillRunResult();
    private final String skillNum;
    private final Date startTime;
    private final Date endTime;

    public SkillRunContext(String skillNum, Date startTime, Date endTime) {
        this.skillNum = skillNum;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
