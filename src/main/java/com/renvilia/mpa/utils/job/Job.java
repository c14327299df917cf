/*
 * Base for queued work; each subclass performs its work in executeJob.
 */
package com.renvilia.mpa.utils.job;

public abstract class Job {
    public abstract void executeJob();
}
