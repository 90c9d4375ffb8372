/*
 * Starts and stops Appium screen recording for a WebDriver session. startRecording reads the
 * platform capability and the video settings from the config, then starts an Android or iOS
 * recording. stopVideo later stops it and returns the decoded bytes, which the Allure annotation
 * attaches as an mp4. Failures in either step are logged as warnings and never thrown, so a test
 * keeps running without video.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;
import dev.selviren.core.LogLevel;
import dev.selviren.core.PumpoEvents;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidStartScreenRecordingOptions;
import io.appium.java_client.ios.IOSStartScreenRecordingOptions;
import io.appium.java_client.screenrecording.BaseStartScreenRecordingOptions;
import io.appium.java_client.screenrecording.CanRecordScreen;
import io.qameta.allure.Attachment;

import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.WebDriver;

public class RecordVideoClient {

    private static PumpoEvents logger = new PumpoEvents();

    @Attachment(value = "Video", type = "video/mp4", fileExtension = ".mp4")
    public static byte[] stopVideo(WebDriver driver) {
        try {
            String video = ((CanRecordScreen) driver).stopRecordingScreen();
            // The MIME decoder accepts line breaks in the base64 text returned by the driver.
            byte[] decodeVideo = Base64.getMimeDecoder().decode(video);
            logger.log(LogLevel.INFO, "Video recording stopped and saved to allure report...");
            return decodeVideo;
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Saving video failed (may recording not started) cause {}", e);
            // Returns an empty array instead of throwing, for example when the driver cannot
            // record or no recording was started.
            return new byte[0];
        }
    }

    /**
     * The time limit is parsed as whole minutes, so "3" gives three minutes. A non-numeric value
     * throws NumberFormatException, which is caught and logged, and no recording starts. The bit
     * rate is fixed at 500000.
     */
    private static void startAndroidRecording(WebDriver driver, String timeLimit, String resolution) {
        try {
            BaseStartScreenRecordingOptions<AndroidStartScreenRecordingOptions> startOptions = new AndroidStartScreenRecordingOptions()
                    .withVideoSize(resolution)
                    .withBitRate(500000)
                    .withTimeLimit(Duration.ofMinutes(Integer.parseInt(timeLimit)));
            ((CanRecordScreen) driver).startRecordingScreen(startOptions);
            logger.log(LogLevel.INFO, "Video recording started for android...");
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Video recording failed cause {}", e);
        }
    }

    /**
     * Passes the resolution string as the video scale, with low quality and the libx264 codec. The
     * time limit is parsed as in the Android variant.
     */
    private static void startIosRecording(WebDriver driver, String timeLimit, String resolution) {
        try {
            BaseStartScreenRecordingOptions<IOSStartScreenRecordingOptions> startOptions =
                    new IOSStartScreenRecordingOptions()
                            .withVideoQuality(IOSStartScreenRecordingOptions.VideoQuality.LOW)
                            .withVideoScale(resolution)
                            .withVideoType("libx264")
                            .withTimeLimit(Duration.ofMinutes(Integer.parseInt(timeLimit)));
            ((CanRecordScreen) driver).startRecordingScreen(startOptions);
            logger.log(LogLevel.INFO, "Video recording started for ios...");
        } catch (Exception e) {
            logger.log(LogLevel.WARN, "Video recording failed cause {}", e);
        }
    }

    /**
     * Does nothing when driver is null or pn5.video.enabled is false. When their keys are absent,
     * the time limit defaults to 3 minutes and the resolution to 720x1280.
     */
    public static void startRecording(WebDriver driver, Config config) {
        if (driver != null && config.getBoolean("pn5.video.enabled")) {
            if ("pn5:mobile:android".equals(Objects.requireNonNull(getCapabilities(driver))
                    .getCapability("pn5:mobile:platform"))) {
                startAndroidRecording(driver, config.getOrDefault("pn5.video.time.limit", "3"), config.getOrDefault("pn5.video.resolution", "720x1280"));
            } else if ("pn5:mobile:ios".equals(Objects.requireNonNull(getCapabilities(driver))
                    .getCapability("pn5:mobile:platform"))) {
                startIosRecording(driver, config.getOrDefault("pn5.video.time.limit", "3"), config.getOrDefault("pn5.video.resolution", "720x1280"));
            } else {
                logger.log(LogLevel.INFO, "Starting record for this platform is not supported (Only supported platform are" +
                        " IOS and ANDROID).");
            }
        }
    }

    /**
     * Non-Appium drivers get empty capabilities, so the platform lookup returns null and
     * startRecording logs that the platform is unsupported.
     */
    private static Capabilities getCapabilities(WebDriver driver) {
        if (driver instanceof AppiumDriver) {
            return ((AppiumDriver) driver).getCapabilities();
        }
        return new ImmutableCapabilities();
    }
}
