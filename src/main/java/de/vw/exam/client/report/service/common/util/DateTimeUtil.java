package de.vw.exam.client.report.service.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts between the xs:dateTime values of the ReportService and the dates of the report database.
 */
public final class DateTimeUtil {

	private DateTimeUtil() {
		// hide implicit constructor
	}

	/**
	 * @param date A date of the report database, may be null.
	 * @return The date as xs:dateTime value, null for null.
	 * @throws DatatypeConfigurationException If no DatatypeFactory is available.
	 */
	public static XMLGregorianCalendar dateToXMLGregorianCalendar(Date date) throws DatatypeConfigurationException {
		if (date == null) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	}

	/**
	 * @param dateTime A xs:dateTime value, may be null.
	 * @return The date to store in the report database, null for null.
	 */
	public static Date xmlDateTimeToHibernate(XMLGregorianCalendar dateTime) {
		if (dateTime == null) {
			return null;
		}
		return dateTime.toGregorianCalendar().getTime();
	}
}
