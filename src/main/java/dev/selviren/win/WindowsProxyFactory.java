/*
 * Carries out window-object annotations against a WindowsAgent. For a proxied call, each do method
 * reads its annotations from the Method, gets the final selector from processSelector with the
 * call's arguments, and issues the matching agent action. WindowsProxyInvocationHandler, built by
 * getInvocationHandler with this factory and the same agent, calls these methods in a fixed order.
 * Image clicks also need an OCR agent, which only the three-argument constructor supplies.
 * Clipboard storage writes into the core's global or local store.
 */
package dev.selviren.win;

import dev.selviren.actions.Click;
import dev.selviren.actions.ClickImage;
import dev.selviren.actions.DoubleClick;
import dev.selviren.actions.MaximizeWindow;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ProxyFactory;
import dev.selviren.core.webdriver.PumpoProxy;
import dev.selviren.remote.ocr.OcrAgent;
import dev.selviren.remote.ocr.OcrResponse;
import dev.selviren.win.actions.ClickAt;
import dev.selviren.win.actions.StoreClipboardContent;
import dev.selviren.win.coordinates.Coordinates;

import java.lang.reflect.Method;
import java.util.Arrays;

public class WindowsProxyFactory extends ProxyFactory {

    private final WindowsAgent agent;
    /**
     * Remains null with the two-argument constructor; doClickByImageLocation checks it before any
     * image click.
     */
    private OcrAgent ocrAgent;

    public WindowsProxyFactory(WindowsAgent agent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
    }

    public WindowsProxyFactory(WindowsAgent agent, OcrAgent ocrAgent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
        this.ocrAgent = ocrAgent;
    }

    @Override
    protected PumpoProxy getInvocationHandler() {
        return new WindowsProxyInvocationHandler(this, core, agent);
    }

    /**
     * {@link Click}
     */
    void doClick(Method method, Object[] mutableArgs) {
        // One agent click runs per annotation returned, in array order; a method without Click
        // gives an empty array and no action.
        Click[] click = method.getAnnotationsByType(Click.class);
        Arrays.stream(click).forEach(c -> {
            String finalSelector = processSelector(c.value(), mutableArgs, 0, c);
            LOG.debug("{} > @Click for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method), finalSelector, c.by(), c.timeout());
            // Timeout, coordinate flag and delay come from the annotation and go to the abstract
            // five-argument click that the agent implements.
            agent.click(finalSelector, c.by(), c.timeout(), c.tryCoordinates(), c.actionDelay());
        });
    }

    /**
     * {@link DoubleClick}
     */
    void doDoubleClick(Method method, Object[] mutableArgs) {
        DoubleClick[] doubleClick = method.getAnnotationsByType(DoubleClick.class);
        Arrays.stream(doubleClick).forEach(dc -> {
            String finalSelector = processSelector(dc.value(), mutableArgs, 0, dc);
            LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method), finalSelector, dc.by(), dc.timeout());
            agent.doubleClick(finalSelector, dc.by(), dc.timeout(), dc.tryCoordinates(), dc.actionDelay());
        });
    }

    /**
     * The handler runs this first, so a method marked MaximizeWindow fails with
     * UnsupportedOperationException before any click from the same call.
     */
    void failDoingMaximizeWindow(Method method, Object[] mutableArgs) {
        MaximizeWindow maximizeWindow = method.getAnnotation(MaximizeWindow.class);
        if (maximizeWindow != null) {
            throw new UnsupportedOperationException("@MaximizeWindow is not ready yet on windows");
        }
    }

    void doClickByImageLocation(Method method, Object[] mutableArgs) {
        ClickImage[] clicks = method.getAnnotationsByType(ClickImage.class);
        // Checked once before the loop, so a method carrying ClickImage without an OCR agent fails
        // before any screenshot is taken or click is made.
        if (clicks.length != 0 && ocrAgent == null) throw new IllegalStateException("You cannot use this annotation without configuring OcrDriver");

        Arrays.stream(clicks).forEach(ci -> {
            String finalSelector = processSelector(ci.selector(), mutableArgs, 0, ci);

            // The element's screenshot and the bytes from readImage go to the OCR agent, and the
            // response's buttonCenter gives the point to click.
            byte[] elementScreenshot = agent.takeScreenshot(finalSelector, ci.by());
            OcrResponse ocrResponse = ocrAgent.findImage(elementScreenshot, readImage());
            OcrResponse.Coordinates coordinates = ocrResponse.buttonCenter();

            LOG.debug("{} > @ClickImage for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method), finalSelector, ci.by(), ci.timeout());
            // The point is cast to int and passed to the five-argument clickAt, which supplies
            // Corner.TOPLEFT, the same timeout and the annotation's delay.
            agent.clickAt(finalSelector, ci.by(), Coordinates.of((int) coordinates.x(), (int) coordinates.y()), ci.timeout(), ci.actionDelay());
        });
    }

    private byte[] readImage() {
        return new byte[0];
    }

    /**
     * {@link ClickAt}
     */
    void doClickAt(Method method, Object[] mutableArgs) {
        ClickAt[] clickAt = method.getAnnotationsByType(ClickAt.class);
        Arrays.stream(clickAt).forEach(cAt -> {
            String finalSelector = processSelector(cAt.value(), mutableArgs, 0, cAt);
            ClickAt.Corner corner = cAt.relativeTo();
            LOG.debug("{} > @ClickAt for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method), finalSelector, cAt.by(), cAt.timeout());
            // Here the annotation chooses the corner: dx 10 and dy 5 become Coordinates.of(10, 5),
            // passed with relativeTo(), the timeout and the delay.
            agent.clickAt(finalSelector, cAt.by(), Coordinates.of(cAt.dx(), cAt.dy()), corner, cAt.timeout(), cAt.actionDelay());
        });

    }

    @Override
    protected void doSendKeys(Method method, Object[] mutableArgs) {
        super.doSendKeys(method, mutableArgs);
    }

    /**
     * {@link StoreClipboardContent}
     */
    protected void doStoreClipboardContent(Method method, Object[] mutableArgs) {
        StoreClipboardContent clipboard = method.getAnnotation(StoreClipboardContent.class);
        if (clipboard != null) {
            // The key is the last argument turned to text by String.valueOf. For store("a",
            // "total") the clipboard text is stored under total, and a null argument gives the key
            // "null".
            if (mutableArgs == null)
                throw new IllegalArgumentException("@StoreClipboardContent requires at least one parameter");

            String key = String.valueOf(mutableArgs[mutableArgs.length - 1]);
            LOG.debug("{} > @StoreClipboardContent to be stored at key {}", getAnnotatedElementShortName(method), key);
            // Clipboard text is read after the key is fixed; globalStore selects the core's global
            // store, otherwise the local store receives it.
            String text = agent.getClipboard();
            if (clipboard.globalStore()) {
                core.getGlobalStore().store(key, text);
            } else {
                core.getLocalStore().store(key, text);
            }
        }
    }

    /**
     * Close the driver
     */
    void close() {
        // Quits the agent's WindowsDriver, ending the remote session, while the factory keeps its
        // agent reference.
        agent.getDriver().quit();
    }

}
