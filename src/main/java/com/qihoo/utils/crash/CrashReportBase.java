/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.qihoo.utils.crash;

class CrashReportBase {
}
