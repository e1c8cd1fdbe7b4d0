package de.sollazo.weekliwebwidgets.download;

/**
 * One file to download: its URL and the folder (ending with a separator) it is saved in.
 */
public class WISDownloaderConf {

    private String url;
    private String storageLocation;

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getStorageLocation() {
        return storageLocation;
    }
    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }
}
