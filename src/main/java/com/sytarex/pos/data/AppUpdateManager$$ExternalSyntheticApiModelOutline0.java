/*
 * Declares an empty final class with no members.
 */
package com.sytarex.pos.data;

public final class AppUpdateManager$$ExternalSyntheticApiModelOutline0 {}
