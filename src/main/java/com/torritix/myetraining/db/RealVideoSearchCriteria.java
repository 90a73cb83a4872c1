/*
 * Holds the filters for a video search and passes them between Android components as a Parcelable.
 * Instances come from three places: the Builder, which can refuse an all-default filter set;
 * fromVideoSection, which turns a list-section index into flag settings; or the Parcel
 * constructor. toVideoSection maps the flags back to a section index. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.torritix.myetraining.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RealVideoSearchCriteria implements Parcelable {

    private String name;
    private String country;
    private int minDistance;
    private int minSize;
    private boolean purchased;
    private int orderBy;
    /**
     * The three Boolean filters use null for not set, and checkEmpty and toVideoSection act on
     * them only when they are non-null.
     */
    private Boolean eliteVideo;
    private Boolean ready;
    private Boolean downloading;
    private String from;
    private String to;
    /**
     * The Builder does not carry highestRanking, so built instances have it false until
     * setHighestRanking is called; it still travels through the Parcel.
     */
    private boolean highestRanking;

    /**
     * Equals the default of the int fields, and checkEmpty compares orderBy, minDistance and
     * minSize with that same literal 0.
     */
    public static final int UNDEFINED = 0;

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public int getMinSize() {
        return minSize;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    public Boolean getEliteVideo() {
        return eliteVideo;
    }

    public Boolean getReady() {
        return ready;
    }

    public Boolean getDownloading() {
        return downloading;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isHighestRanking() {
        return highestRanking;
    }

    public void setHighestRanking(boolean highestRanking) {
        this.highestRanking = highestRanking;
    }

    // Sections: 0 elite videos, 1 non-elite videos, 2 ready, 3 downloading, anything else purchased
    public static RealVideoSearchCriteria fromVideoSection(int section) {
        // Sections 2 and 3 also set purchased. Any value outside 0 to 3, such as -1 or 7, gives a
        // purchased-only criteria. Other fields keep their defaults, and the result never passes
        // through checkEmpty.
        RealVideoSearchCriteria rvsc = new RealVideoSearchCriteria();
        if (section == 0) {
            rvsc.eliteVideo = true;
        } else if (section == 1) {
            rvsc.eliteVideo = false;
        } else if (section == 3) {
            rvsc.purchased = true;
            rvsc.downloading = true;
        } else if (section == 2) {
            rvsc.ready = true;
            rvsc.purchased = true;
        } else {
            rvsc.purchased = true;
        }
        return rvsc;
    }

    /**
     * Reverses fromVideoSection. When eliteVideo is set it decides 0 or 1. Otherwise purchased
     * with neither ready nor downloading gives 4, and downloading true wins over ready true.
     * Example: fromVideoSection(7) sets only purchased, so this returns 4, not 7, and a criteria
     * with nothing set returns 0, the same as the elite section.
     */
    public int toVideoSection() {
        int result = 0;
        if (eliteVideo != null) {
            result = eliteVideo ? 0 : 1;
        } else {
            Boolean ready = getReady();
            Boolean downloading = getDownloading();
            if ((ready == null) && (downloading == null) && purchased) {
                result = 4;
            } else {
                // The downloading test runs second, so ready and downloading both true give 3.
                // Both false, or both null with purchased false, leave 0.
                result = (ready != null) && ready ? 2 : result;
                result = (downloading != null) && downloading ? 3 : result;
            }
        }
        return result;
    }

    /**
     * Used by both create paths, so a new Builder field reaches the criteria only if it is copied
     * here.
     */
    private static RealVideoSearchCriteria from(Builder builder) {
        RealVideoSearchCriteria cc = new RealVideoSearchCriteria();
        cc.name = builder.name;
        cc.country= builder.country;
        cc.minDistance = builder.minDistance;
        cc.minSize = builder.minSize;
        cc.purchased = builder.purchased;
        cc.orderBy = builder.orderBy;
        cc.eliteVideo = builder.eliteVideo;
        cc.ready = builder.ready;
        cc.downloading = builder.downloading;
        cc.from = builder.from;
        cc.to = builder.to;
        return cc;
    }

    public static class Builder {
        private String name;
        private String country;
        private int minDistance;
        private int minSize;
        private boolean purchased;
        private int orderBy;
        private Boolean eliteVideo;
        private Boolean ready;
        private Boolean downloading;
        private String from;
        private String to;

        public Builder() {
            this.minDistance = 0;
            this.minSize = 0;
            this.purchased = false;
        }

        /**
         * Throws EmptyCriterionException when checkEmpty finds nothing set. The builder is left
         * unchanged, so it can be adjusted and called again.
         */
        public RealVideoSearchCriteria create() throws EmptyCriterionException {
            checkEmpty();
            return RealVideoSearchCriteria.from(this);
        }

        /**
         * Skips checkEmpty, so an all-default criteria is returned instead of an exception.
         */
        public RealVideoSearchCriteria createAtAnyCost() {
            return RealVideoSearchCriteria.from(this);
        }

        private void checkEmpty() throws EmptyCriterionException {
            // Only name, country, minDistance, minSize, orderBy, eliteVideo and purchased count. A
            // builder with just withReady(true), withDownloading(true), withFrom or withTo still
            // throws. TextUtils.isEmpty treats both null and "" as unset.
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(country) && minDistance == 0 && minSize == 0 && orderBy == 0 && eliteVideo == null && !purchased) {
                throw new EmptyCriterionException();
            }
        }

        public Builder withMinDistance(int minDistance) {
            this.minDistance = minDistance;
            return this;
        }

        public Builder withMinSize(int minSize) {
            this.minSize = minSize;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder withPurchased(boolean purchased) {
            this.purchased = purchased;
            return this;
        }

        public Builder withOrderBy(int orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Builder withEliteVideo(Boolean eliteVideo) {
            this.eliteVideo = eliteVideo;
            return this;
        }

        public Builder withReady(Boolean ready) {
            this.ready = ready;
            return this;
        }

        public Builder withDownloading(Boolean downloading) {
            this.downloading = downloading;
            return this;
        }

        public Builder withFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder withTo(String to) {
            this.to = to;
            return this;
        }
    }

    public static class InvalidCriterionException extends Exception {

        private static final long serialVersionUID = 7336850883635822360L;

        public InvalidCriterionException(String msg) {
            super(msg);
        }
    }

    public static class EmptyCriterionException extends InvalidCriterionException {

        private static final long serialVersionUID = -1812765507067705210L;

        public EmptyCriterionException() {
            // Default message used when checkEmpty throws.
            this("L'insieme dei criteri non può essere vuoto!");
        }

        public EmptyCriterionException(String msg) {
            super(msg);
        }
    }

    public RealVideoSearchCriteria() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, not by name, so this write order must match the
        // read order in the Parcel constructor exactly.
        dest.writeString(this.name);
        dest.writeString(this.country);
        dest.writeInt(this.minDistance);
        dest.writeInt(this.minSize);
        dest.writeByte(this.purchased ? (byte) 1 : (byte) 0);
        dest.writeInt(this.orderBy);
        // writeValue keeps null for the Boolean filters, which writeByte could not, so an unset
        // filter stays unset after unparcelling.
        dest.writeValue(this.eliteVideo);
        dest.writeValue(this.ready);
        dest.writeValue(this.downloading);
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeByte((byte) (this.isHighestRanking() ? 1 : 0));
    }

    protected RealVideoSearchCriteria(Parcel in) {
        this.name = in.readString();
        this.country = in.readString();
        this.minDistance = in.readInt();
        this.minSize = in.readInt();
        this.purchased = in.readByte() != 0;
        this.orderBy = in.readInt();
        // The Boolean class loader lets readValue rebuild the Boolean, or the null, written by
        // writeValue.
        this.eliteVideo = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ready = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.downloading = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.from = in.readString();
        this.to = in.readString();
        this.highestRanking = in.readByte() != 0;
    }

    /**
     * Required by the Parcelable contract to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RealVideoSearchCriteria> CREATOR = new Parcelable.Creator<RealVideoSearchCriteria>() {
        @Override
        public RealVideoSearchCriteria createFromParcel(Parcel source) {
            return new RealVideoSearchCriteria(source);
        }

        @Override
        public RealVideoSearchCriteria[] newArray(int size) {
            return new RealVideoSearchCriteria[size];
        }
    };
}
