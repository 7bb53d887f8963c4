package app.util3;

import java.util.List;
import java.util.Random;

import collections.ListFactory;

public class RandomUtils
{
    private static final Random random = new Random();

    public static int nextRandom() {
        // The upper bound is taken from the current time (nanoseconds) modulo Integer.MAX_VALUE,
        // made positive: the clock may be negative or its remainder zero.
        return random.nextInt((int) Math.abs(System.nanoTime() % Integer.MAX_VALUE) + 1);
    }

    public static int randomIndex(int upperBound) {
        if (upperBound <= 0) return 0;
        return nextRandom() % upperBound;
    }

    /**
     * Returns a random ordering of 0 to count - 1.
     */
    public static int[] shuffledIndices(int count) {
        return shuffledRange(0, count);
    }

    /**
     * Returns begin (inclusive) to end (exclusive) in random order, each value exactly once. For
     * example, (2, 5) gives a permutation of 2, 3, 4. Returns an empty array when end <= begin.
     */
    public static int[] shuffledRange(int begin, int end) {
        if (end <= begin) return new int[0];

        List<Integer> arrList = ListFactory.newList();
        for (int i = begin; i < end; ++i) {
            arrList.add(i);
        }

        int[] result = new int[arrList.size()];
        for (int i = 0; i < result.length; ++i) {
            int rnd = randomIndex(arrList.size());
            result[i] = arrList.get(rnd);
            // remove selected element from list
            arrList.remove(rnd);
        }
        return result;
    }
}
