/*
 * Swaps two elements of an ArrayList in place, with the list's own bounds checks applying to both
 * indexes.
 */
package de.torvavio.sportapp.util;

import java.util.ArrayList;

/**
 * An utility class for Arrays.
 */
public class Array {

    public static <TYPE> void exchange(ArrayList<TYPE> arrayList, int i, int j) {

        TYPE temp = arrayList.get(i);
        arrayList.set(i, arrayList.get(j));
        arrayList.set(j, temp);
    }
}
