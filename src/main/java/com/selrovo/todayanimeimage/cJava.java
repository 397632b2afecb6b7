/*
 * Static helpers for bitmap composition, screen metrics, main-thread toasts, URL building,
 * encrypted JSON requests, nested map lookup, cached background image loading and saving images to
 * the public Pictures folder. Image loading hands work to a four-thread pool and then posts the
 * view update and listener callback back through the shared main-looper handler. It shares a
 * byte-bounded bitmap cache and one static completion listener across all callers. The listener is
 * read only when each load finishes on the main thread, so it must be set before then to receive
 * that load's result. HTTP replies are Base64 text that is AES-decrypted, then parsed with Gson
 * into a map that mapGet reads by dotted path.
 */
package com.selrovo.todayanimeimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class cJava {

    // 抗锯齿绘制过滤器
    private static PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Returns a new ARGB_8888 bitmap with sizes truncated, for example 1000x1500 at 1.2 gives
     * 1200x1800. It recycles origin and returns null for null. A size that truncates to 0 makes
     * createBitmap throw.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) return null;
        int width = origin.getWidth();
        int height = origin.getHeight();
        // 宽/高放大ratio倍
        width = (int) (width * ratio);
        height = (int) (height * ratio);
        // 具有放大后大小的空画布
        Bitmap newBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        Paint mPaint = new Paint();
        canvas.setBitmap(newBM);
        mPaint.setXfermode(null);
        mPaint.setAntiAlias(true);
        canvas.save();
        // Scaling the canvas makes drawing at 0,0 fill the enlarged bitmap.
        canvas.scale(ratio, ratio);
        canvas.setDrawFilter(pfd); // 抗锯齿...
        // 下面这行是实现缩放的主要功能
        canvas.drawBitmap(origin, 0, 0, null);
        canvas.restore();
        //调用回收方法
        if(!origin.isRecycled())
            origin.recycle();
        return newBM;
    }

    public static Bitmap overlayIntoCentre(Bitmap bmp1, Bitmap bmp2) {
        // Any x above 0 centres horizontally.
        return overlayIntoCentre(bmp1, bmp2, 1);
    }

    /**
     * 将一个bmp覆盖到另一个bmp居中
     * @param bmp1 底层bitmap
     * @param bmp2 覆盖上去的bitmap
     * @param x 大于0时水平居中，否则作为x位置
     * @return 画布bitmap结果
     */
    public static Bitmap overlayIntoCentre(Bitmap bmp1, Bitmap bmp2,int x) {
        // x equal to 0 is a position, not centring, and a negative x shifts bmp2 left.
        int offsetW = x > 0 ? (bmp1.getWidth() / 2 - bmp2.getWidth() / 2) : x;
        // The overlay is always centred vertically, using integer division. For example, a
        // 2000-high overlay on a 1080-high base gives 540 - 1000 = -460, so the overlay is cropped
        // equally above and below.
        int offsetH = (bmp1.getHeight() / 2 - bmp2.getHeight() / 2);
        // The result takes bmp1's size and config, and bmp1 itself is left unchanged.
        Bitmap baseMap = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        // 创建画布
        Canvas canvas = new Canvas(baseMap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 画底层
        canvas.drawBitmap(bmp1, new Matrix(), mPaint);
        // 画上一层
        canvas.drawBitmap(bmp2, offsetW, offsetH, mPaint);
        // 返回结果
        return baseMap;
    }

    /**
     * 创建透明画布
     * @param width 宽
     * @param height 高
     * @return 画布bitmap结果
     */
    public static Bitmap createNewBitmap(int width, int height){
        // A new ARGB_8888 bitmap starts fully transparent, so areas the overlay does not cover
        // stay transparent.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static int[] getScreenSize(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Pixel size of the default display in its current orientation.
        return new int[]{dm.widthPixels,dm.heightPixels};
    }

    /**
     * 获取Uri
     * @param inContext 上下文
     * @param inImage 位图
     * @return uri
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Every call adds the bitmap to the shared image store. insertImage returns null on
        // failure, and Uri.parse then throws.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public static void print(Object msg) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Log.d("cJava", String.valueOf(msg));
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Bound to the main looper when the class loads, so anything posted here runs on the UI thread
     * whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String msg) {
        showToast(context, msg, false);
    }

    /**
     * 可在任意线程调用，在主线程显示
     */
    public static void showToast(Context context, String msg, boolean long_time) {
        // The toast is queued rather than shown at once, so even on the main thread it appears
        // only after the caller returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, long_time ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 向url添加参数, url 可以已经带有参数
     */
    public static String urlQuery(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The whole builder is searched for '?', so the first parameter gets '?' only when the
            // url has none. For example, "a?x=1" plus {k: v} gives "a?x=1&k=v".
            sb.append(sb.indexOf("?") < 0 ? "?" : "&");
            try {
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return sb.toString();
    }

    /**
     * 添加公共参数: 渠道
     */
    public static String genUrlParameter(Context context, String url) {
        // Map.of rejects null values, so a null channel throws here instead of adding an empty
        // parameter.
        return urlQuery(url, Map.of("channel", AppUtils.getChannel(context)));
    }

    public static Map<String, Object> httpGetJson(String url, Map<String, String> headers, String aes_key) {
        // A null body keeps the connection's default GET method.
        return httpJson(url, headers, null, aes_key);
    }

    /**
     * POST body 为 JSON, 带上 PublicData.default_header()
     */
    public static Map<String, Object> httpPostJson(String url, Map<String, String> body, String aes_key) {
        return httpJson(url, PublicData.default_header(), new Gson().toJson(body), aes_key);
    }

    /**
     * 请求并解密返回的 JSON: Base64(AES/ECB/PKCS5Padding(json)). 失败返回 null
     */
    private static Map<String, Object> httpJson(String url, Map<String, String> headers, String body, String aes_key) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any exception in this block, including a null header map, is caught below and turns
            // into a null result.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // Method and output flag must be set before getOutputStream, because that call
                // opens the connection.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only a 200 status is accepted, so other 2xx codes also return null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String text;
            try (InputStream is = conn.getInputStream()) {
                text = new String(readAll(is), StandardCharsets.UTF_8);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes become the AES key directly, so they must be 16, 24 or 32
            // bytes long, or init throws and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key.getBytes(StandardCharsets.UTF_8), "AES"));
            String json = new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
            // Gson parses JSON numbers in an untyped Map as Double, which is why mapGet can
            // convert them to Integer.
            return new Gson().fromJson(json, Map.class);
        } catch (Exception e) {
            print(url + ": " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * 按 "a.b" 路径取值; map 为 null 或路径不存在时返回默认值.
     * 默认值是 Integer 时, 数字以 Integer 返回
     */
    public static Object mapGet(Map<?, ?> map, String path, Object default_value) {
        Object value = map;
        // Each dotted segment goes one map deeper. For example, "data.url" on {"data": {"url":
        // "x"}} gives "x". A null map or a non-map value along the path returns the default.
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) return default_value;
            value = ((Map<?, ?>) value).get(key);
        }
        if (value == null) return default_value;
        // Only when the default is an Integer is a number narrowed. For example, Gson's 3.0
        // becomes 3, and 3.7 truncates to 3.
        if (default_value instanceof Integer && value instanceof Number) return ((Number) value).intValue();
        return value;
    }

    public interface SetImageToImageViewCompleteListener {
        void Success(String task_id);

        void Fail(String task_id, String msg);
    }

    /**
     * One listener for the whole app: registering another replaces the previous one for every load
     * still pending.
     */
    private static SetImageToImageViewCompleteListener completeListener = null;

    public static void SetImageToImageViewCompleteListener(SetImageToImageViewCompleteListener listener) {
        completeListener = listener;
    }

    // 图片缓存, 按字节计
    private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Measured in bytes, so the cache limit is maxMemory/8 bytes. For example, a 256 MiB
            // heap gives a 32 MiB cache before least-recently-used bitmaps are evicted.
            return value.getByteCount();
        }
    };
    /**
     * At most four downloads run at once, and further requests wait in the pool's queue.
     */
    private static final ExecutorService imageLoader = Executors.newFixedThreadPool(4);

    public static void setImageToImageView(ImageView view, String url, Bitmap default_img, Bitmap error_img, ImageView.ScaleType scaleType, String cache_key) {
        setImageToImageViewCallback(view, url, default_img, error_img, scaleType, cache_key, null);
    }

    /**
     * 后台加载图片, 缓存在 cache_key 下, 在主线程显示 (加载中显示 default_img, 失败显示 error_img),
     * 然后以 task_id 回调 Success 或 Fail. view 为 null 时只加载到缓存
     */
    public static void setImageToImageViewCallback(ImageView view, String url, Bitmap default_img, Bitmap error_img, ImageView.ScaleType scaleType, String cache_key, String task_id) {
        Bitmap cached = imageCache.get(cache_key);
        // The placeholder is shown only on a cache miss, so a cached image never flashes the
        // default first.
        if (cached == null && view != null && default_img != null) {
            view.setScaleType(scaleType);
            view.setImageBitmap(default_img);
        }
        // a cached bitmap goes through the loader too: the detail screens register their listener
        // right after this call, so Success must not come before it
        imageLoader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cached;
                String error = null;
                if (bitmap == null) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        try (InputStream is = conn.getInputStream()) {
                            // decodeStream returns null for data it cannot decode, which is
                            // reported as an error below rather than cached.
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                        if (bitmap == null) error = "无法解码图片: " + url;
                        else imageCache.put(cache_key, bitmap);
                    } catch (Exception e) {
                        error = e.toString();
                    }
                }
                // Copies into new locals so the main-thread runnable can capture them, since
                // bitmap and error are reassigned.
                Bitmap result = bitmap;
                String fail = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure with no error image, the view keeps whatever it showed
                        // before, such as default_img.
                        if (view != null && (result != null || error_img != null)) {
                            view.setScaleType(scaleType);
                            view.setImageBitmap(result != null ? result : error_img);
                        }
                        // The listener is read here, on the main thread when the load finishes,
                        // not when the load was requested.
                        if (task_id == null || completeListener == null) return;
                        if (fail == null) completeListener.Success(task_id);
                        else completeListener.Fail(task_id, fail);
                    }
                });
            }
        });
    }

    /**
     * 把下载的原图 (ByteArrayOutputStream) 保存到公共图片目录, 并通知相册
     */
    public static boolean saveImageToGallery(Activity activity, Context context, OutputStream image) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Fails when the Pictures folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false;
        // The file name combines the app name with the current millisecond time, so saves made in
        // different milliseconds do not overwrite each other.
        File file = new File(dir, activity.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
        // The stream is cast to ByteArrayOutputStream inside this try, so any other stream type is
        // caught and returns false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ((ByteArrayOutputStream) image).writeTo(fos);
        } catch (Exception e) {
            print(e);
            return false;
        }
        // Scanning runs asynchronously, so true is returned before the gallery has indexed the
        // file.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }

}
