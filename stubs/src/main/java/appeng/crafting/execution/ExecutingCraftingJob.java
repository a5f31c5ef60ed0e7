// Stand-in for AE2's appeng.crafting.execution.ExecutingCraftingJob: the job a crafting CPU runs, with the executions
// left of each pattern and the outputs it waits for.
package appeng.crafting.execution;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecutingCraftingJob {
    final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    final ListCraftingInventory waitingFor = new ListCraftingInventory();

    /** A job that runs each pattern the given number of times. */
    public ExecutingCraftingJob(Map<IPatternDetails, Long> patternTimes) {
        patternTimes.forEach((pattern, times) -> tasks.put(pattern, new TaskProgress(times)));
    }

    static class TaskProgress {
        long value;

        TaskProgress(long value) { this.value = value; }
    }
}
