// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

/** A config layout that checks, corrects and takes loaded config data. */
public interface IConfigSpec<T extends IConfigSpec<T>> extends UnmodifiableConfig {
    @SuppressWarnings("unchecked")
    default T self() { return (T) this; }
    void acceptConfig(CommentedConfig data);
    boolean isCorrecting();
    boolean isCorrect(CommentedConfig data);
    int correct(CommentedConfig data);
    void afterReload();
}
