/*
 * Converts report datamodel entities into web-service transfer objects by copying fields across
 * one to one. Ids pass through IdUtil.asXML, dates go through DateTimeUtil to
 * XMLGregorianCalendar, and durations go through TimeCalculator. Valuations are mapped to the TO
 * Valuation enum by constant name. The parse methods build lists of TOs from sets or collections:
 * some delegate to the single-entity assemble methods and some repeat the same copying inline. No
 * state is held, so the methods can be called in any order.
 */
package de.vw.exam.client.report.service.logic.read;

import com.volkswagenag.exam.report.to.AttachmentTO;
import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.ErrorTO;
import com.volkswagenag.exam.report.to.GroupTO;
import com.volkswagenag.exam.report.to.MeasureDataTO;
import com.volkswagenag.exam.report.to.MeasureViewTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.ProjectTO;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.SubTestTO;
import com.volkswagenag.exam.report.to.TestRunItemTO;
import com.volkswagenag.exam.report.to.TestTO;
import com.volkswagenag.exam.report.to.Valuation;
import com.volkswagenag.exam.report.to.ValuationHistoryEntryTO;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.service.common.util.DateTimeUtil;
import de.vw.exam.client.utilities.util.util.TimeCalculator;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Only static members are offered, so the private constructor keeps the class from being
 * instantiated.
 */
public class ReportServiceTOFactory {
	private ReportServiceTOFactory() {
	}

	/**
	 * Copies description, name and uuid unchanged; only the id is converted, through IdUtil.asXML,
	 * into its XML form.
	 */
	static public AttachmentTO assembleAttachmentTO(Attachment att) {
		AttachmentTO attTO = new AttachmentTO();
		attTO.setDescription(att.getDescription());
		attTO.setId(IdUtil.asXML(att.getId()));
		attTO.setName(att.getName());
		attTO.setUuid(att.getUuid());
		return attTO;
	}

	/**
	 * The test id is read through err.getTest(), so an error without a test fails with
	 * NullPointerException. DatatypeConfigurationException comes from converting the timestamp.
	 */
	static public ErrorTO assembleErrorTO(de.vw.exam.client.report.datamodel.Error err) throws DatatypeConfigurationException {
		ErrorTO errTO = new ErrorTO();
		errTO.setDescription(err.getDescription());
		errTO.setId(IdUtil.asXML(err.getId()));
		errTO.setName(err.getName());
		errTO.setTestId(IdUtil.asXML(err.getTest().getId()));
		errTO.setTimestamp(DateTimeUtil.dateToXMLGregorianCalendar(err.getTime()));
		return errTO;
	}

	/**
	 * Serialize is copied only when it is non-null; otherwise the TO keeps its own default. Both
	 * the current and the initial valuation are required.
	 */
	public static GroupTO assembleGroupTO(Grp grp) throws DatatypeConfigurationException {
		GroupTO grpTO = new GroupTO();
		grpTO.setDescription(grp.getDescription());
		grpTO.setId(IdUtil.asXML(grp.getId()));
		grpTO.setName(grp.getName());
		if (grp.getSerialize() != null) {
			grpTO.setSerialize(grp.getSerialize().intValue());
		}
		// The raw execution time is turned into a duration by TimeCalculator rather than copied
		// directly.
		grpTO.setExecutionTime(TimeCalculator.calculateDuration(grp.getExecutionTime()));
		grpTO.setStarttime(DateTimeUtil.dateToXMLGregorianCalendar(grp.getTime()));
		grpTO.setState(grp.getState());
		// The mapping relies on the datamodel valuation's toString matching a Valuation constant
		// name. A name with no match makes valueOf throw IllegalArgumentException, and a null
		// valuation throws NullPointerException before that.
		Valuation valuation = Valuation.valueOf(grp.getValuation().toString());
		Valuation initialValuation = Valuation.valueOf(grp.getInitialValuation().toString());
		grpTO.setValuation(valuation);
		grpTO.setInitialValuation(initialValuation);
		return grpTO;
	}

	public static MeasureDataTO assembleMeasureDataTO(Measuredata mdata) {
		MeasureDataTO mDataTO = new MeasureDataTO();
		mDataTO.setDescription(mdata.getDescription());
		mDataTO.setId(IdUtil.asXML(mdata.getId()));
		mDataTO.setName(mdata.getName());
		return mDataTO;
	}

	public static MeasureViewTO assembleMeasureViewTO(Measureview mview) {
		MeasureViewTO mViewTO = new MeasureViewTO();
		mViewTO.setId(IdUtil.asXML(mview.getId()));
		mViewTO.setName(mview.getName());
		return mViewTO;
	}

	public static ModelMessageTO assembleModelMessageTO(Modelmessage mmessage) throws DatatypeConfigurationException {
		ModelMessageTO mmTO = new ModelMessageTO();
		mmTO.setDescription(mmessage.getDescription());
		mmTO.setModel(mmessage.getName());
		mmTO.setTimestamp(DateTimeUtil.dateToXMLGregorianCalendar(mmessage.getTime()));
		// Same name-based valuation mapping as the group and report TOs; the model field of the TO
		// is filled from the message name.
		mmTO.setValuation(Valuation.valueOf(mmessage.getValuation().toString()));
		return mmTO;
	}

	public static ProjectTO assembleProjectTO(Project project) {
		ProjectTO prjTO = new ProjectTO();
		prjTO.setDescription(project.getDescription());
		prjTO.setId(IdUtil.asXML(project.getId()));
		prjTO.setName(project.getName());
		return prjTO;
	}

	/**
	 * The link is built by LinkFactory from the whole report entity. The test suite uuid comes
	 * from getTestsuite, and both valuations go through the same name mapping as groups.
	 */
	public static ReportTO assembleReportTO(Report report) throws DatatypeConfigurationException {
		ReportTO repTO = new ReportTO();
		repTO.setDataRepositoryLink(report.getDatarepositoryLink());
		repTO.setDescription(report.getDescription());
		repTO.setId(IdUtil.asXML(report.getId()));
		repTO.setIsCollection(report.getIsCollection());
		repTO.setIsRunning(report.getIsRunning());
		repTO.setLink(LinkFactory.createLink(report));
		repTO.setName(report.getName());
		repTO.setStarttime(DateTimeUtil.dateToXMLGregorianCalendar(report.getTime()));
		repTO.setState(report.getState());
		repTO.setUuid(report.getUuid());
		repTO.setTestSuiteUuid(report.getTestsuite());
		Valuation valuation = Valuation.valueOf(report.getValuation().toString());
		Valuation initialValuation = Valuation.valueOf(report.getInitialValuation().toString());
		repTO.setValuation(valuation);
		repTO.setInitialValuation(initialValuation);
		return repTO;
	}

	/**
	 * The description is taken from the owning test, not from the subtest, so getTest() must be
	 * non-null. Only the current valuation is carried here, without the initial one.
	 */
	public static SubTestTO assembleSubTestTO(Subtest subtest) throws DatatypeConfigurationException {
		SubTestTO subtTO = new SubTestTO();
		subtTO.setDescription(subtest.getTest().getDescription());
		subtTO.setId(IdUtil.asXML(subtest.getId()));
		subtTO.setName(subtest.getName());
		subtTO.setStarttime(DateTimeUtil.dateToXMLGregorianCalendar(subtest.getTime()));
		// NewSubtest is reported under the type name "ValuationSubtest"
		if (subtest instanceof NewSubtest) {
			subtTO.setType("ValuationSubtest");
		} else {
			// The runtime class name is used, so a subclass or proxy instance reports its own
			// simple name rather than Subtest.
			subtTO.setType(subtest.getClass().getSimpleName());
		}
		Valuation valuation = Valuation.valueOf(subtest.getValuation().toString());
		subtTO.setValuation(valuation);
		return subtTO;
	}

	/**
	 * isAdmin ends up true exactly when the test is an AdminTest. Unlike the group TO, serialize
	 * is unboxed without a null check, so a test with null serialize throws NullPointerException.
	 */
	public static TestTO assembleTestTO(Test test) throws DatatypeConfigurationException {
		TestTO tstTO = new TestTO();
		tstTO.setDescription(test.getDescription());
		tstTO.setIsAdmin(false);
		if (test instanceof AdminTest) {
			tstTO.setIsAdmin(true);
		}
		tstTO.setId(IdUtil.asXML(test.getId()));
		tstTO.setName(test.getName());
		tstTO.setExecutionTime(TimeCalculator.calculateDuration(test.getExecutionTime()));
		tstTO.setIsAdmin(test instanceof AdminTest);
		tstTO.setSerialize(test.getSerialize().intValue());
		tstTO.setStarttime(DateTimeUtil.dateToXMLGregorianCalendar(test.getTime()));
		tstTO.setState(test.getState());
		tstTO.setTestCaseId(test.getTestCaseId());
		tstTO.setTestComment(test.getTestComment());
		tstTO.setValuationComment(test.getValuationComment());
		Valuation valuation = Valuation.valueOf(test.getValuation().toString());
		Valuation initialValuation = Valuation.valueOf(test.getInitialValuation().toString());
		tstTO.setValuation(valuation);
		tstTO.setInitialValuation(initialValuation);
		return tstTO;
	}
	
	/**
	 * Copies only the parameter set and sequence names and descriptions; no id or time is set, so
	 * nothing here can throw a checked exception.
	 */
	static public TestRunItemTO assembleTestRunItem(Testrunitem trItem) {
		TestRunItemTO testRunItemTO = new TestRunItemTO();
		testRunItemTO.setParameterSetDescription(trItem.getParameterSetDescription());
		testRunItemTO.setParameterSetName(trItem.getParameterSetName());
		testRunItemTO.setSequenceDescription(trItem.getSequenceDescription());
		testRunItemTO.setSequenceName(trItem.getSequenceName()); 
		return testRunItemTO;
	}

	/**
	 * The object name is the test name, extended with the subtest name when one is present. For
	 * example, test "T1" with subtest "S2" gives "T1/S2", while a test-only entry gives "T1". The
	 * valuations map by name(), so the enum constant names must match on both sides.
	 */
	public static ValuationHistoryEntryTO assembleHistoryEntryTO(ValuationHistory entry) throws DatatypeConfigurationException {
   		String subtestName = entry.getSubtest() != null ? entry.getSubtest().getName() : "";
   		String name = entry.getTest().getName();
     	ValuationHistoryEntryTO valHistoryEntry = new ValuationHistoryEntryTO();
		valHistoryEntry.setUser(entry.getUsername());
		valHistoryEntry.setTimestamp(DateTimeUtil.dateToXMLGregorianCalendar(entry.getTime()));
		valHistoryEntry.setOldValuation(Valuation.valueOf(entry.getOldvaluation().name()));
		valHistoryEntry.setNewValuation(Valuation.valueOf(entry.getNewvaluation().name()));
		valHistoryEntry.setTestId(IdUtil.asXML(entry.getTest().getId()));
		valHistoryEntry.setComment(entry.getValuationComment());
		if (entry.getSubtest() != null) {
			valHistoryEntry.setSubTestId(IdUtil.asXML(entry.getSubtest().getId()));
			name = name + "/" + subtestName;
		}
		valHistoryEntry.setObjectName(name);
		return valHistoryEntry;
	}
	
	/**
	 * Yields one TO per element in the set's iteration order; an empty set gives an empty list.
	 */
	public static List<BaseReportObject> parseMeasureDataToTOs(Set<Measuredata> mdSet) {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Measuredata md : mdSet) {
			MeasureDataTO mdTO = new MeasureDataTO();
			mdTO.setDescription(md.getDescription());
			mdTO.setId(IdUtil.asXML(md.getId()));
			mdTO.setName(md.getName());
			mdTO.setDescription(md.getDescription());
			brList.add(mdTO);
		}
		return brList;
	}

	public static List<BaseReportObject> parseProjectToTOs(Set<Project> pSet) {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Project p : pSet) {
			ProjectTO pTO = new ProjectTO();
			pTO.setDescription(p.getDescription());
			pTO.setId(IdUtil.asXML(p.getId()));
			pTO.setName(p.getName());
			brList.add(pTO);
		}
		return brList;
	}
	
	/**
	 * Delegates to assembleReportTO, so the first failing conversion aborts the whole list and no
	 * partial result is returned.
	 */
	public static List<BaseReportObject> parseReportToTOs(Set<Report> repSet) throws DatatypeConfigurationException {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Report rep : repSet) {
			brList.add(ReportServiceTOFactory.assembleReportTO(rep));
		}
		return brList;
	}
	
	public static List<BaseReportObject> parseMeasureviewToTOs(Set<Measureview> mvSet) {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Measureview mv : mvSet) {
			MeasureViewTO mvTO = new MeasureViewTO();
			mvTO.setId(IdUtil.asXML(mv.getId()));
			mvTO.setName(mv.getName());
			brList.add(mvTO);
		}
		return brList;
	}

	public static List<BaseReportObject> parseSubTestToTOs(Set<Subtest> stSet)
			throws DatatypeConfigurationException {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Subtest st : stSet) {
			brList.add(assembleSubTestTO(st));
		}
		return brList;
	}

	/**
	 * Unlike the set-based variants, it takes and returns a List, so the order of the tests is
	 * kept and the result is typed as TestTO.
	 */
	public static List<TestTO> parseTestToTOs(List<Test> tList) throws DatatypeConfigurationException {
		List<TestTO> brList = new ArrayList<TestTO>();
		for (Test te : tList) {
			brList.add(assembleTestTO(te));
		}
		return brList;
	}

	/**
	 * Produces the same field copy as assembleAttachmentTO, applied to each element of the set.
	 */
	public static List<BaseReportObject> parseAttachmentsToTOs(
			Set<Attachment> attSet) {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Attachment att : attSet) {
			AttachmentTO attTO = new AttachmentTO();
			attTO.setDescription(att.getDescription());
			attTO.setId(IdUtil.asXML(att.getId()));
			attTO.setName(att.getName());
			attTO.setUuid(att.getUuid());
			brList.add(attTO);
		}
		return brList;
	}

	/**
	 * Groups without a parent, such as a top-level group, are skipped; every group that has a
	 * parent is included, at any depth.
	 */
	public static List<BaseReportObject> parseGrpToTOs(Collection<Grp> grpList)
			throws DatatypeConfigurationException {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Grp cgrp : grpList) {
			if(cgrp.getParent() != null) {
				brList.add(assembleGroupTO(cgrp));
			}
		}
		return brList;
	}

	/**
	 * Returns a subset of what parseGrpToTOs would return for the same input: only children of a
	 * parent named "root". A parent with a null name makes equals throw NullPointerException.
	 */
	public static List<BaseReportObject> parseReportGrpToTOs(
			Collection<Grp> grpList) throws DatatypeConfigurationException {
		List<BaseReportObject> brList = new ArrayList<BaseReportObject>();
		for (Grp cgrp : grpList) {
			// only groups placed directly below the "root" group
			if(cgrp.getParent() != null && cgrp.getParent().getName().equals("root")) {
				brList.add(assembleGroupTO(cgrp));
			}
		}
		return brList;
	}
}
