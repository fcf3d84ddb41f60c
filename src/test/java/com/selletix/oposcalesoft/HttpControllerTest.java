/*
 * Exercises the HTTP picture service that opoMainActivity starts on port 8800, using ten scale
 * records. Requests go through AppFixture, and the checks cover the replies, the StateFlag
 * database and the files under DCIM. Each ID's state moves among 0, 1, 2 and 3 through upload,
 * FallBack and initImage. Tests read that state back through queryByIdState, whose answer is taken
 * from the static HttpController.state. Each test runs on a freshly started activity that is
 * destroyed afterwards.
 */
package com.selletix.oposcalesoft;

import static com.selletix.oposcalesoft.AppFixture.DATA;
import static com.selletix.oposcalesoft.AppFixture.DCIM;
import static com.selletix.oposcalesoft.AppFixture.call;
import static com.selletix.oposcalesoft.AppFixture.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.selletix.oposcalesoft.httpUtils.DeleteFileUtils;
import com.selletix.oposcalesoft.httpUtils.HttpController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The HTTP picture service on port 8800, started by opoMainActivity on the scale's data. */
@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest {
    /**
     * The first two bytes are a JPEG start marker; the whole array is compared byte for byte after
     * upload and initImage.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9};
    /**
     * NO_WRAP keeps the text on one line, so it equals the Base column stored for an upload.
     */
    private static final String BASE64 = Base64.encodeToString(PICTURE, Base64.NO_WRAP);
    private ActivityController<opoMainActivity> app;

    @Before
    public void startApp() throws Exception {
        AppFixture.scaleData(10);
        app = AppFixture.start();
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
    }

    private String state(String id) {
        // The query writes its result into HttpController.state, which is read back right after;
        // the two steps must stay in this order.
        app.get().queryByIdState(id);
        return HttpController.state;
    }

    private String upload(String id) throws Exception {
        // The ID is the last comma-separated field, after the data URL's header and base64 body.
        return post("/upload", "data:image/jpeg;base64," + BASE64 + "," + id);
    }

    @Test
    public void startRebuildsStaleStateTableOnlyWhenCountsDiffer() throws Exception {
        // Ten rows, with ID 3 at state 1 because it has a PLU picture, and other IDs such as 4 at
        // 0.
        assertEquals("10", app.get().queryStateCount());
        assertEquals("1", state("3"));
        assertEquals("0", state("4"));
        // With the counts equal, /databaseCount answers its matching message; an unknown path
        // answers "false".
        assertEquals("数量一致", post("/databaseCount", null));
        assertEquals("false", post("/123123", null));

        app.get().editByIdState("4", "2");
        // Restarting after setting ID 4 to 2 keeps that edit, since the row count still matches
        // the records and the table is not rebuilt.
        stopApp();
        app = AppFixture.start();
        assertEquals("2", state("4"));
    }

    @Test
    public void tokenLoginKeepsOnlyTheLatestToken() throws Exception {
        // Each /token returns a new UUID. /isToken accepts only the latest one, and an earlier
        // token gets the displaced message.
        String first = post("/token", null);
        String second = post("/token", null);
        assertTrue(second.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(first, second);
        assertEquals("欢迎登录此系统", post("/isToken", second));
        assertEquals("有人扫描顶掉你了，请重新登录", post("/isToken", first));
    }

    @Test
    public void pluPagesListIdsStatesNamesAndPaths() throws Exception {
        // With eight IDs per page, ten records give two pages.
        assertEquals("[\"2\"]", post("/pageMax", null));
        post("/drop", null);
        // After /drop, listing page 1 leaves eight state rows, one for each listed ID.
        assertEquals("\n1\n2\n3\n4\n5\n6\n7\n8", post("/pageList/ID", "1"));
        assertEquals("8", app.get().queryStateCount());
        assertEquals("\n0\n0\n1\n0\n0\n0\n0\n0", post("/pageList/State", null));
        assertEquals("\nApple\nBanana\nCherry\nDate\nEgg\nFig\nGrape\nHam", post("/pageList/Name", null));
        String path = post("/pageList/Path", null);
        // Each path depends on the ID's state and record; only the first four entries are checked.
        assertTrue(path, path.startsWith("\nnull//PLU/xxx.jpg\n/img/2.png\n状态为1的PLU图库文件//3.jpg\nnull//PLU/xxx.jpg"));
        // /test answers the IDs beyond page 1, here 9 and 10.
        assertEquals("\n9\n10", post("/test", null));
    }

    @Test
    public void searchByNameOrIdPagesTheMatches() throws Exception {
        // The search matches names and IDs: "Ban" finds only Banana (ID 2), while "1" finds IDs 1
        // and 10.
        assertEquals("ID集合已获取完毕", post("/selData", "Ban"));
        assertEquals("1", post("/result/pageMax", null));
        assertEquals("\n2", post("/resultPage/Id", "1"));
        assertEquals("\n0", post("/resultPage/state", null));
        assertEquals("\nBanana", post("/resultPage/name", null));
        assertEquals("null\n/img/2.png", post("/resultPage/path", null));

        post("/selData", "1");
        assertEquals("\n1\n10", post("/resultPage/Id", "1"));
        // Page 2 of two matches is empty.
        assertEquals("null", post("/resultPage", "1"));
        assertEquals("", post("/resultPage/Id", "2"));
    }

    @Test
    public void uploadCachesThePictureAndMovesItsState() throws Exception {
        String token = post("/token", null);
        // From state 0, upload writes Cache/4.jpg and moves ID 4 to 3, storing the base64 and the
        // latest token. From state 1, ID 3 moves to 2.
        assertEquals("上传成功", upload("4"));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(DCIM + "/Cache/4.jpg").toPath()));
        assertEquals("3", state("4"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATA + "/databases/StateFlag.db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT Base, Token FROM Cache WHERE ID = 4", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(BASE64, c.getString(0));
            assertEquals(token, c.getString(1));
        }
        upload("3");
        assertEquals("2", state("3"));

        // An ID with a parent-directory step is rejected, and nothing is written outside the Cache
        // folder.
        assertEquals("返回数据异常", upload("../x"));
        assertFalse(new File(DCIM + "/x.jpg").exists());

        // With the Cache folder gone the upload fails and the state stays 0.
        DeleteFileUtils.deleteAnyone(DCIM + "/Cache");
        assertEquals("上传失败", upload("5"));
        assertEquals("0", state("5"));
    }

    @Test
    public void fallBackUndoesAnUploadByState() throws Exception {
        upload("2");
        // FallBack on an uploaded state-3 ID answers the record's own image path, resets it to 0
        // and drops the cache row and file. A state-2 ID answers its PLU picture path and returns
        // to 1.
        assertEquals("/img/2.png", post("/FallBack", "2"));
        assertEquals("0", state("2"));
        assertEquals("0", app.get().isIdToCache("2"));
        assertFalse(new File(DCIM + "/Cache/2.jpg").exists());

        upload("3");
        assertEquals(DCIM + "/PLU/3.jpg", post("/FallBack", "3"));
        assertEquals("1", state("3"));
        assertFalse(new File(DCIM + "/Cache/3.jpg").exists());

        // A second FallBack answers a message instead: one for state 0 and another for state 1.
        assertEquals("这是原图，无法回溯", post("/FallBack", "2"));
        assertEquals("已撤回到上一个人上传的图片，若要还原原始图库请使用上位机", post("/FallBack", "3"));
    }

    @Test
    public void initImageCommitsCachedPicturesToPlu() throws Exception {
        upload("4");
        // initImage copies each cached picture into PLU, sets its state to 1 and empties the cache
        // list.
        assertEquals("复制完毕", post("/initImage", null));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(DCIM + "/PLU/4.jpg").toPath()));
        assertEquals("1", state("4"));
        assertFalse(new File(DCIM + "/Cache/4.jpg").exists());
        assertEquals("", app.get().queryIdsToCache());
    }

    @Test
    public void dropInitAndIsDatabaseResetTheStateTable() throws Exception {
        post("/drop", null);
        assertEquals("0", app.get().queryStateCount());
        // GET /init rebuilds all ten rows at 0 without looking at pictures. /isDatabase instead
        // sets an ID to 1 only while DCIM/PLU/<id>.jpg exists.
        call("GET", "/init", null);
        assertEquals("10", app.get().queryStateCount());
        assertEquals("0", state("3"));

        post("/drop", null);
        assertEquals("更新完毕", post("/isDatabase", null));
        assertEquals("10", app.get().queryStateCount());
        assertEquals("1", state("3"));
        assertEquals("0", post("/selS", null));

        new File(DCIM + "/PLU/3.jpg").delete();
        post("/drop", null);
        assertEquals("更新完毕", post("/isDatabase", null));
        assertEquals("0", state("3"));
    }

    @Test
    public void zipPacksStateDatabaseAndPictures() throws Exception {
        assertEquals("压缩成功", post("/zip", null));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(DCIM + "/zipCache.zip")) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                names.add(e.getName());
            }
        }
        // Entry order inside the archive is not fixed, so names are sorted before comparing.
        names.sort(null);
        assertEquals(List.of("PLU.zip", "StateFlag.zip"), names);
    }

    @Test
    public void socketSendsTheZipToTheOtherScales() throws Exception {
        // The target scales come from this property, one host per line, and /getNetIp echoes it.
        System.setProperty("opo.netDevice", "offline-scale.invalid\n127.0.0.1");
        try {
            assertEquals("offline-scale.invalid\n127.0.0.1", post("/getNetIp", null));
            post("/zip", null);
            long size = new File(DCIM + "/zipCache.zip").length();
            // A partial failure names each host that failed after the failure line, and the zip is
            // kept. The loopback copy arrives in the data folder's files directory asynchronously,
            // so the loop waits up to 50 × 100 ms for its full length.
            assertEquals("传输失败\noffline-scale.invalid", post("/socket", null));
            File received = new File(DATA + "/files/zipCache.zip");
            for (int i = 0; i < 50 && received.length() != size; i++) {
                Thread.sleep(100);
            }
            assertEquals(size, received.length());
            assertTrue(new File(DCIM + "/zipCache.zip").exists());

            System.setProperty("opo.netDevice", "127.0.0.1");
            // When every host succeeds, the reply is "OKOKOK" and both the zip and its working
            // folder are removed.
            assertEquals("OKOKOK", post("/socket", null));
            assertFalse(new File(DCIM + "/zipCache.zip").exists());
            assertFalse(new File(DCIM + "/zipCache").exists());

            // With the zip gone the send fails, and after a half-second wait the received copy has
            // not changed.
            assertEquals("传输失败\n127.0.0.1", post("/socket", null));
            Thread.sleep(500);
            assertEquals(size, received.length());
        } finally {
            // Clearing the property keeps the host list from leaking into later tests.
            System.clearProperty("opo.netDevice");
        }
    }

    @Test
    public void ipsAndJsonListsAnswer() throws Exception {
        assertTrue(post("/getIps", null).contains("127.0.0.1\n"));
        // /json lists all ten IDs; /json/name lists the name set by the last queryName call.
        assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\"]", post("/json", null));
        app.get().queryName("2");
        assertEquals("[\"Banana\"]", post("/json/name", null));

        // arrayText maps each key to the value at its index. Fewer values than keys throws with
        // the message checked below.
        assertEquals("b", HttpController.arrayText(new String[]{"a"}, new String[]{"b"}).get("a"));
        Exception e = assertThrows(Exception.class, () -> HttpController.arrayText(new String[]{"a"}, new String[0]));
        assertEquals("缓存文件出错，请重启", e.getMessage());
    }

    @Test
    public void filesAreServedByPath() throws Exception {
        // An absolute DCIM path is served as the file itself; PLU/3.jpg holds 1, 2, 3.
        assertArrayEquals(new byte[]{1, 2, 3}, AppFixture.bytes(
                new java.net.URL("http://127.0.0.1:8800" + DCIM + "/PLU/3.jpg").openStream()));
        Files.write(new File(DATA + "/files/index.html").toPath(), "<h1>scale</h1>".getBytes());
        // Relative names are served from the data folder's files directory. A missing file, a
        // parent step, or an absolute path outside DCIM all get the not-found message.
        assertEquals("<h1>scale</h1>", call("GET", "/index.html", null));
        assertEquals("没找到路径下的html文件", call("GET", "/missing.html", null));
        assertEquals("没找到路径下的html文件", call("GET", "/../databases/Default.db", null));
        Files.write(new File(DATA + "/files/outside.jpg").toPath(), new byte[]{4, 5});
        assertEquals("没找到路径下的html文件", call("GET", DATA + "/files/outside.jpg", null));
    }
}
