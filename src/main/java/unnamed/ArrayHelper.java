/*
 * Hands the array to the processor with fixed arguments 0 and 3 plus arg1.
 */
package unnamed;

public class ArrayHelper {

    public static void writeArray(int[] value, int a, IntArrayProcessor p, int arg1, int arg2) {
        p.process(value, 0, arg1, 3);
    }
}
