/*
 * Tests video recording against a stub farm. Video is switched on through a system property before
 * the config is loaded. An Android driver that has the platform capability gets a recording whose
 * stopped content names the screen size, and a second stop yields nothing. Drivers without that
 * capability, or not Android at all, are left alone without errors. Each test quits its drivers
 * and stops the farm in finally.
 */
package dev.selviren.reporting;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.config.Config;
import dev.selviren.integrations.RecordVideoClient;
import dev.selviren.stubs.FarmStub;

import io.appium.java_client.android.AndroidDriver;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

class VideoTest {

    @Test
    void recordsTheSessionOfAnAndroidDriver() throws Exception {
        FarmStub farm = FarmStub.start(0);
        MutableCapabilities capabilities = new MutableCapabilities();
        // The platform capability marks this driver as Android, which is what makes it eligible
        // for recording.
        capabilities.setCapability("pn5:mobile:platform", "pn5:mobile:android");
        AndroidDriver driver = new AndroidDriver(new URL(farm.url()), capabilities);
        // Must be set before Config.load so the loaded config has video enabled; it is cleared in
        // finally so other tests do not inherit it.
        System.setProperty("pn5.video.enabled", "true");
        try {
            RecordVideoClient.startRecording(driver, Config.load());
            String video = new String(RecordVideoClient.stopVideo(driver), StandardCharsets.UTF_8);
            // The stub's recording is text decoded as UTF-8, and the text doubles as the failure
            // message.
            assertTrue(video.contains("720x1280"), video);
            // The recording was already stopped, so a second stop returns zero bytes.
            assertEquals(0, RecordVideoClient.stopVideo(driver).length);
        } finally {
            System.clearProperty("pn5.video.enabled");
            driver.quit();
            farm.stop();
        }
    }

    @Test
    void leavesUnsupportedPlatformsAlone() throws Exception {
        FarmStub farm = FarmStub.start(0);
        // No platform capability, so this Android driver is not taken as a supported platform.
        AndroidDriver android = new AndroidDriver(new URL(farm.url()), new MutableCapabilities());
        RemoteWebDriver web = new RemoteWebDriver(new URL(farm.url()), new MutableCapabilities());
        System.setProperty("pn5.video.enabled", "true");
        try {
            assertDoesNotThrow(() -> RecordVideoClient.startRecording(android, Config.load()));
            assertDoesNotThrow(() -> RecordVideoClient.startRecording(web, Config.load()));
            // Nothing was recorded for this driver, so stopping yields an empty array.
            assertEquals(0, RecordVideoClient.stopVideo(android).length);
        } finally {
            System.clearProperty("pn5.video.enabled");
            android.quit();
            web.quit();
            farm.stop();
        }
    }
}
