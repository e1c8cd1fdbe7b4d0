package com.obnomex.deeplinks;

/**
 * Handles the deep links that start with its prefix. Two handlers of the same prefix are equal, so
 * P4PDeeplinks.setHandler replaces one by the other.
 */
public abstract class P4PDeeplinkHandler {

	protected final String mDeeplinkPreffix;

	public P4PDeeplinkHandler(String deeplinkPreffix) {
		this.mDeeplinkPreffix = deeplinkPreffix;
	}

	public String getDeeplinkPreffix() {
		return mDeeplinkPreffix;
	}

	public boolean canHandleUrl(String url) {
		return url != null && url.startsWith(mDeeplinkPreffix);
	}

	/** Acts on the link; true when it was taken. */
	public abstract boolean handleUrl(String url);

	/**
	 * Called when this handler replaced the given one of the same prefix; a handler that takes
	 * over state from the one it replaces does it here.
	 */
	public void suppresses(P4PDeeplinkHandler replaced) {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof P4PDeeplinkHandler && mDeeplinkPreffix.equals(((P4PDeeplinkHandler) o).mDeeplinkPreffix);
	}

	@Override
	public int hashCode() {
		return mDeeplinkPreffix.hashCode();
	}
}
