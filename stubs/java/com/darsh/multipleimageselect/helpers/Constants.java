/*
 * Stand-in for the MultipleImageSelect library (com.darsh.multipleimageselect): no registry this project
 * uses serves it, so its album picker is written here from the way the app calls it.
 */
package com.darsh.multipleimageselect.helpers;

/**
 * Intent extras of the album picker.
 */
public class Constants {

    /** int extra: the most images the user may choose. */
    public static final String INTENT_EXTRA_LIMIT = "limit";
    /** Result extra: ArrayList of the chosen {@link com.darsh.multipleimageselect.models.Image}. */
    public static final String INTENT_EXTRA_IMAGES = "images";

    private Constants() {
    }
}
