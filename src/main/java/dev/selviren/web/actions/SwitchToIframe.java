package dev.selviren.web.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action that after proxy call switches context to given iframe.
 * <p>
 * For example to fill the iframe below:
 * <pre>
 *  {@code <div id='cozy-form'>
 *           <iframe id="online-btn-form" name="..." loading="lazy" ...></iframe>
 *  }
 *  </pre>
 * then it you could use following example:
 * <pre>
 *  {@code @SwitchToIframe(value = "online-btn-form", by = Lookup.ID)
 *  MicroservicesBtnPanel fillForm();}
 * </pre>
 * Default timeout is 30s.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SwitchToIframe {

    // Iframe locator, read according to by. With Lookup.ID it is the iframe's id attribute.
    String value();

    Lookup by() default Lookup.DEFAULT;

    // Wait limit for the iframe, matching the documented 30s default.
    int timeout() default 30;

}
