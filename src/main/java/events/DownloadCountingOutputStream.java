/*
 * Wraps an output stream with a byte counter. After every write it fires a RUNNING DownloadEvent
 * through Base.fireDownloadEvent, carrying the total, the bytes written so far, the file name and
 * the source URL.
 */
package events;

import org.apache.commons.io.output.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import main.Base;

public class DownloadCountingOutputStream extends CountingOutputStream {

        private long totalBytes;
        private String fileName;
        private String remoteURL;


    public DownloadCountingOutputStream(OutputStream out, String file, String url) {
        super(out);
        fileName = file;
        remoteURL = url;
    }

    /**
     * This should be called before writing starts; until then totalBytes is 0 and every event
     * reports a total of 0.
     */
    public void setTotalBytes(long total){
        totalBytes = total;
    }

    protected void afterWrite(int n) throws IOException{
    	super.afterWrite(n);
            
        long byteCount = getByteCount();
            
            int perc = 0;
            
            if ( totalBytes > 0 ) {
            	long percLong = byteCount/totalBytes;
            	percLong *= 100;
                perc = Math.round(percLong);
            }
            
            // Sizes are cast to int, so counts above Integer.MAX_VALUE wrap. An unparsable
            // remoteURL throws from the write call itself.
            DownloadEvent e = new DownloadEvent(DownloadEvent.RUNNING, (int)totalBytes, (int)byteCount, fileName, new URL(remoteURL));
            Base.fireDownloadEvent(e);
        }

}
