/*
 * Names the four HTTP methods an API request can use.
 */
package eu.evlavan.homer.enums;

public enum ApiRequestType {GET, POST, PUT, DELETE}
