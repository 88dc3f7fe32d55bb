/*
 * Declares an empty public class with no fields or methods.
 */
package com.valderix.services;

public class SrvcSockets {
}
