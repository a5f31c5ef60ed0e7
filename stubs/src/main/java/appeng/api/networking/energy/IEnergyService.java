// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: the grid's energy.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    /** Takes (or, simulated, would take) up to amt AE of power; returns how much. */
    double extractAEPower(double amt, Actionable mode, PowerMultiplier usage);
}
