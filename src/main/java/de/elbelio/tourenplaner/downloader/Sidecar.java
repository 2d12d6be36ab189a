/*
 * Holds the metadata kept beside a downloaded file (etag, size, timestamp, request and finish
 * times, failure text) and moves it to and from a Java properties file. MIN_VALUE in the numeric
 * fields and null in the text fields mean unknown. read resets everything first, so keys missing
 * from the file come back as unknown, and write leaves unknown values out and deletes the file
 * when nothing is left. copyFrom duplicates another instance, or resets this one when given null.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * .sidecar file contents. Uses an {@link StringBuilder} internal, thus may not be thread-safe.
 */
public class Sidecar {
    public long getLastModified() { return this.timestamp; }
    public String getEtag() { return this.etag; }

    /**
     * Long.MIN_VALUE and Integer.MIN_VALUE are the unknown markers that write skips.
     */
    long timestamp = Long.MIN_VALUE;
    int size = Integer.MIN_VALUE;
    String etag = "";

    String failure;
    /**
     * Written as the header comment of the properties file; read does not restore it, while
     * copyFrom does.
     */
    final StringBuilder comment = new StringBuilder();
    long requested = Long.MIN_VALUE;
    long finished = Long.MIN_VALUE;

    /**
     * The result of read is ignored, so an unreadable file yields an instance with every field
     * reset rather than null.
     */
    static Sidecar createFrom(File sidecarFile) {
        Sidecar sidecar = new Sidecar();
        sidecar.read(sidecarFile);
        return sidecar;
    }

    /**
     * Unlike createFrom, this returns null when the file exists but cannot be read.
     */
    Sidecar readIfExists(File sidecarFile) {
        if (sidecarFile.exists()) {
            return read(sidecarFile);
        } else {
            reset();
            return this;
        }
    }
    private Sidecar reset() {
        return copyFrom(null);
    }
    public Sidecar copyFrom(Sidecar other) {
        if (other == null) {
            timestamp = Long.MIN_VALUE;
            size = Integer.MIN_VALUE;
            etag = null;
            failure = null;
            comment.setLength(0);
            requested = Long.MIN_VALUE;
            finished = Long.MIN_VALUE;
        } else {
            this.timestamp = other.timestamp;
            this.size = other.size;
            this.etag = other.etag;
            this.failure = other.failure;
            this.comment.setLength(0);
            this.comment.append(other.comment);
            this.requested = other.requested;
            this.finished = other.finished;
        }
        return this;
    }

    Sidecar read(File sidecarFile) {
        reset();
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(sidecarFile)) {
            props.load(fis);
            String etag = props.getProperty("etag");
            // A blank etag is treated as absent and keeps the null set by reset.
            if (etag != null && !etag.trim().isEmpty()) this.etag = etag;
            this.size = getInt(props, "size", Integer.MIN_VALUE);
            this.timestamp = getLong(props, "timestamp", Long.MIN_VALUE);
            this.requested = getLong(props, "requested", Long.MIN_VALUE);
            this.finished = getLong(props, "finished", Long.MIN_VALUE);
            this.failure = props.getProperty("failure");
        } catch (IOException e) {
            e.printStackTrace();
            // The fields stay reset, but callers get null so they can tell the failure apart.
            return null;
        }
        return this;
    }

    /** If no information is known, this deletes the sidecar file. */
    void write(File sidecarFile) {
        Properties props = new Properties();
        if (this.etag != null) {
            props.setProperty("etag",this.etag);
        }
        if (this.size != Integer.MIN_VALUE) {
            props.setProperty("size", "" + this.size);
        }
        if (this.timestamp != Long.MIN_VALUE) {
            props.setProperty("timestamp", "" + this.timestamp);
        }
        if (this.requested != Long.MIN_VALUE) {
            props.setProperty("requested", "" + this.requested);
        }
        if (this.finished != Long.MIN_VALUE) {
            props.setProperty("finished", "" + this.finished);
        }
        if (this.failure != null) {
            props.setProperty("failure", this.failure);
        }
        // After a reset every field is unknown and etag is null, so writing that state removes the
        // file.
        if (props.isEmpty()) {
            sidecarFile.delete();
        } else {
            try (FileOutputStream fos = new FileOutputStream(sidecarFile)) {
                props.store(fos, comment.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private long getLong(Properties props, String key, long fallback) {
        String value = props.getProperty(key);
        if (value==null) return fallback;
        // Values that do not match the shared pattern, and values too large for long, fall back
        // instead of failing the whole read.
        if (Downloadable.longCandidate.matcher(value).matches()) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return fallback;
            }
        } else {
            return fallback;
        }
    }
    private int getInt(Properties props, String key, int fallback) {
        String value = props.getProperty(key);
        if (value==null) return fallback;
        // This uses the long pattern, so a value like 3000000000 passes the match but overflows
        // int and returns the fallback.
        if (Downloadable.longCandidate.matcher(value).matches()) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return fallback;
            }
        } else {
            return fallback;
        }
    }
}
