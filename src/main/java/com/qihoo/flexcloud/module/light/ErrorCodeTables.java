/*
 * Builds two fixed lists, each pairing an integer code with an integer weight. Every call creates
 * a new ArrayList, so a caller can change its copy without affecting later calls or other callers.
 */
package com.qihoo.flexcloud.module.light;

import android.util.Pair;

import java.util.ArrayList;

public class ErrorCodeTables {
	
	public static class DownloadErrorWeights {
		/**
		 * These six weights add up to 100 (10+10+20+20+30+10).
		 */
		public static final ArrayList<Pair<Integer, Integer>> getWeights() {
			ArrayList<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();
			list.add(new Pair<Integer, Integer>(327680001, 10));
			list.add(new Pair<Integer, Integer>(327680002, 10));
			list.add(new Pair<Integer, Integer>(327680003, 20));
			list.add(new Pair<Integer, Integer>(327680004, 20));
			list.add(new Pair<Integer, Integer>(327680005, 30));
			list.add(new Pair<Integer, Integer>(327680006, 10));

			return list;
		}
	}

	public static class UploadErrorWeights {
		/**
		 * These five weights also add up to 100 (10+10+25+5+50).
		 */
		public static final ArrayList<Pair<Integer, Integer>> getWeights() {
			ArrayList<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();
			list.add(new Pair<Integer, Integer>(393216001, 10));
			list.add(new Pair<Integer, Integer>(393216002, 10));
			list.add(new Pair<Integer, Integer>(393216003, 25));
			list.add(new Pair<Integer, Integer>(393216004, 5));
			list.add(new Pair<Integer, Integer>(393216005, 50));

			return list;
		}
	}
}
