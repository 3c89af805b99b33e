/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.qihoo.gallery.thumbnail;

class Placeholder {
}
