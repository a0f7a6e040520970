/* Stand-in for the Facebook SDK's GraphResponse, which cannot be had here: Facebook cannot be reached. */
package com.facebook;

/**
 * Empty here; the SDK's GraphResponse carries the returned JSON and any error.
 */
public class GraphResponse {
}
