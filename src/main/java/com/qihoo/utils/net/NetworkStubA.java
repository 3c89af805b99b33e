/*
 * Declares an empty package-private class with no members.
 */
package com.qihoo.utils.net;

class NetworkStubA {
}
