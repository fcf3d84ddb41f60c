/*
 * Starts a FileServer on a background thread and sends it two connections, each a name line
 * followed by content. A name with a parent-directory step must write nothing, and the server must
 * then still store the next file under the data folder's files directory.
 */
package com.selletix.oposcalesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selletix.oposcalesoft.httpUtils.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The file server's refusal of outside names. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void fileServerRefusesNamesOutsideItsFolderAndGoesOn() throws Exception {
        // run blocks, so it gets its own thread.
        new Thread(() -> new FileServer().run()).start();
        File outside = new File(AppFixture.DATA, "evil.txt");
        File inside = new File(AppFixture.DATA, "files/good.txt");
        outside.delete();
        inside.delete();
        AppFixture.send(FileServer.PORT, "../evil.txt\n");
        AppFixture.send(FileServer.PORT, "bad");
        AppFixture.send(FileServer.PORT, "good.txt\n");
        AppFixture.send(FileServer.PORT, "fine");
        // Writing is asynchronous, so the loop waits up to five seconds for the four bytes of
        // "fine".
        for (int i = 0; i < 50 && inside.length() != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals("fine", Files.readString(inside.toPath()));
        assertFalse(outside.exists());
    }
}
