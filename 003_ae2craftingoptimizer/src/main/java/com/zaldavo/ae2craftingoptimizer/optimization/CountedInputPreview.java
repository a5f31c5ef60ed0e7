/*
 * Wraps a crafting inventory so that successive extractions can be checked against stock without
 * touching that stock. Modulated extractions only add to a per-key reservation, and modulated
 * inserts release it. Each grant is capped at the source's simulated stock minus what is already
 * reserved.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;

import java.util.HashMap;
import java.util.Map;

/** Stateful no-mutation crafting inventory used to prove sequential batch input availability. */
public final class CountedInputPreview implements ICraftingInventory {
    /**
     * The reservation map holds only positive amounts; a key is removed when its amount reaches
     * zero.
     */
    private final ICraftingInventory source;private final Map<AEKey,Long>reserved=new HashMap<>();
    public CountedInputPreview(ICraftingInventory source){this.source=source;}
    @Override public long extract(AEKey what,long amount,Actionable mode){
        if(amount<0)throw new IllegalArgumentException("negative preview extraction");long available=source.extract(what,Long.MAX_VALUE,Actionable.SIMULATE);
        // For example, with stock 10, 6 reserved and 7 asked, the grant is min(7, 10-6) = 4. A
        // modulated extract would then raise the reservation to 10.
        if(available<0)throw new IllegalStateException("negative preview stock");long already=reserved.getOrDefault(what,0L),granted=Math.min(amount,Math.max(0,available-already));
        if(mode==Actionable.MODULATE&&granted>0)reserved.put(what,Math.addExact(already,granted));return granted;
    }
    @Override public void insert(AEKey what,long amount,Actionable mode){
        // Simulated refunds are ignored entirely, with no check against the reservation.
        if(amount<0)throw new IllegalArgumentException("negative preview refund");if(mode==Actionable.SIMULATE)return;
        // A refund can only return what was reserved; a larger refund throws instead of releasing
        // the excess.
        long already=reserved.getOrDefault(what,0L);if(amount>already)throw new IllegalStateException("preview refund exceeds reservation");
        if(amount==already)reserved.remove(what);else reserved.put(what,already-amount);
    }
    @Override public Iterable<AEKey>findFuzzyTemplates(AEKey input){return source.findFuzzyTemplates(input);}
}
