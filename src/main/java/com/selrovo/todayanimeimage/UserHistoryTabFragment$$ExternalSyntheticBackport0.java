/*
 * Declares an empty final class with no fields or methods.
 */
package com.selrovo.todayanimeimage;

public final class UserHistoryTabFragment$$ExternalSyntheticBackport0 {
}
