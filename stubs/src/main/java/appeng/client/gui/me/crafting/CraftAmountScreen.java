// Stand-in for AE2's appeng.client.gui.me.crafting.CraftAmountScreen: the screen that asks how many to craft. Only its
// amount widget is here; the screen builds it when it is built.
package appeng.client.gui.me.crafting;

import appeng.client.gui.NumberEntryType;
import appeng.client.gui.widgets.NumberEntryWidget;

public class CraftAmountScreen {
    private final NumberEntryWidget amountToCraft;

    public CraftAmountScreen(NumberEntryType type) { amountToCraft = new NumberEntryWidget(type); }

    public NumberEntryWidget getAmountToCraft() { return amountToCraft; }
}
