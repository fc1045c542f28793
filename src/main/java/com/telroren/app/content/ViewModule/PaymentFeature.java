package com.telroren.app.content.ViewModule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the VIP feature pager: a picture, a title and a description.
 */
public class PaymentFeature implements Parcelable {

    private int imageResId;
    private String title;
    private String desc;

    public PaymentFeature(int imageResId, String title, String desc) {
        this.imageResId = imageResId;
        this.title = title;
        this.desc = desc;
    }

    protected PaymentFeature(Parcel in) {
        imageResId = in.readInt();
        title = in.readString();
        desc = in.readString();
    }

    public static final Creator<PaymentFeature> CREATOR = new Creator<PaymentFeature>() {
        @Override
        public PaymentFeature createFromParcel(Parcel in) {
            return new PaymentFeature(in);
        }

        @Override
        public PaymentFeature[] newArray(int size) {
            return new PaymentFeature[size];
        }
    };

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageResId);
        dest.writeString(title);
        dest.writeString(desc);
    }
}
