/*
 * Forwards the brochure callbacks fired by WISWebView.BrochureInterfaces to the
 * OnBrochureListeners stored on the owning WISWebView. Each method reads owner.brochureListeners
 * when it is called rather than capturing it once, so a listener set later with
 * setBrochureListeners is the one reached. While that field is null, every call is dropped without
 * effect.
 */
package de.sollazo.weekliwebwidgets.webViews;

// Listener Relays
class BrochureListenerRelay implements WISWebView.BrochureInterfaces.OnBrochureListener
{
    final WISWebView owner;

    BrochureListenerRelay(WISWebView owner)
    {

        this.owner = owner;

    }

    @Override
    public void openBrochureViewer(String catalogId, int brochureId, int pageId)
    {

        if(owner.brochureListeners != null)
        {
            owner.brochureListeners.openBrochureViewer(catalogId, brochureId, pageId);
        }

    }

    @Override
    public void closeBrochureViewer()
    {

        if(owner.brochureListeners != null)
        {
            owner.brochureListeners.closeBrochureViewer();
        }

    }

    @Override
    public void openExternalWebBrowser(String url)
    {

        if(owner.brochureListeners != null)
        {
            owner.brochureListeners.openExternalWebBrowser(url);
        }

    }

    @Override
    public void openInternalWebBrowser(String url)
    {

        if(owner.brochureListeners != null)
        {
            owner.brochureListeners.openInternalWebBrowser(url);
        }

    }
}
