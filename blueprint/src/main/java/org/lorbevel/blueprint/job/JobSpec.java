/*
 * Describes when and how often a job runs: once, at a fixed rate, or with a fixed delay between
 * runs. The start time and interval are read by StartJobService to schedule the job.
 */
package org.lorbevel.blueprint.job;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class JobSpec {

    public enum Type {
        SINGLE, RATE, DELAY
    }

    private Type type;
    private String displayName;
    /**
     * Start time; a time already past makes the job start after 1 ms.
     */
    private Date from;
    private long interval;
    private TimeUnit intervalUnits;
    private Properties parameters = new Properties();

    /**
     * One-shot job: the interval is 0 ms, which only matters for repeating types.
     */
    public JobSpec(String a_name, Date a_from, Properties a_params) {
        this.type = Type.SINGLE;
        this.displayName = a_name;
        this.from = a_from;
        this.parameters = a_params;
        this.interval = 0;
        this.intervalUnits = TimeUnit.MILLISECONDS;
    }

    /**
     * For RATE and DELAY the interval must be positive, since the executor rejects a non-positive
     * period.
     */
    public JobSpec(Type type, String displayName, Date from, int interval, TimeUnit intervalUnits,
            Properties parameters) {
        this.type = type;
        this.displayName = displayName;
        this.from = from;
        this.interval = interval;
        this.intervalUnits = intervalUnits;
        this.parameters = parameters;
    }

    public Type getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getFrom() {
        return from;
    }

    public long getInterval() {
        return interval;
    }

    public TimeUnit getIntervalUnits() {
        return intervalUnits;
    }

    public Properties getParameters() {
        return parameters;
    }
}
