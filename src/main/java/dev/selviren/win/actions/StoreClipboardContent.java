package dev.selviren.win.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores content of OS's clipboard.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface StoreClipboardContent {

    /**
     * @return true if the clipboard content should be stored globally, false otherwise
     */
    boolean globalStore() default false;
}
