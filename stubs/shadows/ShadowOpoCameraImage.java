/*
 * Robolectric shadow standing in for libopoimage's setYuvImg and getJpeg (the AI engine's native
 * code, not part of this project): it keeps the last NV21 frame and JPEG-encodes its luma plane
 * as a grey picture. The engine's other native methods keep Robolectric's defaults.
 */
package shadows;

import com.selletix.oposcalesoft.opoCameraImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(opoCameraImage.class)
public class ShadowOpoCameraImage {
    private static byte[] frame;
    private static int frameWidth;
    private static int frameHeight;

    /** Keeps the frame: 1 when one was given, else 0. */
    @Implementation
    protected static int setYuvImg(byte[] buf, int nWidth, int nHeight) {
        if (buf == null || buf.length < nWidth * nHeight) {
            return 0;
        }
        frame = buf;
        frameWidth = nWidth;
        frameHeight = nHeight;
        return 1;
    }

    /** Writes the kept frame as JPEG into jpgMap and answers its length; 0 when there is none. */
    @Implementation
    protected static int getJpeg(byte[] jpgMap) {
        if (frame == null) {
            return 0;
        }
        BufferedImage image = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, frameWidth, frameHeight, frame);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            return 0;
        }
        if (jpeg.size() > jpgMap.length) {
            return 0;
        }
        System.arraycopy(jpeg.toByteArray(), 0, jpgMap, 0, jpeg.size());
        return jpeg.size();
    }
}
