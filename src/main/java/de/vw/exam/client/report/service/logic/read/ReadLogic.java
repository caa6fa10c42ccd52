package de.vw.exam.client.report.service.logic.read;

import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.BaseSubTestDetailsTO;
import com.volkswagenag.exam.report.to.ErrorTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.MDMeasureDataDetailsTO;
import com.volkswagenag.exam.report.to.MDSignalTO;
import com.volkswagenag.exam.report.to.MVMeasureViewDetailsTO;
import com.volkswagenag.exam.report.to.MetaDataItemTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.StatisticTO;
import com.volkswagenag.exam.report.to.TestRunItemTO;
import com.volkswagenag.exam.report.to.ValuationHistoryEntryTO;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.util.ReportStatistic;
import de.vw.exam.client.report.service.common.util.DateTimeUtil;
import de.vw.exam.client.report.service.logic.BaseLogic;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.datatype.DatatypeConfigurationException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This class includes all necessary functionalities for reading report data from the database.
 *
 */
public class ReadLogic extends BaseLogic {

	/** The Constant DEFAULT_NUMBER_OF_REPORTS. */
	public static final int DEFAULT_NUMBER_OF_REPORTS = 10;

	/**
	 * This method is responsible for downloading an attachment from the Hibernate database.
	 * A file to stream the attachment, which will be requested by the client, is created on the server.
	 * The created file object is marked to be deleted, as this file object will be transferred to the client.
	 * 
	 * @param dbCon The EXAM database connection functionality
	 * @param attachmentId The identifier of the attachment
	 * @return A file transfer object to transfer information about the attachment 
	 * (a wrapper object for the binary data of the attachment).
	 * @throws Exception The exception
	 */
	public FileTO downloadAttachment(final DbConnection dbCon, final String attachmentId) throws Exception {
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		FileTO flTO = new FileTO();
		File tempFile = TempFileUtil.getTempFile();
		try {
			try (OutputStream outputStream = new FileOutputStream(tempFile)) {
				session.beginTransaction();
				// The temp file and output stream already exist at this point, so an unknown id
				// still leaves an empty temp file, which the finally block flags.
				Attachment att = getElementById(session, attachmentId, Attachment.class);
				// Attachment data is stored gzip-compressed and is written out decompressed. Data
				// that is not in gzip format makes the GZIPInputStream constructor or read throw
				// an IOException.
				try (InputStream blobStream = att.getAttachData().getBinaryStream();
						GZIPInputStream gZIPInputStream = new GZIPInputStream(blobStream)) {
					byte[] buffer = new byte[8192];
					int bytesRead;
					while ((bytesRead = gZIPInputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				outputStream.flush();
				// The stream is closed explicitly so all bytes are on disk before the file is
				// wrapped for transfer. The second close by try-with-resources has no further
				// effect on a FileOutputStream.
				outputStream.close();
				FileDataSource fds = new FileDataSource(tempFile);
				DataHandler dh = new DataHandler(fds);
				flTO.setName(att.getName());
				flTO.setId(att.getUuid());
				flTO.setDescription(att.getDescription());
				flTO.setBinaryData(dh);
			}
		} finally {
			// Mark the temporary file for deletion.
			TempFileUtil.setFileToDelete(tempFile);
			session.close();
		}
		return flTO;
	}

	/**
	 * This method is responsible for downloading a log file of a given report or test from the EXAM database. 
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param reportTestId The identifier of the report or report node ({@link Test} object)
	 * @return The transfer object including the requested binary data as {@link DataHandler} object.
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws SQLException The sQL exception
	 */
	public FileTO downloadLogFile(final DbConnection dbCon, final String reportTestId) throws InvalidIdException, IOException, SQLException {
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		FileTO flTO = new FileTO();
		try {
			session.beginTransaction();
			// Both lookups run. When the id matches a report, the report's name, description and
			// log file win over any test.
			Report report = findElementById(session, reportTestId, Report.class);
			Test test = findElementById(session, reportTestId, Test.class);
			Blob theBlob = null;
			if (null != report) {
				flTO.setName(report.getName());
				flTO.setDescription(report.getDescription());
				if (null != report.getLogfile()) {
					theBlob = report.getLogfile();
				}
			} else if (null != test) {
				flTO.setName(test.getName());
				flTO.setDescription(test.getDescription());
				if (null != test.getLogfile()) {
					theBlob = test.getLogfile();
				}
			}
			// Without a report, test or log blob, a transfer object with no binary data is
			// returned. If no report or test matched, its name and description are unset as well.
			if (null == theBlob) {
				return flTO;
			}
			File tempFile = TempFileUtil.getTempFile();
			// Mark the temporary file for deletion.
			TempFileUtil.setFileToDelete(tempFile);
			try (OutputStream outputStream = new FileOutputStream(tempFile)) {
				try (InputStream blobStream = theBlob.getBinaryStream();
						GZIPInputStream gZIPInputStream = new GZIPInputStream(blobStream)) {
					byte[] buffer = new byte[8192];
					int bytesRead;
					while ((bytesRead = gZIPInputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				outputStream.flush();
				outputStream.close();
				FileDataSource fds = new FileDataSource(tempFile);
				DataHandler dh = new DataHandler(fds);
				flTO.setBinaryData(dh);
			}
		} finally {
			session.close();
		}
		return flTO;
	}

	/**
	 * This method is responsible for downloading measurement data of the measurement with the given identifier from the EXAM database. 
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param measureDataId The identifier of the measurement
	 * @return The measurement data object including the signals as {@link MDSignalTO} objects.
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no measurement connected with the given id.
	 * @throws ClassNotFoundException the class not found exception
	 * @throws SQLException the SQL exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public MDMeasureDataDetailsTO downloadMeasureData(final DbConnection dbCon, final String measureDataId)
			throws InvalidIdException, ClassNotFoundException, SQLException, IOException {
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		MDMeasureDataDetailsTO measureDataDetTO = new MDMeasureDataDetailsTO();
		try {
			session.beginTransaction();
			Measuredata measureData = getElementById(session, measureDataId, Measuredata.class);
			for (Signal sig : measureData.getSignals()) {
				MDSignalTO mdsigTO = new MDSignalTO();
				mdsigTO.setName(sig.getLabel());
				for (int i = 0; i < sig.getData().length; i++) {
					// Values are appended in array order, so index i of the transfer list matches
					// index i of the signal data.
					mdsigTO.getValue().add(i, sig.getData()[i]);
				}
				measureDataDetTO.getSignal().add(mdsigTO);
			}
			measureDataDetTO.setName(measureData.getName());
			measureDataDetTO.setDescription(measureData.getDescription());
			measureDataDetTO.setId(IdUtil.asXML(measureData.getId()));
			return measureDataDetTO;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for getting AMGs model messages for a given report or report node. 
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param id The identifier for a report id or a report node (test) id.
	 * @return A list of model messages as {@link ModelMessageTO} objects.
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<ModelMessageTO> getModelMessages(final DbConnection dbCon, final String id)
			throws InvalidIdException, DatatypeConfigurationException {
		List<ModelMessageTO> mmList = new ArrayList<>();
		List<Modelmessage> tmpModelMessages = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Report pReport = findElementById(session, id, Report.class);
			Test pTest = findElementById(session, id, Test.class);
			// A report match takes precedence over a test match for the same id. If neither is
			// found, the result is an empty list.
			if (pReport != null) {
				tmpModelMessages.addAll(pReport.getModelmessages());
			} else if (pTest != null) {
				ScopedPreferenceStore sps = new ScopedPreferenceStore(InstanceScope.INSTANCE, "de.vw.exam.client.report.manager");
				// getDefaultLong reads the default value of the preference, not a value the user
				// set, and yields 0 when no default is registered, which leaves the window
				// unwidened.
				long delay = sps.getDefaultLong("ModelmessageTimeDelayPreference");
				long startTime = pTest.getTimeLongValue() - delay;
				// The search window is widened by the delay on both sides. Example: a start of
				// 1000, a computed end of 1500 and a delay of 200 give the range 800 to 1700.
				// Messages are searched in the parent report of the test's group, not in the test
				// itself.
				long endTime = TimeCalculator.calculateTimeAndDuration(pTest.getTimeLongValue(), pTest.getExecutionTime()) + delay;
				tmpModelMessages.addAll(ReportHome.findModelMessagesForTest(pTest.getGrp().getReport(), startTime, endTime, session));
			}
			for (Modelmessage mm : tmpModelMessages) {
				mmList.add(ReportServiceTOFactory.assembleModelMessageTO(mm));
			}
			return mmList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for reading a given amount of latest report entries from the database.
	 * If the number of reports is not provided, the default value for this operation is DEFAULT_NUMBER_OF_REPORTS.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param maxCount The optional requested number of latest report (can be <code>null</code>)
	 * @return A list of latest reports as {@link ReportTO} objects
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<ReportTO> getLatestReports(final DbConnection dbCon, final Integer maxCount) throws DatatypeConfigurationException {
		List<ReportTO> repList = new ArrayList<>();
		List<Report> tmpList = new ArrayList<>();
		int numReports = DEFAULT_NUMBER_OF_REPORTS;
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		// A null maxCount keeps DEFAULT_NUMBER_OF_REPORTS. Any other value is passed to findNewest
		// unchanged.
		if (null != maxCount) {
			numReports = maxCount;
		}
		try {
			session.beginTransaction();
			tmpList.addAll(ReportHome.findNewest(numReports, session));
			for (Report rep : tmpList) {
				ReportTO repTO = ReportServiceTOFactory.assembleReportTO(rep);
				repList.add(repTO);
			}
			return repList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for reading statistic data for the given AMG reports from the database.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param reportIds The identifiers (<code>Integer</code>) of the AMG report objects
	 * @return A list of statistic objects including the statistic data for the given AMG reports
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<StatisticTO> getStatistics(final DbConnection dbCon, final List<Integer> reportIds)
			throws InvalidIdException, DatatypeConfigurationException {
		List<StatisticTO> statisticList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();

			// At most the first 50 ids are evaluated and any further ids are ignored without
			// error. The returned list keeps the order of reportIds.
			for (int i = 0; i < Math.min(50, reportIds.size()); i++) {
				Integer reportId = reportIds.get(i);
				StatisticTO stat = new StatisticTO();
				// AMG id is an integer value that is converted in to a string to be transmitted through web-services
				Report report = getElementById(session, IdUtil.asXML(reportId.longValue()),
					Report.class);
				// The counts are read by position: 0 info, 1 pass, 2 open, 3 fail, 4 error. The
				// test count is their sum, e.g. {2,5,1,0,1} gives 9.
				int[] valCounts = report.getValuationCounts(true);
				stat.setInfoTestCount(valCounts[0]);
				stat.setPassTestCount(valCounts[1]);
				stat.setOpenTestCount(valCounts[2]);
				stat.setFailTestCount(valCounts[3]);
				stat.setErrorTestCount(valCounts[4]);
				stat.setTestCount(valCounts[0] + valCounts[1] + valCounts[2] + valCounts[3] + valCounts[4]); 
				stat.setStarttime(DateTimeUtil.dateToXMLGregorianCalendar(report.getTime()));
				ReportStatistic reportStat = new ReportStatistic(report);
				reportStat.calculate(session, true);
				// getExceptions() returns a string. A non-numeric value makes parseInt throw
				// NumberFormatException, which aborts the whole call and discards the statistics
				// already built.
				stat.setExceptionCount(Integer.parseInt(reportStat.getExceptions()));
				stat.setExecutionTime(TimeCalculator.calculateDuration(reportStat.getDuration()));
				stat.setReportId(IdUtil.asXML(reportId.longValue()));
				statisticList.add(stat);
			}
			session.commitTransaction();
			return statisticList;
		} finally {
			session.close();
		}
	}

	/**
	 * Gets all the root elements of the EXAM system, that means the projects and reports.
	 *
	 * @param session The required EXAM session object
	 * @return The root elements
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	private List<BaseReportObject> getRootElements(DbSession session) throws DatatypeConfigurationException { 
		List<BaseReportObject> rootElements = new ArrayList<>();
		// Projects are listed before reports.
		rootElements.addAll(ReportServiceTOFactory.parseProjectToTOs(getRootProjects(session)));
		rootElements.addAll(ReportServiceTOFactory.parseReportToTOs(getRootReports(session)));
		return rootElements;
	}


	/**
	 * This method is responsible for returning child objects of the element with the specified identifier.
	 * If the identifier is <code>null</code>, the service returns all roots entities.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param parentId The identifier of that element the user would like to get the children for, can be either a {@link Project#getId} or a {@link Report#getId}, or a {@link Test#getId}. A <code>null</code> value is accepted and will return a set of project and reports.
	 * @return A set of child elements. This set contains {@link Project} and {@link Report} object in case of a <code>null</code> id value.
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no project, report  or test connected with the given id.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<BaseReportObject> getChildren(final DbConnection dbCon, final String parentId) throws InvalidIdException, DatatypeConfigurationException { 
		DbSession session = dbCon.createSession();
		List<BaseReportObject> childList = new ArrayList<>();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			// A null id returns the root projects and reports instead of children of one element.
			if (parentId == null) {
				return getRootElements(session);
			}
			IdUtil.getElementKind(IdUtil.asPO(parentId).toString());
			ReportModelEntity rme = getElementByIdMultipleTypes(session, parentId, Attachment.class, Grp.class, Measuredata.class, Measureview.class, Project.class, Report.class, Subtest.class, Test.class);
			// Attachments and measure views have no children, so the result is an empty list for
			// them.
			if (rme instanceof Attachment) {
				// attachments have no children
			} else if (rme instanceof Grp) {
				Grp grp = (Grp) rme;
				childList.addAll(ReportServiceTOFactory.parseGrpToTOs(grp.getChildren()));
				childList.addAll(ReportServiceTOFactory.parseTestToTOs(grp.getTests()));
			} else if (rme instanceof Measuredata) {
				Measuredata md = (Measuredata) rme;
				childList.addAll(ReportServiceTOFactory.parseMeasureviewToTOs(md.getMeasureviews()));
			} else if (rme instanceof Measureview) {
			} else if (rme instanceof Project) {
				Project pr = (Project) rme;
				childList.addAll(ReportServiceTOFactory.parseProjectToTOs(pr.getChildren()));
				childList.addAll(ReportServiceTOFactory.parseReportToTOs(pr.getReports()));
			} else if (rme instanceof Report) {
				Report rep = (Report) rme;
				// Order of the result: attachments, then measure data, then groups.
				childList.addAll(ReportServiceTOFactory.parseAttachmentsToTOs(rep.getAttachments()));
				childList.addAll(ReportServiceTOFactory.parseMeasureDataToTOs(rep.getMeasuredatas()));
				childList.addAll(ReportServiceTOFactory.parseReportGrpToTOs(rep.getGrps()));
			} else if (rme instanceof Subtest) {
				Subtest sub = (Subtest) rme;
				childList.addAll(ReportServiceTOFactory.parseAttachmentsToTOs(sub.getAttachments()));
			} else if (rme instanceof Test) {
				Test tst = (Test) rme;
				childList.addAll(ReportServiceTOFactory.parseAttachmentsToTOs(tst.getAttachments()));
				childList.addAll(ReportServiceTOFactory.parseMeasureDataToTOs(tst.getMeasuredatas()));
				// Order of the result: attachments, then measure data, then sub-tests.
				childList.addAll(ReportServiceTOFactory.parseSubTestToTOs(tst.getSubtests()));
			}

			return childList;

		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning all errors for a given report or report node (test).
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param reportTestId The identifier of the report or test
	 * @return A list of error objects as {@link ErrorTO} transfer objects
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<ErrorTO> getErrors(final DbConnection dbCon, final String reportTestId) throws InvalidIdException, DatatypeConfigurationException {
		List<ErrorTO> errorList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			// The lookup is limited to Report and Test, so every non-Test result is handled as a
			// Report below.
			ReportModelEntity rme = getElementByIdMultipleTypes(session, reportTestId, Report.class, Test.class);
			Set<de.vw.exam.client.report.datamodel.Error> errors = new HashSet<>();
			if (rme instanceof Test) {
				errors = ((Test)rme).getErrors();
			} else {
				errors = ((Report)rme).getErrors();
			}
			for (de.vw.exam.client.report.datamodel.Error error : errors) {
				ErrorTO errTO = ReportServiceTOFactory.assembleErrorTO(error);
				errorList.add(errTO);
			}
			session.commitTransaction();
			return errorList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning the entire metadata for a given report or report node (test).
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param reportTestId The identifier of the report or test
	 * @return A list of meta data objects as {@link MetaDataItemTO} transfer objects
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 */
	@SuppressWarnings("unchecked")
	public List<MetaDataItemTO> getMetaData(final DbConnection dbCon, final String reportTestId) throws InvalidIdException {
		List<MetaDataItemTO> metaDataItemList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			// The lookup is limited to Report, Measurement and Test, so the last branch handles
			// the Report case.
			ReportModelEntity rme = getElementByIdMultipleTypes(session, reportTestId, Report.class, Measurement.class, Test.class);
			Set<Metadata> metaData = new HashSet<>();
			if (rme instanceof Test) {
				metaData = ((Test)rme).getMetadatas();
			} else if (rme instanceof Measurement) {
				metaData = ((Measurement)rme).getMetadatas();
			} else {
				metaData = ((Report)rme).getMetadatas();
			}
			for (Metadata mData : metaData) {
				for (Metadataitem metDatIt : mData.getMetadataitems()) {
					MetaDataItemTO metaDataItem = new MetaDataItemTO();
					metaDataItem.setKey(metDatIt.getLabel());
					metaDataItem.setValue(metDatIt.getValue());
					// Each item carries the single category of the metadata block it belongs to.
					metaDataItem.getCategory().add(metDatIt.getMetadata().getCategory());
					metaDataItemList.add(metaDataItem);
				}
			}
			session.commitTransaction();
			return metaDataItemList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning all valuation history entries together with the final/current valuation 
	 * for a given report or report node (test).
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param reportTestId The identifier of the report or test
	 * @return The valuation history entries as {@link ValuationHistoryEntryTO} transfer objects including the previous and the current valuations
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 * @throws ParseException the parse exception
	 */
	@SuppressWarnings("unchecked")
	public List<ValuationHistoryEntryTO> getValuationHistory(final DbConnection dbCon, final String reportTestId) throws InvalidIdException, DatatypeConfigurationException, ParseException {
		List<ValuationHistoryEntryTO> valuationHistoryEntryList = new ArrayList<>();
		ReportModelEntity rme = null;
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			rme = getElementByIdMultipleTypes(session, reportTestId, Report.class, Test.class);
			List<Test> tests = new ArrayList<>();
			// For a report, only tests held directly by its groups are collected. For a test id,
			// only that test's history is returned.
			if (!(rme instanceof Test)) {
				Set<Grp> grps = ((Report) rme).getGrps();
				for (Grp grp : grps) {
					tests.addAll(grp.getTests());
				}
			} else {
				tests.add((Test)rme);
			}
			
			for (Test test : tests) {
				// The history is read from the test as loaded in this session.
				Test tmpTest = test.reload(session);
				for (ValuationHistory item : tmpTest.getHistory()) {
					ValuationHistoryEntryTO entry = ReportServiceTOFactory.assembleHistoryEntryTO(item);
					valuationHistoryEntryList.add(entry);
				}
			}

			session.commitTransaction();

			return valuationHistoryEntryList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning all test run items for a given test node.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param testId The identifier of the test node
	 * @return A list of test run items. Each test run item is represented by an {@link TestRunItemTO} transfer objects and contains 
	 * test run sub-items too.
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no report or test 
	 * connected with the given id.
	 */
	public List<TestRunItemTO> getTestRunItems(final DbConnection dbCon, final String testId) throws InvalidIdException {
		List<TestRunItemTO> testRunItemList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Test test = getElementById(session, testId, Test.class);

			Set<Testrunitem> items = test.getTestrunitems();
			for (Testrunitem item : items) {
				// Only depth-0 items become top-level entries and everything deeper is attached
				// through getChildren. An item deeper than 0 with no matching parent before it in
				// the sequence is therefore not returned at all.
				if (item.getCallStack() > 0) { // nested items are added below their parent
					continue;
				}
				TestRunItemTO testRunItem = ReportServiceTOFactory.assembleTestRunItem(item);
				testRunItem.getTestRunItem().addAll(getChildren(item, test));
				testRunItemList.add(testRunItem);
			}

			session.commitTransaction();
			return testRunItemList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning all children of a given test run item.
	 *
	 * @param parentElement The test run item that the children will be requested for
	 * @param test The test node the given test run item belongs to
	 * @return A list of test run sub-items. Each test run item is represented by an {@link TestRunItemTO} transfer objects and can contains 
	 * test run sub-items too.
	 */
	private static Collection<? extends TestRunItemTO> getChildren(Testrunitem parentElement, Test test) {
		// Rebuilds a tree from the flat item sequence: getCallStack() is the nesting depth, and
		// the iteration order of test.getTestrunitems() is taken as the item order. Children are
		// the items after parentElement that are exactly one level deeper. Deeper items are
		// collected by the recursive call, and the scan ends at the next item at the parent's own
		// depth. Example: with depths 0,1,2,1,0, the first item gets the second and fourth as
		// children, the third is placed under the second, and the fifth ends the scan.
		int parentCallStack = 0;
		boolean parentFound = false;
		List<TestRunItemTO> ret = new ArrayList<>();
		// Every call, including each recursive one, scans the item set from its start, so the
		// result depends on the set returning the same order on every pass.
		for (Testrunitem item : test.getTestrunitems()) {
			int callStack = item.getCallStack();
			if (parentFound) {
				if (callStack == parentCallStack + 1) {
					TestRunItemTO testRunItem = ReportServiceTOFactory.assembleTestRunItem(item);
					testRunItem.getTestRunItem().addAll(getChildren(item, test));
					ret.add(testRunItem);
				} else {
					if (callStack == parentCallStack) {
						return ret;
					}
				}
			}
			// The parent is matched by identity, so parentElement must be an instance taken from
			// this same test's item set. This check comes after the child check, so the parent is
			// never added as its own child.
			if (parentElement == item) {
				parentCallStack = callStack;
				parentFound = true;
			}
		}
		return ret;
	}

	/**
	 * This method is responsible for returning a list of sub-test details for a given subset of subIds.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param subTestIds The subset of subIds to get the SubTestDetails
	 * @return A list of sub-test details
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 * @throws BaseReportServiceException the base report service exception
	 */
	public List<BaseSubTestDetailsTO> getSubTestDetails(final DbConnection dbCon, final List<String> subTestIds)
			throws DatatypeConfigurationException, BaseReportServiceException{
		List<BaseSubTestDetailsTO> subTestDetailsList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			for (String subTestId : subTestIds) {
				// Ids are resolved in order. One invalid id throws and no partial list is
				// returned.
				Subtest subTest = getElementById(session, subTestId, Subtest.class);
				// The result list keeps the order of subTestIds.
				subTestDetailsList.add(new SubTestDetailsTOAssembler().getSubTestDetails(subTest));
			}
			session.commitTransaction();
			return subTestDetailsList;
		} finally {
			session.close();
		}
	}

	/**
	 * This method is responsible for returning a list of objects of the BaseReportObject subtype for a given subjet of different Ids.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param objectIds The subset of Ids to get the BaseReportObjects
	 * @return A list of BaseReportObjects
	 * @throws InvalidIdException if one of the Ids is not valid.
	 * @throws DatatypeConfigurationException the datatype configuration exception
	 */
	public List<BaseReportObject> getObjectById(final DbConnection dbCon, final List<String> objectIds)
			throws InvalidIdException, DatatypeConfigurationException {
		List<BaseReportObject> objectList = new ArrayList<>();
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			for (String objectId : objectIds) {
				// Unlike getChildren, this lookup also accepts Error ids. The result keeps the
				// order of objectIds, and one invalid id fails the whole call.
				ReportModelEntity rme = getElementByIdMultipleTypes(session, objectId, 
						Attachment.class, de.vw.exam.client.report.datamodel.Error.class, Grp.class, Measuredata.class, Measureview.class, Project.class, Report.class, Subtest.class, 
						Test.class);
				if (rme instanceof Attachment) {
					Attachment att = (Attachment) rme;
					objectList.add(ReportServiceTOFactory.assembleAttachmentTO(att));
				} else if (rme instanceof de.vw.exam.client.report.datamodel.Error) {
					de.vw.exam.client.report.datamodel.Error err = (de.vw.exam.client.report.datamodel.Error) rme;
					objectList.add(ReportServiceTOFactory.assembleErrorTO(err));
				} else if (rme instanceof Grp) {
					Grp grp = (Grp) rme;
					objectList.add(ReportServiceTOFactory.assembleGroupTO(grp));
				} else if (rme instanceof Measuredata) {
					Measuredata mData = (Measuredata) rme;
					objectList.add(ReportServiceTOFactory.assembleMeasureDataTO(mData));
				} else if (rme instanceof Measureview) {
					Measureview mView = (Measureview) rme;
					objectList.add(ReportServiceTOFactory.assembleMeasureViewTO(mView));
				} else if (rme instanceof Project) {
					Project project = (Project) rme;
					objectList.add(ReportServiceTOFactory.assembleProjectTO(project));
				} else if (rme instanceof Report) {
					Report rep = (Report) rme;
					objectList.add(ReportServiceTOFactory.assembleReportTO(rep));
				} else if (rme instanceof Subtest) {
					Subtest sub = (Subtest) rme;
					objectList.add(ReportServiceTOFactory.assembleSubTestTO(sub));
				} else if (rme instanceof Test) {
					Test tst = (Test) rme;
					objectList.add(ReportServiceTOFactory.assembleTestTO(tst));
				}
			}
			session.commitTransaction();
			return objectList;
		} finally {
			session.close();
		}
	}
	
	/**
	 * This method is responsible for returning the details of a measureView for a given MeasureView id.
	 *
	 * @param dbCon The EXAM database connection functionality
	 * @param measureViewId The identifier of the measure view 
	 * @return The Details of a measureView
	 * @throws InvalidIdException in case of invalid id value. Note: Id is invalid if there is no measureView 
	 * connected with the given id.
	 */
	public MVMeasureViewDetailsTO getMeasureViewDetails(final DbConnection dbCon, final String measureViewId) throws InvalidIdException {
		DbSession session = dbCon.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			Measureview measView = getElementById(session, measureViewId, Measureview.class);
			MVMeasureViewDetailsTO measureViewDetailsTO = new MeasureViewTOAssembler().assembleMeasureViewDetails(measView);
			session.commitTransaction();
			return measureViewDetailsTO;
		} finally {
			session.close();
		}
	}
}
