/*
 * Two numeric helpers: summing every value of a jagged int array, and a lenient float parser.
 */
package de.torvavio.sportapp.util;

/**
 * Some math utility methods.
 */
public class MathUtil {

    public static int sumArray2(int[][] array) {

        int sum = 0;
        for (int[] a : array) {
            for (int x : a) {
                sum += x;
            }
        }
        return sum;
    }

    /**
     * Returns 0 for null, blank or unparsable text. A comma is read as the decimal point, so " 2,5
     * " gives 2.5f.
     */
    public static float parseFloat(String str) {

        if (str == null) {
            return 0;
        }
        str = str.trim();
        if (str.isEmpty()) {
            return 0;
        }
        str = str.replace(',', '.');
        try {
            return Float.parseFloat(str);
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
