// Stand-in for Google Tag Manager's Container (not served by any registry): an opened container
// with no tags.
package com.google.tagmanager;

public class Container {
}
