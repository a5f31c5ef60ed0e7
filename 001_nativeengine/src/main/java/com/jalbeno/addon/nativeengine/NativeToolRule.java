/*
 * Models how a tool's Damage tag rises by a fixed step with each crafting use, for gtceu tools and
 * AllTheOres ore hammers at exactly the audited mod versions. capture probes an input reflectively
 * and builds a rule only when that rule, applied to the input, reproduces the remainder actually
 * observed. base strips Damage to give the key shared by every wear level of one tool. evaluate
 * predicts the next key, finiteUse counts the uses left and gives the key after a given number of
 * them, and returnFamilyUpperBound lists the keys a tool item may become.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.ModList;

/** Damage-per-use rule for audited GregTech tools and AllTheOres ore hammers. */
final class NativeToolRule {
    /**
     * The tool key with Damage removed; evaluate and finiteUse act only on items with this same
     * base.
     */
    private final AEItemKey base;
    /**
     * Damage added per use; fromObserved requires it to be positive, and ore hammer rules use 1.
     */
    private final int step;
    /**
     * Highest Damage the tool may carry; a use that would pass it yields no remainder.
     */
    private final int maximum;
    /** True means the application reaching the maximum breaks the tool and returns nothing. */
    private final boolean breakAtLimit;

    private NativeToolRule(AEItemKey base, int step, int maximum, boolean breakAtLimit) {
        this.base = base;
        this.step = step;
        this.maximum = maximum;
        this.breakAtLimit = breakAtLimit;
    }

    /**
     * True only when gtceu is loaded at exactly the audited version string; a missing mod or
     * ModList gives false.
     */
    static boolean auditedVersion() {
        ModList list = ModList.get();
        return list != null && list.getModContainerById("gtceu")
                .map(mod -> mod.getModInfo().getVersion().toString().equals("7.5.3"))
                .orElse(false);
    }

    /** Returns {@code null} unless the input is an audited tool whose observed remainder matches the rule. */
    static NativeToolRule capture(AEKey input, AEKey returned) {
        // No rule is built while a crafting player is set, nor for non-item or unaudited inputs.
        if (ForgeHooks.getCraftingPlayer() != null || !(input instanceof AEItemKey item) || !auditedItem(item)) {
            return null;
        }
        if (oreHammer(item.getItem())) {
            // Ore hammers need the audited AllTheOres version; a null remainder is accepted and
            // must then match a use that reaches the limit.
            if (!oreHammerVersion() || returned != null && !(returned instanceof AEItemKey)) return null;
            ItemStack stack = item.toStack();
            if (!item.equals(AEItemKey.of(stack))) return null;
            // The value read from the stack serves as the maximum, and the step is fixed at one.
            return fromObservedAtLimit(item, (AEItemKey) returned, stack.m_41776_());
        }
        if (!auditedVersion() || !(returned instanceof AEItemKey remainderItem)) return null;
        try {
            // Reflection keeps optional tool support isolated; exact field contracts still gate every value.
            Item registryItem = item.getItem();
            Class<? extends Item> type = registryItem.getClass();
            // Electric tools are refused.
            if ((Boolean) type.getMethod("isElectric").invoke(registryItem)) return null;
            Object capability = type.getMethod("getToolStats").invoke(registryItem);
            if (!capability.getClass().getName()
                    .equals("com.gregtechceu.gtceu.api.item.tool.ToolDefinitionBuilder$1")) return null;
            Class<?> definition = Class.forName(
                    "com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition", false,
                    type.getClassLoader());
            // Only tools whose definition gives an empty broken stack get a rule.
            if (!((ItemStack) definition.getMethod("getBrokenStack").invoke(capability)).m_41619_()) {
                return null;
            }
            ItemStack proving = item.toStack();
            // Damage per craft is asked of the tool definition for a fresh stack of the input.
            int damage = (Integer) definition.getMethod("getToolDamagePerCraft", ItemStack.class)
                    .invoke(capability, proving);
            CompoundTag root = proving.m_41783_();
            // A stack with no tag, or tagged Unbreakable or DisallowContainerItem, is refused.
            if (root == null || root.m_128471_("Unbreakable") || root.m_128471_("DisallowContainerItem")) {
                return null;
            }
            if (!root.m_128425_("GT.Tool", 10)) return null;
            CompoundTag tool = root.m_128469_("GT.Tool");
            // The GT.Tool compound must lack its own Damage and carry MaxDamage and
            // DefaultEnchantments with the required tag types.
            if (tool.m_128441_("Damage") || !tool.m_128425_("MaxDamage", 3)
                    || !tool.m_128425_("DefaultEnchantments", 9)) {
                return null;
            }
            // Any level of the enchantment checked here refuses the tool.
            if (proving.getEnchantmentLevel(Enchantments.f_44986_) != 0) return null;
            int max = proving.m_41776_();
            // The expanded stack must round-trip to exactly the same key.
            if (!item.equals(AEItemKey.of(proving))
                    || !item.equals(AEItemKey.of(registryItem, item.getTag()))) return null;
            // The rule stands only if one predicted use turns the input into the observed
            // remainder.
            return fromObserved(item, remainderItem, damage, max);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static boolean auditedItem(AEItemKey item) {
        String type = item.getItem().getClass().getName();
        return type.equals("com.gregtechceu.gtceu.api.item.tool.GTToolItem")
                || type.equals("com.gregtechceu.gtceu.api.item.tool.GTSwordItem")
                || oreHammer(item.getItem());
    }

    private static boolean oreHammer(Item item) {
        return item.getClass().getName().equals("net.allthemods.alltheores.items.OreHammer");
    }

    private static boolean oreHammerVersion() {
        ModList list = ModList.get();
        return list != null && list.getModContainerById("alltheores")
                .map(mod -> mod.getModInfo().getVersion().toString().equals("2.2.4"))
                .orElse(false);
    }

    /** Keys a tool item may turn into when used, or {@code null} when they are not known. */
    static AEKey[] returnFamilyUpperBound(Item item) {
        // Ore hammers list only their own tag-free key, and only under the audited version.
        if (oreHammer(item)) return oreHammerVersion() ? new AEKey[]{AEItemKey.of(item)} : null;
        if (!auditedVersion() || !auditedItem(AEItemKey.of(item))) return null;
        try {
            Class<? extends Item> type = item.getClass();
            Object capability = type.getMethod("getToolStats").invoke(item);
            if (!capability.getClass().getName()
                    .equals("com.gregtechceu.gtceu.api.item.tool.ToolDefinitionBuilder$1")) return null;
            Class<?> definition = Class.forName(
                    "com.gregtechceu.gtceu.api.item.tool.IGTToolDefinition", false, type.getClassLoader());
            ItemStack broken = (ItemStack) definition.getMethod("getBrokenStack").invoke(capability);
            // The family is the tag-free tool key, plus the broken stack's key when that stack
            // isn't empty.
            return broken.m_41619_()
                    ? new AEKey[]{AEItemKey.of(item)}
                    : new AEKey[]{AEItemKey.of(item), AEItemKey.of(broken)};
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Builds a non-breaking rule and keeps it only if one step from proven equals observedAfter; a
     * null observedAfter gives null.
     */
    static NativeToolRule fromObserved(AEItemKey proven, AEItemKey observedAfter, int step, int maximum) {
        AEItemKey base = base(proven);
        if (base == null || step <= 0 || maximum <= 0) return null;
        NativeToolRule rule = new NativeToolRule(base, step, maximum, false);
        return observedAfter != null && observedAfter.equals(rule.evaluate(proven)) ? rule : null;
    }

    static NativeToolRule fromObservedAtLimit(AEItemKey input, AEItemKey observedAfter, int maximum) {
        AEItemKey base = base(input);
        if (base == null || maximum <= 0) return null;
        // An ore hammer rule starts from the input's own Damage, and a value already at or above
        // maximum is refused.
        int damage = input.getTag().m_128451_("Damage");
        if (damage < 0 || damage >= maximum) return null;
        NativeToolRule rule = new NativeToolRule(base, 1, maximum, true);
        // Objects.equals lets a null observation confirm a use that breaks the hammer: with
        // maximum 10 and Damage 9, evaluate gives null because 9 + 1 reaches the limit.
        return Objects.equals(observedAfter, rule.evaluate(input)) ? rule : null;
    }

    AEItemKey base() {
        return base;
    }

    PatternCompiler.FiniteUse finiteUse(AEItemKey item) {
        // Returns null for another tool, or for a Damage outside the usable range.
        if (!base.equals(base(item))) return null;
        int damage = item.getTag().m_128451_("Damage");
        if (damage < 0 || damage > maximum || breakAtLimit && damage == maximum) return null;
        // Damage only increases by step per use; the last use leaves no tool behind.
        BigInteger uses = BigInteger.valueOf((long) maximum - damage - (breakAtLimit ? 1 : 0))
                .divide(BigInteger.valueOf(step)).add(BigInteger.ONE);
        return new PatternCompiler.FiniteUse() {
            @Override
            public BigInteger uses() {
                return uses;
            }

            @Override
            public AEKey after(BigInteger successful) {
                // Counts outside 1 to uses are refused.
                if (successful.signum() <= 0 || successful.compareTo(uses) > 0) {
                    throw new IllegalArgumentException();
                }
                if (successful.equals(uses)) return null;
                CompoundTag tag = item.copyTag();
                tag.m_128405_("Damage", BigInteger.valueOf(damage)
                        .add(successful.multiply(BigInteger.valueOf(step))).intValueExact());
                return AEItemKey.of(item.getItem(), tag);
            }
        };
    }

    /**
     * Predicts one use by adding step to Damage. It returns null for another tool, a negative
     * Damage, a sum past maximum, a sum equal to maximum on a breaking rule, or a sum past the int
     * range.
     */
    AEItemKey evaluate(AEItemKey item) {
        if (!base.equals(base(item))) return null;
        CompoundTag tag = item.getTag();
        int damage = tag.m_128451_("Damage");
        long next = (long) damage + step;
        if (damage < 0 || next > maximum || breakAtLimit && next == maximum || next > Integer.MAX_VALUE) return null;
        CompoundTag copy = item.copyTag();
        copy.m_128405_("Damage", (int) next);
        return AEItemKey.of(item.getItem(), copy);
    }

    /**
     * Needs a tag holding Damage with the required type that rebuilds the same key; the result is
     * the item keyed with that tag minus Damage, so every wear level of a tool shares one base.
     */
    static AEItemKey base(AEItemKey item) {
        CompoundTag tag = item.getTag();
        if (tag == null || !tag.m_128425_("Damage", 3)
                || !item.equals(AEItemKey.of(item.getItem(), tag))) {
            return null;
        }
        CompoundTag copy = tag.m_6426_();
        copy.m_128473_("Damage");
        return AEItemKey.of(item.getItem(), copy);
    }
}
