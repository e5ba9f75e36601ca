// Stand-in for the Yodo1 MAS ad SDK's error type, handed to the listeners when no ad could be had.
package com.yodo1.mas.error;

public class Yodo1MasError extends Exception {

    public Yodo1MasError(String message) {
        super(message);
    }
}
