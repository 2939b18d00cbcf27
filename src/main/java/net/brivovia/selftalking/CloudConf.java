/*
 * Plain data holder for one cloud configuration, with epoch-second timestamps, a UUID new for each
 * instance, text fields and JSON strings.
 */
package net.brivovia.selftalking;

import java.util.UUID;

public class CloudConf {
    public long created = System.currentTimeMillis() / 1000;
    public long updated = created;
    public String uuid = UUID.randomUUID().toString();

    public String title = "";
    public String summary = "";
    public String tags = "";

    public String linesJson = "";
    public String propsJson = "";
}
