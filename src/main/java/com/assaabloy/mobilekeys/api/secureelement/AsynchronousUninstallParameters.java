package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Parameters of an uninstall of the secure element's content; the software secure element needs none.
 */
public class AsynchronousUninstallParameters {
}
