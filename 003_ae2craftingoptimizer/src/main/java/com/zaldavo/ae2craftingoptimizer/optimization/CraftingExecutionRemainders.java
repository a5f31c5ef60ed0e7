/*
 * Decides whether items, recipes and crafting grids behave like vanilla for crafting remainders,
 * and computes vanilla remainders. Method names on Item are resolved once at class load, trying
 * the mapped name before the SRG name. Per-item-class results are cached with ClassValue.
 * nativeFrame combines the recipe, container and item checks for one crafting frame.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.stacks.AEItemKey;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.common.extensions.IForgeItem;

/** Checks whether items and recipes use vanilla crafting-remainder behavior. */
public final class CraftingExecutionRemainders {
    private CraftingExecutionRemainders(){}
    /** The SRG name is tried when the mapped name is not found on Item. */
    private static final String NATIVE_REMAINDER_PREDICATE=remainderPredicateName();
    /**
     * Either resolved name is null when neither candidate exists with the expected return type,
     * and nativeItem is then always false.
     */
    private static final String NATIVE_REMAINDER_GETTER=remainderGetterName();
    private static final ClassValue<Boolean>NATIVE_ITEM=new ClassValue<>(){
        // An item class counts as native only if it overrides none of the three Forge hooks. Its
        // no-argument remainder predicate and getter must also both resolve to Item.
        protected Boolean computeValue(Class<?>type){try{if(type.getMethod("hasCraftingRemainingItem",ItemStack.class).getDeclaringClass()!=IForgeItem.class||type.getMethod("getCraftingRemainingItem",ItemStack.class).getDeclaringClass()!=IForgeItem.class||type.getMethod("initCapabilities",ItemStack.class,CompoundTag.class).getDeclaringClass()!=IForgeItem.class)return false;return NATIVE_REMAINDER_PREDICATE!=null&&NATIVE_REMAINDER_GETTER!=null&&type.getMethod(NATIVE_REMAINDER_PREDICATE).getDeclaringClass()==Item.class&&type.getMethod(NATIVE_REMAINDER_GETTER).getDeclaringClass()==Item.class;}catch(NoSuchMethodException absent){return false;}}
    };
    private static String remainderPredicateName(){for(String name:new String[]{"hasCraftingRemainingItem","m_41470_"}){try{if(Item.class.getMethod(name).getReturnType()==boolean.class)return name;}catch(NoSuchMethodException unavailable){}}return null;}
    private static String remainderGetterName(){for(String name:new String[]{"getCraftingRemainingItem","m_41469_"}){try{if(Item.class.getMethod(name).getReturnType()==Item.class)return name;}catch(NoSuchMethodException unavailable){}}return null;}
    public static boolean nativeItem(Item item){return NATIVE_ITEM.get(item.getClass());}
    /**
     * Exact class matches mean subclasses of the shaped or shapeless recipe are rejected.
     */
    public static boolean nativeRecipe(CraftingRecipe recipe){return recipe!=null&&(recipe.getClass()==ShapedRecipe.class||recipe.getClass()==ShapelessRecipe.class);}
    public static boolean nativeFrame(CraftingRecipe recipe,CraftingContainer container,int crafted){
        // The crafted index must be a valid slot of an exact TransientCraftingContainer.
        if(!nativeRecipe(recipe)||container==null||container.getClass()!=TransientCraftingContainer.class||crafted<0||crafted>=container.m_6643_())return false;
        // Every non-empty slot other than the crafted one must hold a native item; empty slots are
        // ignored.
        for(int slot=0;slot<container.m_6643_();slot++)if(slot!=crafted){ItemStack stack=container.m_8020_(slot);if(!stack.m_41619_()&&!nativeItem(stack.m_41720_()))return false;}
        return true;
    }
    public static ItemStack remainder(AEItemKey key){
        // When the item reports no remainder, or its remainder item is null, the result is the
        // empty stack; otherwise it is a fresh stack of one remainder item.
        Item item=key.getItem();if(!item.m_41470_())return ItemStack.f_41583_;Item remainder=item.m_41469_();
        return remainder==null?ItemStack.f_41583_:new ItemStack(remainder);
    }
}
