/*
 * A synchronized first-in, first-out holder of Job objects, created only through createJobQue.
 * getAndRemoveJob takes the oldest job, or returns null when the queue is empty.
 */
package com.renvilia.mpa.utils.job;

import java.util.Vector;

public class JobQue {

	// members of the class
	private Vector vecQue;

	// construction
	private JobQue() {
		vecQue = new Vector();
	}

	public static JobQue createJobQue() {
		return new JobQue();
	}

	// @return true if any job is queued
	public synchronized boolean containsJob() {
		return (vecQue.size() > 0);
	}

	public synchronized void addJob(Job job) {
		vecQue.addElement(job);
	}

	public synchronized Job getAndRemoveJob() {
		Job job = null;

		if (vecQue.size() > 0) {
			job = (Job) vecQue.elementAt(0);

			vecQue.removeElementAt(0);
		}
		return job;
	}

	/**
	 * Removes by position; an index outside the queue throws ArrayIndexOutOfBoundsException
	 * instead of returning null.
	 */
	public synchronized Job getAndRemoveJob(int iCounter) {
		Job job = null;
		job = (Job) vecQue.elementAt(iCounter);
		vecQue.removeElementAt(iCounter);
		return job;
	}

	public synchronized void removeAllJobs() {
		vecQue.removeAllElements();
	}

}
