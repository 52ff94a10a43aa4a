// 平台替身：技能统计程序接口
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
