/*
 * Reports decision-scheme statistics for one skill run. It reads the skill code and time window
 * from the run context and asks SchemeQuantityStatistics for counts in that window. It then fills
 * the context's own result object with three name/value entries, the total count and a fail count
 * of zero.
 */
package kd.data.idi.mservice.fatvs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.data.idi.data.statistics.SchemeQuantityStatistics;

public class SkillRunnableImpl implements ISkillRunnable {

    /**
     * 这个方法就是技能的统计程序
     */
    public SkillRunResult pullData(SkillRunContext runContext) {

        //这个就是用于存放返回结果的
        SkillRunResult skillResult = runContext.getSkillResult();
        //这个就是技能的编码
        String skillNum = runContext.getSkillNum();
        //这个就是统计脚本的 开始时间
        Date startTime = runContext.getStartTime();
        //这个就是统计脚本的 结束时间
        Date endTime = runContext.getEndTime();

        //查询决策方案的统计信息
        Map<String, Integer> decisionInfo = SchemeQuantityStatistics.getDecisionInfo(startTime, endTime);

        //技能参数
        Map<String, String> param1Map = new HashMap<>();
        // Each entry has a localized display name, a count read from decisionInfo and turned into
        // a string, a fixed valueType of "0" and a fixed short code. The three entries differ only
        // in which count key they read, their name and their code.
        param1Map.put("name", ResManager.loadKDString("决策方案", "SkillRunnableImpl_0", "data-idi-mservice", new Object[0]));
        param1Map.put("value", decisionInfo.get("enableCount").toString());
        param1Map.put("valueType", "0");
        param1Map.put("number", "jcfa");

        Map<String, String> param2Map = new HashMap<>();
        param2Map.put("name", ResManager.loadKDString("覆盖单据类型", "SkillRunnableImpl_1", "data-idi-mservice", new Object[0]));
        param2Map.put("value", decisionInfo.get("enableSourceCount").toString());
        param2Map.put("valueType", "0");
        param2Map.put("number", "fgdjlx");

        Map<String, String> param3Map = new HashMap<>();
        param3Map.put("name", ResManager.loadKDString("检查项数量", "SkillRunnableImpl_2", "data-idi-mservice", new Object[0]));
        param3Map.put("value", decisionInfo.get("enableConfigCount").toString());
        param3Map.put("valueType", "0");
        param3Map.put("number", "jcxsl");

        // The list keeps this order: enabled schemes, covered bill types, check-item count.
        List<Map<String, String>> list = new ArrayList<>();
        list.add(param1Map);
        list.add(param2Map);
        list.add(param3Map);

        //需要上报的参数数据
        skillResult.setData(list);
        //结果对应的日期, 返回开始时间
        skillResult.setDate(runContext.getStartTime());
        //设置技能的编码
        skillResult.setSkillNum(skillNum);
        //设置计算失败的数量
        skillResult.setFailCount(0);

        //设置单据总数量
        skillResult.setTotalCount(decisionInfo.get("totalCount"));
        // The object returned is the one the context already held, so the caller and the context
        // share the same filled instance.
        return skillResult;
    }
}
