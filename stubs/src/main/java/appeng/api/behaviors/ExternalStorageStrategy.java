// Stand-in for AE2's appeng.api.behaviors.ExternalStorageStrategy: how to reach a neighbour's storage of one key type.
package appeng.api.behaviors;

import appeng.api.storage.MEStorage;
import org.jetbrains.annotations.Nullable;

public interface ExternalStorageStrategy {
    @Nullable MEStorage createWrapper(boolean extractableOnly, Runnable injectOrExtractCallback);
}
