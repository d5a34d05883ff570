/*
 * Parcelable attachment made of a file path and a file type. writeToParcel and the Parcel
 * constructor use the same order, string then int, and CREATOR lets Android rebuild instances from
 * a Parcel. Equality and hashing look only at filePath.
 */
package com.sellelor.uc.biz.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedAttach implements Parcelable
{
    public String filePath;
    public int fileType;

    /**
     * A path-only attachment gets fileType 1, whereas the no-argument constructor leaves it at 0.
     */
    public FeedAttach(String filePath)
    {
        this.filePath = filePath;
        this.fileType = 1;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must stay in the order FeedAttach(Parcel) reads; reordering either side would mix up the
        // path and the type.
        dest.writeString(this.filePath);
        dest.writeInt(this.fileType);
    }

    public FeedAttach()
    {
    }

    protected FeedAttach(Parcel in)
    {
        this.filePath = in.readString();
        this.fileType = in.readInt();
    }

    public static final Creator<FeedAttach> CREATOR = new Creator<FeedAttach>()
    {
        @Override
        public FeedAttach createFromParcel(Parcel source)
        {
            return new FeedAttach(source);
        }

        @Override
        public FeedAttach[] newArray(int size)
        {
            return new FeedAttach[size];
        }
    };

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof FeedAttach))
            return false;

        FeedAttach that = (FeedAttach) o;

        // The same path means equal even with different fileType; two null paths are equal.
        return filePath != null ? filePath.equals(that.filePath) : that.filePath == null;

    }

    @Override
    public int hashCode()
    {
        return filePath != null ? filePath.hashCode() : 0;
    }
}
