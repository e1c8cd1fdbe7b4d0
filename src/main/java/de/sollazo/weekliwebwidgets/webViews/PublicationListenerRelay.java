/*
 * Forwards the publication callbacks fired by WISWebView.PublicationInterfaces to the
 * OnPublicationListeners stored on the owning WISWebView. Each method looks up
 * owner.publicationListeners at call time, so replacing the listener after start takes effect at
 * once. A null listener turns the call into a silent no-op instead of throwing. Arguments pass
 * through unchanged and in the same order.
 */
package de.sollazo.weekliwebwidgets.webViews;

class PublicationListenerRelay implements WISWebView.PublicationInterfaces.OnPublicationListener
{
    final WISWebView owner;

    PublicationListenerRelay(WISWebView owner)
    {

        this.owner = owner;

    }

    @Override
    public void openPublicationViewer(String catalogId, int publicationId, int pageId)
    {

        if(owner.publicationListeners != null)
        {
            owner.publicationListeners.openPublicationViewer(catalogId, publicationId, pageId);
        }

    }

    @Override
    public void closePublicationViewer()
    {

        if(owner.publicationListeners != null)
        {
            owner.publicationListeners.closePublicationViewer();
        }

    }

    @Override
    public void openExternalWebBrowser(String url)
    {

        if(owner.publicationListeners != null)
        {
            owner.publicationListeners.openExternalWebBrowser(url);
        }

    }

    @Override
    public void openInternalWebBrowser(String url)
    {

        if(owner.publicationListeners != null)
        {
            owner.publicationListeners.openInternalWebBrowser(url);
        }

    }
}
