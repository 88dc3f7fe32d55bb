/*
 * Declares an empty class with no members.
 */
package com.valderix.push;

public class MyJobService {
}
