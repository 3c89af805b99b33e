package com.qihoo.flexcloud.core.module.app;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds two independent collections, so the two counts can differ.
 */
public class AppPackageStore {

    private ArrayList<String> packageNames = new ArrayList<String>();

    private HashMap<String, String> nameMap = new HashMap<String, String>();

    public void putPair(String packageName, String message) {
        // A repeated packageName replaces the earlier message.
        nameMap.put(packageName, message);
    }

    public void addName(String packageName) {
        // Duplicates are kept; the list does no check.
        packageNames.add(packageName);
    }

    /**
     * @return the nameMap
     */
    public HashMap<String, String> getNameMap() {
        // Returns the live map, so changes made by callers show up in the store.
        return nameMap;
    }

    /**
     * @return the packageNames
     */
    public ArrayList<String> getPackageNames() {
        // Returns the live list, so changes made by callers show up in the store.
        return packageNames;
    }

    /**
     * Returns the number of pairs in the store
     * 
     * @return The number of pairs
     */
    public int getMapCount() {
        return nameMap.size();
    }

    /**
     * Returns the number of array entries in the store
     * 
     * @return The number of names
     */
    public int getNameCount() {
        return packageNames.size();
    }

}
