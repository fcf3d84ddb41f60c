/*
 * Drives opoCameraImage, MotionControl and CopyUtils inside a Robolectric run of opoMainActivity,
 * with MotionControl's native calls replaced by the PackerNatives shadow. Each test first prepares
 * the scale data through AppFixture and starts the activity. Afterwards it closes the camera and
 * tears the activity down. The camera tests set the preview sizes the shadow camera offers, reopen
 * it through opoCameraImage, and read back the chosen size and the frame output. The packer test
 * reads what the shadow recorded during upload and command calls.
 */
package com.selletix.oposcalesoft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Build;

import ValneVex.Packager.MotionControl;
import ValneVex.Packager.OnUpLoadProcessListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The camera, the packer library and CopyUtils, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPackerTest.PackerNatives.class)
public class CameraPackerTest {
    /**
     * The application context, used to show that MotionControl.getInstance returns the same
     * instance for a context other than the activity.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<opoMainActivity> app;

    /** The packer's native library: records what MotionControl hands it. */
    @Implements(MotionControl.class)
    public static class PackerNatives {
        /**
         * These fields are static, so their values carry from one test to the next; a test resets
         * what it reads, as commands.clear() and the reply assignments do.
         */
        static String uploadedPath;
        static byte[] uploaded;
        static final List<Integer> commands = new ArrayList<>();
        /**
         * Returned as-is by GetRecvPackager, so it is null until a test sets it.
         */
        static byte[] reply;

        @Implementation
        protected int UpLoadMcu(String file, OnUpLoadProcessListener listener) throws Exception {
            uploadedPath = file;
            // The bytes are read during the call so the test can still compare them after the
            // packer has deleted the file at this path.
            uploaded = Files.readAllBytes(new File(file).toPath());
            // Zero is the success code the packer's upload methods pass back, as the asserts on
            // their return values expect.
            return 0;
        }

        @Implementation
        protected int UpLoadFpga(String file, OnUpLoadProcessListener listener) throws Exception {
            // FPGA uploads share the MCU recording, so uploaded and uploadedPath always hold the
            // latest upload of either kind.
            return UpLoadMcu(file, listener);
        }

        @Implementation
        protected int SendPackager(int command, byte[] param) {
            // Only the command code is recorded; the parameter bytes are ignored.
            commands.add(command);
            return 0;
        }

        @Implementation
        protected byte[] GetRecvPackager() {
            return reply;
        }
    }

    @Before
    public void startApp() throws Exception {
        AppFixture.scaleData(1);
        app = AppFixture.start();
    }

    @After
    public void stopApp() {
        // opoCameraImage keeps its camera in static fields that outlive the activity, so it is
        // released here before the next test opens it again.
        opoCameraImage.CloseCamera();
        app.pause().stop().destroy();
    }

    /**
     * Seeds the offered preview sizes by setting the shadow camera's "preview-size-values",
     * releases that handle, and has opoCameraImage open camera 0 asking for 640x480. It then
     * returns the size actually set on the static mCamera.
     */
    private static Camera.Size open(String offered) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", offered);
        camera.setParameters(parameters);
        camera.release();
        opoCameraImage.CloseCamera();
        assertTrue(opoCameraImage.OpenCamera(640, 480, 0));
        Camera opened = ReflectionHelpers.getStaticField(opoCameraImage.class, "mCamera");
        return opened.getParameters().getPreviewSize();
    }

    @Test
    public void openCameraPicksThePreviewSize() {
        // A zero width or height makes OpenCamera return false.
        assertFalse(opoCameraImage.OpenCamera(0, 480, 0));
        assertFalse(opoCameraImage.OpenCamera(640, 0, 0));

        // With 640x480 requested, an offered 840x480 wins over the exact 640x480 and flags the
        // camera as 800x480. Without it, 640x480 is chosen. With neither, 320x240 is picked rather
        // than 1280x720.
        Camera.Size size = open("320x240,840x480,640x480");
        assertEquals(840, size.width);
        assertTrue(opoCameraImage.is800480Camera());
        size = open("320x240,640x480");
        assertEquals(640, size.width);
        assertFalse(opoCameraImage.is800480Camera());
        size = open("320x240,1280x720");
        assertEquals(320, size.width);
        assertEquals(240, size.height);

        int sdk = Build.VERSION.SDK_INT;
        // The texture is cleared and SDK_INT is forced to O so the next assert shows OpenCamera
        // creating a new SurfaceTexture on that path. The finally block restores the real level
        // for later code.
        ReflectionHelpers.setStaticField(opoCameraImage.class, "mSurfaceTexture", null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            open("640x480");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(ReflectionHelpers.getStaticField(opoCameraImage.class, "mSurfaceTexture"));
    }

    @Test
    public void previewFramesBecomeJpegAndAiCodes() {
        open("640x480");
        Camera camera = ReflectionHelpers.getStaticField(opoCameraImage.class, "mCamera");
        assertNull(opoCameraImage.getAIFeatureLFCode());
        // One NV21 frame at 640x480 is 640*480*3/2 = 460800 bytes; all zeros is enough to be
        // encoded.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // The frame comes back as a JPEG that starts with FF D8 and ends with D9. A second call
        // returns null because that frame has already been taken.
        byte[] jpeg = opoCameraImage.getJpgArray(true);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
        assertNull(opoCameraImage.getJpgArray(true));

        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Before any frame the AI code is null; after the second frame it is the single value 0.
        assertArrayEquals(new int[]{0}, opoCameraImage.getAIFeatureLFCode());

        opoCameraImage.CloseCamera();
        // CloseCamera releases the camera it opened.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void packerUploadsThroughATemporaryFileAndReadsSensors() {
        MotionControl packer = MotionControl.getInstance(app.get());
        // MotionControl is a single shared instance, whatever context is passed.
        assertSame(packer, MotionControl.getInstance(context));

        // The payload is handed to the native side through a file that no longer exists once the
        // call returns.
        assertEquals(0, packer.UpLoadMcuProgramme(new byte[]{1, 2, 3}, null));
        assertArrayEquals(new byte[]{1, 2, 3}, PackerNatives.uploaded);
        assertFalse(new File(PackerNatives.uploadedPath).exists());
        assertEquals(0, packer.UpLoadFpgaProgramme(new byte[]{4, 5}, null));
        assertArrayEquals(new byte[]{4, 5}, PackerNatives.uploaded);
        assertFalse(new File(PackerNatives.uploadedPath).exists());

        List<int[]> seen = new ArrayList<>();
        packer.setOnSensorStatusChangedListener((sensor, status) -> seen.add(new int[]{sensor, status}));
        PackerNatives.commands.clear();
        // With the two-byte reply and then the three-byte one, command 0x27 is sent twice. The
        // listener fires once in total, with sensor 3 and status 1.
        PackerNatives.reply = new byte[]{3, 1};
        assertEquals(0, packer.GetSensorStatus(3));
        PackerNatives.reply = new byte[]{3, 1, 0};
        packer.GetSensorStatus(3);
        assertEquals(List.of(0x27, 0x27), PackerNatives.commands);
        assertEquals(1, seen.size());
        assertArrayEquals(new int[]{3, 1}, seen.get(0));
    }

    @Test
    public void copyUtilsCopiesTheAssetTree() throws Exception {
        File dir = Files.createTempDirectory("assets").toFile();
        // Copies the "internal" asset folder into a fresh temp directory; Default.db must land at
        // its top level.
        CopyUtils.copyFolderFromAssets(context, "internal", dir.getPath());
        assertTrue(new File(dir, "Default.db").isFile());
    }
}
