package com.welleren.smarthome.daemon.jni_daemon;

/**
 * Service1's twin in :process2. App hands its class name to the daemon configuration so each
 * process can bring the other back; it keeps DPS_Service running as Service1 does.
 */
public class Service2 extends Service1 {
}
