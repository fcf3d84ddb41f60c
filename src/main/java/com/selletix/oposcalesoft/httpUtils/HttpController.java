/*
 * Runs an embedded NanoHTTPD server that lets a client page through PLU records eight at a time,
 * search them, upload replacement JPEG images, roll those uploads back, and zip and push the image
 * library to other devices. serve matches the request URI (usually with POST) to one branch, and
 * each branch either calls the activity held in mainActivity or reads and writes files under the
 * DCIM folder. Results pass between requests through static strings: /selData fills Fuzzy_id for
 * /resultPage/Id, which fills Fuzzy_page_id for the state, name and path calls, and /pageList/ID
 * does the same for pagingId, so clients must call them in that order. Each id's image state, "0"
 * to "3", is read back through the static state and ImagePathDb fields, and setMainActivity must
 * run before any branch that uses the activity.
 */
package com.selletix.oposcalesoft.httpUtils;

import android.util.Log;

import com.selletix.oposcalesoft.opoFmxjar;
import com.selletix.oposcalesoft.opoMainActivity;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every URI not matched by a branch in serve falls through to a static file lookup under path_new.
 */
public class HttpController extends NanoHTTPD {

    private final String TAG_Exception = "Error:::";
    private final String TAG_FilePath = "filePath:::";
    private static final String TAG_files = "files:::";
    /**
     * Root for the final static file fallback; URIs are appended to it, and the result must stay
     * inside it.
     */
    private String path_new = "/data/data/com.selletix.oposcalesoft_ai/files";
    /**
     * Root of the image library; PLU holds the committed images, Cache holds uploads not yet
     * copied, and the zip files are built here.
     */
    private final String path = "/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM";
    private final String downLoadPath = path+"/PLU/";
    /**
     * Newline-separated device list from the last /getNetIp or /socket call.
     */
    private static String hosts = "";
    public static String db_id = "";
    public static String db_name = "";
    public static String db_id_All = "";
    public static String db_name_All = "";
    public static String ImageId = "";
    private static String resultPage = "";
    /**
     * Newline-prefixed states for the current pageList page, written by /pageList/State and read
     * index by index by /pageList/Path.
     */
    private static String pagingState = "";
    /**
     * Newline-separated ids of the current pageList page, written by /pageList/ID and read by the
     * Name, State and Path calls.
     */
    private static String pagingId = "";
    /**
     * Ids of the current search-result page; /resultPage/Id replaces it, and /resultPage/state,
     * /name and /path read it.
     */
    private static String Fuzzy_page_id = "";
    /**
     * Every id matched by the last /selData search; /result/pageMax and /resultPage/Id slice it.
     */
    private static String Fuzzy_id = "";
    private static String Fuzzy_page_state = "";
    /**
     * Only the most recently issued token is kept, so a new /token call makes /isToken reject the
     * token held by any earlier client.
     */
    private static String token = "";
    public final String TAG;
    /**
     * Filled by mainActivity.queryByIdState; each branch reads it right after that call, so it
     * holds the state of the last id queried.
     */
    public static String state = "";
    /**
     * Filled by mainActivity.queryPathById and read right after it as the stored image path.
     */
    public static String ImagePathDb;
    public opoMainActivity mainActivity;  //此处为API接口对象   慎重使用

    public HttpController(int port) {
        super(port);
        TAG="hehehe:::";
    }

    /**
     * synchronized makes one request at a time run on this instance, so the static page strings
     * are not rewritten by another request halfway through a branch.
     */
    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        String pathUri = path_new + uri;
        // For JPEG requests the URI itself is taken as a full filesystem path, and it must sit
        // under the DCIM folder, not under path_new.
        if(ResponseService.isPathJPG(uri)){
            if(!isInsideFolder(new File(path), new File(uri))){
                return newFixedLengthResponse("没找到路径下的html文件");
            }
            return FileStream(uri);
        }
        if ("/token".equals(uri) && method.equals(Method.POST)) {
            // Each call replaces the single shared token with a fresh random UUID and returns it
            // as plain text.
            token = UUID.randomUUID().toString();
            return newFixedLengthResponse(token);
        }
        if ("/databaseCount".equals(uri) && method.equals(Method.POST)){
            // The answer comes straight from Common.threadFlag: true gives the "count differs"
            // message, false the "count matches" one.
            if(Common.threadFlag){
                return newFixedLengthResponse("数量不一致");
            }else{
                return newFixedLengthResponse("数量一致");
            }
        }
        if("/123123".equals(uri)){
            return newFixedLengthResponse(Common.threadFlag+"");
        }
        if ("/isToken".equals(uri) && method.equals(Method.POST)) {
            String s1 = getRequestBody(session); // 获取 body信息
            if (s1 == null) {
                Log.d(TAG_files, "error: " + s1);
                return newFixedLengthResponse("返回数据异常");
            }
            // The POST body must equal the latest issued token exactly.
            if (token.equals(s1)) {
                return newFixedLengthResponse("欢迎登录此系统");
            } else {
                return newFixedLengthResponse("有人扫描顶掉你了，请重新登录");
            }
        }
        //获取PLU.db字段
        if ("/json".equals(uri) && method.equals(Method.POST)) {
            return newFixedLengthResponse(ResponseService.stringJson(db_id));
        }
        //获取PLU列表的最大页数
        if("/pageMax".equals(uri) && method.equals(Method.POST)){
            // Page count is the ceiling of count/8; for example 17 records give 17%8=1, so 17/8+1
            // = 3 pages, while 16 give exactly 2 and 0 give 0. The text from queryPLUCount must
            // parse as an integer.
            Integer pointCount = 1;
            String countText = mainActivity.queryPLUCount();
            Integer count = Integer.parseInt(countText);
            if(count%8 == 0){
                pointCount = count/8;
            }else {
                pointCount = count/8 + 1;
            }
            return newFixedLengthResponse(ResponseService.stringJson(pointCount.toString()));
        }
        //获取/result/path/[page]的最大页数
        if("/result/pageMax".equals(uri) && method.equals(Method.POST)){
            // Uses the ids kept by the last /selData search with the same ceiling of n/8 as
            // /pageMax; for example 9 ids give 2 pages.
            String[] arr = ResponseService.splitString(Fuzzy_id);
            Integer pointCount = 1;
            Integer count = arr.length;
            if(count%8 == 0){
                pointCount = count/8;
            }else {
                pointCount = count/8 + 1;
            }
            return newFixedLengthResponse(pointCount.toString());
        }
        //页面回溯
        if ("/FallBack".equals(uri) && method.equals(Method.POST)){
            // The body is the PLU id to roll back. Each state is stepped back one level: 3 returns
            // to 0 and gives back the stored original path, 2 returns to 1 and gives back the PLU
            // library path, and 0 and 1 only return messages.
            String s2 = getRequestBody(session);
            if (s2 == null) {
                Log.d(TAG_files, "error: " + s2);
                return newFixedLengthResponse("返回数据异常");
            }
            mainActivity.queryByIdState(s2);
            // A state other than "0" to "3" leaves this branch without a response and falls
            // through to the later checks.
            if (state.equals("0")) {
                //相当于本来当前图库没有图片
                return newFixedLengthResponse("这是原图，无法回溯");
            }else if(state.equals("3")){
                //删除上传的图片，恢复原图路径
                mainActivity.delCacheById(s2);
                // The existence check uses the body as sent, but the deletes use Integer.parseInt
                // of it, so a body like "007" maps to 7.jpg; a body that is not a number throws
                // here.
                File file = new File(downLoadPath + s2 + ".jpg");
                if(file.exists()){
                    ResponseService.delPluFile(downLoadPath + Integer.parseInt(s2) + ".jpg");
                }
                File file1 = new File(path+"/Cache/" + Integer.parseInt(s2) + ".jpg");
                if(file1.exists()){
                    ResponseService.delPluFile(path+"/Cache/" + Integer.parseInt(s2) + ".jpg");
                }
                // queryPathById sets ImagePathDb, which is returned once the state has been reset
                // to 0.
                mainActivity.queryPathById(s2);
                mainActivity.editByIdState(s2,"0");
                return newFixedLengthResponse(ImagePathDb);
            }
            else if(state.equals("2")){
                //从缓存目录中删除上一次上传的图片
                mainActivity.editByIdState(s2,"1");
                mainActivity.delCacheById(s2);
                File file1 = new File(path+"/Cache/" + Integer.parseInt(s2) + ".jpg");
                if(file1.exists()){
                    ResponseService.delPluFile(path+"/Cache/" + Integer.parseInt(s2) + ".jpg");
                }
                return newFixedLengthResponse(path +  "/PLU/" + Integer.parseInt(s2)+ ".jpg");
            }else if(state.equals("1")){
                return newFixedLengthResponse("已撤回到上一个人上传的图片，若要还原原始图库请使用上位机");
            }
        }
        //上传图片
        if ("/upload".equals(uri) && method.equals(Method.POST)) {
            // Creates the PLU folder and calls insNotPointImage on it for each upload, before the
            // body is read.
            File file = new File(path+"/PLU");
            ResponseService.makeFolder(file);
            ResponseService.insNotPointImage(path+"/PLU/xxx.jpg");
            String ids = "";
            this.ImageId = "";
            String s2 = getRequestBody(session);  //获取图片base64以及ID信息
            if(s2 == null){
                return newFixedLengthResponse("返回数据异常");
            }
            // The body is comma separated: part 1 is the base64 image and part 2 is the id, so
            // "x,QUJD,12" writes Cache/12.jpg.
            ids = s2.split(",")[2];
            File cacheFile = new File(path+"/Cache/" + ids + ".jpg");
            // An id such as "../x" resolves outside Cache and is refused before anything is
            // written.
            if(!isInsideFolder(new File(path+"/Cache"), cacheFile)){
                return newFixedLengthResponse("返回数据异常");
            }
            this.ImageId = this.ImageId+"\n"+ids;
            try {
                // Writes the image file first, then stores the same base64 in the cache table
                // along with the current token, adding a row when isIdToCache returns "0" and
                // updating it otherwise.
                ResponseService.writeBase64(s2.split(",")[1], cacheFile);
                String flag = mainActivity.isIdToCache(ids);
                if ("0".equals(flag)) {   //判断ID是否存在 Cache/StateFlag.db
                    mainActivity.insToCache(ids, s2.split(",")[1],token);
                }else {
                    mainActivity.editCacheById(ids, s2.split(",")[1], token);
                }
                // Marks the id as holding a pending upload: state 0 (original) becomes 3 and 1
                // (committed upload) becomes 2; states 2 and 3 stay as they are on another upload.
                mainActivity.queryByIdState(ids);
                if("0".equals(this.state)){
                    mainActivity.editByIdState(ids,"3");
                }
                if("1".equals(this.state)){
                    mainActivity.editByIdState(ids,"2");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse("上传失败");
            }
            return newFixedLengthResponse("上传成功");
        }
        //复制图片至PLU图库
        if("/initImage".equals(uri) && method.equals(Method.POST)){
            // Commits pending uploads: each cached id's base64 is written into PLU, its state is
            // set to 1 and its cache image is deleted, then the whole cache table is cleared.
            String ids = mainActivity.queryIdsToCache();
            String  line = ResponseService.splitHost(ids);
            // Goes ahead only when splitHost of the cached id list is not the string "null";
            // otherwise the branch gives no response and falls through.
            if(!"null".equals(line)){
                String[] arr = ResponseService.splitString(ids);
                for (int i = 0; i < arr.length; i++) {
                    try {
                        ResponseService.writeBase64(mainActivity.queryBaseByIdToCache(arr[i]),new File(path+"/PLU/"+arr[i]+".jpg"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure returns at once, so ids later in the list keep their
                        // cache entries and delCacheAll does not run.
                        return newFixedLengthResponse("复制失败");
                    }
                    mainActivity.editByIdState(ResponseService.splitHost(arr[i]),"1");
                    DeleteFileUtils.deleteAnyone(path+"/Cache/"+ResponseService.splitHost(arr[i])+".jpg");
                    Log.d(TAG,"serve: 这里");
                }
                mainActivity.delCacheAll();
                this.ImageId = "";
                return newFixedLengthResponse("复制完毕");
            }
        }
        //测试顺序
        if("/test".equals(uri)){
                // Passes "8" as the argument; /pageList/ID passes (page-1)*8, so this is the same
                // query it makes for page 2.
                String ids = mainActivity.pagingQueryIdFromPlu("8");
                Log.d(TAG,"serve: "+ids);
            return newFixedLengthResponse(ids);
        }

        if("/json/name".equals(uri)){
            return newFixedLengthResponse(ResponseService.stringJson(db_name));
        }
        //模糊查询获取PLU编号
        if ("/selData".equals(uri) && method.equals(Method.POST)) {
            String s2 = getRequestBody(session);
            if (s2 == null) {
                return newFixedLengthResponse("Request出错，没有Body信息");
            }
            try{
                Fuzzy_id = "";
                // A numeric body searches by id and any other body searches by name; Fuzzy_id is
                // cleared first so a failed search leaves no old result.
                if(ResponseService.isNumber(s2)){
                    Fuzzy_id = mainActivity.FuzzyQueryById(s2);
                }
                else {
                    Fuzzy_id = mainActivity.FuzzyQueryByName(s2);
                }
                return newFixedLengthResponse("ID集合已获取完毕");
            }catch (Exception e){
                e.printStackTrace();
                return newFixedLengthResponse("返回数据异常");
            }
        }
        /**
         * 传入的页码将匹配resultPage进行返回结果
         */
        if("/resultPage".equals(uri) && method.equals(Method.POST)){
            String s3 = getRequestBody(session);
            if (s3 == null) {
                Log.d(TAG_files, "error: " + s3);
                return newFixedLengthResponse("返回数据异常");
            }
            // Slices resultPage with 16 as the page size and joins the slice after a leading
            // "null", each entry prefixed with a newline.
            String[] arr = ResponseService.splitString(resultPage);
            String s1 = "null";
            arr = ResponseService.PageHelper(arr, Integer.parseInt(s3),16);
            for(int i = 0 ; i < arr.length ; i++){
                s1 = s1+"\n"+arr[i];
            }
            return newFixedLengthResponse(s1);
        }
        //按页获取模糊查询的ID
        if("/resultPage/Id".equals(uri) && method.equals(Method.POST)){
            String s = getRequestBody(session);
            if (s == null) {
                Log.d(TAG_files, "error: " + s);
                return newFixedLengthResponse("返回数据异常");
            }
            // Takes page s of Fuzzy_id with 8 per page, the same size used by /result/pageMax.
            this.Fuzzy_page_id = "";
            String[] arr = ResponseService.splitString(Fuzzy_id);
            arr = ResponseService.PageHelper(arr, Integer.parseInt(s),8);
            for(int i =0 ; i < arr.length ; i++){
                this.Fuzzy_page_id = this.Fuzzy_page_id+"\n"+arr[i];
            }
            String[] arr1 = ResponseService.splitString(Fuzzy_page_id);
            // Seeds a state row for any id on the page that has none: "1" when a PLU image for it
            // exists, else "0".
            for(int i =0; i< arr1.length;i++){
                String countText = mainActivity.isCountById(arr1[i]);
                if(Integer.parseInt(countText) <= 0){
                    File file = new File(downLoadPath + arr1[i] + ".jpg");
                    if (file.exists() || file.isDirectory()) {
                        mainActivity.insState(arr1[i], "1");
                    } else {
                        mainActivity.insState(arr1[i], "0");
                        Log.d(TAG, "insState: 已存入");
                    }
                }
            }
            return newFixedLengthResponse(this.Fuzzy_page_id);
        }

        //获取模糊查询的名称
        if("/resultPage/name".equals(uri) && method.equals(Method.POST)){
            String name = "";
            String[] arr = ResponseService.splitString(this.Fuzzy_page_id);
            for( int i = 0 ; i < arr.length ; i++){
                name = name+"\n"+mainActivity.queryNameFromPLUById(arr[i]);
            }
            return newFixedLengthResponse(name);
        }
        //获取模糊查询的图片路径
        if("/resultPage/path".equals(uri) && method.equals(Method.POST)){
            // This local path shadows the DCIM path field in this branch; the reply starts with
            // "null" and adds one newline-prefixed line per id.
            String path = "null";
            String[] arr = ResponseService.splitString(this.Fuzzy_page_id);
            String[] arr1 = ResponseService.splitString(this.Fuzzy_page_state);
            for (int i = 0;i < arr.length ; i++){
                // State 0 returns the stored path, or a placeholder line when that path is empty;
                // states 1 to 3 return a labelled line built from the id instead of a stored path.
                if(arr1[i].equals("0")){
                    mainActivity.queryPathById(arr[i]);
                    if("".equals(ImagePathDb)){
                        path = path+"\n"+"null//PLU/xxx.jpg";
                    }else {
                        path = path +"\n"+ ImagePathDb;
                    }
                }
                if(arr1[i].equals("1")){

                    path = path +"\n状态为1的PLU图库文件//"+arr[i]+".jpg";
                }
                if(arr1[i].equals("2")){
                    path = path +"\n状态为2的PLU图库文件//"+arr[i]+".jpg";
                }
                if(arr1[i].equals("3")){
                    path = path +"\n状态为3的PLU图库文件//"+arr[i]+".jpg";
                }
            }
            return newFixedLengthResponse(path);
        }

        //获取模糊查询的状态
        if("/resultPage/state".equals(uri) && method.equals(Method.POST)){
            // Reconciles each id's stored state with the PLU folder before reporting it: an image
            // on disk turns state 0 into 1, a missing image turns 1 into 0, and states 2 and 3 are
            // reported unchanged.
            String[] arr = ResponseService.splitString(this.Fuzzy_page_id);
            this.Fuzzy_page_state = "";
            for(int i =0 ;i<arr.length;i++){
                mainActivity.queryByIdState(arr[i]);
                File file = new File(path+"/PLU/" + arr[i] + ".jpg");
                if(file.exists()){
                    if (this.state.equals("0"))
                    {
                        mainActivity.editByIdState(arr[i],"1");
                        this.state = "1";
                    }
                }else{
                    if(this.state.equals("1")){
                        mainActivity.editByIdState(arr[i],"0");
                        this.state = "0";
                    }
                }
                this.Fuzzy_page_state = this.Fuzzy_page_state +"\n"+this.state;
            }

            return newFixedLengthResponse(this.Fuzzy_page_state);
        }
        if("/pageList/ID".equals(uri) && method.equals(Method.POST)){
            String s4 = getRequestBody(session);
            if (s4 == null) {
                Log.d(TAG_files, "error: " + s4);
                return newFixedLengthResponse("返回数据异常");
            }
            this.pagingId = "";
            // Converts the 1-based page to a row offset; for example page 3 gives (3-1)*8 = 16.
            this.pagingId = mainActivity.pagingQueryIdFromPlu((Integer.parseInt(s4)-1)*8+"");
            String[] arr = ResponseService.splitString(this.pagingId);
            // Seeds missing state rows for this page the same way /resultPage/Id does for search
            // results.
            for(int i =0; i< arr.length;i++){
                String countText = mainActivity.isCountById(arr[i]);
                if(Integer.parseInt(countText) <= 0){
                    File file = new File(downLoadPath + arr[i] + ".jpg");
                    if (file.exists() || file.isDirectory()) {
                        mainActivity.insState(arr[i], "1");
                    } else {
                        mainActivity.insState(arr[i], "0");
                        Log.d(TAG, "insState: 7已存入");
                    }
                }
            }
            return newFixedLengthResponse(this.pagingId);
        }
        // Needs /pageList/State to have run on the same page so pagingState lines up with
        // pagingId; unlike /resultPage/path, the reply starts empty rather than with "null".
        if("/pageList/Path".equals(uri) && method.equals(Method.POST)){
            String path = "";
            String[] arr = ResponseService.splitString(this.pagingId);
            String[] arr1 = ResponseService.splitString(this.pagingState);
            for (int i = 0;i < arr.length ; i++){
                if(arr1[i].equals("0")){
                    mainActivity.queryPathById(arr[i]);
                    if("".equals(this.ImagePathDb)){
                        path = path+"\n"+"null//PLU/xxx.jpg";
                    }else {
                        path = path +"\n"+ this.ImagePathDb;
                    }
                }
                if(arr1[i].equals("1")){

                    path = path +"\n状态为1的PLU图库文件//"+arr[i]+".jpg";
                }
                if(arr1[i].equals("2")){
                    path = path +"\n状态为2的PLU图库文件//"+arr[i]+".jpg";
                }
                if(arr1[i].equals("3")){
                    path = path +"\n状态为3的PLU图库文件//"+arr[i]+".jpg";
                }
            }
            return newFixedLengthResponse(path);
        }
        //获取从数据库中获取的图片名字
        if("/pageList/Name".equals(uri) && method.equals(Method.POST)){
            String name = "";
            String[] arr = ResponseService.splitString(pagingId);
            for(int i=0; i<arr.length;i++){
                name += "\n"+mainActivity.queryNameFromPLUById(arr[i]);
            }
            return newFixedLengthResponse(name);
        }
        //获取从数据库中获取的状态
        if("/pageList/State".equals(uri) && method.equals(Method.POST)){
            // Applies the same file-based state reconciliation as /resultPage/state, but to the
            // pageList ids.
            String[] arr = ResponseService.splitString(pagingId);
            this.pagingState="";
            for(int i =0 ;i<arr.length;i++){
                mainActivity.queryByIdState(arr[i]);
                File file = new File(path+"/PLU/" + arr[i] + ".jpg");
                if(file.exists()){
                    if (this.state.equals("0"))
                    {
                        mainActivity.editByIdState(arr[i],"1");
                        this.state = "1";
                    }
                }else{
                    if(this.state.equals("1")){
                        mainActivity.editByIdState(arr[i],"0");
                        this.state = "0";
                    }
                }
                this.pagingState = this.pagingState+"\n"+this.state;
            }

            return newFixedLengthResponse(this.pagingState);
        }
//重置状体信息  还原所有操作
        if("/init".equals(uri)){
            // Rebuilds the state table with initTableNew; this branch and /drop answer any method,
            // not just POST.
            mainActivity.queryByIdState("1");
            mainActivity.initTableNew();
            return newFixedLengthResponse("<center><h1>重置成功！</h1></center>");
        }
        if("/drop".equals(uri)){
            mainActivity.dropDatabase();
            return newFixedLengthResponse("<center><h1>清空成功，请输入/init进行重置！</h1></center>");
        }
        if("/getNetIp".equals(uri)){
            // Re-reads the device list each time and caches it in hosts.
            this.hosts = opoFmxjar.getNetDevice();
            Log.d(TAG,"hosts: "+this.hosts);
            return newFixedLengthResponse(this.hosts.toString());
        }
        // Sends zipCache.zip to each host on its own line of the device list and collects every
        // host that throws.
        if("/socket".equals(uri) && method.equals(Method.POST)){
            String failed = "";
            this.hosts = "";
            this.hosts = opoFmxjar.getNetDevice();
            String[] arr = this.hosts.split("\n");
            for (int i = 0; i < arr.length; i++){
                String host = ResponseService.splitHost(arr[i]);
                try {
                    new FileClient().Send(host,path+"/zipCache.zip");
                }catch (Exception e){
                    Log.d(TAG,"socket: error");
                    e.printStackTrace();
                    failed = failed+"\n"+host;
                }
            }
            //有设备没收到时保留压缩包，可再次发送
            if(!"".equals(failed)){
                return newFixedLengthResponse("传输失败"+failed);
            }
            DeleteFileUtils.deleteAnyone(path+"/zipCache.zip");
            DeleteFileUtils.deleteAnyone(path+"/zipCache");
            Log.d(TAG,"ssssss: 传输成功");
            return newFixedLengthResponse("OKOKOK");
        }
        // Builds the archive that /socket sends: the state database and the PLU folder are each
        // zipped, both archives are copied into zipCache, the originals are deleted, and zipCache
        // is zipped in turn.
        if("/zip".equals(uri) && method.equals(Method.POST)){
            Log.d(TAG,"zip: zip进入");
            try {
            File StateFlag = new File("/data/data/com.selletix.oposcalesoft_ai/databases/StateFlag.db");
            File PLU = new File(path+"/PLU");
            // A missing PLU folder is created and given the insNotPointImage call, so the tree zip
            // always has a folder to read.
            if(!PLU.exists()){
                PLU.mkdirs();
                ResponseService.insNotPointImage(path+"/PLU/xxx.jpg");
            }
            ZipCompressor zc = new ZipCompressor( new File("/data/data/com.selletix.oposcalesoft_ai/databases",StateFlag.getName().split("\\.")[0]+".zip"));
            zc.zipFiles(StateFlag);
            // The copy that follows reads PLU.zip next to the PLU folder, which this call is
            // expected to produce.
            ZipUtils.zipFileTree(PLU,"zip");
                ResponseService.makeFolder(new File(path+"/zipCache"));
                ResponseService.copyFileUsingFileStreams(new File("/data/data/com.selletix.oposcalesoft_ai/databases/StateFlag.zip"),new File(path+"/zipCache/StateFlag.zip"));
                ResponseService.copyFileUsingFileStreams(new File(path+"/PLU.zip"),new File(path+"/zipCache/PLU.zip"));
                DeleteFileUtils.deleteAnyone("/data/data/com.selletix.oposcalesoft_ai/databases/StateFlag.zip");
                DeleteFileUtils.deleteAnyone(path+"/PLU.zip");
                ZipUtils.zipFileTree(new File(path+"/zipCache"),"zip");
            } catch (Exception e) {
                e.printStackTrace();
                return newFixedLengthResponse("压缩失败");
            }
            return newFixedLengthResponse("压缩成功");
        }
        //初始化|更新数据库
        if("/isDatabase".equals(uri) && method.equals(Method.POST)){
                // Runs only when isCountById("1") returns "0": the table is rebuilt, then each id
                // found in the PLU folder that has a row is marked state 1.
                String flag = mainActivity.isCountById("1");
                if("0".equals(flag)){
                    mainActivity.initTableNew();
                    String ids = ResponseService.search(path+"/PLU");
                    // ResponseService.search returns the string "null" when there is nothing to
                    // mark.
                    if(!ids.equals("null")){
                    String[] arr = ResponseService.splitString(ids);
                    for(int i = 0; i<arr.length ; i++){
                        int count = Integer.parseInt(mainActivity.isCountById(arr[i]));
                        if(count > 0){
                            mainActivity.editByIdState(arr[i],"1");
                        }
                    }}
                }
            return newFixedLengthResponse("更新完毕");
        }
        if("/selS".equals(uri))
        {
            // Returns the stored state of id "1" as plain text.
            mainActivity.queryByIdState("1");
            return newFixedLengthResponse(state);
        }
        else if("/getIps".equals(uri)){
            return newFixedLengthResponse(GetNetIp.getIps());
        }
        // The canonical-path check keeps URIs containing ".." from reaching files outside
        // path_new.
        if(!isInsideFolder(new File(path_new), new File(pathUri))){
            return newFixedLengthResponse("没找到路径下的html文件");
        }
        return FileStream(pathUri);
    }

    /**
     * Must be called before serving; most branches call methods on mainActivity.
     */
    public void setMainActivity(opoMainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; for example base
     * /a/b and file /a/b/../c give /a/c, which does not start with "/a/b/". The appended separator
     * also rejects the base itself and siblings such as /a/bc. Any IOException counts as outside.
     */
    static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the file as a chunked 200 response, typed image/jpeg for JPEG paths and text/html
     * otherwise; an open failure is logged and answered with the fixed not-found text.
     */
    public Response FileStream(String pathUri) {
        try {
            FileInputStream bis = new FileInputStream(pathUri);
            return newChunkedResponse(Response.Status.OK, ResponseService.isPathJPG(pathUri) ? "image/jpeg" : "text/html", bis);
        } catch (Exception e) {
            Log.d(TAG_Exception, e.toString());
        }
        return newFixedLengthResponse("没找到路径下的html文件");
    }

    /**
     * NanoHTTPD's parseBody puts a raw, non-form POST body under the "postData" key. Parse errors
     * are only printed, so this returns null on failure or when there is no raw body, and every
     * caller checks for that.
     */
    public String getRequestBody(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ResponseException e) {
            e.printStackTrace();
        }
        return files.get("postData");
    }

    /**
     * Pairs the two arrays by index into a map; unequal lengths throw, empty arrays give an empty
     * map, and a repeated key keeps the later value.
     */
    public static Map<String, String> arrayText(String[] str, String[] str1) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (str.length != str1.length) {
            throw new Exception("缓存文件出错，请重启");
        }
        for (int i = 0; i < str.length; i++) {
            map.put(str[i], str1[i]);
        }
        return map;
    }
}
