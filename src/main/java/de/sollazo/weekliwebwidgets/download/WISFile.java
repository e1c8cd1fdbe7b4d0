package de.sollazo.weekliwebwidgets.download;

/**
 * A file of a running download: the name it is saved as, its URL, its folder and its position
 * (1 to the number of files) in the run.
 */
public class WISFile {

    private String name;
    private String url;
    private String dirLocation;
    private int position;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getDirLocation() {
        return dirLocation;
    }
    public void setDirLocation(String dirLocation) {
        this.dirLocation = dirLocation;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
}
