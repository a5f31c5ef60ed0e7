/*
 * Totals of the fluid and the item amounts a pattern buffer slot holds.
 */
package com.zaldavo.ae2craftingoptimizer.access;

public interface SharedPatternBufferAmounts {
    double aco$totalFluidAmount();

    double aco$totalItemAmount();
}
