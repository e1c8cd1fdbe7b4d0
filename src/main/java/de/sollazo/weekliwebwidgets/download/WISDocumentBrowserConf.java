package de.sollazo.weekliwebwidgets.download;

import java.io.Serializable;

/**
 * Look of the download progress dialog and the texts of the document viewer. It travels to
 * WISWebDocumentActivity as an Intent extra. Every value is optional: null (or 0 for a size) keeps
 * the default.
 */
public class WISDocumentBrowserConf implements Serializable {

    /**
     * downloadBarBackground: background colour of the progress dialog, e.g. "#RRGGBB".
     */
    private String downloadBarBackground;
    /**
     * downloadBarTitle: title of the progress dialog.
     */
    private String downloadBarTitle;
    /**
     * downloadBarTitleColor: title colour.
     */
    private String downloadBarTitleColor;
    /**
     * downloadBarTitleSize: title size in sp, 0 keeps the layout's size.
     */
    private float downloadBarTitleSize;
    /**
     * downloadBarProgressColor: colour of the percentage text.
     */
    private String downloadBarProgressColor;
    /**
     * downloadBarProgressSize: size of the percentage text in sp, 0 keeps the layout's size.
     */
    private float downloadBarProgressSize;
    /**
     * downloadBarCancel: text of the cancel button.
     */
    private String downloadBarCancel;
    /**
     * downloadBarCancelColor: colour of the cancel button.
     */
    private String downloadBarCancelColor;
    /**
     * downloadBarCancelSize: size of the cancel button in sp, 0 keeps the layout's size.
     */
    private float downloadBarCancelSize;
    /**
     * downloadBarLineColor: colour of the progress bar.
     */
    private String downloadBarLineColor;
    /**
     * downloadFinishText: message after a finished download.
     */
    private String downloadFinishText;
    /**
     * downloadCancelledText: message after a cancelled download.
     */
    private String downloadCancelledText;
    /**
     * downloadFailedText: message after a failed download.
     */
    private String downloadFailedText;
    /**
     * webContentFailedText: message shown instead of the page when offline.
     */
    private String webContentFailedText;

    public String getDownloadBarBackground() {
        return downloadBarBackground;
    }
    public void setDownloadBarBackground(String downloadBarBackground) {
        this.downloadBarBackground = downloadBarBackground;
    }
    public String getDownloadBarTitle() {
        return downloadBarTitle;
    }
    public void setDownloadBarTitle(String downloadBarTitle) {
        this.downloadBarTitle = downloadBarTitle;
    }
    public String getDownloadBarTitleColor() {
        return downloadBarTitleColor;
    }
    public void setDownloadBarTitleColor(String downloadBarTitleColor) {
        this.downloadBarTitleColor = downloadBarTitleColor;
    }
    public float getDownloadBarTitleSize() {
        return downloadBarTitleSize;
    }
    public void setDownloadBarTitleSize(float downloadBarTitleSize) {
        this.downloadBarTitleSize = downloadBarTitleSize;
    }
    public String getDownloadBarProgressColor() {
        return downloadBarProgressColor;
    }
    public void setDownloadBarProgressColor(String downloadBarProgressColor) {
        this.downloadBarProgressColor = downloadBarProgressColor;
    }
    public float getDownloadBarProgressSize() {
        return downloadBarProgressSize;
    }
    public void setDownloadBarProgressSize(float downloadBarProgressSize) {
        this.downloadBarProgressSize = downloadBarProgressSize;
    }
    public String getDownloadBarCancel() {
        return downloadBarCancel;
    }
    public void setDownloadBarCancel(String downloadBarCancel) {
        this.downloadBarCancel = downloadBarCancel;
    }
    public String getDownloadBarCancelColor() {
        return downloadBarCancelColor;
    }
    public void setDownloadBarCancelColor(String downloadBarCancelColor) {
        this.downloadBarCancelColor = downloadBarCancelColor;
    }
    public float getDownloadBarCancelSize() {
        return downloadBarCancelSize;
    }
    public void setDownloadBarCancelSize(float downloadBarCancelSize) {
        this.downloadBarCancelSize = downloadBarCancelSize;
    }
    public String getDownloadBarLineColor() {
        return downloadBarLineColor;
    }
    public void setDownloadBarLineColor(String downloadBarLineColor) {
        this.downloadBarLineColor = downloadBarLineColor;
    }
    public String getDownloadFinishText() {
        return downloadFinishText;
    }
    public void setDownloadFinishText(String downloadFinishText) {
        this.downloadFinishText = downloadFinishText;
    }
    public String getDownloadCancelledText() {
        return downloadCancelledText;
    }
    public void setDownloadCancelledText(String downloadCancelledText) {
        this.downloadCancelledText = downloadCancelledText;
    }
    public String getDownloadFailedText() {
        return downloadFailedText;
    }
    public void setDownloadFailedText(String downloadFailedText) {
        this.downloadFailedText = downloadFailedText;
    }
    public String getWebContentFailedText() {
        return webContentFailedText;
    }
    public void setWebContentFailedText(String webContentFailedText) {
        this.webContentFailedText = webContentFailedText;
    }
}
