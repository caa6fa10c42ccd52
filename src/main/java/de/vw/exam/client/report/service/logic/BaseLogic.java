package de.vw.exam.client.report.service.logic;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base class for all business logic classes.
 */
public class BaseLogic {
	/**
	 * Get a Element by its Id.
	 * @param session The hibernate session to use.
	 * @param id The Id of the Element.
	 * @param type The Type of the Element that is searched.
	 * @return The Element if found.
	 * @throws InvalidIdException If the requested Element could not be found.
	 */
	protected <T extends ReportModelEntity> T getElementById(DbSession session, String id, Class<T> type) throws InvalidIdException {
		// Unlike findElementById, a missing element is an error here. An Id with an invalid format
		// also throws InvalidIdException.
		T result = findElementById(session, id, type);
		if (result == null)
			throw new InvalidIdException("There is no Element of type '" + type.getSimpleName() + "' with the Id '" + id + "'.");
		return result;
	}
	
	/**
	 * Get the list of root Projects.
	 * @param session The hibernate session to use.
	 * @return The list of root Projects.
	 */
	protected Set<Project> getRootProjects(DbSession session) {
		// Key 1 is the hidden root project, and the top-level projects are its children.
		Project hiddenRootProject = (Project)session.get(Project.class, 1L);
		return hiddenRootProject.getChildren();
	}
	
	/**
	 * Get the list of Reports that are located in the root-Project.
	 * @param session The hibernate session to use.
	 * @return The list of root-Reports.
	 */
	protected Set<Report> getRootReports(DbSession session) {
		// Root-level reports are stored directly on the hidden root project with key 1.
		Project hiddenRootProject = (Project)session.get(Project.class, 1L);
		return hiddenRootProject.getReports();
	}
	
	/**
	 * Get a Element based on its Id. The type of the Element is not known in this methos.
	 * @param session The hibernate session to use.
	 * @param id Id of the Element.
	 * @param types The possible types of the Element.
	 * @return The found Element.
	 * @throws InvalidIdException If the requested Element could not be found.
	 */
	@SafeVarargs
	protected final ReportModelEntity getElementByIdMultipleTypes(DbSession session, String id, Class<? extends ReportModelEntity>... types) throws InvalidIdException {
		// Types are tried in the given order and the first match wins. If the key exists for two
		// types, the earlier type is returned. A malformed Id throws on the first lookup.
		for (Class<? extends ReportModelEntity> curClass : types) {
			ReportModelEntity result = findElementById(session, id, curClass);
			if (result != null)
				return result;
		}
		
		// The names are collected only for the error message. With no types given, the message
		// lists none.
		List<String> typeNames = new ArrayList<String>();
		for (Class<? extends ReportModelEntity> clazz : types) {
			typeNames.add(clazz.getSimpleName());
		}
		throw new InvalidIdException("There is no Element with one of the types '" + StringUtil.concat(typeNames) + "' with the Id '" + id + "'.");
	}
	
	/**
	 * Find a Element. The Element is searched by its business Id. That means that the Id that is
	 * stored in the XML has to be used.
	 * @param session The hibernate session to use.
	 * @param id The Id of the Element.
	 * @param type The type of the Element that is searched.
	 * @return The Element if found (null if not found).
	 * @throws InvalidIdException If the id has a invalid format.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends ReportModelEntity> T findElementById(DbSession session, String id, Class<T> type) throws InvalidIdException {
		// Converts the business Id from the XML (e.g. "I1234") into the database key. An Id that
		// cannot be read yields NULLID_PO and is rejected.
		Long poId = IdUtil.asPO(id);
		if (poId == IdUtil.NULLID_PO)
			throw new InvalidIdException("The Id '" + id + "' has an invalid format. Ids always start with a capital I, e.g. I1234.");
		// Returns null when the type has no row with this key. Callers that need an element use
		// getElementById instead.
		return (T)session.get(type, poId);
	}
	
	/**
	 * Get a boolean value. As the column in the database can be null, use this method instead
	 * of simple calling the getter.
	 * @param bool Possible null-Value
	 * @return If the given parameter is null, false is returned. If not, the value of the parameter is returned.
	 */
	protected boolean getBoolValue(Boolean bool) {
		// Nullable database columns are read with null as false.
		if (bool == null)
			return false;

		return bool;
	}
}
