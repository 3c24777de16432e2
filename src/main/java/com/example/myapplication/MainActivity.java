/*
 * Runs a full-screen signage screen that shows one local file at a time from
 * Downloads/adsfile/file: an mp4 on a looping MediaPlayer if any exists, otherwise an image,
 * otherwise a text file whose first line may set font size and colour. A background loop asks the
 * server at host for a file list (first after 6 s, then every 30 s), downloads entries not fetched
 * in the last five minutes, deletes local files the previous list did not mark finished, and calls
 * initView on the UI thread to choose what to show. downMap is shared by that loop and the xUtils
 * download callbacks: each server path maps to "false" while downloading and "true" when done,
 * with a "path_time" key holding the last progress timestamp. Five minutes after a download
 * succeeds, a thread asks the server to delete its copy and clears downFinishMap. A button opens a
 * dialog that stores the server address in the "data1" preferences.
 */
package com.example.myapplication;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.infrasys.ttsdemo.ToolKits;
import com.qihuan.system.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    SurfaceView surfaceView;

    /**
     * Download state keyed by server path such as "/file/a.mp4": "false" until the download
     * succeeds, "true" afterwards, plus a "/file/a.mp4_time" entry with the last progress time in
     * milliseconds. The poll thread and the HTTP callbacks both touch it, hence the concurrent
     * map.
     */
    ConcurrentHashMap<String, String> downMap = new ConcurrentHashMap<>();
    /**
     * Paths downloaded recently; the poll skips re-downloading these. The map is emptied all at
     * once five minutes after any success.
     */
    ConcurrentHashMap<String, String> downFinishMap = new ConcurrentHashMap<>();
    /**
     * Local folder that is listed for display and for deletion; a server path "/file/x" resolves
     * into it because initData prefixes it with the Downloads/adsfile directory.
     */
    File adsDir;

    Button button;
    int[] videoIds;
    /**
     * Absolute paths of what is currently shown; at most one is non-empty, and an empty string
     * means nothing of that type is shown, so initView treats any file of that type as new.
     */
    String videoFile = "";
    String picFile = "";
    String txtFile = "";
    ImageView imageView;
    TextView textView;
    /**
     * Text size in sp and colour name used for the text view; readTextFromFile resets them to 50
     * and blue and then applies the file's header line.
     */
    int textSize = 50;
    String color = "蓝";
    /**
     * Server address as "ip:port"; setHost appends the default port, so an unset address becomes
     * ":8000", which the code treats as "not configured".
     */
    String host = "";
    private int currentIndex = 0;

    /**
     * Sets the window full screen before the layout is inflated, loads the saved host, wires the
     * address dialog, then starts a delayed first display and the endless poll thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initFullScreen();
        setContentView(R.layout.activity_main);

        final SharedPreferences prefs = getSharedPreferences("data1", MODE_PRIVATE);
        host = prefs.getString("host", "");
        setHost();

        adsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + "/adsfile/file/");
        x.Ext.init(getApplication());

        ToolKits.verifyMainPermissions(this);

        textView = (TextView) findViewById(R.id.txt1);
        imageView = (ImageView) findViewById(R.id.img1);
        surfaceView = (SurfaceView) findViewById(R.id.sur1);
        surfaceView.getHolder().addCallback(this);
        button = (Button) findViewById(R.id.bt1);
        button.setOnClickListener((v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("服务器IP");
            final EditText editText = new EditText(this);
            builder.setView(editText);
            AlertDialog alertDialog = builder.show();
            editText.setText(host);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    String newHost = editText.getText().toString().trim().replace(" ", "").replace("：",":");
                    // An empty entry, or one that would become ":8000", leaves the saved host and
                    // the button unchanged; a real address is saved, hides the button and gets the
                    // default port if it has none.
                    if (!newHost.equals("") && !newHost.equals(":8000")) {
                        prefs.edit().putString("host", newHost).commit();
                        host = newHost;
                        button.setVisibility(View.GONE);
                        setHost();
                    }
                }
            });
        });

        // After 1.5 s the first display is chosen from files already on disk; when a host is
        // configured the settings button is hidden 6 s later, so it stays usable only briefly or
        // until an address is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(1500);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
                if ("".equals(host) || ":8000".equals(host)) {
                    
                }else{
                    sleep(6000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();

        // A one-element array so the anonymous Runnable can flip the flag; it makes only the first
        // wait 6 s and every later wait 30 s.
        final boolean[] firstPollDone = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass waits, lets in-flight downloads settle, prunes files, refreshes the
                // display and requests a new list; any Throwable, including an interrupted sleep,
                // is printed and followed by a 3 s pause before the next pass.
                while (true) {
                    try {
                        if (!firstPollDone[0]) {
                            sleep(6000);
                        } else {
                            sleep(30000);
                        }
                        //从网络获取文件 起始
                        firstPollDone[0] = true;
                        //检查有没有下载超时文件 防止文件无法删除
                        AtomicBoolean isAll = new AtomicBoolean(true);
                        // Waits in one-second steps while downloads are in progress; it stops at
                        // once when downMap is empty, or when the flag is true.
                        for (int i = 0; i < 6000000; i++) {
                            if (downMap.size() == 0) {
                                break;
                            }
                            // The flag ends with the verdict of the last "_time" entry the
                            // iteration visits: true if that entry's progress is older than 480000
                            // ms (8 minutes). Without any "_time" entries, or below API 24, the
                            // flag keeps its current value.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                downMap.forEach((key, value) -> {
                                    if (key.endsWith("_time")) {
                                        if (System.currentTimeMillis() - Long.parseLong(value) > 480000) {
                                            isAll.set(true);
                                        } else {
                                            isAll.set(false);
                                        }
                                    }
                                });
                            }
                            if (isAll.get()) {
                                break;
                            }
                            sleep(1000);
                        }

                        //循环删除文件
                        if (downMap.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Runs only when downMap holds entries from the previous list and on
                            // API 24 or later. A local file survives only if its key is present
                            // and marked "true", so files missing from the list or still marked
                            // "false" (failed or unfinished) are deleted.
                            File[] files = adsDir.listFiles();
                            if (files != null && files.length > 0) {
                                for (File file : files) {
                                    String absolutePath = file.getAbsolutePath();
                                    // The key is the part after "/adsfile", e.g.
                                    // ".../Download/adsfile/file/a.mp4" gives "/file/a.mp4", the
                                    // same form the server list and downMap use.
                                    int index = absolutePath.indexOf("/adsfile");
                                    String v = absolutePath.substring(index + 8);
                                    if (!downMap.containsKey(v) || downMap.get(v).equals("false")) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                        // The display is refreshed after pruning and before the new list arrives,
                        // so newly downloaded files show on a later pass.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView();
                            }
                        });
                        if (!adsDir.exists()) {
                            adsDir.mkdirs();
                        }
                        // The request is asynchronous; its callback fills downMap while this
                        // thread goes back to sleep.
                        RequestParams params = new RequestParams("http://" + host + "/listFiles");
                        x.http().post(params, new Callback.CacheCallback<String>() {
                            @Override
                            public boolean onCache(String result) {
                                return false;
                            }

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // A response without success=true, or one that fails to parse,
                                    // leaves downMap untouched.
                                    if (!jsonObject.getBoolean("success")) {
                                        return;
                                    }
                                    JSONArray files = jsonObject.getJSONArray("result");
                                    if (files != null && files.length() != 0) {
                                        // downMap is rebuilt only for a non-empty list, so an
                                        // empty list keeps the previous state and the next
                                        // deletion pass uses it.
                                        downMap.clear();
                                        for (int i = 0; i < files.length(); i++) {
                                            String file = files.getString(i);
                                            // Files downloaded within the last 300000 ms are
                                            // listed in downFinishMap and are not fetched again
                                            // until that map is cleared; they stay in downMap as
                                            // finished, so the deletion pass keeps them.
                                            if (!downFinishMap.containsKey(file)) {
                                                initData(file);
                                            } else {
                                                downMap.put(file, "true");
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                        //从网络获取文件 结束
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        sleep(3000);
                    }
                }
            }
        }).start();
    }

    void setHost() {
        if (!host.contains(":")) {
            host = host + ":8000";
        }
    }

    /**
     * Starts an asynchronous download of one server path such as "/file/a.mp4" to
     * Downloads/adsfile/file/a.mp4 and records its progress in downMap for the poll thread.
     */
    void initData(String file) {
        String baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + "/adsfile";
        String filePath = baseDir + file;
        // Entries whose canonical path falls outside Downloads/adsfile, e.g. ones using "..", are
        // skipped and never enter downMap.
        if (!isInsideDir(new File(baseDir), new File(filePath))) {
            return;
        }
        // Marking the entry "false" with a fresh timestamp makes the wait loop hold deletion for
        // up to 8 minutes of silence from this download.
        downMap.put(file, "false");
        downMap.put(file + "_time", System.currentTimeMillis() + "");
        try {
            File f = new File(filePath);
            // An existing copy is removed first, and the shown names are cleared so the next
            // initView treats whatever remains as new.
            if (f.exists() && f.isFile()) {
                f.delete();
                videoFile = picFile = txtFile = "";
            }
        } catch (Throwable ex) {

        }
        RequestParams params = new RequestParams("http://" + host + file);
        params.setSaveFilePath(filePath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Each progress event refreshes the timestamp, so a slow but active download keeps
                // the wait loop waiting.
                downMap.put(file + "_time", System.currentTimeMillis() + "");
            }

            @Override
            public void onSuccess(File result) {
                // Marking "true" protects the file from the next deletion pass; removing the
                // timestamp takes it out of the wait loop's check.
                downMap.put(file, "true");
                downMap.remove(file + "_time");
                // After five minutes the server copy is deleted by name and downFinishMap is
                // cleared, so every recent path becomes eligible for download again if the server
                // still lists it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downFinishMap.put(file, "");
                        sleep(300000);
                        // Drops the first six characters, e.g. "/file/a.mp4" becomes "a.mp4".
                        String fileName = file.substring(6);
                        del(fileName);
                        downFinishMap.clear();
                    }
                }).start();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The entry stays "false", so the next deletion pass removes any partial file.
                downMap.remove(file + "_time");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Compares canonical paths so "." and ".." segments are resolved first; the base directory
     * itself does not count as inside, and an IOException counts as outside.
     */
    private boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Chooses what to show on the UI thread: the first pass finds which types exist, giving video
     * priority over images and images over text; the second picks the first file, in listFiles
     * order, of that type that differs from the one shown.
     */
    public void initView() {
        try {
            File[] files = adsDir.listFiles();
            if (files != null && files.length > 0) {
                boolean isVideo = false;
                boolean isImg = false;
                boolean isTxt = false;

                for (File file : files) {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".mp4")) {
                        isVideo = true;
                    }
                    if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".gif") || name.endsWith(".webp")) {
                        isImg = true;
                    }
                    if (name.endsWith(".txt")) {
                        isTxt = true;
                    }
                }
                //查询有没有新文件 有则设置视频 一次只显示一个
                for (File file : files) {
                    // With a.mp4 and b.mp4 present and a.mp4 shown, b.mp4 is chosen; on the next
                    // call a.mp4 is chosen again. When the only file of the chosen type is already
                    // shown, nothing changes.
                    String absolutePath = file.getAbsolutePath();
                    String name = absolutePath.toLowerCase();
                    // Comparison uses the lowercased full path, so extensions match in any letter
                    // case.
                    if (isVideo) {
                        if (name.endsWith(".mp4") && !absolutePath.equals(videoFile)) {
                            videoFile = absolutePath;
                            picFile = txtFile = "";
                            textView.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.VISIBLE);
                            playCurrentVideo();
                            break;
                        }
                    } else if (isImg) {
                        if (!absolutePath.equals(picFile)
                                && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".gif") || name.endsWith(".webp"))) {
                            picFile = absolutePath;
                            videoFile = txtFile = "";
                            releaseMediaPlayer();
                            textView.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            // The bitmap is decoded on the UI thread; a decode failure returns
                            // null and the view shows no image.
                            Bitmap bitmap = BitmapFactory.decodeFile(picFile);
                            imageView.setImageBitmap(bitmap);
                            break;
                        }
                    } else if (isTxt) {
                        if (name.endsWith(".txt") && !absolutePath.equals(txtFile)) {
                            videoFile = picFile = "";
                            txtFile = absolutePath;

                            releaseMediaPlayer();
                            imageView.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            textView.setVisibility(View.VISIBLE);
                            String txt = readTextFromFile(absolutePath);
                            if(txt != null) {
                                textView.setText(txt);
                            }
                            // The size and colour were just set by readTextFromFile from the
                            // file's header line or reset to the defaults.
                            textView.setTextSize(textSize);
                            if ("红".equals(color)) {
                                textView.setTextColor(Color.RED);
                            } else if ("绿".equals(color)) {
                                textView.setTextColor(Color.GREEN);
                            } else if ("蓝".equals(color)) {
                                textView.setTextColor(Color.BLUE);
                            } else if ("白".equals(color)) {
                                textView.setTextColor(Color.WHITE);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // A failed show clears the current names, so the next call tries again.
            videoFile = picFile = txtFile = "";
        }
    }

    /**
     * Returns the text to display and, as a side effect, sets textSize and color. For
     * "字体大小=80,字体颜色=红\nHello" it sets size 80 and red and returns "Hello"; a read failure returns
     * "" with the defaults.
     */
    String readTextFromFile(String path){
        textSize = 50;
        color = "蓝";
        try {
            String text = TextFileReader.readTextFile(new File(path));
            boolean flag = false;
            // Without a newline the whole file is shown and no header is parsed.
            int i = text.indexOf("\n");
            if (i != -1) {
                String line = text.substring(0, i);
                // 首行含字体设置时不显示首行
                flag = true;
                try {
                    // The number is taken between the key (five characters long) and the next
                    // comma, so "字体大小=80" with no comma keeps the size at 50; a non-numeric value
                    // is ignored.
                    if (line.contains("字体大小=")) {
                        int index = line.indexOf("字体大小=");
                        int a1 = index + 5;
                        int a2 = line.indexOf(",", a1);
                        if (a1 != -1 && a2 != -1) {
                            try {
                                textSize = Integer.parseInt(line.substring(a1, a2));
                            } catch (Throwable ex) {

                            }
                        }
                        flag = false;
                    }
                    // Only the single character after the key is read and accepted only if it is
                    // one of red, green, blue or white.
                    if (line.contains("字体颜色=")) {
                        int a1 = line.indexOf("字体颜色=") + 5;
                        if (a1 != -1 && a1 + 1 <= line.length()) {
                            String v = line.substring(a1, a1 + 1);
                            if (v.equals("红") || v.equals("绿") || v.equals("蓝") || v.equals("白")) {
                                color = v;
                            }
                        }
                        flag = false;
                    }
                } catch (Throwable ex) {

                }
            } else {
                flag = true;
            }
            // The first line is dropped only when it contained at least one of the two keys;
            // otherwise it is shown as text.
            if (flag) {
                return text;
            }else {
                return text.substring(i + 1);
            }
        } catch (IOException e) {
            Log.e("ReadError", "Failed to read file", e);
            return "";
        }
    }

    /**
     * Line-based variant of readTextFromFile: reads UTF-8, parses settings only from the first
     * line, drops that line if it held a key, and ends every kept line with "\n".
     */
    private String readTextFromFileByLine(String path) {
        textSize = 50;
        color = "蓝";
        // 创建StringBuilder用于构建最终的文本
        StringBuilder content = new StringBuilder();
        // 使用try-with-resources确保流最终会被关闭，即使抛出异常
        try (FileInputStream fis = new FileInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {

            String line; // 用于存储每行读取的内容
            int i = 0;
            // 逐行读取文件
            while ((line = reader.readLine()) != null) {
                boolean flag = true;
                if (i == 0) {
                    try {
                        // Spaces are removed and full-width commas turned into "," before parsing,
                        // so "字体大小 = 80 ，" still gives size 80.
                        String cleanLine = line.replace(" ", "").replace("，", ",").trim();
                        if (cleanLine.contains("字体大小=")) {
                            int index = cleanLine.indexOf("字体大小=");
                            int a1 = index + 5;
                            int a2 = cleanLine.indexOf(",", a1);
                            if (a1 != -1 && a2 != -1) {
                                try {
                                    textSize = Integer.parseInt(cleanLine.substring(a1, a2));
                                } catch (Throwable ex) {

                                }
                            }
                            flag = false;
                        }
                        if (cleanLine.contains("字体颜色=")) {
                            int a1 = cleanLine.indexOf("字体颜色=") + 5;
                            if (a1 != -1 && a1 + 1 <= cleanLine.length()) {
                                String v = cleanLine.substring(a1, a1 + 1);
                                if (v.equals("红") || v.equals("绿") || v.equals("蓝") || v.equals("白")) {
                                    color = v;
                                }
                            }
                            flag = false;
                        }
                    } catch (Throwable ex) {

                    }
                }
                i++;
                if (flag) {
                    content.append(line);
                    content.append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ""; // 发生异常时返回空字符串
        }
        return content.toString();
    }

    /**
     * Asks the server to delete fileName via a POST to /deleteFile with the name as a query
     * parameter; the response and any failure are ignored.
     */
    public void del(String fileName) {
        try {
            RequestParams params = new RequestParams("http://" + host + "/deleteFile");
            params.addQueryStringParameter("fileName", fileName);
            x.http().post(params, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Throwable ex) {

        }
    }

    // 使用HttpURLConnection下载文件
    public void downloadWithHttpUrlConnection(String fileUrl, String savePath) {
        // Downloads on its own thread with 5 s connect and 10 s read timeouts; only an HTTP 200
        // response is written to savePath, in 1024-byte chunks.
        new Thread(() -> {
            try {
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(savePath);

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posts to the UI thread, so it may be called from background threads.
     */
    void toast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An interrupt is turned into an unchecked exception, which the poll loop's catch handles.
     */
    void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    MediaPlayer mediaPlayer;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface is recreated while a player exists, the player is attached to the new
        // surface.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (videoFile != null && !videoFile.isEmpty()) {
            new File(videoFile).exists();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 这里可以处理屏幕旋转或尺寸变化
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 当Surface被销毁时，清除MediaPlayer的显示表面
        if (mediaPlayer != null) {
            // Detaches the player from a surface that is going away.
            mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Releases any previous player and prepares videoFile asynchronously, looping, starting once
     * prepared; a playback error releases the player.
     */
    private void playCurrentVideo() {
        // 释放之前的MediaPlayer资源
        releaseMediaPlayer();

        try {
            // 初始化MediaPlayer
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoFile);
            surfaceView.setVisibility(View.VISIBLE);
            // 使用当前活跃的Surface
            SurfaceHolder holder = surfaceView.getHolder();
            // If the surface is not ready yet, setup is retried once after 2 s on the UI thread
            // using the same holder.
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setLooping(true);

                // 异步准备并在准备完成后播放
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                });

                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e("Video", "Playback error: " + what);
                    releaseMediaPlayer();
                    return true;
                });

                mediaPlayer.prepareAsync();
            } else {
                // Surface未就绪，延迟2秒后再设置
                Log.w("Video", "Surface not ready, will set in surfaceCreated");
                // The player is captured so the delayed setup can tell whether it was replaced or
                // released in the meantime.
                final MediaPlayer player = mediaPlayer;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sleep(2000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on the UI thread. If another play or release replaced
                                // the player during the 2 seconds, there is nothing to set up.
                                if (mediaPlayer != player) {
                                    return;
                                }
                                mediaPlayer.setDisplay(holder);
                                mediaPlayer.setLooping(true);
                                // 异步准备并在准备完成后播放
                                mediaPlayer.setOnPreparedListener(mp -> {
                                    mp.start();
                                });
                                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                                    Log.e("Video", "Playback error: " + what);
                                    releaseMediaPlayer();
                                    return true;
                                });
                                mediaPlayer.prepareAsync();
                            }
                        });
                    }
                }).start();
            }

        } catch (Exception e) {
            // Any failure here releases the player, so mediaPlayer is null afterwards.
            Log.e("Video", "Failed to prepare video", e);
            releaseMediaPlayer();
        }
    }

    /**
     * Plays videoFile through a file Uri on the current holder with looping; each step's
     * exceptions are printed and playback errors are logged and reported as handled.
     */
    private void playCurrentVideoFromUri() {
        try {
            // 停止并释放之前的MediaPlayer
            releaseMediaPlayer();
            surfaceView.setVisibility(View.VISIBLE);
            // 初始化新的MediaPlayer
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(MainActivity.this, Uri.fromFile(new File(videoFile)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            mediaPlayer.setDisplay(surfaceView.getHolder());

            // 设置循环播放
            mediaPlayer.setLooping(true);

            try {

                // 准备并播放视频
                mediaPlayer.prepareAsync();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // 设置错误监听器
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("VideoPlayer", "播放错误: " + what);
                return true;
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The player is released when the activity is destroyed so its decoder and surface are freed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }

    /**
     * Clearing the field after release lets later calls and the delayed setup check see that no
     * player exists.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 功能描述：设置全屏，兼容不同Android版本
     */
    private void initFullScreen() {
        // 获取当前窗口和装饰视图
        Window window = getWindow();
        // API 28+ lets content extend into the display cutout; API 30+ hides the bars through the
        // insets controller, and older versions use the system UI flags.
        View decorView = window.getDecorView();

        // 兼容Android 9.0 (API 28)及以上版本的刘海屏/水滴屏等
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // 设置在短边模式下也允许延伸到耳朵区域
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // 新版本（Android 11 / API 30+）的推荐设置方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                // 隐藏状态栏和导航栏
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // 设置系统栏在滑动时的行为（例如，滑动后短暂显示）
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        // 旧版本的兼容设置方式
        else {
            // 设置系统UI可见性标志
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 保持布局稳定
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局穿透导航栏
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      // 布局穿透状态栏
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION         // 隐藏导航栏
                            | View.SYSTEM_UI_FLAG_FULLSCREEN              // 隐藏状态栏
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;       // 沉浸式体验

            // 浅色状态栏（在Android M及以上）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // The sticky immersive flag lets the bars reappear briefly on a swipe and hide again.
            decorView.setSystemUiVisibility(uiOptions);

            // 确保标志位正确设置
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 如果使用的是标准的ActionBar，也应隐藏ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
