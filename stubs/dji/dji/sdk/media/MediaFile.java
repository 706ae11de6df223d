package dji.sdk.media;

/** Stand-in for DJI MSDK 4.16.4 MediaFile: a file on the camera's storage (name and size). */
public class MediaFile implements java.io.Serializable {
    protected String fileName;
    protected long fileSize;

    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }
}
