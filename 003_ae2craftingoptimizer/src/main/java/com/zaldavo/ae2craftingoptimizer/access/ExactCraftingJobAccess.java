/*
 * Reports whether a crafting job is an exact job.
 */
package com.zaldavo.ae2craftingoptimizer.access;

public interface ExactCraftingJobAccess {
    boolean aco$isExactJob();
}
