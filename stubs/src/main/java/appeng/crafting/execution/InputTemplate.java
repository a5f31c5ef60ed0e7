// Stand-in for AE2's appeng.crafting.execution.InputTemplate: a key and its amount per input slot.
package appeng.crafting.execution;

import appeng.api.stacks.AEKey;

public record InputTemplate(AEKey key, long amount) {
}
