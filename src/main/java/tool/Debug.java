/*
 * Prints diagnostic lines to System.out, which JaldeRoTest swaps out to inspect them.
 */
package tool;

public class Debug {
    public static void printlnOut(String s) {
        System.out.println(s);
    }
}
