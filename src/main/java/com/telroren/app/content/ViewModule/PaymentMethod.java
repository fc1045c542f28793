/*
 * Mutable holder for one payment option: name, method, promo sentence, and name and promo colours
 * that default to opaque white, plus a selection flag and extra period.
 */
package com.telroren.app.content.ViewModule;

import android.graphics.Color;

public class PaymentMethod {

    public static final int TextColor_NormalText = Color.parseColor("#FFFFFF");

    public String name = "";
    public int nameTextColor = TextColor_NormalText;
    public String method = "";
    public String promoSentence = "";
    public int promoTextColor = TextColor_NormalText;
    public boolean isSelected = false;
    public String extraPeriod;

}
