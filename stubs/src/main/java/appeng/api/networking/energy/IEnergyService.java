// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: the grid's energy (a type only here).
package appeng.api.networking.energy;

public interface IEnergyService {
}
