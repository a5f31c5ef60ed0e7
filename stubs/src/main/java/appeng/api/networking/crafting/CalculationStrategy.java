// Stand-in for AE2's appeng.api.networking.crafting.CalculationStrategy: what to do when a request cannot be met.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    /** Plan the whole amount and report what is missing. */
    REPORT_MISSING_ITEMS,
    /** Plan the largest amount that can be crafted with nothing missing. */
    CRAFT_LESS
}
