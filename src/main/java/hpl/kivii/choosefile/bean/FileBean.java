package hpl.kivii.choosefile.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A found file as the JS side gets it: full path, file name, size in bytes and last-modified time
 * in milliseconds. Parcelable, because the list travels back in the result intent.
 */
public class FileBean implements Parcelable {
    private final String path;
    private final String name;
    private final long size;
    private final long lastModified;

    public FileBean(String path, String name, long size, long lastModified) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

    protected FileBean(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
    }

    public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
        @Override
        public FileBean createFromParcel(Parcel in) {
            return new FileBean(in);
        }

        @Override
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
