/*
 * Holds one image's metadata in final fields that only the constructor sets, so an instance does
 * not change once built and can sit in several lists at once.
 */
package com.selrovo.todayanimeimage;

import java.io.Serializable;

/**
 * One image of a list, as the fragments build it from the server's reply. Passed to the detail
 * screens in the Intent extra "data".
 */
public class HomeData implements Serializable {
    private final String title;
    /**
     * HomeAdapter keys its id-to-date map by this value. It also tags each ImageView with it to
     * tell whether that view already shows this image.
     */
    private final String id;
    /**
     * HomeAdapter joins day and month as "day/month" text, splits it again for the date label, and
     * treats equal text as the same date.
     */
    private final int month;
    private final int day;
    private final String originUrl;     // 原图
    private final String largeUrl;      // 缩略图 "1920"
    private final String thumbUrl;
    private final String jpgUrl;
    /**
     * HomeAdapter passes id + urlType as the last argument when it loads largeUrl into a cell, so
     * the same id with a different type gives a different value.
     */
    private final String urlType;
    /**
     * HomeAdapter divides a cell's width by this to get its height. For example, a cell 360 px
     * wide at ratio 0.5 becomes 720 px tall.
     */
    private final float ratio;          // 宽/高
    private final int height;
    private final int width;
    private final String uid;
    private final String author;
    private final int atime;
    /**
     * Boxed, so unlike the primitive fields it can hold null.
     */
    private final Double size;          // 原图字节数
    private final String imgId;
    /**
     * HomeAdapter reads this from a row's first image and keys its shown-date maps by it, so each
     * orientation labels its dates separately.
     */
    private final int vertical;
    private final boolean isFavo;
    private final boolean isLike;

    public HomeData(String title, String id, int month, int day, String originUrl, String largeUrl,
                    String thumbUrl, String jpgUrl, String urlType, float ratio, int height, int width,
                    String uid, String author, int atime, Double size, String imgId, int vertical,
                    boolean isFavo, boolean isLike) {
        this.title = title;
        this.id = id;
        this.month = month;
        this.day = day;
        this.originUrl = originUrl;
        this.largeUrl = largeUrl;
        this.thumbUrl = thumbUrl;
        this.jpgUrl = jpgUrl;
        this.urlType = urlType;
        this.ratio = ratio;
        this.height = height;
        this.width = width;
        this.uid = uid;
        this.author = author;
        this.atime = atime;
        this.size = size;
        this.imgId = imgId;
        this.vertical = vertical;
        this.isFavo = isFavo;
        this.isLike = isLike;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public String getUrlType() {
        return urlType;
    }

    public float getRatio() {
        return ratio;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getAuthor() {
        return author;
    }

    public Double getSize() {
        return size;
    }

    public String getImgId() {
        return imgId;
    }

    public int getVertical() {
        return vertical;
    }

    public boolean getIsFavo() {
        return isFavo;
    }

    public boolean getIsLike() {
        return isLike;
    }
}
