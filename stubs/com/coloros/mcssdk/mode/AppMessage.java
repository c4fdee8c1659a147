/*
 * Stand-in for OPPO (ColorOS) push's AppMessage (mcssdk, not served): the app only hands it on.
 */
package com.coloros.mcssdk.mode;

public class AppMessage {
}
