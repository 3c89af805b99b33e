package com.norretro.dialog;

/**
 * Package-private class with no members, fields or behavior of its own.
 */
class DialogPlaceholder {}
