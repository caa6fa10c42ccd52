/*
 * Builds the detail TO that fits the concrete subtest type, chosen by an instanceof dispatch. Each
 * builder copies the name and creation time, plus the fields specific to that type. The free and
 * table variants turn the ordered subtest items into key/value entries of a DataMapTO. The
 * builders are static and hold no state; the instance method only selects one of them.
 */
package de.vw.exam.client.report.service.logic.read;

import com.volkswagenag.exam.report.to.BaseSubTestDetailsTO;
import com.volkswagenag.exam.report.to.DataMapTO;
import com.volkswagenag.exam.report.to.SubTestCommentDetailsTO;
import com.volkswagenag.exam.report.to.SubTestFreeDetailsTO;
import com.volkswagenag.exam.report.to.SubTestSimpleDetailsTO;
import com.volkswagenag.exam.report.to.SubTestTableDetailsTO;
import com.volkswagenag.exam.report.to.SubTestValuationDetailsTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.service.common.util.DateTimeUtil;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;

import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

public class SubTestDetailsTOAssembler {

	public SubTestDetailsTOAssembler() {
		super();
	}

	public BaseSubTestDetailsTO getSubTestDetails(Subtest subTest)
			throws DatatypeConfigurationException,
			BaseReportServiceException {
		// The checks run in this order and the first match wins, so a subtest that matches several
		// of them is handled by the earliest branch.
		if (subTest instanceof CommentSubtest) {
			return assembleSubTestCommentDetailsTO(subTest);
		} else if (subTest instanceof FreeSubtest) {
			return assembleSubTestFreeDetailsTO(subTest);
		} else if (subTest instanceof NewSubtest) {
			return assembleSubTestValuationDetailsTO(subTest);
		} else if (subTest instanceof SimpleSubtest) {
			return assembleSubTestSimpleDetailsTO(subTest);
		} else if (subTest instanceof TableSubtest) {
			return assembleSubTestTableDetailsTO(subTest);
		} else {
			// Any other subtype ends here. A null argument also ends here, because instanceof is
			// false for null, and the message then reads "Invalid subTest Type: null".
			throw new BaseReportServiceException("Invalid subTest Type: "
					+ subTest);
		}
	}

	/**
	 * The comment variant carries only the comment, the creation time and the name; no valuation
	 * is copied.
	 */
	private static SubTestCommentDetailsTO assembleSubTestCommentDetailsTO(
			Subtest subTest) throws DatatypeConfigurationException {
		SubTestCommentDetailsTO stcdTO = new SubTestCommentDetailsTO();
		stcdTO.setComment(((CommentSubtest) subTest).getComment());
		stcdTO.setCreationTime(DateTimeUtil.dateToXMLGregorianCalendar(subTest
				.getTime()));
		stcdTO.setName(subTest.getName());
		return stcdTO;
	}

	private static SubTestFreeDetailsTO assembleSubTestFreeDetailsTO(
			Subtest subTest) throws DatatypeConfigurationException {
		SubTestFreeDetailsTO stfdTO = new SubTestFreeDetailsTO();
		stfdTO.setCreationTime(DateTimeUtil.dateToXMLGregorianCalendar(subTest
				.getTime()));
		stfdTO.setName(subTest.getName());
		stfdTO.setValuation(Valuation.valueOf(subTest.getValuation().toString()));
		stfdTO.setInitialValuation(Valuation.valueOf(subTest.getInitialValuation().toString()));
		// Items are copied in list order, one Data entry per item, so duplicate keys stay as
		// separate entries. An empty item list gives an empty map.
		List<SubtestItem> items = subTest.getSubTestItems();
		DataMapTO dataMap = new DataMapTO();		
		for (SubtestItem item : items) {
			DataMapTO.Data data = new DataMapTO.Data();
			data.setKey(item.getKey());
			data.setValue(item.getValue());
			dataMap.getData().add(data);
		}
		stfdTO.setDataMap(dataMap);
		return stfdTO;
	}

	private static SubTestSimpleDetailsTO assembleSubTestSimpleDetailsTO(
			Subtest subTest) throws DatatypeConfigurationException {
		SubTestSimpleDetailsTO stsdTO = new SubTestSimpleDetailsTO();
		// The cast depends on getSubTestDetails having matched SimpleSubtest first; any other type
		// would throw ClassCastException here.
		stsdTO.setActualValue(((SimpleSubtest) subTest).getActualValue());
		stsdTO.setCreationTime(DateTimeUtil.dateToXMLGregorianCalendar(subTest
				.getTime()));
		stsdTO.setName(subTest.getName());
		stsdTO.setValuation(Valuation.valueOf(subTest.getValuation().toString()));
		stsdTO.setInitialValuation(Valuation.valueOf(subTest.getInitialValuation().toString()));
		return stsdTO;
	}

	private static SubTestTableDetailsTO assembleSubTestTableDetailsTO(
			Subtest subTest) throws DatatypeConfigurationException {
		SubTestTableDetailsTO sttdTO = new SubTestTableDetailsTO();
		// The data map is built in the same way as for free subtests, before the common fields are
		// set.
		List<SubtestItem> items = subTest.getSubTestItems();
		DataMapTO dataMap = new DataMapTO();		
		for (SubtestItem item : items) {
			DataMapTO.Data data = new DataMapTO.Data();
			data.setKey(item.getKey());
			data.setValue(item.getValue());
			dataMap.getData().add(data);
		}
		sttdTO.setCreationTime(DateTimeUtil
				.dateToXMLGregorianCalendar(subTest.getTime()));
		sttdTO.setDataMap(dataMap);
		sttdTO.setName(subTest.getName());
		sttdTO.setValuation(Valuation.valueOf(subTest.getValuation().toString()));
		sttdTO.setInitialValuation(Valuation.valueOf(subTest.getInitialValuation().toString()));
		return sttdTO;
	}

	/**
	 * Covers the NewSubtest type, which assembleSubTestTO labels "ValuationSubtest". Actual and
	 * rated values, dimension, label and comment all come from the cast, together with both
	 * valuations.
	 */
	private static SubTestValuationDetailsTO assembleSubTestValuationDetailsTO(
			Subtest subTest) throws DatatypeConfigurationException {
		SubTestValuationDetailsTO stvdTO = new SubTestValuationDetailsTO();
		stvdTO.setActualValue(((NewSubtest) subTest).getActualValue());
		stvdTO.setComment(((NewSubtest) subTest).getComment());
		stvdTO.setCreationTime(DateTimeUtil.dateToXMLGregorianCalendar(subTest
				.getTime()));
		stvdTO.setDimension(((NewSubtest) subTest).getDimension());
		stvdTO.setLabel(((NewSubtest) subTest).getLabel());
		stvdTO.setName(subTest.getName());
		stvdTO.setRatedValue(((NewSubtest) subTest).getRatedValue());
		stvdTO.setValuation(Valuation.valueOf(subTest.getValuation().toString()));
		stvdTO.setInitialValuation(Valuation.valueOf(subTest.getInitialValuation().toString()));
		return stvdTO;
	}
}
