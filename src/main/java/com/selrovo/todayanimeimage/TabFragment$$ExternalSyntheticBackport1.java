/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.selrovo.todayanimeimage;

public final class TabFragment$$ExternalSyntheticBackport1 {
}
