// Stand-in for ExtendedAE Plus' com.extendedae_plus.api.crafting.ScaledProcessingPatternAdv: the advanced
// variant of the scaled pattern, with the same inputs, outputs and coefficients.
package com.extendedae_plus.api.crafting;

import appeng.crafting.pattern.AEProcessingPattern;

public class ScaledProcessingPatternAdv extends ScaledProcessingPattern {
    public ScaledProcessingPatternAdv(AEProcessingPattern original, long multiplier) {
        super(original, multiplier);
    }
}
