/*
 * Filters directory listings down to names made only of digits; an empty name fails the
 * one-or-more match.
 */
package com.qihoo.utils;

import java.io.File;
import java.io.FilenameFilter;

final class DigitsFilter implements FilenameFilter {
    public DigitsFilter() {
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches("\\d+");
    }
}
