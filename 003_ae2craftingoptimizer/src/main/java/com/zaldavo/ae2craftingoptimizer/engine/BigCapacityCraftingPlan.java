package com.zaldavo.ae2craftingoptimizer.engine;

import appeng.api.networking.crafting.ICraftingPlan;

import java.math.BigInteger;

/** An AE2 plan whose exact byte size may not fit the long bytes() that AE2 reads. */
public interface BigCapacityCraftingPlan extends ICraftingPlan {
    BigInteger exactBytes();
}
