/*
 * Declares an empty abstract base type with no members.
 */
package com.ralvero.robotmon.utils;

public abstract class UtilsBase {
}
