package com.fendelin.autoid.sdk.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the scanner SDK's decode result (the SDK ships with the terminal and is not served
 * anywhere): the barcode text, its symbology and the outcome, carried across the scan service's
 * binder as a Parcelable.
 */
public class DecodeResult implements Parcelable {

    public enum Result {
        SUCCESS
    }

    private final String barcode;
    private final String symbologyName;
    private final Result result;

    public DecodeResult(String barcode, String symbologyName, Result result) {
        this.barcode = barcode;
        this.symbologyName = symbologyName;
        this.result = result;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSymbologyName() {
        return symbologyName;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(barcode);
        parcel.writeString(symbologyName);
        parcel.writeString(result.name());
    }

    public static final Parcelable.Creator<DecodeResult> CREATOR = new Parcelable.Creator<DecodeResult>() {
        @Override
        public DecodeResult createFromParcel(Parcel parcel) {
            return new DecodeResult(parcel.readString(), parcel.readString(), Result.valueOf(parcel.readString()));
        }

        @Override
        public DecodeResult[] newArray(int size) {
            return new DecodeResult[size];
        }
    };
}
