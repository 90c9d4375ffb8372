/*
 * Checks the remote OCR agent's image search: it paints a colour gradient, crops a region, asks
 * the farm to find that crop in the full image and expects the centre of the region back. An image
 * that is not found must raise NoSuchElementException.
 */
package dev.selviren.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.selviren.remote.ocr.OcrResponse;
import dev.selviren.remote.ocr.RemoteOcrAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.NoSuchElementException;

class OcrTest extends FarmTest {

    /**
     * Encodes an image as PNG bytes, the form findImage takes for both images.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void findsPartOfImage() throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // x*4 covers 0 to 236 in the low byte and y*1536 (6*256) moves y into the next
                // byte, so every pixel has a distinct colour and the crop matches in only one
                // place.
                image.setRGB(x, y, x * 4 + y * 1536);
            }
        }
        byte[] full = png(image);
        RemoteOcrAgent ocr = new RemoteOcrAgent(core.getLogger(), core.getConfig(), new HashMap<>(), farm.url());
        // The crop starts at (20,10) and is 10 by 8, so its centre is 20+10/2=25 and 10+8/2=14.
        OcrResponse.Coordinates center = ocr.findImage(full, png(image.getSubimage(20, 10, 10, 8))).buttonCenter();
        assertEquals(25, center.x());
        assertEquals(14, center.y());
        assertThrows(NoSuchElementException.class,
            () -> ocr.findImage(full, png(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB))));
        ocr.getDriver().quit();
    }
}
