// Stand-in for Google Tag Manager's ContainerOpener (not served by any registry): no container is
// fetched; the notifier gets an empty container at once.
package com.google.tagmanager;

public class ContainerOpener {

	public enum OpenType { PREFER_FRESH }

	public interface Notifier {
		void containerAvailable(Container container);
	}

	public static void openContainer(TagManager tagManager, String containerId, OpenType openType,
			Long timeoutMillis, Notifier notifier) {
		notifier.containerAvailable(new Container());
	}
}
