/*
 * Holds the running success and failure tallies kept in memory for one named connection target.
 */
package com.pritatra.openvpn.stats;

public class AttemptCounter {
    public String name;
    public int successes;
    public int failures;

    public AttemptCounter(String name) {
        this.name = name;
        this.failures = 0;
        this.successes = 0;
    }
}
