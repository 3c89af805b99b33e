package com.qihoo.flexcloud.core.util;

import android.util.Pair;

import java.util.List;

/**
 * Turns the progress of one step into overall progress: the weights of the steps before it plus
 * its own weight scaled by its percentage. Weights add up to 100.
 */
public class ProgressWeights {
	/**
	 * Each pair is (step id, weight), in the order the steps run.
	 */
	private final List<Pair<Integer, Integer>> weights;

	public ProgressWeights(List<Pair<Integer, Integer>> weights) {
		this.weights = weights;
	}

	public int getCumulativeProgress(int step, int percent) {
		int done = 0;
		for (Pair<Integer, Integer> weight : weights) {
			if (weight.first.intValue() == step) {
				// Percent is clamped to 0..100. With weights (1,30),(2,70), step 2 at 50% gives 30
				// + 35 = 65.
				return done + weight.second.intValue() * Math.max(0, Math.min(100, percent)) / 100;
			}
			done += weight.second.intValue();
		}
		// A step not in the list returns the sum of all weights.
		return done;
	}

	public int calc(int step, int percent) {
		return getCumulativeProgress(step, percent);
	}
}
