/*
 * Turns one pattern input into input templates drawn from the inventory's fuzzy matches for each
 * possible input. Matching keys are collected eagerly. Validity is tested lazily as the returned
 * iterable is walked, and candidates keep inventory order. Each iteration re-runs the validity
 * checks.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.execution.InputTemplate;
import appeng.crafting.inv.ICraftingInventory;

import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.level.Level;

/** Expands a pattern input into the valid input templates found in the crafting inventory. */
public final class CraftingExecutionTemplates {
    private CraftingExecutionTemplates(){}
    public static Iterable<InputTemplate>get(ICraftingInventory inventory,IPatternDetails.IInput input,Level level){
        GenericStack[]possible=input.getPossibleInputs();
        // With a single possible input, the grouping structure is skipped.
        if(possible.length==1){
            GenericStack definition=possible[0];ArrayList<AEKey>keys=new ArrayList<>(1);
            for(AEKey key:inventory.findFuzzyTemplates(definition.what()))keys.add(key);
            return keys.isEmpty()?List.of():new Candidates(input,level,keys,definition.amount());
        }
        ArrayList<Group>groups=new ArrayList<>(possible.length);
        for(GenericStack definition:possible){
            ArrayList<AEKey>keys=new ArrayList<>(1);
            for(AEKey key:inventory.findFuzzyTemplates(definition.what()))keys.add(key);
            // Possible inputs with no fuzzy match are dropped; if all are dropped, an empty list
            // is returned.
            if(!keys.isEmpty())groups.add(new Group(keys,definition.amount()));
        }
        return groups.isEmpty()?List.of():new GroupedCandidates(input,level,groups);
    }
    private record Candidates(IPatternDetails.IInput input,Level level,List<AEKey>keys,long amount)implements Iterable<InputTemplate>{
        public Iterator<InputTemplate>iterator(){
            Iterator<AEKey>candidates=keys.iterator();
            return new AbstractIterator<>(){
                @Override protected InputTemplate computeNext(){
                    // Keys that fail isValid are skipped, and each valid key yields a template
                    // with the definition's amount.
                    while(candidates.hasNext()){AEKey key=candidates.next();if(input.isValid(key,level))return new InputTemplate(key,amount);}
                    return endOfData();
                }
            };
        }
    }
    private record Group(List<AEKey>keys,long amount){}
    private record GroupedCandidates(IPatternDetails.IInput input,Level level,List<Group>groups)implements Iterable<InputTemplate>{
        public Iterator<InputTemplate>iterator(){
            return new AbstractIterator<>(){
                // These indices live on the iterator, so separate iterations do not share
                // position.
                private int groupIndex,keyIndex;
                @Override protected InputTemplate computeNext(){
                    while(groupIndex<groups.size()){
                        Group group=groups.get(groupIndex);
                        // The key index is advanced before the check, so iteration resumes after a
                        // returned key rather than repeating it.
                        while(keyIndex<group.keys().size()){AEKey key=group.keys().get(keyIndex++);if(input.isValid(key,level))return new InputTemplate(key,group.amount());}
                        groupIndex++;keyIndex=0;
                    }
                    return endOfData();
                }
            };
        }
    }
}
