// 平台替身：技能运行结果
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SkillRunResult {
    private List<Map<String, String>> data;
    private Date date;
    private String skillNum;
    private int failCount;
    private int totalCount;

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
