/*
 * Declares an empty type: no fields and no methods beyond the default constructor.
 */
package com.ralvero.robotmon.models;

public class LibraryConfigDoc {
}
