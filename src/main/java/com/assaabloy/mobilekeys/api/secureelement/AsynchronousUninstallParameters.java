package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Parameters of an uninstall of the secure element's content.
 */
public class AsynchronousUninstallParameters {
}
