/*
 * Declares a member-less abstract class, so only subclasses can be instantiated.
 */
package com.ralvero.robotmon.utils;

public abstract class UtilityBaseE {
}
