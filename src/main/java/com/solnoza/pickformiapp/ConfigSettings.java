/*
 * Immutable holder for one set of server connection values (scheme, host, port suffix, logging
 * target and interval, URL sub-path, bundle flag), built by Configuration and read through its
 * public final fields.
 */
package com.solnoza.pickformiapp;

public class ConfigSettings {
    public final String                PROTOCOL;
    public final String                 HOST_NAME;
    public final String                PORT;
    public final String                 LOG_BUCKET;
    /**
     * Milliseconds; every preset in Configuration passes 20000, and the empty fallback passes 0.
     */
    public final int                        LOG_FREQUENCY_MSEC;
    public final String                 SUB_PATH;
    public final boolean                USE_MONOLITHIC_BUNDLE;

    ConfigSettings(
            String protocol,
            String host_name,
            String port,
            String log_bucket,
            int log_frequency,
            String sub_path,
            boolean use_bundle) {

        PROTOCOL = protocol;
        HOST_NAME = host_name;
        PORT = port;
        LOG_BUCKET = log_bucket;
        LOG_FREQUENCY_MSEC = log_frequency;
        SUB_PATH = sub_path;
        USE_MONOLITHIC_BUNDLE = use_bundle;
    }
}
