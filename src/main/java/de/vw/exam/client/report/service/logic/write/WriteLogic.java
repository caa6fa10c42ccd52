/*
 * Stores report data that arrives as service transfer objects into the report database, as a tree
 * of projects, reports, groups, tests and subtests, with measure data, errors, attachments,
 * metadata, statistics and logs attached to it. Each public method opens its own DbSession from
 * the given DbConnection and turns off auto-close at commit. It begins a transaction, resolves the
 * parent entity by id through the BaseLogic lookups, builds and saves new entities, commits, and
 * closes the session in a finally block. Callers build the tree top-down: createReport creates the
 * report and its root group, groups and tests are hung beneath it, and content is appended to
 * tests or reports by id. Whenever a test's valuation changes, ValuationUpdater recomputes the
 * parent groups after the session has closed. finalizeTest and finalizeReport turn start and end
 * times into durations, and finalizeReport also stores statistics and a generated log file.
 */
package de.vw.exam.client.report.service.logic.write;

import com.volkswagenag.exam.report.service.ReportServiceFaultException;
import com.volkswagenag.exam.report.to.BaseCreateSubTestTO;
import com.volkswagenag.exam.report.to.BaseCreateSubTestValuationTO;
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
import com.volkswagenag.exam.report.to.DataMapTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.FinalizeReportTO;
import com.volkswagenag.exam.report.to.FinalizeTestTO;
import com.volkswagenag.exam.report.to.LogEntryTO;
import com.volkswagenag.exam.report.to.MDMeasureDataTO;
import com.volkswagenag.exam.report.to.MVMeasureViewTO;
import com.volkswagenag.exam.report.to.MetaDataItemTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.StatisticDataTO;
import com.volkswagenag.exam.report.to.TestRunItemTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.execution.testrunner.api.ITestRunnerGlobalKeys;
import de.vw.exam.client.execution.testrunner.api.enumeration.LogCategoryEnum;
import de.vw.exam.client.execution.testrunner.api.enumeration.LogLevelEnum;
import de.vw.exam.client.execution.testrunner.testrun.logging.TestrunLogging;
import de.vw.exam.client.execution.testrunner.testrun.report.DatabaseMeasureTestCaseReportTarget;
import de.vw.exam.client.execution.testrunner.util.ThreadNameTranslator;
import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.ConcurrentAccessException;
import de.vw.exam.client.report.datamodel.util.ValuationUpdater;
import de.vw.exam.client.report.manager.collection.ReportLogfileGenerator;
import de.vw.exam.client.report.service.common.util.DateTimeUtil;
import de.vw.exam.client.report.service.logic.BaseLogic;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;
import de.vw.exam.client.report.service.logic.exceptions.MeasureViewException;
import de.vw.exam.client.report.service.logic.util.SerializeOrderUtil;
import de.vw.exam.client.report.service.ws.session.RandomIDGenerator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.shared.common.util.TempFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;

import org.eclipse.core.runtime.CoreException;
import org.hibernate.lob.BlobImpl;

public class WriteLogic extends BaseLogic
{

    /**
     * Starting valuation for new reports, groups and tests, and for subtests whose transfer object
     * carries no valuation of its own, such as comment subtests.
     */
    private static final ValuationEnum DEFAULT_VALUATION = ValuationEnum.INFO;

    /**
     * Creates a new report and saves it with all the corresponding data.
     *
     * @param reportTO
     *            - Contains all relevant data for the Report.
     * @return The created report.
     */
    public Report createReport( DbConnection dbCon, List<String> parents, CreateReportTO reportTO ) throws CoreException
    {
        DbSession session = dbCon.createSession();
        // Auto-close is turned off so the session stays open after commit; the finally block then
        // closes it on every path, including when an exception leaves before the commit.
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            // The root project of the connection's database project anchors the hierarchy; the
            // names in parents describe the path below it.
            final Project rootPrj = EnhancedReportDataModelPlugin.getDefault().getRootProject( dbCon.getProject(),
                    session );
            // Consumes the parents list from the front, so the caller's list is empty afterwards.
            // For example, ["A", "B"] finds or creates A under the root, then B under A, and the
            // report goes into B.
            final Project parentPrj = getOrCreateProjectHierarchy( session, rootPrj, parents );

            // The XML start time is converted once and reused for both the report and its root
            // group, so the two carry the same time.
            final Date startTime = DateTimeUtil.xmlDateTimeToHibernate( reportTO.getStarttime() );

            final Report newReport = new Report();
            newReport.setDescription( reportTO.getDescription() );
            newReport.setName( reportTO.getName() );
            newReport.setVersion( reportTO.getVersion() );
            newReport.setUuidSourceVersion( "" );
            newReport.setUuid( RandomIDGenerator.get().randomUUID() );
            newReport.setProtected( false );
            newReport.setIsRunning( true );
            newReport.setIsCollection( false );
            newReport.setTestsuite( reportTO.getTestSuiteUuid() );
            newReport.setTime( startTime );
            newReport.setProject( parentPrj );
            newReport.setValuation( DEFAULT_VALUATION );
            newReport.setInitialValuation( DEFAULT_VALUATION );
            // The report is saved before the root group, which is built next and points back to
            // it.
            session.save( newReport );

            // Every report gets exactly one group named "root". createGroup depends on this: when
            // it is given a report id, it takes the first group of that report as the parent.
            final Grp rootGroup = new Grp();
            rootGroup.setReport( newReport );
            rootGroup.setName( "root" );
            rootGroup.setTime( startTime );
            // Groups and tests draw their serialize value from one shared sequence, so the value
            // orders groups and tests together.
            rootGroup.setSerialize( SerializeOrderUtil.getNextValueForTestOrGroup( session ) );
            session.save( rootGroup );

            session.commitTransaction();
            return newReport;
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Walks down the project tree one name at a time, removing each name from the front of
     * projectHierarchy, so the list must be modifiable. Among the current project's children, the
     * first one whose name equals the next name exactly is followed. If no child matches, a new
     * project is created, saved and used instead. When the list is empty, the project reached so
     * far is returned; an empty list on the first call returns the root itself.
     */
    private Project getOrCreateProjectHierarchy( final DbSession session, final Project parentPrj,
            final List<String> projectHierarchy )
    {
        if( projectHierarchy.isEmpty() ) {
            return parentPrj;
        }

        final String nextPrj = projectHierarchy.get( 0 );
        projectHierarchy.remove( 0 );

        Project childPrj = null;

        for( final Project prj : parentPrj.getChildren() )
        {
            if( prj.getName().equals( nextPrj ) )
            {
                childPrj = prj;
                break;
            }
        }

        if( childPrj == null )
        {
            childPrj = new Project();
            childPrj.setName( nextPrj );
            childPrj.setParent( parentPrj );
            session.save( childPrj );
        }

        return getOrCreateProjectHierarchy( session, childPrj, projectHierarchy );
    }

    /**
     * Creates a single project directly under the given parent. A null parentId places it under
     * the root project of the connection; any other id must resolve to a Project.
     */
    public Project createProject( final DbConnection dbCon, final String parentId, final CreateProjectTO projectTO )
            throws InvalidIdException, CoreException
    {
        final DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            final Project parentPrj;
            // A null id is the only way to reach the root project here; unlike createReport, no
            // name path is resolved.
            if( parentId == null )
            {
                parentPrj = EnhancedReportDataModelPlugin.getDefault().getRootProject( dbCon.getProject(), session );
            } else
            {
                parentPrj = getElementById( session, parentId, Project.class );
            }

            final Project newProject = new Project();
            newProject.setName( projectTO.getName() );
            newProject.setDescription( projectTO.getDescription() );
            newProject.setParent( parentPrj );

            session.save( newProject );

            session.commitTransaction();
            return newProject;
        } finally
        {
            session.close();
        }

    }

    /**
     * Creates a new group and saves it with all the corresponding data.
     *
     * @param parentId
     *            - ID of the parent Element.
     * @param groupTO
     *            - Contains all relevant data for the group.
     * @return The created group
     * @throws InvalidIdException
     *             If the id is not valid.
     */
    public Grp createGroup( DbConnection dbCon, String parentId, CreateGroupTO groupTO ) throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Grp newGroup = new Grp();
            newGroup.setName( groupTO.getName() );
            newGroup.setDescription( groupTO.getDescription() );
            newGroup.setTime( DateTimeUtil.xmlDateTimeToHibernate( groupTO.getStarttime() ) );
            newGroup.setValuation( DEFAULT_VALUATION );
            newGroup.setInitialValuation( DEFAULT_VALUATION );
            newGroup.setSerialize( SerializeOrderUtil.getNextValueForTestOrGroup( session ) );
            // Placeholder execution time. It matches the text constructExecutionTime returns for a
            // negative duration, and finalizeTest overwrites it for tests.
            newGroup.setExecutionTime( "--:--:--:--" );

            // findElementById is used here because a null result is expected: parentId may name
            // either a group or a report, and only when both lookups fail is InvalidIdException
            // raised.
            Grp parentGrp = findElementById( session, parentId, Grp.class );
            Report parentReport;
            if( parentGrp != null )
            {
                /*- the provided parentId was an Id of a group */
                parentReport = parentGrp.getReport();
            } else
            {
                parentReport = findElementById( session, parentId, Report.class );
                if( parentReport == null )
                {
                    /*- this is not a group id and also not a report id -> throw exception */
                    throw new InvalidIdException(
                            "Could not find the parent for the new Group. There is neither a Group nor a Report with the Id '"
                                    + parentId + "'." );
                }

                /*-
                 * get the root-group. It's the only group which is a child of a report,
                 * all following groups are children of a group
                 */
                parentGrp = parentReport.getGrps().toArray( new Grp[0] )[0];
            }

            // The new group is linked both to its parent group and to the report. For a nested
            // group, the report is copied from the parent group, so every group reaches its report
            // directly.
            newGroup.setParent( parentGrp );
            newGroup.setReport( parentReport );

            session.save( newGroup );

            session.commitTransaction();
            return newGroup;
        } finally
        {
            session.close();
        }

    }

    /**
     * Creates a new test and saves it with all the corresponding data.
     *
     * @param parentId
     *            - ID of the parent Element.
     * @param testTO
     *            - Contains all relevant data for the test.
     * @return The created test
     * @throws InvalidIdException
     *             If the id is not valid.
     */
    public Test createTest( DbConnection dbCon, String parentId, CreateTestTO testTO, boolean isAdmin )
            throws InvalidIdException
    {
        // Each call uses its own session and transaction, so the test is committed independently
        // of any group or report created before it.
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Test newTest;
            // An AdminTest is stored in place of a plain Test when isAdmin is set.
            // updateStatistics later counts these as administrative cases rather than test cases.
            if( isAdmin )
            {
                newTest = new AdminTest();
            } else
            {
                newTest = new Test();
            }

            // Tests may only hang under a group, never directly under a report; a report id fails
            // this lookup.
            Grp parentGroup = getElementById( session, parentId, Grp.class );

            newTest.setName( testTO.getName() );
            newTest.setDescription( testTO.getDescription() );
            newTest.setTestComment( testTO.getComment() );
            newTest.setTestCaseId( testTO.getTestCaseId() );
            newTest.setTime( DateTimeUtil.xmlDateTimeToHibernate( testTO.getStarttime() ) );
            newTest.setGrp( parentGroup );
            newTest.setValuation( DEFAULT_VALUATION );
            newTest.setInitialValuation( DEFAULT_VALUATION );
            // Shares the serialize sequence with groups, so tests and groups interleave in one
            // ordering.
            newTest.setSerialize( SerializeOrderUtil.getNextValueForTestOrGroup( session ) );
            newTest.setExecutionTime( "--:--:--:--" );

            session.save( newTest );

            session.commitTransaction();
            return newTest;
        } finally
        {
            session.close();
        }
    }

    /**
     * Creates a new sub test and saves it with all the corresponding data.
     *
     * @param parentId
     *            - ID of the parent Element.
     * @param subTestTO
     *            - Contains all relevant data for the sub test.
     * @return The created sub test.
     */
    public Subtest createSubTest( DbConnection dbCon, String parentId, BaseCreateSubTestTO subTestTO )
            throws InvalidIdException, ConcurrentAccessException
    {
        // Set only when the subtest raised the test's valuation. It is read after the session has
        // closed, to decide whether the parent groups must be recomputed.
        final Long parentGroupId;
        final Subtest newSubTest;
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            // The subtest is built from the transfer object before any lookup, so an unknown
            // transfer type fails with IllegalArgumentException before the parent id is checked.
            newSubTest = assembleSubtest( subTestTO );

            Test parentTest = getElementById( session, parentId, Test.class );
            newSubTest.setTest( parentTest );

            final ValuationEnum parentVal = parentTest.getValuation();
            final ValuationEnum newVal = newSubTest.getValuation();
            // Valuations are compared by enum ordinal. The test takes the subtest's valuation only
            // if the test has none or the subtest's ordinal is greater; an equal or lower ordinal
            // leaves the test as it is, so subtests can only raise a test.
            if( parentVal == null || parentVal.ordinal() < newVal.ordinal() )
            {
                parentTest.setValuation( newVal );
                parentTest.setInitialValuation( newVal );
                // The group id is kept rather than the group entity, because the update below runs
                // after this session is closed.
                parentGroupId = parentTest.getGrp().getId();
            } else
            {
                parentGroupId = null;
            }

            session.save( newSubTest );

            session.commitTransaction();
        } finally
        {
            session.close();
        }

        // The recursive group update runs after commit, so the raised test valuation is already
        // stored when the groups are recomputed from the connection.
        if( parentGroupId != null )
        {
            ValuationUpdater.instance.updateGroupValuationRecursive( parentGroupId, dbCon, true );
        }

        return newSubTest;
    }

    /**
     * Assembles a subtest from subTestTO
     *
     * @param subTestTO
     * @return The new subtest assembled from subTestTO.
     */
    private static Subtest assembleSubtest( final BaseCreateSubTestTO subTestTO )
    {
        /*-
         * default values
         * NOTE: If valuation is not set (e.g. CreateSubTestCommentTO), information is assumed
         */
        ValuationEnum finalValuation = DEFAULT_VALUATION;
        // Both stay at the default unless the transfer object carries a valuation; a comment
        // subtest therefore keeps the default for both.
        ValuationEnum initialValuation = DEFAULT_VALUATION;
        final Subtest subtest;

        // Valuation-carrying transfer objects (free, table, simple and valuation) are matched to
        // their entity type inside this branch. Comment objects are handled separately, and any
        // other type raises IllegalArgumentException.
        if( subTestTO instanceof BaseCreateSubTestValuationTO )
        {
            if( subTestTO instanceof CreateSubTestFreeTO )
            {
                final FreeSubtest freeSubtest = new FreeSubtest();

                // Free and table subtests both store their data map as SubtestItems, one per
                // key/value pair and in list order.
                List<DataMapTO.Data> data = ( (CreateSubTestFreeTO) subTestTO ).getDataMap().getData();
                freeSubtest.setSubTestItems( convertTableToItems( data ) );

                subtest = freeSubtest;
            } else if( subTestTO instanceof CreateSubTestTableTO )
            {
                final TableSubtest tableSubtest = new TableSubtest();

                List<DataMapTO.Data> data = ( (CreateSubTestTableTO) subTestTO ).getDataMap().getData();
                tableSubtest.setSubTestItems( convertTableToItems( data ) );

                subtest = tableSubtest;
            } else if( subTestTO instanceof CreateSubTestSimpleTO )
            {
                final SimpleSubtest simpleSubtest = new SimpleSubtest();

                // A simple subtest keeps only its actual value. Name, time and valuation are set
                // on every subtest below, whatever its type.
                simpleSubtest.setActualValue( ( (CreateSubTestSimpleTO) subTestTO ).getActualValue() );

                subtest = simpleSubtest;
            } else if( subTestTO instanceof CreateSubTestValuationTO )
            {
                final NewSubtest valSubtest = new NewSubtest();

                final CreateSubTestValuationTO valSubtestTO = (CreateSubTestValuationTO) subTestTO;

                valSubtest.setActualValue( valSubtestTO.getActualValue() );
                valSubtest.setDimension( valSubtestTO.getDimension() );
                valSubtest.setRatedValue( valSubtestTO.getRatedValue() );
                valSubtest.setComment( valSubtestTO.getComment() );
                valSubtest.setLabel( valSubtestTO.getLabel() );

                subtest = valSubtest;
            } else
            {
                // Reached by a valuation-carrying transfer object whose concrete type is none of
                // the four listed above.
                throw new IllegalArgumentException( "Unknown CreateSubTestType: " + subTestTO );
            }

            // Final and initial valuation are both read from the same transfer field, so a new
            // subtest always starts with the two equal.
            final String finalValuationStr = ( (BaseCreateSubTestValuationTO) subTestTO ).getValuation().value();
            final String initialValuationStr = ( (BaseCreateSubTestValuationTO) subTestTO ).getValuation().value();

            // Converts the service valuation's string value to the datamodel enum through
            // valueOfIgnoreCase. appendModelMessages uses valueOf for the same kind of conversion.
            finalValuation = ValuationEnum.valueOfIgnoreCase( finalValuationStr );
            initialValuation = ValuationEnum.valueOfIgnoreCase( initialValuationStr );

        } else if( subTestTO instanceof CreateSubTestCommentTO )
        {
            final CommentSubtest commentSubTest = new CommentSubtest();
            commentSubTest.setComment( ( (CreateSubTestCommentTO) subTestTO ).getComment() );

            subtest = commentSubTest;

        } else
        {
            throw new IllegalArgumentException( "Unknown CreateSubTestType: " + subTestTO );
        }

        // Common fields are set after the type dispatch, so every branch that returns a subtest
        // gets a name, creation time and both valuations.
        subtest.setName( subTestTO.getName() );
        subtest.setTime( DateTimeUtil.xmlDateTimeToHibernate( subTestTO.getCreationTime() ) );
        subtest.setValuation( finalValuation );
        subtest.setInitialValuation( initialValuation );

        return subtest;
    }

    /**
     * Maps each data-map entry to a SubtestItem of its key and value, preserving order; an empty
     * list gives an empty item list.
     */
    private static List<SubtestItem> convertTableToItems( final List<DataMapTO.Data> data )
    {
        final List<SubtestItem> itemsDB = new ArrayList<SubtestItem>();
        for( final DataMapTO.Data item : data )
        {
            final SubtestItem st = new SubtestItem( item.getKey(), item.getValue() );
            itemsDB.add( st );
        }
        return itemsDB;
    }

    /**
     * Assembles the measure data and saves it in the DB.
     *
     * @param measureData
     *            - Data which will be assembled.
     * @param parentId
     *            - Id of the parent, can either be a test or a report.
     * @throws BaseReportServiceException
     * @throws IOException
     *             File could not be read
     */
    public ReportModelEntity appendMeasureData( DbConnection dbCon, String parentId, MDMeasureDataTO measureData )
            throws BaseReportServiceException, IOException
    {
        // The transaction is begun only after the parent lookup and, on the file path, after the
        // temporary file has been written, so file errors happen before any transaction starts.
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            List<Signal> newSignals = new ArrayList<Signal>();

            // The parent may be a test or a report. isReport decides where plain measure data is
            // linked and whether the created measure view is shown in the report.
            ReportModelEntity parent = getElementByIdMultipleTypes( session, parentId, Test.class, Report.class );
            final boolean isReport = parent instanceof Report;

            // With a measure file, the payload is written to a temporary file and
            // MeasurementAssembler builds a Measurement and its signals from it. Without one, a
            // Measuredata entity is built from the signals in the transfer object itself.
            if( measureData.getMeasureFile() != null )
            {
                File tmpMdfFile = createMdfTempFile( measureData.getMeasureFile().getData() );

                MeasurementAssembler mAssembler = new MeasurementAssembler( measureData, tmpMdfFile.getPath(), parent );
                Measurement newMeasurement = mAssembler.getNewMeasurement();
                // The temporary file is scheduled for deletion once the measurement has been built
                // from it.
                TempFileUtil.setFileToDelete( tmpMdfFile );
                session.beginTransaction();
                addSignals( newMeasurement, mAssembler.getNewSignals() );
                // Fetches or creates the measure view of the new measurement. It is shown in the
                // report only when the parent is a report, not a test.
                DatabaseMeasureTestCaseReportTarget.getOrCreateMeasureview( newMeasurement, "" ).setShowInReport(
                        isReport );
                session.commitTransaction();
                return newMeasurement;
            } else
            {
                Measuredata newMeasureData = new Measuredata();
                newMeasureData.setDescription( measureData.getDescription() );
                // The timestamp is the server's clock at the time of the call; the transfer object
                // supplies no time for measure data.
                newMeasureData.setTimeLongValue( System.currentTimeMillis() );
                newMeasureData.setName( measureData.getName() );

                if( isReport )
                {
                    newMeasureData.setReport( (Report) parent );
                } else
                {
                    newMeasureData.setTest( (Test) parent );
                }

                session.beginTransaction();

                // Saved before its signals are added, because addSignals stores each signal
                // through the session it gets from the measure data entity.
                session.save( newMeasureData );

                MeasureDataAssembler measureDataAssembler = new MeasureDataAssembler( measureData );
                newSignals = measureDataAssembler.assembleSignals();

                addSignals( newMeasureData, newSignals );

                DatabaseMeasureTestCaseReportTarget.getOrCreateMeasureview( newMeasureData, "" ).setShowInReport(
                        isReport );

                session.commitTransaction();
                return newMeasureData;
            }
        } finally
        {
            session.close();
        }
    }

    /**
     * Links each signal to the measure data, then saves it through the entity's own
     * getDbSession(). An empty list adds nothing.
     */
    private static void addSignals( Measuredata data, List<Signal> signals )
    {
        DbSession dbSession = data.getDbSession();
        for( final Signal signal : signals )
        {
            data.addSignal( signal );
            dbSession.save( signal );
        }
    }

    /**
     * Same steps as the Measuredata overload, for a Measurement parent.
     */
    private static void addSignals( Measurement data, List<Signal> signals )
    {
        DbSession dbSession = data.getDbSession();
        for( final Signal signal : signals )
        {
            data.addSignal( signal );
            dbSession.save( signal );
        }
    }

    public void appendError( DbConnection dbCon, String parentId, List<CreateErrorTO> errorList )
            throws InvalidIdException, ConcurrentAccessException
    {
        // Non-null only when the test's valuation was changed to ERROR; it then triggers the group
        // update after the session closes.
        final Long parentGroupId;
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Test parentTest = getElementById( session, parentId, Test.class );
            // The test is set to ERROR whether or not errorList has entries, so even an empty list
            // marks a test that was not yet ERROR and refreshes its groups.
            if( parentTest.getValuation() != ValuationEnum.ERROR )
            {
                parentTest.setValuation( ValuationEnum.ERROR );
                parentTest.setInitialValuation( ValuationEnum.ERROR );
                parentGroupId = parentTest.getGrp().getId();
            } else
            {
                parentGroupId = null;
            }

            for( CreateErrorTO error : errorList )
            {
                de.vw.exam.client.report.datamodel.Error newError = new de.vw.exam.client.report.datamodel.Error();

                newError.setDescription( error.getDescription() );
                newError.setName( error.getName() );
                // The XML timestamp is turned into epoch milliseconds through a GregorianCalendar.
                newError.setTimeLongValue( error.getTimestamp().toGregorianCalendar().getTimeInMillis() );
                newError.setTest( parentTest );
                // Each error is linked to the test and also, through the test's group, to the
                // report, so the report can reach errors directly.
                newError.setReport( parentTest.getGrp().getReport() );

                session.save( newError );
            }

            session.commitTransaction();
        } finally
        {
            session.close();
        }

        if( parentGroupId != null )
        {
            ValuationUpdater.instance.updateGroupValuationRecursive( parentGroupId, dbCon, true );
        }
    }

    /**
     * The id must name a Measuredata entity; MeasureViewAssembler builds the view inside this
     * method's transaction, which commits only if assembly succeeds.
     */
    public void appendMeasureView( DbConnection dbCon, String measureDataId, MVMeasureViewTO measureView )
            throws InvalidIdException, MeasureViewException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Measuredata measData = getElementById( session, measureDataId, Measuredata.class );

            MeasureViewAssembler assembler = new MeasureViewAssembler( session, measureView, measData );
            assembler.assembleMeasureView();

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    public void appendStatisticData( DbConnection dbCon, String reportId, List<StatisticDataTO> statisticDataList )
            throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Report parentReport = getElementById( session, reportId, Report.class );

            // Every entry is added as a new item, even if an item with the same label exists.
            // finalizeReport instead updates matching labels through addOrUpdateStatisticData.
            for( StatisticDataTO statisticData : statisticDataList )
            {
                addStatisticData( parentReport, statisticData.getLabel(), statisticData.getValue() );
            }

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Creates a statistic item with the next value of the statistic-item serialize sequence, links
     * it to the report and saves it through the report's own session.
     */
    private static Statisticdataitem addStatisticData( Report parentReport, String label, String value )
    {
        DbSession session = parentReport.getDbSession();
        Statisticdataitem statisticDataItem = new Statisticdataitem();
        statisticDataItem.setLabel( label );
        statisticDataItem.setValue( value );
        statisticDataItem.setSerialize( SerializeOrderUtil.getNextValueForStatisticDataitem( session ) );
        parentReport.addStatisticdataitem( statisticDataItem );
        session.save( statisticDataItem );
        return statisticDataItem;
    }

    /**
     * Updates the value of the first item whose label equals the given label exactly and returns;
     * if no label matches, a new item is appended. Labels must match character for character,
     * trailing spaces included.
     */
    private static void addOrUpdateStatisticData( final Report parentReport, final String label, final String value )
    {
        for( final Statisticdataitem statisticDataItem : parentReport.getStatisticdataitems() )
        {
            if( label.equals( statisticDataItem.getLabel() ) )
            {
                statisticDataItem.setValue( value );
                return;
            }
        }

        addStatisticData( parentReport, label, value );
    }

    /**
     * The payload is first written gzip-compressed to a temporary file, and that file is then
     * streamed into the attachment blob. The stored attachment data is therefore the compressed
     * form, and its length is the compressed file's size.
     */
    public void appendAttachment( DbConnection dbCon, String parentId, FileTO attachment )
            throws ReportServiceFaultException
    {
        final DataHandler binaryData = attachment.getBinaryData();

        File tempFile = null;
        try
        {
            tempFile = constructTempFile( binaryData );
            try (InputStream fileStream = new FileInputStream( tempFile ))
            {
                // The file stream is closed by try-with-resources only after this call has
                // returned, so it stays open until the attachment transaction has committed.
                appendAttachment( dbCon, parentId, attachment, fileStream, (int) tempFile.length() );
            }
        } catch( Exception e )
        {
            // Every failure, including an unknown parent id, reaches the caller as a
            // ReportServiceFaultException whose message starts with the attachment-file prefix.
            throw new ReportServiceFaultException( "Error processing attachment file: " + e.getMessage(), null, e );
        } finally
        {
            // The temporary file is handed to TempFileUtil for deletion on both success and
            // failure.
            TempFileUtil.setFileToDelete( tempFile );
        }
    }

    /**
     * Copies the DataHandler's stream into a new temporary file through a GZIPOutputStream, using
     * a 64 KiB buffer for both reading and the gzip stream.
     */
    private static File constructTempFile( final DataHandler binaryData ) throws IOException
    {
        // write gzip-compressed data to a temporary file
        final File tempFile = TempFileUtil.getTempFile();

        try (OutputStream gzipOut = new GZIPOutputStream( new FileOutputStream( tempFile ), 64 * 1024 ))
        {
            // this is used to clean up the streams created by the DataHandler
            try (InputStream input = binaryData.getInputStream())
            {
                final byte[] buffer = new byte[64 * 1024];
                int count;

                count = input.read( buffer );

                // read returns -1 only at end of stream; a read of 0 bytes writes nothing and the
                // loop continues.
                while( count > -1 )
                {
                    gzipOut.write( buffer, 0, count );
                    count = input.read( buffer );
                }
            }
        }
        return tempFile;
    }

    /**
     * Writes the payload to a temporary file unchanged, without the gzip step used for attachments
     * and log files, so that MeasurementAssembler can read the file by path.
     */
    private static File createMdfTempFile( final DataHandler binaryData ) throws IOException
    {
        File temp = TempFileUtil.getTempFile();

        try (OutputStream stream = new FileOutputStream( temp ))
        {
            binaryData.writeTo( stream );
            stream.flush();
            // The explicit close makes the automatic close at the end of the try block a second
            // one, which Closeable defines as having no effect.
            stream.close();
        }

        return temp;
    }

    /**
     * Stores the stream as an attachment blob of the given length. The parent may be a test, a
     * report or a subtest, and exactly one of the three links is set.
     */
    public void appendAttachment( DbConnection dbCon, String parentId, FileTO attachment, InputStream inStream,
            int length ) throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Attachment newAttachment = new Attachment();
            newAttachment.setDescription( attachment.getDescription() );
            newAttachment.setName( attachment.getName() );
            // The blob wraps the caller's stream, which must stay open until the transaction
            // commits; the public overload closes it only after this method returns.
            newAttachment.setAttachData( new BlobImpl( inStream, length ) );
            newAttachment.setUuid( RandomIDGenerator.get().randomUUID() );

            // The parent is resolved after the attachment is built, so an invalid id fails before
            // anything is saved.
            ReportModelEntity parentElement = getElementByIdMultipleTypes( session, parentId, Test.class,
                    Report.class, Subtest.class );
            if( parentElement instanceof Test )
            {
                Test parentTest = (Test) parentElement;
                newAttachment.setTest( parentTest );
            } else if( parentElement instanceof Report )
            {
                newAttachment.setReport( (Report) parentElement );
            } else if( parentElement instanceof Subtest )
            {
                newAttachment.setSubtest( (Subtest) parentElement );
            }

            session.save( newAttachment );

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Adds one model message per transfer entry to the report. The report is resolved inside the
     * loop, so with an empty list no lookup takes place and an invalid id goes unnoticed.
     */
    public void appendModelMessages( DbConnection dbCon, String reportId, List<ModelMessageTO> modelMessages )
            throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            for( final ModelMessageTO modelMessage : modelMessages )
            {
                final Modelmessage newModMsg = new Modelmessage();
                newModMsg.setName( modelMessage.getModel() );
                newModMsg.setDescription( modelMessage.getDescription() );
                // Both the long time value and the Date time are taken from the same XML
                // timestamp.
                newModMsg.setTimeLongValue( modelMessage.getTimestamp().toGregorianCalendar().getTimeInMillis() );
                newModMsg.setTime( modelMessage.getTimestamp().toGregorianCalendar().getTime() );
                // Uses valueOf, which expects the exact constant name; assembleSubtest converts
                // with valueOfIgnoreCase instead.
                newModMsg.setValuation( ValuationEnum.valueOf( modelMessage.getValuation().value() ) );

                final Report report = getElementById( session, reportId, Report.class );
                newModMsg.setReport( report );

                session.save( newModMsg );
            }

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Stores the whole nested tree of test run items under one test, in a single transaction, with
     * the top level at depth 0.
     */
    public void appendTestRunItem( final DbConnection dbCon, final String testId,
            final List<TestRunItemTO> testRunItems ) throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Test test = getElementById( session, testId, Test.class );
            saveTestRunItems( session, test, testRunItems, 0 );

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Flattens the tree depth-first, storing each item's nesting depth as its call stack. For
     * example, item A with child B, where B has child C, is saved as A at 0, B at 1 and C at 2, in
     * that order, and A's next sibling comes after C.
     */
    private void saveTestRunItems( final DbSession session, final Test test, final List<TestRunItemTO> testRunItems,
            final int callStack )
    {
        for( TestRunItemTO testRunItem : testRunItems )
        {
            Testrunitem newTestRunItem = new Testrunitem();
            newTestRunItem.setCallStack( callStack );
            newTestRunItem.setParameterSetDescription( testRunItem.getParameterSetDescription() );
            newTestRunItem.setParameterSetName( testRunItem.getParameterSetName() );
            newTestRunItem.setSequenceDescription( testRunItem.getSequenceDescription() );
            newTestRunItem.setSequenceName( testRunItem.getSequenceName() );

            newTestRunItem.setTest( test );

            session.save( newTestRunItem );

            saveTestRunItems( session, test, testRunItem.getTestRunItem(), callStack + 1 );
        }
    }

    /**
     * Like appendMetaData, but the parent's top-level metadata set is read once and passed down.
     * Metadata created for one item is added to that set, so later items in the same call find it
     * instead of creating a duplicate.
     */
    public void appendMetaData2( DbConnection dbCon, String parentId, final List<MetaDataItemTO> metaDataItemList )
            throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            // The parent may be a report, a test or a measurement; each keeps its own set of
            // top-level metadata.
            final ReportModelEntity parentElement = getElementByIdMultipleTypes( session, parentId, Report.class,
                    Test.class, Measurement.class );
            final Set<Metadata> metaDataSet;
            if( parentElement instanceof Test )
            {
                metaDataSet = ( (Test) parentElement ).getMetadatas();
            } else if( parentElement instanceof Measurement )
            {
                metaDataSet = ( (Measurement) parentElement ).getMetadatas();
            } else
            {
                metaDataSet = ( (Report) parentElement ).getMetadatas();
            }

            for( final MetaDataItemTO metaDataItem : metaDataItemList )
            {
                final Metadataitem mdItem = new Metadataitem();
                // The item's key is stored as the label.
                mdItem.setLabel( metaDataItem.getKey() );
                mdItem.setValue( metaDataItem.getValue() );
                // Each item draws the next value of the metadata-item serialize sequence, which
                // keeps items in the order given.
                mdItem.setSerialize( SerializeOrderUtil.getNextValueForMetadataitem( session ) );

                // The item's category list is a path of names and is consumed from the front by
                // the lookup. For example, ["A", "B"] places the item under top-level metadata A,
                // in child B.
                Metadata metadata = getMetadata2( session, parentElement, metaDataSet, metaDataItem.getCategory() );

                metadata.addMetadataitem( mdItem );
                session.save( mdItem );
            }

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Takes the first category name, or an empty-string category when the list is empty. It
     * descends through getMetadataRec if a top-level metadata with that category exists, and
     * otherwise creates the whole remaining path.
     */
    private Metadata getMetadata2( DbSession session, ReportModelEntity parentElement, Set<Metadata> metaDataSet,
            List<String> categories )
    {
        if( categories.isEmpty() )
        {
            categories.add( "" );
        }

        final String targetCategory = categories.remove( 0 );

        // metadata for category which are in current datamodel ?
        for( final Metadata metaData : metaDataSet )
        {
            if( metaData.getCategory().equals( targetCategory ) )
            {
                return getMetadataRec( session, metaData, categories );
            }
        }

        return createMetadata2( session, parentElement, metaDataSet, targetCategory, categories );
    }

    /**
     * Creates a top-level metadata under whichever of the three parent types was given and records
     * it in metaDataSet for later items of the same call. Every deeper level is then created new,
     * because nothing can exist beneath a node created just now.
     */
    private Metadata createMetadata2( DbSession session, ReportModelEntity parentElement, Set<Metadata> metaDataSet,
            String newCategory, List<String> categories )
    {
        final Metadata metadata = new Metadata();
        metadata.setCategory( newCategory );
        // New metadata nodes are always marked for export.
        metadata.setExport( true );

        if( parentElement instanceof Test )
        {
            final Test parentTest = (Test) parentElement;
            parentTest.addMetadata( metadata );
        } else if( parentElement instanceof Measurement )
        {
            final Measurement parentMeasurement = (Measurement) parentElement;
            parentMeasurement.addMetadata( metadata );
        } else
        {
            final Report parentReport = (Report) parentElement;
            parentReport.addMetadata( metadata );
        }

        session.save( metadata );

        metaDataSet.add( metadata );

        if( categories.isEmpty() )
        {
            return metadata;
        }

        final String nextCategory = categories.remove( 0 );

        return createMetadataRec( session, metadata, nextCategory, categories );
    }

    public void appendMetaData( DbConnection dbCon, String parentId, final List<MetaDataItemTO> metaDataItemList )
            throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            final ReportModelEntity parentElement = getElementByIdMultipleTypes( session, parentId, Report.class,
                    Test.class, Measurement.class );

            // Unlike appendMetaData2, the parent's metadata set is read again inside getMetadata
            // for every item.
            for( final MetaDataItemTO metaDataItem : metaDataItemList )
            {
                final Metadataitem mdItem = new Metadataitem();
                mdItem.setLabel( metaDataItem.getKey() );
                mdItem.setValue( metaDataItem.getValue() );
                mdItem.setSerialize( SerializeOrderUtil.getNextValueForMetadataitem( session ) );

                Metadata metadata = getMetadata( session, parentElement, metaDataItem.getCategory() );

                metadata.addMetadataitem( mdItem );
                session.save( mdItem );
            }

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Same path resolution as getMetadata2, but it takes the top-level set from the parent itself.
     * Any parent that is not a test or a measurement is treated as a report, which matches the
     * three types accepted by the lookup.
     */
    private Metadata getMetadata( DbSession session, ReportModelEntity parentElement, List<String> categories )
    {
        if( categories.isEmpty() )
        {
            categories.add( "" );
        }

        final String category = categories.remove( 0 );

        final Set<Metadata> metaDataSet;
        if( parentElement instanceof Test )
        {
            metaDataSet = ( (Test) parentElement ).getMetadatas();
        } else if( parentElement instanceof Measurement )
        {
            metaDataSet = ( (Measurement) parentElement ).getMetadatas();
        } else
        {
            metaDataSet = ( (Report) parentElement ).getMetadatas();
        }

        // metadata for category which are in current datamodel ?
        for( final Metadata metaData : metaDataSet )
        {
            if( metaData.getCategory().equals( category ) )
            {
                return getMetadataRec( session, metaData, categories );
            }
        }

        return createMetadata( session, parentElement, category, categories );
    }

    /**
     * Follows the remaining category names down the metadata tree. At each level it takes the
     * first child whose category matches exactly. Once a name has no match, the rest of the path
     * is created from that point; an empty list returns the current node.
     */
    private Metadata getMetadataRec( DbSession session, Metadata parentMetadata, List<String> categories )
    {
        if( categories.isEmpty() )
        {
            return parentMetadata;
        }

        final String targetCategory = categories.remove( 0 );

        // metadata for category which are in current datamodel ?
        for( final Metadata metadata : parentMetadata.getMetadatas() )
        {
            if( metadata.getCategory().equals( targetCategory ) )
            {
                return getMetadataRec( session, metadata, categories );
            }
        }

        return createMetadataRec( session, parentMetadata, targetCategory, categories );
    }

    /**
     * Creates the top-level metadata under the parent and then, for any remaining names, a new
     * chain beneath it. It differs from createMetadata2 only in that it records nothing in a set.
     */
    private Metadata createMetadata( DbSession session, ReportModelEntity parentElement, String newCategory,
            List<String> categories )
    {
        final Metadata metadata = new Metadata();
        metadata.setCategory( newCategory );
        metadata.setExport( true );

        if( parentElement instanceof Test )
        {
            final Test parentTest = (Test) parentElement;
            parentTest.addMetadata( metadata );
        } else if( parentElement instanceof Measurement )
        {
            final Measurement parentMeasurement = (Measurement) parentElement;
            parentMeasurement.addMetadata( metadata );
        } else
        {
            final Report parentReport = (Report) parentElement;
            parentReport.addMetadata( metadata );
        }

        session.save( metadata );

        if( categories.isEmpty() )
        {
            return metadata;
        }

        final String nextCategory = categories.remove( 0 );

        return createMetadataRec( session, metadata, nextCategory, categories );
    }

    /**
     * Builds one new metadata level per remaining category name, each a child of the one before,
     * and returns the deepest. With no names left after newCategory, the single new node is
     * returned.
     */
    private Metadata createMetadataRec( DbSession session, Metadata parentMetadata, String newCategory,
            List<String> categories )
    {
        final Metadata metadata = new Metadata();
        metadata.setCategory( newCategory );
        metadata.setExport( true );

        parentMetadata.addMetadata( metadata );

        session.save( metadata );

        if( categories.isEmpty() )
        {
            return metadata;
        }

        final String nextCategory = categories.remove( 0 );

        return createMetadataRec( session, metadata, nextCategory, categories );
    }

    /**
     * Sets the test's execution time from its start and the given end time, optionally applies a
     * final valuation, and returns the duration in seconds.
     */
    public int finalizeTest( DbConnection dbCon, String testId, FinalizeTestTO finalizeInfo ) throws InvalidIdException,
            ConcurrentAccessException
    {
        final int duration;
        final Long parentGroupId;
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Test test = getElementById( session, testId, Test.class );
            final Valuation valuation = finalizeInfo.getValuation();
            // A null valuation leaves the test unchanged. Otherwise the given valuation replaces a
            // different one even when it is lower; createSubTest, by contrast, only raises a test.
            if( valuation != null )
            {
                final ValuationEnum newValuation = ValuationEnum.valueOf( valuation.value() );
                if( !newValuation.equals( test.getValuation() ) )
                {
                    test.setValuation( newValuation );
                    test.setInitialValuation( newValuation );
                    parentGroupId = test.getGrp().getId();
                } else
                {
                    parentGroupId = null;
                }
            } else
            {
                parentGroupId = null;
            }

            final Long startTime = test.getTimeLongValue();
            long endTime = DateTimeUtil.xmlDateTimeToHibernate( finalizeInfo.getEndTime() ).getTime();
            // Whole seconds, truncated by integer division. For example, a start at 1000 ms and an
            // end at 62500 ms give 61. An end before the start gives a negative value, which is
            // formatted as the placeholder text.
            duration = (int) ( ( endTime - startTime ) / 1000 );

            test.setExecutionTime( constructExecutionTime( duration ) );

            session.commitTransaction();
        } finally
        {
            session.close();
        }

        // Groups are recomputed only when the valuation actually changed, and only after the
        // session has closed.
        if( parentGroupId != null )
        {
            ValuationUpdater.instance.updateGroupValuationRecursive( parentGroupId, dbCon, true );
        }

        return duration;
    }

    /**
     * Formats seconds as days:hours:minutes:seconds, padding each part below 10 with a leading
     * zero. For example, 93784 gives 1 day, 7384 left, 2 hours, 184 left, 3 minutes and 4 seconds,
     * so "01:02:03:04". A negative input gives "--:--:--:--".
     */
    private static String constructExecutionTime( int duration )
    {
        if( duration < 0 )
        {
            return "--:--:--:--";
        }
        int days, hours, minutes, seconds;
        String execTime = "";
        days = duration / 60 / 60 / 24;
        duration -= days * 24 * 60 * 60;
        hours = duration / 60 / 60;
        duration -= hours * 60 * 60;
        minutes = duration / 60;
        duration -= minutes * 60;
        seconds = duration;
        execTime += String.valueOf( days ) + ":";
        // For one-digit days the string is rebuilt with a leading zero; 10 days or more are
        // printed as they are, so 12 days start with "12:" and 100 days with "100:".
        if( days < 10 )
        {
            execTime = "0" + String.valueOf( days ) + ":";
        }
        if( hours < 10 )
        {
            execTime += "0" + String.valueOf( hours ) + ":";
        } else
        {
            execTime += String.valueOf( hours ) + ":";
        }
        if( minutes < 10 )
        {
            execTime += "0" + String.valueOf( minutes ) + ":";
        } else
        {
            execTime += String.valueOf( minutes ) + ":";
        }
        if( seconds < 10 )
        {
            execTime += "0" + String.valueOf( seconds );
        } else
        {
            execTime += String.valueOf( seconds );
        }
        return execTime;
    }

    /**
     * Computes the report's total duration in seconds, refreshes its statistic items and stores a
     * generated, compressed log file, all in one transaction.
     */
    public int finalizeReport( DbConnection dbCon, String reportId, FinalizeReportTO finalizeInfo )
            throws InvalidIdException
    {
        int duration;
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            Report report = getElementById( session, reportId, Report.class );

            Long startTime = report.getTimeLongValue();
            long endTime = DateTimeUtil.xmlDateTimeToHibernate( finalizeInfo.getEndTime() ).getTime();
            duration = (int) ( ( endTime - startTime ) / 1000 );

            // Gathers the tests of every group in the report, nested groups included, into one
            // set.
            final Set<Test> tests = findTests( report.getGrps(), new HashSet<>() );
            // Statistics go through addOrUpdateStatisticData, so finalizing the same report twice
            // updates the existing items instead of adding duplicates.
            updateStatistics( session, tests, report, duration );

            // Create the logfile and save it into database
            final String logfile = new ReportLogfileGenerator().generateReportLogfile( report );
            try
            {
                // The cast assumes doCompressString returns a ByteArrayInputStream. For that
                // stream, available() is the number of bytes not yet read, here the full
                // compressed length given to the blob.
                final ByteArrayInputStream is = (ByteArrayInputStream) CompressData.doCompressString( logfile );
                report.setLogfile( new BlobImpl( is, is.available() ) );
            } catch( IOException e )
            {
                // A compression failure is only logged; the statistics are still committed,
                // without a log file.
                Log.logger( this ).error( "Could not store generated logfile", e );
                // skip storing generated logfile, keep on working
            }
            session.commitTransaction();
        } finally
        {
            session.close();
        }

        return duration;
    }

    /**
     * Adds the tests of each group and then recurses into its child groups, collecting everything
     * into the set passed in, which is also returned. Because it is a set, a test reached twice is
     * counted once.
     */
    private Set<Test> findTests( final Set<Grp> grps, final Set<Test> tests )
    {
        for( final Grp grp : grps )
        {
            tests.addAll( grp.getTests() );
            final Set<Grp> subGrps = new HashSet<Grp>();
            subGrps.addAll( grp.getChildren() );
            findTests( subGrps, tests );
        }

        return tests;
    }

    /**
     * Counts the tests, the administrative ones and the tests with at least one error, then writes
     * seven labelled statistics. For example, 5 tests of which 2 are AdminTest and 1 has three
     * errors give 5 executed, 4 without and 1 with script errors, 2 administrative and 3 test
     * cases. The inactive count is always 0.
     */
    private static void updateStatistics( DbSession session, Collection<Test> tests, Report report, int duration )
    {
        int scriptErrors = 0;
        int numberOfTests = 0;
        int numberOfAdminCases = 0;

        for( final Test test : tests )
        {
            numberOfTests++;

            if( test instanceof AdminTest )
            {
                numberOfAdminCases++;
            }

            final Set<de.vw.exam.client.report.datamodel.Error> errors = test.getErrors();
            // A test counts once however many errors it has, so the count is of tests with errors,
            // not of errors.
            if( errors.size() > 0 )
            {
                scriptErrors += 1;
            }
        }

        addOrUpdateStatisticData( report, "number of executed tests:", String.valueOf( numberOfTests ) );
        addOrUpdateStatisticData( report, "number of tests without script-errors:", //
                String.valueOf( numberOfTests - scriptErrors ) );
        addOrUpdateStatisticData( report, "number of tests with detected script-errors:", String.valueOf( scriptErrors ) );
        addOrUpdateStatisticData( report, "number of executed administrativeCases:", String.valueOf( numberOfAdminCases ) );
        // Some labels end in a trailing space. addOrUpdateStatisticData matches labels exactly, so
        // a changed label would add a new item instead of updating the old one.
        addOrUpdateStatisticData( report, "number of executed testCases: ", //
                String.valueOf( numberOfTests - numberOfAdminCases ) );
        addOrUpdateStatisticData( report, "number of inactive testCases: ", String.valueOf( 0 ) );
        addOrUpdateStatisticData( report, "complete test-time: ", constructExecutionTime( duration ) );
    }

    /**
     * Renders the log entries into an HTML log file in the temp directory, gzips it, and stores
     * the compressed file as the test's log blob. File and path errors reach the caller as
     * InvalidIdException.
     */
    public void setLog( DbConnection dbCon, String parentId, List<LogEntryTO> logEntry ) throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        FileInputStream fileInput = null;
        File zipFile = null;
        try
        {
            session.beginTransaction();

            final Test parentTest = getElementById( session, parentId, Test.class );

            TestrunLogging logger = new TestrunLogging();
            logger.initConsole( parentTest.getName(), parentTest.getTime() );

            final String logBaseDir = FileTools.getSystemTempDir() + ITestRunnerGlobalKeys.TEMP_DIR_NAME;
            // The directory is named after the report. The gz file name is appended to this path
            // without a separator, so it lies beside the directory, not inside it. For example,
            // report R gives the directory R and the file RpRunner.gz in the base directory.
            final String logfiledir = logBaseDir
                    + File.separator + parentTest.getGrp().getReport().getName();
            File logfilepath = new File( logfiledir );
            // Both the report directory and the gz file must resolve, by canonical path, to
            // locations within the log base directory. A report name such as one starting with
            // ".." that leads outside raises IOException.
            if( !isInside( new File( logBaseDir ), logfilepath )
                    || !isInside( new File( logBaseDir ), new File( logfiledir + "pRunner.gz" ) ) )
            {
                throw new IOException( "Invalid report name: " + parentTest.getGrp().getReport().getName() );
            }
            if( !logfilepath.exists() )
            {
                logfilepath.mkdirs();
            }
            final String logfile = logfilepath.getAbsolutePath() + File.separator + parentTest.getName() + ".html";
            // The same containment check applies to the test name, which becomes the HTML file
            // name inside the report directory.
            if( !isInside( logfilepath, new File( logfile ) ) )
            {
                throw new IOException( "Invalid test name: " + parentTest.getName() );
            }

            logger.openLogfile( logfile );
            // The log file is closed even if writing an entry fails, so it is complete and closed
            // before compression reads it.
            try
            {
                logger.writeOpenMessage( parentTest.getName() );

                for( LogEntryTO log : logEntry )
                {
                    writeMessage( logger, log, log.getMessage() );
                }
            } finally
            {
                logger.closeLogfile();
            }

            CompressData.doCompressFile( logfile, logfiledir + "pRunner.gz" );

            zipFile = new File( logfiledir + "pRunner.gz" );
            // The stream feeding the blob is closed only in the finally block, after commit,
            // because the blob reads from it.
            fileInput = new FileInputStream( zipFile );

            parentTest.setLogfile( new BlobImpl( fileInput, (int) zipFile.length() ) );

            session.commitTransaction();
        } catch( IOException e )
        {
            // Every IOException, including failed name checks, is reported as InvalidIdException
            // with the original message.
            throw new InvalidIdException( e.getMessage(), e );
        } finally
        {
            // Closes the session first, then the blob's input stream, then deletes the gz file.
            session.close();
            if( fileInput != null )
            {
                try
                {
                    fileInput.close();
                } catch( IOException e )
                {
                    throw new InvalidIdException( e.getMessage(), e );
                }
            }
            if( zipFile != null )
            {
                zipFile.delete();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
     * base path stops a sibling such as /tmp/ab from counting as inside base /tmp/a. A path equal
     * to the base also counts as inside.
     */
    private static boolean isInside( final File baseDir, final File file ) throws IOException
    {
        final String basePath = baseDir.getCanonicalPath();
        final String path = file.getCanonicalPath();
        final String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        return path.equals( basePath ) || path.startsWith( prefix );
    }

    /**
     * Same steps as appendAttachment: the payload is stored gzip-compressed from a temporary file,
     * and every failure is wrapped as a ReportServiceFaultException with the log-file prefix.
     */
    public void setLogFile( DbConnection dbCon, String parentId, final FileTO logFile )
            throws ReportServiceFaultException
    {
        final DataHandler binaryData = logFile.getBinaryData();

        File tempFile = null;
        try
        {
            tempFile = constructTempFile( binaryData );
            try (InputStream fileStream = new FileInputStream( tempFile ))
            {
                setLogFile( dbCon, parentId, fileStream, (int) tempFile.length() );
            }
        } catch( Exception e )
        {
            throw new ReportServiceFaultException( "Error processing log file: " + e.getMessage(), null, e );
        } finally
        {
            TempFileUtil.setFileToDelete( tempFile );
        }
    }

    /**
     * Sets the blob as the log file of a test or a report, whichever the id names, and calls
     * session.update on the parent before commit. The stream must stay open until then.
     */
    private void setLogFile( DbConnection dbCon, String parentId, InputStream inStream, int length )
            throws InvalidIdException
    {
        DbSession session = dbCon.createSession();
        session.setAutoCloseAtCommit( false );
        try
        {
            session.beginTransaction();

            ReportModelEntity parent = getElementByIdMultipleTypes( session, parentId, Test.class, Report.class );

            if( parent instanceof Test )
            {
                final Test parentTest = (Test) parent;
                parentTest.setLogfile( new BlobImpl( inStream, length ) );
            } else if( parent instanceof Report )
            {
                final Report parentReport = (Report) parent;
                parentReport.setLogfile( new BlobImpl( inStream, length ) );
            }

            session.update( parent );

            session.commitTransaction();
        } finally
        {
            session.close();
        }
    }

    /**
     * Writes one log entry through the logger, unless the logger's level excludes its category and
     * level or the message is tagged with "#cid#".
     */
    private static void writeMessage( final TestrunLogging logger, final LogEntryTO log, final String message )
    {
        // The category string and the transfer object's level name must match constants of the
        // runner's enums, or valueOf throws IllegalArgumentException.
        LogCategoryEnum eLogCategory = LogCategoryEnum.valueOf( log.getCategory() );
        String source = log.getSubCategory();
        LogLevelEnum eLogLevel = LogLevelEnum.valueOf( log.getLogLevel().name() );
        String m = message;
        String threadId = "Testrunner";
        // A "#tid#" marker splits off a thread id. For example, "Step done#tid#7" gives the
        // message "Step done" and thread id "7", which is then translated. A marker at position 0
        // is not split, and without a marker the thread is "Testrunner".
        int index = m.lastIndexOf( "#tid#" );
        if( index > 0 )
        {
            threadId = m.substring( index + "#tid#".length() );
            m = m.substring( 0, index );
            threadId = ThreadNameTranslator.translate( threadId );
        }
        // the level of messages seen depends on the log level of the logger
        if( !logger.getLogLevel().includesLogLevel( eLogCategory, eLogLevel ) )
        {
            return;
        }

        // skip messages tagged with "#cid#"
        if( m.startsWith( "#cid#" ) )
        {
            return;
        }

        // A new SimpleDateFormat is created per call because instances of that class must not be
        // shared across threads. It formats the date, the time to the millisecond and a trailing
        // space.
        DateFormat fmt = new SimpleDateFormat( "yyyy'-'MM'-'dd' 'HH':'mm':'ss'.'SSS' '" );
        String date = fmt.format( log.getTimestamp().toGregorianCalendar().getTime() );

        logger.writeLogEntry( date, eLogCategory.name(), eLogLevel.name(), source, m, threadId );
    }
}
