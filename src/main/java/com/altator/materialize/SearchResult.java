/*
 * Holds one wallpaper theme: a title, a description, a folder name and the URLs of three layer
 * images and a thumbnail. Gson fills it from the feed's field names, and the constructor fills it
 * for offline entries.
 */
package com.altator.materialize;

/**
 * Holds a single Search result
 */
public class SearchResult {

    /**
     * The three layers, which LoadFeedData points at back.jpg, middle.png and top.png in the
     * entry's folder.
     */
    private String imgSrc1,imgSrc2,imgSrc3;
    private String title;
   private String description;


    public String getImgSrcThumb() {
        return imgSrcThumb;
    }

    public void setImgSrcThumb(String imgSrcThumb) {
        this.imgSrcThumb = imgSrcThumb;
    }

    private String imgSrcThumb;
    private String folderName;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String src) {
        folderName = src;
    }

    public String getImgSrc2(){
        return imgSrc2;
    }

    public void setImgSrc2(String src) {
        imgSrc2 = src;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String text) {
        description = text;
    }

    public String getImgSrc1() {
        return imgSrc1;
    }

    public void setImgSrc1(String src) {
        imgSrc1 = src;
    }

    public String getImgSrc3() {
        return imgSrc3;
    }

    public void setImgSrc3(String src) {
        imgSrc3 = src;
    }

    /**
     * Arguments map in order: src, src2 and src3 to the three layers, src4 to the thumbnail and
     * foldname to folderName.
     */
    public SearchResult(String text, String desc, String src,String src2,String src3,String src4,String foldname) {
        imgSrc1 = src;
        title = text;
        description = desc;
        imgSrc2 = src2;
        imgSrc3 = src3;
        imgSrcThumb=src4;
        folderName = foldname;
    }
}
