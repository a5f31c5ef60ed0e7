// Stand-in for AE2's appeng.client.gui.NumberEntryType: what a number field counts, and its units.
package appeng.client.gui;

public record NumberEntryType(int amountPerUnit, String unit) {
    public static final NumberEntryType UNITLESS = new NumberEntryType(1, null);
}
