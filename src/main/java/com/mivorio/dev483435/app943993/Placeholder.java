/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev483435.app943993;

public final class Placeholder {
}
