/*
 * Sets a Bitmap as wallpaper through WallpaperManager. The entry points that take an img_id turn
 * the caller's flag into a WallpaperManager which-flag and call the matching Bitmap-only
 * setWallpaper. On success they show a toast and record the image in History on a background
 * thread. The Bitmap-only versions scale the image against the manager's desired minimum size,
 * place it on a canvas one screen wide (the scroll variant shifts it by the scroll position), and
 * pass it to setWallpaperForPlatform. That method opens the MIUI theme manager for lock-screen
 * requests on MIUI and otherwise calls setBitmap. The first variant reports failure as a returned
 * string and the scroll variant as an exception.
 */
package com.selrovo.todayanimeimage.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.selrovo.todayanimeimage.cJava;
import com.selrovo.todayanimeimage.user.History;

import java.io.IOException;

public class SetWallpaper {

    /**
     * 设置壁纸并告知结果. flag: 1 桌面, 2 锁屏, 4 桌面和锁屏, 10086 交给系统的设置壁纸选择器.
     * 成功后记入浏览历史
     */
    public static void setWallpaper(Activity activity, Context context, String img_id, Resources resources, Bitmap img_origin, int flag) {
        // This path hands the image to the system chooser and returns at once, so no success toast
        // is shown and no history entry is written.
        if (flag == 10086) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(cJava.getImageUri(context, img_origin), "image/*");
            intent.putExtra("mimeType", "image/*");
            activity.startActivity(Intent.createChooser(intent, "设置壁纸"));
            return;
        }
        String result = setWallpaper(activity, img_origin, which(flag));
        // Only the exact literal from the Bitmap-only variant counts as success; any other string
        // is exception text and is shown to the user as is.
        if (result.equals("success")) {
            setWallpaperComplete(context, resources, img_id);
        } else {
            cJava.showToast(context, result);
        }
    }

    /**
     * 按滚动位置设置壁纸并告知结果, 成功后记入浏览历史
     */
    public static void setWallpaper(Activity activity, Context context, String img_id, Resources resources, Bitmap img_origin, int flag, int scroll_x, int image_width) throws Exception {
        // Any exception from this call skips setWallpaperComplete, so history is only recorded
        // after the wallpaper call has returned normally.
        setWallpaper(activity, img_origin, which(flag), scroll_x, image_width);
        setWallpaperComplete(context, resources, img_id);
    }

    // 4 (桌面和锁屏) is no flag of WallpaperManager's
    private static int which(int flag) {
        // FLAG_SYSTEM is 1 and FLAG_LOCK is 2, so flags 1 and 2 pass through unchanged and 4
        // becomes 1|2 = 3, meaning both screens.
        return flag == 4 ? WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK : flag;
    }

    private static void setWallpaperComplete(Context context, Resources resources, String img_id) {
        cJava.showToast(context, "壁纸设置成功");
        // History.add runs off the calling thread, and its exceptions are only printed, so the
        // success toast stands even if recording fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new History(resources).add(img_id);
                } catch (Exception e) {
                    cJava.print(e.toString());
                }
            }
        }).start();
    }

    /**
     * 设置壁纸
     *
     * @param activity 上下文
     * @param img_origin 原图片
     */
    public static String setWallpaper(Activity activity, Bitmap img_origin, int wallpaper_flag){
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        try {
            int[] screenSize = cJava.getScreenSize(activity);
            // A square image counts as horizontal here.
            boolean isVertical = img_origin.getHeight() > img_origin.getWidth();
            int desiredMinimumWidth = wallpaperManager.getDesiredMinimumWidth();
            int desiredMinimumHeight = wallpaperManager.getDesiredMinimumHeight();
            // Scaling only happens when the manager reports positive desired dimensions; otherwise
            // the original bitmap is set unscaled.
            if(desiredMinimumWidth > 0 && desiredMinimumHeight > 0){
                Bitmap dealed;
                if(isVertical){
                    // Example: for a 800x2000 image, a desired height of 2400 and a screen width
                    // of 1080, v = 1.2 gives a width of 960, which is under 1080, so v becomes 1.2
                    // × 1080/960 = 1.35 and the scaled width equals the screen width.
                    float v = (float) desiredMinimumHeight / img_origin.getHeight();
                    v = (img_origin.getWidth() * v) < screenSize[0] ? v * (screenSize[0]/(img_origin.getWidth()*v)) : v;
                    dealed = cJava.scaleBitmap(img_origin,v);
                }else{
                    // Example: for a 3000x1000 image, a desired width of 2160 and a screen height
                    // of 2340, v = 0.72 gives a height of 720, so v becomes 0.72 × 2340/720 = 2.34
                    // and the scaled height equals the screen height.
                    float v = (float) desiredMinimumWidth / img_origin.getWidth();
                    v = (img_origin.getHeight() * v) < screenSize[1] ? v * (screenSize[1]/(img_origin.getHeight()*v)) : v;
                    dealed = cJava.scaleBitmap(img_origin,v);
                }
                // 透明画布预处理
                dealed = cJava.overlayIntoCentre(cJava.createNewBitmap(screenSize[0],wallpaperManager.getDesiredMinimumHeight()),dealed);
                setWallpaperForPlatform(activity, wallpaperManager, dealed,wallpaper_flag);
            }else{
                // The hint uses the original image size, and defaultSetWallpaper later suggests
                // the same size again.
                wallpaperManager.suggestDesiredDimensions(img_origin.getWidth(),img_origin.getHeight());
                setWallpaperForPlatform(activity, wallpaperManager, img_origin,wallpaper_flag);
            }
        } catch (Exception e) {
            // The exception text becomes the return value, which the six-argument caller shows as
            // a toast.
            return e.toString();
        }
        return "success";
    }

    /**
     * 按滚动位置偏移设置壁纸
     * @param img_origin 原图片
     */
    public static void setWallpaper(Activity activity, Bitmap img_origin, int wallpaper_flag,int scroll_x,int image_width) throws Exception {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        int[] screenSize = cJava.getScreenSize(activity);
        boolean isVertical = img_origin.getHeight() > img_origin.getWidth();
        int desiredMinimumWidth = wallpaperManager.getDesiredMinimumWidth();
        int desiredMinimumHeight = wallpaperManager.getDesiredMinimumHeight();
        if(desiredMinimumWidth > 0 && desiredMinimumHeight > 0){
            Bitmap dealed;
            if(isVertical){
                float v = (float) desiredMinimumHeight / img_origin.getHeight();
                v = (img_origin.getWidth() * v) < screenSize[0] ? v * (screenSize[0]/(img_origin.getWidth()*v)) : v;
                dealed = cJava.scaleBitmap(img_origin,v);
            }else{
                float v = (float) desiredMinimumWidth / img_origin.getWidth();
                v = (img_origin.getHeight() * v) < screenSize[1] ? v * (screenSize[1]/(img_origin.getHeight()*v)) : v;
                dealed = cJava.scaleBitmap(img_origin,v);
            }
            // 透明画布预处理
            dealed = cJava.overlayIntoCentre(cJava.createNewBitmap(screenSize[0],wallpaperManager.getDesiredMinimumHeight()),dealed,-(int) ((float) scroll_x / image_width * dealed.getWidth()));
            setWallpaperForPlatform(activity, wallpaperManager, dealed,wallpaper_flag);
        }else{
            wallpaperManager.suggestDesiredDimensions(img_origin.getWidth(),img_origin.getHeight());
            setWallpaperForPlatform(activity, wallpaperManager, img_origin,wallpaper_flag);
        }
    }

    static void setWallpaperForPlatform(Activity activity, WallpaperManager wallpaperManager, Bitmap overlay, int wallpaper_flag) throws Exception {
        // Only a lock-screen-only request on MIUI takes this branch; both-screens (3) and
        // home-screen requests use setBitmap.
        if (wallpaper_flag == WallpaperManager.FLAG_LOCK && RomUtil.isMiui()) {
            try {
                // MIUI 锁屏壁纸：跳转主题管理的壁纸详情页
                ComponentName componentName = new ComponentName("com.android.thememanager", "com.android.thememanager.activity.WallpaperDetailActivity");
                Intent intent = new Intent("miui.intent.action.START_WALLPAPER_DETAIL");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(cJava.getImageUri(activity, overlay), "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.setComponent(componentName);
                activity.startActivity(intent);
            } catch (Exception e) {
                // Any failure to launch the theme manager is replaced with a message asking the
                // user to download the image and set it by hand, and the original exception is
                // dropped.
                throw new Exception("设置壁纸失败, 请下载后手动设置吧~");
            }
        } else {
            defaultSetWallpaper(activity, wallpaperManager, overlay,wallpaper_flag);
        }
    }

    static void defaultSetWallpaper(Activity activity, WallpaperManager wallpaperManager, Bitmap overlay, int wallpaper_flag) throws Exception {
        try {
            // The size hint matches the bitmap so the manager does not rescale it to another
            // desired size.
            wallpaperManager.suggestDesiredDimensions(overlay.getWidth(), overlay.getHeight());
            // setBitmap with a which-flag needs API 24; below that, no wallpaper is set and the
            // caller is told it failed.
            if (Build.VERSION.SDK_INT >= 24) {
                // A null crop hint uses the whole bitmap, and true allows the wallpaper to be
                // backed up.
                wallpaperManager.setBitmap(overlay, null, true, wallpaper_flag);
            } else {
                throw new IOException("setBitmap with a which-flag needs API 24");
            }
        } catch (IOException e) {
            throw new Exception("设置壁纸失败, 请下载后手动设置吧~");
        }
    }

}
