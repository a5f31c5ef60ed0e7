/*
 * Reads and writes a crafting task's remaining executions as a BigInteger.
 */
package com.zaldavo.ae2craftingoptimizer.access;

import java.math.BigInteger;

public interface CraftingTaskProgressAccess {
    BigInteger aco$getExactTaskProgress();

    void aco$setExactTaskProgress(BigInteger remaining);
}
