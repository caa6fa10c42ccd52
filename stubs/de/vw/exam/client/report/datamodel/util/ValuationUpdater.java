/*
 * Stand-in for the EXAM report datamodel bundle: carries a changed valuation up the group tree to the report.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.hibernate.HibernateException;

public class ValuationUpdater {

	public static final ValuationUpdater instance = new ValuationUpdater();

	/**
	 * In a session of its own: sets the group's valuation to the worst of its tests and child groups (at least
	 * INFO), then does the same for each parent group up to the root group, and when upToReport is true sets
	 * the report's valuation to the root group's.
	 *
	 * @throws ConcurrentAccessException if the group is gone or the change cannot be committed
	 */
	public void updateGroupValuationRecursive(Long grpId, DbConnection dbCon, boolean upToReport) throws ConcurrentAccessException {
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Grp grp = (Grp) session.get(Grp.class, grpId);
			if (grp == null) {
				throw new ConcurrentAccessException("The group " + grpId + " does not exist (any more).", null);
			}
			Grp root = grp;
			for (Grp g = grp; g != null; g = g.getParent()) {
				g.setValuation(worstValuation(g));
				root = g;
			}
			if (upToReport && root.getReport() != null) {
				root.getReport().setValuation(root.getValuation());
			}
			session.commitTransaction();
		} catch (HibernateException e) {
			throw new ConcurrentAccessException("Could not update the valuation of group " + grpId + ": " + e.getMessage(), e);
		} finally {
			session.close();
		}
	}

	private static ValuationEnum worstValuation(Grp grp) {
		ValuationEnum worst = ValuationEnum.INFO;
		for (Test test : grp.getTests()) {
			worst = worse(worst, test.getValuation());
		}
		for (Grp child : grp.getChildren()) {
			worst = worse(worst, child.getValuation());
		}
		return worst;
	}

	private static ValuationEnum worse(ValuationEnum a, ValuationEnum b) {
		return b != null && b.ordinal() > a.ordinal() ? b : a;
	}
}
