/*
 * Builds a fresh list of seven key-value pairs on each call, with keys 0 through 6 in order.
 */
package com.qihoo.flexcloud.module.photo;

import android.util.Pair;

import java.util.ArrayList;

public class PhotoTables {
public static class PhotoPriorityTable {
        
        public static final ArrayList<Pair<Integer, Integer>> createTable() {
            ArrayList<Pair<Integer, Integer>> array = new ArrayList<Pair<Integer, Integer>>();
            
            array.add(new Pair<Integer, Integer>(0, 5));
            array.add(new Pair<Integer, Integer>(1, 5));
            array.add(new Pair<Integer, Integer>(2, 3));
            array.add(new Pair<Integer, Integer>(3, 2));
            array.add(new Pair<Integer, Integer>(4, 2));
            array.add(new Pair<Integer, Integer>(5, 2));
            // 0x51 is 81 in decimal, far above the other values, which range from 2 to 5.
            array.add(new Pair<Integer, Integer>(6, 0x51));
            
            return array;
        }
    }
}
