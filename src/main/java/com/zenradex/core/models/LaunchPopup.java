/*
 * Parcelable model for a popup shown at launch: a text plus a "yes" and a "no" choice, each with a
 * label, an int action code and a string parameter. writeToParcel and the private Parcel
 * constructor must stay in step so the popup survives being passed between components.
 */
package com.zenradex.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LaunchPopup implements Parcelable {

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel; it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<LaunchPopup> CREATOR = new Parcelable.Creator<LaunchPopup>() {
        @Override
        public LaunchPopup createFromParcel(Parcel source) {
            return new LaunchPopup(source);
        }

        @Override
        public LaunchPopup[] newArray(int size) {
            return new LaunchPopup[size];
        }
    };

    private String text;
    private String yesText;
    /**
     * The action codes are plain ints with no meaning defined in this class, and an unset code
     * stays 0.
     */
    private int yesAction;
    private String yesParam;
    private String noText;
    private int noAction;
    private String noParam;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (text, yes label, yes action, yes param, no label, no action, no
        // param) must match the read order in the Parcel constructor exactly, because Parcel
        // stores values by position and a mismatch would shift every field.
        dest.writeString(this.text);
        dest.writeString(this.yesText);
        dest.writeInt(this.yesAction);
        dest.writeString(this.yesParam);
        dest.writeString(this.noText);
        dest.writeInt(this.noAction);
        dest.writeString(this.noParam);
    }

    private LaunchPopup(Parcel in) {
        this.text = in.readString();
        this.yesText = in.readString();
        this.yesAction = in.readInt();
        this.yesParam = in.readString();
        this.noText = in.readString();
        this.noAction = in.readInt();
        this.noParam = in.readString();
    }

    /**
     * The no-argument constructor leaves every field null or 0 until the setters fill them.
     */
    public LaunchPopup() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getYesText() {
        return yesText;
    }

    public void setYesText(String yesText) {
        this.yesText = yesText;
    }

    public int getYesAction() {
        return yesAction;
    }

    public void setYesAction(int yesAction) {
        this.yesAction = yesAction;
    }

    public String getYesParam() {
        return yesParam;
    }

    public void setYesParam(String yesParam) {
        this.yesParam = yesParam;
    }

    public String getNoText() {
        return noText;
    }

    public void setNoText(String noText) {
        this.noText = noText;
    }

    public int getNoAction() {
        return noAction;
    }

    public void setNoAction(int noAction) {
        this.noAction = noAction;
    }

    public String getNoParam() {
        return noParam;
    }

    public void setNoParam(String noParam) {
        this.noParam = noParam;
    }
}
