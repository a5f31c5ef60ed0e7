// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a widget on a screen.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
    /** active */
    public boolean f_93623_ = true;
}
