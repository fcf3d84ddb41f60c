package com.selletix.oposcalesoft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selletix.oposcalesoft.httpUtils.FileServer;
import com.selletix.oposcalesoft.httpUtils.ResponseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The rules the HTTP jobs rest on: paging, list text, and the file server's refusal of outside names. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void pagesAndListsFollowTheirRules() throws Exception {
        String[] ids = ResponseService.splitString("\n1\n\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        assertEquals(10, ids.length);
        assertArrayEquals(new String[]{"9", "10"}, ResponseService.PageHelper(ids, 2, 8));
        assertEquals(0, ResponseService.PageHelper(ids, 3, 8).length);
        assertEquals("null", ResponseService.splitHost(""));
        assertEquals("192.168.1.7", ResponseService.splitHost("\n192.168.1.7 scale2\n"));
        assertFalse(ResponseService.isNumber("1a"));

        File folder = Files.createTempDirectory("plu").toFile();
        assertEquals("null", ResponseService.search(folder.getPath()));
        new File(folder, "5.jpg").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        assertEquals("\n5", ResponseService.search(folder.getPath()));
    }

    @Test
    public void fileServerRefusesNamesOutsideItsFolderAndGoesOn() throws Exception {
        new Thread(() -> new FileServer().run()).start();
        File outside = new File(AppFixture.DATA, "evil.txt");
        File inside = new File(AppFixture.DATA, "files/good.txt");
        outside.delete();
        inside.delete();
        AppFixture.send(FileServer.PORT, "../evil.txt\n");
        AppFixture.send(FileServer.PORT, "bad");
        AppFixture.send(FileServer.PORT, "good.txt\n");
        AppFixture.send(FileServer.PORT, "fine");
        for (int i = 0; i < 50 && inside.length() != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals("fine", Files.readString(inside.toPath()));
        assertFalse(outside.exists());
    }
}
