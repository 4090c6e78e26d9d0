/*
 * Copies the ids of the page, slide and widget size arrays from R into static fields, which are
 * set once when the class loads.
 */
package com.ralvero.robotmon;

/**
 * Array resource ids, kept as non-final int fields like the other resource classes.
 */
public abstract class ArrayResources {
    public static int pages = R.array.pages;
    public static int slideTitles = R.array.slideTitles;
    public static int slideDescriptions = R.array.slideDescriptions;
    public static int slideImages = R.array.slideImages;
    public static int widgetSizes = R.array.widgetSizes;
}
