/*
 * Spreads one counted-crafting request across several batch-capable providers for a single job
 * task. It applies only when counted transfers are enabled, more than one push is requested, and
 * the executing job is not an exact job. The method walks the job's task map and skips tasks that
 * have no progress left or no providers. It splits the request across that task's providers and
 * records expected outputs in the waiting-for inventory. It also updates the task's exact progress
 * and returns after the first task that accepted anything.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.me.service.CraftingService;

import com.zaldavo.ae2craftingoptimizer.access.CraftingJobTransactionAccess;
import com.zaldavo.ae2craftingoptimizer.access.CraftingLogicTransactionAccess;
import com.zaldavo.ae2craftingoptimizer.access.CraftingTaskProgressAccess;
import com.zaldavo.ae2craftingoptimizer.access.ExactCraftingJobAccess;
import com.zaldavo.ae2craftingoptimizer.api.batch.CountedPatternBatchTarget;
import com.zaldavo.ae2craftingoptimizer.api.batch.CountedProcessingTransfers;
import com.zaldavo.ae2craftingoptimizer.api.batch.v2.BatchSourceReceiptStore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

/** Pushes exact task progress through counted provider batches. */
public final class CountedCraftingDispatch {
    /**
     * Tells the caller the counted path declined, so the normal dispatch should run instead.
     */
    public static final int NOT_HANDLED=-1;
    private CountedCraftingDispatch(){}
    @SuppressWarnings("unchecked")
    public static int execute(Object logicObject,int requested,CraftingService service,IEnergyService energy,Level level){
        // Requests of 0 or 1 are declined, as is logic that lacks the transaction accessor.
        if(!CountedProcessingTransfers.enabled()||requested<=1||!(logicObject instanceof CraftingLogicTransactionAccess logicAccess))return NOT_HANDLED;
        // An unhealthy receipt ledger or any unresolved receipt returns 0 rather than NOT_HANDLED,
        // so nothing is pushed on this call by either path.
        if(logicObject instanceof BatchSourceReceiptStore receipts&&(!receipts.aco$isBatchSourceReceiptLedgerHealthy()||receipts.aco$hasAnyUnresolvedBatchSourceReceipt()))return 0;
        // Exact jobs are declined here, leaving them to another path.
        Object jobObject=logicAccess.aco$getExecutingJob();if(jobObject instanceof ExactCraftingJobAccess exact&&exact.aco$isExactJob())return NOT_HANDLED;
        if(!(jobObject instanceof CraftingJobTransactionAccess jobAccess))return NOT_HANDLED;
        Iterator<Map.Entry<IPatternDetails,Object>>iterator=jobAccess.aco$getTasks().entrySet().iterator();boolean eligibleSeen=false;
        while(iterator.hasNext()){
            // A single task without progress access makes the whole call decline, even if earlier
            // tasks were skipped.
            var entry=iterator.next();if(!(entry.getValue()instanceof CraftingTaskProgressAccess progress))return NOT_HANDLED;
            // Tasks whose remaining count is zero or negative are skipped without being removed.
            BigInteger remaining=progress.aco$getExactTaskProgress();if(remaining.signum()<=0)continue;
            List<ICraftingProvider>candidates=new ArrayList<>();for(ICraftingProvider provider:service.getProviders(entry.getKey())){
                // A single provider that is not a counted batch target makes the whole call
                // decline.
                if(!(provider instanceof CountedPatternBatchTarget))return NOT_HANDLED;candidates.add(provider);
            }
            // The counted path runs only when there are fewer providers than requested pushes;
            // otherwise it declines.
            if(candidates.isEmpty())continue;eligibleSeen=true;if(requested<=candidates.size())return NOT_HANDLED;int accepted=0;
            for(int i=0;i<candidates.size()&&accepted<requested&&remaining.signum()>0;i++){
                // The share is the remaining request divided evenly across the remaining
                // providers, rounded up. For example, with 10 requested and 3 providers the shares
                // are 4, then 3, then 3, assuming each provider accepts its full share.
                int left=requested-accepted,targets=candidates.size()-i,share=(int)(((long)left+targets-1L)/targets);
                var result=CountedProcessingTransfers.transfer(entry.getKey(),remaining,share,logicAccess.aco$getCraftingInventory(),jobAccess.aco$getWaitingFor(),candidates.get(i),energy,level);
                // A null result stops the loop: it declines if nothing was accepted yet, otherwise
                // it returns what was already pushed. A result of zero executions just moves on to
                // the next provider.
                if(result==null)return accepted==0?NOT_HANDLED:accepted;if(result.executions()==0)continue;
                // longValueExact throws if an expected output does not fit in a long.
                for(var output:result.expectedOutputs().entrySet())jobAccess.aco$getWaitingFor().insert(output.getKey(),output.getValue().longValueExact(),Actionable.MODULATE);
                // Progress is written back after each provider, so a later failure keeps the
                // earlier deductions.
                remaining=remaining.subtract(BigInteger.valueOf(result.executions()));progress.aco$setExactTaskProgress(remaining);accepted=Math.addExact(accepted,result.executions());
                logicAccess.aco$getCraftingOwner().aco$markCraftingOwnerDirty();
            }
            // The task is removed only when its remaining count reaches exactly zero.
            if(accepted>0){if(remaining.signum()==0)iterator.remove();return accepted;}
        }
        // 0 means eligible tasks existed but none accepted anything; NOT_HANDLED means no task had
        // any provider.
        return eligibleSeen?0:NOT_HANDLED;
    }
}
