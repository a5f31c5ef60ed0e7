/*
 * Cached reflective checks for whether a provider class or pattern class still uses AE2's own push
 * methods. Results are memoised per class through ClassValue.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.patternprovider.PatternProviderLogic;

/** Cached checks for whether providers and patterns keep AE2's native push behavior. */
public final class CountedNativeContracts {
    private CountedNativeContracts(){}
    /**
     * The check is true only when public pushPattern resolves to PatternProviderLogic itself, so
     * any override yields false. A missing method also yields false.
     */
    private static final ClassValue<Boolean>PROVIDER=new ClassValue<>(){protected Boolean computeValue(Class<?>type){try{return type.getMethod("pushPattern",IPatternDetails.class,KeyCounter[].class).getDeclaringClass()==PatternProviderLogic.class;}catch(NoSuchMethodException absent){return false;}}};
    /**
     * The check is true only when pushInputsToExternalInventory is the IPatternDetails default and
     * not overridden.
     */
    private static final ClassValue<Boolean>INPUT_PUSH=new ClassValue<>(){protected Boolean computeValue(Class<?>type){try{return type.getMethod("pushInputsToExternalInventory",KeyCounter[].class,IPatternDetails.PatternInputSink.class).getDeclaringClass()==IPatternDetails.class;}catch(NoSuchMethodException absent){return false;}}};
    public static boolean nativeProvider(Object provider){return PROVIDER.get(provider.getClass());}
    /**
     * The cheap supports flag is tested before the cached reflection.
     */
    public static boolean defaultExternalPush(IPatternDetails pattern){return pattern.supportsPushInputsToExternalInventory()&&INPUT_PUSH.get(pattern.getClass());}
}
