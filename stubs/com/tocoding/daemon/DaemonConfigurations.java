// Stand-in for the daemon library's DaemonConfigurations (not served): the two process/service/receiver
// triples the app hands to DaemonApplication.
package com.tocoding.daemon;

public class DaemonConfigurations {
    public final DaemonConfiguration persistentConfig;
    public final DaemonConfiguration assistantConfig;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration assistantConfig, DaemonListener listener) {
        this.persistentConfig = persistentConfig;
        this.assistantConfig = assistantConfig;
    }

    public static class DaemonConfiguration {
        public final String serviceName;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.serviceName = serviceName;
        }
    }

    /** The stand-in runs no watchdog, so it has nothing to report to a listener. */
    public interface DaemonListener {
    }
}
