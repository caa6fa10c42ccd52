/*
 * Holds the project a report session belongs to and the time in milliseconds of its last use,
 * which starts at construction. The time accessors are synchronized so that one thread can update
 * the value while another reads it.
 */
package de.vw.exam.client.report.service.ws.session;

import org.eclipse.core.resources.IProject;

public class Session {

	private IProject repPrj;
	private long timeLastAction;

	public Session(IProject repPrj) {
		super();
		this.repPrj = repPrj;
		setTimeLastAction(System.currentTimeMillis());
	}

	/**
	 * @return the repPrj
	 */
	public IProject getRepPrj() {
		return repPrj;
	}

	/**
	 * @return the timeLastAction
	 */
	public synchronized long getTimeLastAction() {
		return timeLastAction;
	}

	/**
	 * @param timeLastAction the timeLastAction to set
	 */
	public synchronized void setTimeLastAction(long timeLastAction) {
		this.timeLastAction = timeLastAction;
	}

}
