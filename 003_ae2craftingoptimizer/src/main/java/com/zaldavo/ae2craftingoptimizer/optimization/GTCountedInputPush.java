/*
 * Delivers pattern inputs for one provider push. During pushPattern, the current pattern and input
 * array are kept in a thread-local. When toSlot is called within that push for the same pattern
 * and array, and the pattern is exactly AEProcessingPattern, it feeds every key and amount
 * straight into the sink. Otherwise it uses the pattern's own push method.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AEProcessingPattern;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

/** Per-execution push context for native batched external delivery. */
public final class GTCountedInputPush {
    /**
     * Holds the payload only for the duration of a push on the current thread.
     */
    private static final ThreadLocal<Payload>ACTIVE=new ThreadLocal<>();
    private GTCountedInputPush(){}
    /**
     * Exact AEProcessingPattern is accepted, as is any pattern whose external push is the
     * unmodified default.
     */
    public static boolean supported(IPatternDetails pattern){return pattern.getClass()==AEProcessingPattern.class||CountedNativeContracts.defaultExternalPush(pattern);}
    public static boolean push(ICraftingProvider provider,IPatternDetails pattern,KeyCounter[]inputs){
        Payload previous=ACTIVE.get();ACTIVE.set(new Payload(pattern,inputs));
        // The previous payload is restored in finally, so nested pushes unwind correctly and a
        // failed push leaves nothing bound.
        try{return provider.pushPattern(pattern,inputs);}finally{if(previous==null)ACTIVE.remove();else ACTIVE.set(previous);}
    }
    public static void toSlot(IPatternDetails pattern,KeyCounter[]inputs,IPatternDetails.PatternInputSink slot){
        Payload active=ACTIVE.get();
        // Identity comparisons ensure the direct path only applies to the exact pattern and input
        // array currently being pushed.
        if(active!=null&&active.pattern==pattern&&active.inputs==inputs&&pattern.getClass()==AEProcessingPattern.class)
            for(KeyCounter stack:inputs)for(Object2LongMap.Entry<AEKey>entry:stack)slot.pushInput(entry.getKey(),entry.getLongValue());
        else pattern.pushInputsToExternalInventory(inputs,slot);
    }
    private record Payload(IPatternDetails pattern,KeyCounter[]inputs){}
}
