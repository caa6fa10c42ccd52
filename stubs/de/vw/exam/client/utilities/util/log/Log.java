/*
 * Stand-in for the EXAM utilities bundle's logging facade: hands on to java.util.logging.
 */
package de.vw.exam.client.utilities.util.log;

public final class Log {

	private Log() {
	}

	public static Logger logger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public static Logger logger(Object owner) {
		return logger(owner.getClass());
	}
}
