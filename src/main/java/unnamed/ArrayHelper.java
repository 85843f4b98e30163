package unnamed;

public class ArrayHelper {

    public static void writeArray(int[] value, int a, IntArrayProcessor p, int length, int arg2) {
        p.process(value, 0, length, 3);
    }
}
