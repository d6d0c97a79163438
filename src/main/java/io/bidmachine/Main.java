/*
 * Entry point that only prints a notice and does nothing else.
 */
package io.bidmachine;

/**
 * Program-Moduel "Bidmachine".
 *
 */
public class Main {	

    public static void main(String[] args) {
        System.out.println("Main - just for development purposes: you should not call this.");
    }
}
