// Stand-in for AE2's appeng.api.stacks.AEKeyFilter: a test on keys.
package appeng.api.stacks;

@FunctionalInterface
public interface AEKeyFilter {
    boolean matches(AEKey key);
}
