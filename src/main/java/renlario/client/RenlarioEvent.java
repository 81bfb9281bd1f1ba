/*
 * Maps an event action code to its family code.
 */
package renlario.client;

public class RenlarioEvent {

    /**
     * Events group by thousands, e.g. 300004 is in family 300000; 302100 and 302101 are families
     * of their own.
     */
    public static int getEventFamily(int action) {
        if (action == 302100 || action == 302101) {
            return action;
        }
        // The remainder keeps the dividend's sign, so -1500 gives -1500 - (-500) = -1000.
        return action - action % 1000;
    }
}
