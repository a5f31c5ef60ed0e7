/*
 * Finds how many whole pattern executions fit into an item handler. Each output is first probed
 * per slot with simulated inserts, which gives a per-slot capacity and a quick upper bound. A
 * binary search then asks fits for the largest count that can be placed exactly. Placement follows
 * slot order, with filled slots before empty ones, and one key per slot.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Exact ordered item reservation over existing and empty item slots. */
public final class CountedItemCapacity {
    private CountedItemCapacity(){}

    /** Returns -1 when the handler is missing or the inventory/pattern set has an unsupported insertion rule. */
    public static long limit(IItemHandler handler,Map<AEKey,BigInteger>patternOutputs,long requested){
        if(handler==null)return -1L;
        if(requested<=0L)return 0L;
        // Slot contents are snapshotted once, so all later probes and placements start from the
        // same state.
        int slots=handler.getSlots();AEItemKey[]slotKey=new AEItemKey[slots];int[]slotCount=new int[slots];long[]slotLimit=new long[slots];
        Arrays.fill(slotLimit,-1L);
        for(int i=0;i<slots;i++){ItemStack stack=handler.getStackInSlot(i);slotKey[i]=AEItemKey.of(stack);slotCount[i]=stack.m_41613_();}
        AEItemKey[]outputKey=new AEItemKey[patternOutputs.size()];long[]outputAmount=new long[outputKey.length];long[][]capacity=new long[outputKey.length][slots];
        long upper=requested;int row=0;
        for(var output:patternOutputs.entrySet()){
            // Any non-item output, or any output amount that is zero or negative, rejects the
            // whole set.
            if(!(output.getKey()instanceof AEItemKey key)||output.getValue().signum()<=0)return -1L;
            // Amounts wider than 63 bits become 0, which forces the upper bound to 0 below.
            outputKey[row]=key;BigInteger amount=output.getValue();outputAmount[row]=amount.bitLength()<=63?amount.longValue():0L;
            long firstPass=0L;
            for(int slot=0;slot<slots;slot++){
                if(slotKey[slot]!=null&&!slotKey[slot].equals(key))continue;
                // A negative value marks a slot whose free space has not yet been computed; it is
                // then computed once and reused for later outputs.
                long cached=slotLimit[slot];if(cached<0)slotLimit[slot]=cached=Math.max(0,(long)handler.getSlotLimit(slot)-slotCount[slot]);
                int offer=(int)Math.min(Integer.MAX_VALUE,cached);if(offer==0)continue;ItemStack after=handler.insertItem(slot,key.toStack(offer),true);
                // A remainder of a different item means the handler transforms inserts, which is
                // an unsupported rule.
                if(!after.m_41619_()&&!key.equals(AEItemKey.of(after)))return -1L;
                long insertedSlot=(long)offer-after.m_41613_();if(insertedSlot<0||insertedSlot>offer)return -1L;
                capacity[row][slot]=insertedSlot;firstPass+=insertedSlot;
            }
            // For example, 64 items of first-pass room and 3 per execution bound the answer at 21.
            upper=outputAmount[row]<=0L?0L:Math.min(upper,firstPass/(outputAmount[row]));
            row++;
        }
        if(upper<=0L)return 0L;
        AEItemKey[]slotState=new AEItemKey[slots];long[]slotUsed=new long[slots];long low=0,high=upper;
        while(low<high){
            // The midpoint rounds up so that low = mid always makes progress when high = low + 1.
            long mid=low+(high-low)/2+1;
            if(fits(outputKey,outputAmount,capacity,slotKey,slotState,slotUsed,mid))low=mid;else high=mid-1;
        }
        return low;
    }
    /**
     * Tests whether the given number of executions fits by placing each output in turn. Slots that
     * were filled at the start are used before empty ones. A slot claimed by one output key is
     * closed to the others, and slot usage is shared across outputs.
     */
    private static boolean fits(AEItemKey[]key,long[]amount,long[][]capacity,AEItemKey[]startKey,AEItemKey[]state,long[]used,long executions){
        System.arraycopy(startKey,0,state,0,startKey.length);Arrays.fill(used,0L);
        for(int row=0;row<key.length;row++){
            long remaining=amount[row]*executions;
            for(int emptyPass=0;emptyPass<2;emptyPass++)for(int slot=0;slot<startKey.length&&remaining>0;slot++){
                // Pass 0 visits only slots that started non-empty, and pass 1 visits only slots
                // that started empty.
                if((startKey[slot]==null)!=(emptyPass==1)||state[slot]!=null&&!state[slot].equals(key[row]))continue;
                long insertable=Math.min(remaining,Math.max(0,capacity[row][slot]-used[slot]));
                if(insertable<=0)continue;state[slot]=key[row];used[slot]+=insertable;remaining-=insertable;
            }
            // Any leftover amount means this count does not fit.
            if(remaining!=0)return false;
        }
        return true;
    }
}
