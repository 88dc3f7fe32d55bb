/*
 * Declares an empty public class with no fields or methods.
 */
package com.valderix.tools;

public class GeoFence {}
