/*
 * JAX-WS endpoint implementing ReportPortType. Every operation except login resolves the session
 * ID to a DbConnection through SessionManager.INSTANCE. It then hands the work to WriteLogic for
 * the create, append, set and finalize operations, or to ReadLogic for the get and download
 * operations. login goes to SessionManager directly. In every operation other than login, any
 * exception, including one from the session lookup, is turned into a ReportServiceFaultException
 * by ReportServiceExceptionHandler.convertToFault. The create operations and appendMeasureData
 * return the new entity's ID as a string built by IdUtil.asXML.
 */
package de.vw.exam.client.report.service.ws;

import com.volkswagenag.exam.report.service.ReportPortType;
import com.volkswagenag.exam.report.service.ReportServiceFaultException;
import com.volkswagenag.exam.report.to.AuthTO;
import com.volkswagenag.exam.report.to.BaseCreateSubTestTO;
import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.BaseSubTestDetailsTO;
import com.volkswagenag.exam.report.to.CreateErrorTO;
import com.volkswagenag.exam.report.to.CreateGroupTO;
import com.volkswagenag.exam.report.to.CreateProjectTO;
import com.volkswagenag.exam.report.to.CreateReportTO;
import com.volkswagenag.exam.report.to.CreateSubTestCommentTO;
import com.volkswagenag.exam.report.to.CreateSubTestFreeTO;
import com.volkswagenag.exam.report.to.CreateSubTestSimpleTO;
import com.volkswagenag.exam.report.to.CreateSubTestTableTO;
import com.volkswagenag.exam.report.to.CreateSubTestValuationTO;
import com.volkswagenag.exam.report.to.CreateTestTO;
import com.volkswagenag.exam.report.to.ErrorTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.FinalizeReportTO;
import com.volkswagenag.exam.report.to.FinalizeTestTO;
import com.volkswagenag.exam.report.to.LogEntryTO;
import com.volkswagenag.exam.report.to.MDMeasureDataDetailsTO;
import com.volkswagenag.exam.report.to.MDMeasureDataTO;
import com.volkswagenag.exam.report.to.MVMeasureViewDetailsTO;
import com.volkswagenag.exam.report.to.MVMeasureViewTO;
import com.volkswagenag.exam.report.to.MetaDataItemTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.StatisticDataTO;
import com.volkswagenag.exam.report.to.StatisticTO;
import com.volkswagenag.exam.report.to.TestRunItemTO;
import com.volkswagenag.exam.report.to.ValuationHistoryEntryTO;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;
import de.vw.exam.client.report.service.logic.read.ReadLogic;
import de.vw.exam.client.report.service.logic.write.WriteLogic;
import de.vw.exam.client.report.service.ws.session.SessionManager;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.List;

import javax.jws.WebService;

/**
 * endpointInterface makes the JAX-WS runtime take the service contract, operation names and
 * parameters from ReportPortType instead of from this class's public methods.
 */
@WebService(endpointInterface = "com.volkswagenag.exam.report.service.ReportPortType")
public class ReportPortImpl implements ReportPortType {

    /**
     * There is one WriteLogic and one ReadLogic per endpoint instance, shared by every operation
     * it serves; no other state is kept here, because the connection is looked up again on each
     * call.
     */
    private final WriteLogic writeLogic = new WriteLogic();
    private final ReadLogic readLogic = new ReadLogic();

    /**
     * Only BaseReportServiceException is converted into a fault here; other runtime exceptions
     * from SessionManager.login leave this method unconverted, unlike the other operations, which
     * catch Exception.
     */
    @Override
    public String login(AuthTO auth) throws ReportServiceFaultException {
        try {
            return SessionManager.INSTANCE.login(auth);
        } catch (BaseReportServiceException e) {
            throw ReportServiceExceptionHandler.convertToFault(e);
        }
    }

    @Override
    public String createReport(String sessionId,
        List<String> parents, CreateReportTO report)
        throws ReportServiceFaultException {
        // The session lookup sits inside the try, so an exception from it comes back as a fault
        // just like a failure in WriteLogic.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            // parents is handed to WriteLogic as a whole list, unlike the single parentId that the
            // other create operations take.
            final Report newReport = writeLogic.createReport(dbCon,
                parents, report);
            return IdUtil.asXML(newReport.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public String createProject(String sessionId, String parentId,
        CreateProjectTO project) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            final Project newProject = writeLogic.createProject(dbCon,
                parentId, project);
            return IdUtil.asXML(newProject.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public String createGroup(String sessionId, String parentId,
        CreateGroupTO group) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            final Grp newGroup = writeLogic.createGroup(dbCon, parentId,
                group);
            return IdUtil.asXML(newGroup.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public String createTest(String sessionId, String parentId,
        CreateTestTO test, CreateTestTO adminTest)
        throws ReportServiceFaultException {
        // test and adminTest are alternatives: a non-null test wins and is created with isAdmin
        // false, otherwise adminTest is used with isAdmin true. If both are given, adminTest is
        // ignored; if both are null, null reaches WriteLogic with isAdmin true, and any exception
        // it throws becomes a fault.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);

            CreateTestTO createTO;
            boolean isAdmin;
            if (test != null) {
                createTO = test;
                isAdmin = false;
            } else {
                createTO = adminTest;
                isAdmin = true;
            }

            final Test newTest = writeLogic.createTest(dbCon, parentId,
                createTO, isAdmin);
            return IdUtil.asXML(newTest.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public String createSubTest(String sessionId,
        String parentId, CreateSubTestCommentTO commentSubTest,
        CreateSubTestTableTO tableSubTest,
        CreateSubTestFreeTO freeSubTest, CreateSubTestSimpleTO simpleSubTest,
        CreateSubTestValuationTO valuationSubTest)
        throws ReportServiceFaultException {
        // One sub-test variant is expected; if several are non-null, the first in the order
        // comment, table, free, simple, valuation is used and the rest are ignored. For example, a
        // call with both tableSubTest and simpleSubTest set creates only the table sub-test.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            BaseCreateSubTestTO subTestTO;
            if (commentSubTest != null) {
                subTestTO = commentSubTest;
            } else if (tableSubTest != null) {
                subTestTO = tableSubTest;
            } else if (freeSubTest != null) {
                subTestTO = freeSubTest;
            } else if (simpleSubTest != null) {
                subTestTO = simpleSubTest;
            } else if (valuationSubTest != null) {
                subTestTO = valuationSubTest;
            } else {
                // This exception is thrown inside the try, so the catch below converts it into a
                // ReportServiceFaultException like any other failure.
                throw new IllegalArgumentException(
                    "No Subtest to create provided.");
            }

            final Subtest newSubTest = writeLogic
                .createSubTest(dbCon, parentId,
                    subTestTO);
            return IdUtil.asXML(newSubTest.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendMetaData(String sessionId, String parentId,
        List<MetaDataItemTO> metaDataItem) throws ReportServiceFaultException {
        // The list is passed through as received; whether an empty or null list is accepted is up
        // to WriteLogic.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendMetaData(dbCon, parentId, metaDataItem);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendAttachment(String sessionId, String parentId,
        FileTO attachment) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendAttachment(dbCon, parentId, attachment);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public String appendMeasureData(String sessionId,
        String parentId, MDMeasureDataTO measureData)
        throws ReportServiceFaultException {
        // Unlike the other append operations, this one returns a value: the ID of the
        // ReportModelEntity that WriteLogic returns, converted by IdUtil.asXML.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            final ReportModelEntity reportEntity =
                writeLogic.appendMeasureData(dbCon, parentId, measureData);
            return IdUtil.asXML(reportEntity.getId());
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendModelMessages(String sessionId,
        String reportId, List<ModelMessageTO> modelMessage)
        throws ReportServiceFaultException {
        // Model messages are attached by reportId rather than by a generic parentId, as statistic
        // data is below.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendModelMessages(dbCon, reportId, modelMessage);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendStatisticData(String sessionId,
        String reportId, List<StatisticDataTO> statisticData)
        throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendStatisticData(dbCon, reportId, statisticData);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendTestRunItem(String sessionId, String testId,
        List<TestRunItemTO> testRunItem)
        throws ReportServiceFaultException {
        // Test run items hang off a test, identified by testId; getTestRunItems reads them with
        // the same TO type.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendTestRunItem(dbCon, testId, testRunItem);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendError(String sessionId,
        String parentId, List<CreateErrorTO> error)
        throws ReportServiceFaultException {
        // Errors are written as CreateErrorTO, while getErrors returns ErrorTO, so written and
        // read errors use different transfer types.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendError(dbCon, parentId, error);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void appendMeasureView(String sessionId,
        String measureDataId, MVMeasureViewTO measureView)
        throws ReportServiceFaultException {
        // The view is attached to existing measure data, identified by measureDataId rather than
        // by a report or test ID.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.appendMeasureView(dbCon, measureDataId, measureView);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public int finalizeTest(String sessionId,
        String testId, FinalizeTestTO finalizeInfo)
        throws ReportServiceFaultException {
        // The int from WriteLogic.finalizeTest goes back to the client unchanged; its meaning is
        // defined there.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return writeLogic.finalizeTest(dbCon, testId, finalizeInfo);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public int finalizeReport(String sessionId,
        String reportId, FinalizeReportTO finalizeInfo)
        throws ReportServiceFaultException {
        // Like finalizeTest, this returns WriteLogic's int unchanged, here for a whole report
        // identified by reportId.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return writeLogic.finalizeReport(dbCon, reportId, finalizeInfo);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void setLog(String sessionId,
        String parentId, List<LogEntryTO> logEntry)
        throws ReportServiceFaultException {
        // setLog stores a list of LogEntryTO entries, while setLogFile below stores a single
        // FileTO; both take a parentId.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.setLog(dbCon, parentId, logEntry);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public void setLogFile(String sessionId, String parentId,
        FileTO logFile) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            writeLogic.setLogFile(dbCon, parentId, logFile);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public FileTO downloadAttachment(String sessionId,
        String attachmentId) throws ReportServiceFaultException {
        // Read operations go through the same session lookup as writes, so a read also ends in a
        // fault whenever that lookup throws.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.downloadAttachment(dbCon, attachmentId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<BaseReportObject> getObjectById(String sessionId,
        List<String> objectId) throws ReportServiceFaultException {
        // Takes a list of IDs and returns a list of BaseReportObject; their order and how unknown
        // IDs are handled are up to ReadLogic.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getObjectById(dbCon, objectId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<BaseReportObject> getChildren(String sessionId,
        String parentId) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getChildren(dbCon, parentId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<ReportTO> getLatestReports(String sessionId,
        Integer maxCount) throws ReportServiceFaultException {
        // maxCount is a boxed Integer, so a client may omit it and null reaches ReadLogic
        // unchanged; how null or zero is treated is decided there.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getLatestReports(dbCon, maxCount);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<StatisticTO> getStatistics(String sessionId,
        List<Integer> reportIds) throws ReportServiceFaultException {
        // reportIds are Integers, unlike the string IDs that the other operations take and the
        // create operations return.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getStatistics(dbCon, reportIds);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public FileTO downloadLogfile(String sessionId,
        String reportTestId) throws ReportServiceFaultException {
        // The service operation is spelled downloadLogfile, while the ReadLogic method it calls is
        // downloadLogFile.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.downloadLogFile(dbCon, reportTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public MDMeasureDataDetailsTO downloadMeasureData(String sessionId,
        String measureDataId) throws ReportServiceFaultException {
        // Returns an MDMeasureDataDetailsTO, not the MDMeasureDataTO that appendMeasureData
        // accepts.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.downloadMeasureData(dbCon, measureDataId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public MVMeasureViewDetailsTO getMeasureViewDetails(String sessionId,
        String measureViewId) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getMeasureViewDetails(dbCon, measureViewId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<ErrorTO> getErrors(String sessionId,
        String reportTestId) throws ReportServiceFaultException {
        // getErrors, getModelMessages, getMetaData, getValuationHistory and downloadLogfile all
        // take a reportTestId and follow the same lookup, delegate and convert steps.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getErrors(dbCon, reportTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<ModelMessageTO> getModelMessages(String sessionId,
        String reportTestId) throws ReportServiceFaultException {
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getModelMessages(dbCon, reportTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<BaseSubTestDetailsTO> getSubTestDetails(
        String sessionId, List<String> subTestId)
        throws ReportServiceFaultException {
        // Takes several sub-test IDs in one call and returns details typed by their common base
        // BaseSubTestDetailsTO.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getSubTestDetails(dbCon, subTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<TestRunItemTO> getTestRunItems(String sessionId,
        String testId) throws ReportServiceFaultException {
        // Counterpart of appendTestRunItem: both use TestRunItemTO and a testId.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getTestRunItems(dbCon, testId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<MetaDataItemTO> getMetaData(String sessionId,
        String reportTestId) throws ReportServiceFaultException {
        // Reads MetaDataItemTO entries, the type appendMetaData writes, though addressed by
        // reportTestId rather than parentId.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getMetaData(dbCon, reportTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

    @Override
    public List<ValuationHistoryEntryTO> getValuationHistory(
        String sessionId, String reportTestId)
        throws ReportServiceFaultException {
        // Returns ReadLogic's list of ValuationHistoryEntryTO for the given reportTestId without
        // further processing.
        try {
            final DbConnection dbCon = SessionManager.INSTANCE
                .getDbConBySessionId(sessionId);
            return readLogic.getValuationHistory(dbCon, reportTestId);
        } catch (Exception ex) {
            throw ReportServiceExceptionHandler.convertToFault(ex);
        }
    }

}
