// Stand-in for com.PinkiePie, the call an ad SDK left behind in the app's code: it does nothing.
package com;

public class PinkiePie {
    public static void DianePie() {
    }
}
