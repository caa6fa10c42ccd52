/*
 * Stand-in for the EXAM shared bundle's id conversion: a database id (PO) is written as "I<id>" in XML.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

public final class IdUtil {

	/** The PO id answered for a malformed XML id. */
	public static final Long NULLID_PO = Long.valueOf(-1);

	private IdUtil() {
	}

	public static String asXML(long id) {
		return "I" + id;
	}

	/** @return the numeric id of "I<id>", or {@link #NULLID_PO} (the same instance) if the id is malformed. */
	public static Long asPO(String id) {
		if (id == null || !id.matches("I\\d{1,18}")) {
			return NULLID_PO;
		}
		return Long.valueOf(id.substring(1));
	}

	/** @return the kind prefix of an id (the letters before its number), "" for a bare number. */
	public static String getElementKind(String id) {
		return id.replaceFirst("^([A-Za-z]*).*$", "$1");
	}
}
