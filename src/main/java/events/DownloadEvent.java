/*
 * An immutable record of one download step: its type (START, RUNNING or END), the total size, the
 * bytes done so far, the file name and the source URL.
 */
package events;

import java.net.URL;

public class DownloadEvent {
    /**
     * These three values are what getType returns and what listeners compare against.
     */
    public static final int START = 0, RUNNING = 1, END = 2;
    private int mType, mTotalSize;
    public int mAlreadyDownloaded;
    private String mFileName;
    private URL mSource;

    public DownloadEvent(int aType, int aTotalSize, int aAlreadyDownloaded, String aFileName, URL aSource){
        mType = aType;
        mTotalSize = aTotalSize;
        mAlreadyDownloaded = aAlreadyDownloaded;
        mFileName = aFileName;
        mSource = aSource;
    }
    public int getAlreadyDownloaded(){
        return mAlreadyDownloaded;
    }

    public String getFileName(){
        return mFileName;
    }

    public URL getSource(){
        return mSource;
    }
    public int getTotalSize(){
       return mTotalSize;
    }
    public int getType(){
        return mType;
    }
}
