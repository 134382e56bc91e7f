/*
 * Runs up to five automatic status tasks in one scheduled run, each switched on by its own flag in
 * the job parameters. The order is contract validation, contract invalidation, termination
 * agreement validation, supplementary agreement validation, then supplementary agreement
 * invalidation. Each enabled task is a new instance that gets the same context and parameter map,
 * so one job configuration can drive several tasks.
 */
package kd.scmc.conm.opplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class ContractAutoOperateTask extends AbstractTask {
    @Override
    public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
        // A flag is on only when its value prints as "true", ignoring case. A missing key defaults
        // to false, and a null value becomes "null", so both leave the task off.
        Boolean contractValid = Boolean.valueOf(String.valueOf(parm.getOrDefault("contractValid", Boolean.FALSE)));
        if (contractValid) {
            ContractAutoValidTask validTask = new ContractAutoValidTask();
            // The subtask runs synchronously on this thread, so an exception it throws stops the
            // tasks after it in this method from running.
            validTask.execute(context, parm);
        }

        Boolean contractUnValid = Boolean.valueOf(String.valueOf(parm.getOrDefault("contractInValid", Boolean.FALSE)));
        if (contractUnValid) {
            ContractAutoUnValidTask unValidTask = new ContractAutoUnValidTask();
            unValidTask.execute(context, parm);
        }

        Boolean endAgreementValid = Boolean.valueOf(String.valueOf(parm.getOrDefault("endAgreementValid", Boolean.FALSE)));
        if (endAgreementValid) {
            EndAgreementValidTask effectiveTask = new EndAgreementValidTask();
            effectiveTask.execute(context, parm);
        }

        Boolean supAgreementValid = Boolean.valueOf(String.valueOf(parm.getOrDefault("supAgreementValid", Boolean.FALSE)));
        if (supAgreementValid) {
            SupAgrtAutoValidTask agrtValidTask = new SupAgrtAutoValidTask();
            agrtValidTask.execute(context, parm);
        }

        Boolean supAgreementUnValid = Boolean.valueOf(String.valueOf(parm.getOrDefault("supAgreementInValid", Boolean.FALSE)));
        if (supAgreementUnValid) {
            SupAgrtAutoUnValidTask agrtUnValidTask = new SupAgrtAutoUnValidTask();
            agrtUnValidTask.execute(context, parm);
        }

    }

    @Override
    public boolean isSupportReSchedule() {
        // Tells the scheduling framework that this task can be rescheduled.
        return true;
    }
}
