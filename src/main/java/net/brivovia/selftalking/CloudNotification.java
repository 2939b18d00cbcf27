/*
 * Data holder pairing an int update value with a key and device UUID.
 */
package net.brivovia.selftalking;

public class CloudNotification {
    public int updated = 0;
    public String key = "";
    public String deviceUuid = "";
}
