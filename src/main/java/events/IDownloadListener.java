/*
 * A callback that receives each DownloadEvent passed to it.
 */
package events;

import java.util.EventListener;

public interface IDownloadListener extends EventListener{
    void downloadEventOccured(DownloadEvent e);
}
