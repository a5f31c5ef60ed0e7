// Stand-in for AE2's appeng.api.stacks.AEKeyType: the kind of a key (items or fluids) and its storage density.
package appeng.api.stacks;

public abstract class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType("items", 8) {};
    private static final AEKeyType FLUIDS = new AEKeyType("fluids", 8000) {};

    private final String name;
    private final int amountPerByte;

    protected AEKeyType(String name, int amountPerByte) {
        this.name = name;
        this.amountPerByte = amountPerByte;
    }

    public static AEKeyType items() { return ITEMS; }
    public static AEKeyType fluids() { return FLUIDS; }

    /** How many units of this type fit in one byte of crafting storage. */
    public int getAmountPerByte() { return amountPerByte; }

    @Override public String toString() { return name; }
}
