/*
 * Compile-time constants with no logic. pushThresholdMillis is 60000 ms, one minute, and pushTopic
 * names the topic those notifications go to.
 */
package com.torrovel.sharefav.utilities;

public class ExecutorConfig {
    // Thread pool of the computer's route search.
    public static final int corePoolSize = 2;
    public static final int maxPoolSize = 4;
    public static final int keepAliveSeconds = 1;

    // Least time between two notifications to the club's push topic.
    public static final long pushThresholdMillis = 60000L;
    public static final String pushTopic = "checkersclub";
}
