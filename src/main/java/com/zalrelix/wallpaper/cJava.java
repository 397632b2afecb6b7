package com.zalrelix.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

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
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static int[] getScreenSize(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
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

}
