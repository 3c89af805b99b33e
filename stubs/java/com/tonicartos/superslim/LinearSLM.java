/*
 * Stand-in for SuperSLiM's com.tonicartos.superslim.LinearSLM (not served by any registry here): the id of
 * the linear section layout, in which LayoutManager puts one item per row.
 */
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
