package com.valdador.autoupdate.patcher.runtime;

import com.google.common.base.Optional;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.Patcher;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.patcher.Rollbacks;

import java.io.File;

/**
 * Entry point run with the home directory as its only argument; one invocation either applies
 * patches or runs rollbacks, never both.
 */
public class Main {

    public static void main(String[] args) {
        // [0] - podana sciezka to plusworkflow home
        File root = new File(args[0]);
        Context context = new Context(root);

        // jesli istnieje plan i zawiera patche do zaaplikowania zaaplikuj je,
        // w przeciwnym razie wykonaj rollbacki z planu
        Optional<PatcherPlan> plan = PatcherPlan.load(context);
        // With no loaded plan, the process exits without touching any files.
        if (plan.isPresent()) {
            PatcherPlan patcherPlan = plan.get();

            // Rollbacks listed in the plan are skipped whenever patches are present.
            if (!patcherPlan.getPatches().isEmpty()) {
                Patcher patcher = new Patcher(context, patcherPlan);
                patcher.applyPatch();
            } else if (!patcherPlan.getRollbacks().isEmpty()) {
                Rollbacks rollbacks = new Rollbacks(context, patcherPlan);
                rollbacks.applyRollback();
            }
        }
    }

}
