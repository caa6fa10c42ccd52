package de.vw.exam.client.report.service.logic.read;

import com.volkswagenag.exam.report.to.MVCursorDetailsTO;
import com.volkswagenag.exam.report.to.MVMeasureViewDetailsTO;
import com.volkswagenag.exam.report.to.MVSignalSystemTO;
import com.volkswagenag.exam.report.to.ObjectFactory;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.service.logic.BaseLogic;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Set;

/**
 * Class to build Measure View Structure Details.
 */
public class MeasureViewTOAssembler extends BaseLogic {
	/**
	 * Created once in the constructor. assembleMeasureViewDetails fills this same object and
	 * returns it.
	 */
	private MVMeasureViewDetailsTO measViewTO;
	private ObjectFactory objFactory;

	/**
	 * The Constructor.
	 */
	public MeasureViewTOAssembler() {
		objFactory = new ObjectFactory();
		measViewTO = objFactory.createMVMeasureViewDetailsTO();
	}

	/**
	 * Assembler for Detailed information about Measure View.
	 * 
	 * @param measView
	 *            Table Measure View
	 * @return Measure View Details Transfer Object
	 */
	public MVMeasureViewDetailsTO assembleMeasureViewDetails(
			Measureview measView) {
		assembleSimpleAttributes(measView);

		/* Fill Trace and Main Cursor. */
		Tracecursor cursor = measView.getTracecursor();
		if (cursor != null) {
			Boolean freeMode = cursor.getFreeMode();

			// Both cursors come from the same Tracecursor row. Without that row, neither cursor is
			// set on the transfer object.
			MVCursorDetailsTO traceCursorTO = assembleCursorTO(cursor
					.getTraceCursorY(), cursor.getTraceCursorX(), cursor
					.getTracesignal(), freeMode, cursor.getTraceCursorState());
			measViewTO.setTraceCursor(traceCursorTO);

			MVCursorDetailsTO mainCursorTO = assembleCursorTO(cursor
					.getMainCursorY(), cursor.getMainCursorX(), cursor
					.getMainsignal(), freeMode, cursor.getMainCursorState());
			measViewTO.setMainCursor(mainCursorTO);
		}

		/* Fill Signalsystem List. */
		Set<Signalsystem> signalsystems = measView.getSignalsystems();
		for (Signalsystem sigSystem : signalsystems) {
			MVSignalSystemTO sigSystemTO = assembleSignalSystem(sigSystem);
			measViewTO.getSignalSystems().add(sigSystemTO);
		}
		return measViewTO;
	}

	/**
	 * Assembler for simple attributes of a Measure View description.
	 * 
	 * @param measView
	 *            Table Measureview
	 */
	private void assembleSimpleAttributes(Measureview measView) {
		measViewTO.setName(measView.getName());
		measViewTO.setId(IdUtil.asXML(measView.getId()));
		measViewTO.setShowInReport(measView.getShowInReport());
		measViewTO.setShowLegend(measView.getShowLegend());
		// If the value is not set, Signalsmode =  default "horizontal"
		if (getBoolValue(measView.getShowSignalsSeparate())) {
			measViewTO.setSignalsMode("separate");
		} else if (getBoolValue(measView.getShowMultipleSystems())) {
			measViewTO.setSignalsMode("vertical");
		} else {
			measViewTO.setSignalsMode("horizontal");
		}
	}

	/**
	 * Assemble Detailed information about cursors.
	 * 
	 * @param yValue
	 *            The y Cursor value
	 * @param xValue
	 *            The x Curser value
	 * @param signalView
	 *            Table Signal View
	 * @param freeMode
	 *            FreeMode Flag
	 * @param isEnabled
	 *            Is this Cursor enabled?
	 * @return MVCursorDetailsTO
	 */
	private MVCursorDetailsTO assembleCursorTO(Double yValue, Double xValue,
			Signalview signalView, Boolean freeMode, Boolean isEnabled) {
		MVCursorDetailsTO cursorTO = null;
		// A cursor without an x value counts as absent and null is returned. The y value may still
		// be null.
		if (xValue != null) {
			cursorTO = objFactory.createMVCursorDetailsTO();
			cursorTO.setXValue(xValue);
			cursorTO.setYValue(yValue);
			if (signalView != null) {
				// Only the label of the signal is transferred.
				cursorTO.setSignal(signalView.getSignal().getLabel());
			}
			// A null cursor state is reported as disabled.
			cursorTO.setIsEnabled(getBoolValue(isEnabled));
		}

		return cursorTO;
	}

	/**
	 * Assemble the transfer object of a signal system with its visible and hidden signals.
	 * 
	 * @param sigSystem
	 *            Table Signalsystem
	 * @return Measureview Signalsystem Transfer Object
	 */
	private MVSignalSystemTO assembleSignalSystem(Signalsystem sigSystem) {
		MVSignalSystemTO sigSystemTO = objFactory.createMVSignalSystemTO();
		sigSystemTO.setName(sigSystem.getSystem());
		sigSystemTO.setRangeMax(sigSystem.getRangeMax());
		sigSystemTO.setRangeMin(sigSystem.getRangeMin());

		Set<Signalview> signalviews = sigSystem.getSignalviews();
		for (Signalview sigView : signalviews) {
			String label = sigView.getSignal().getLabel();
			// Each signal goes into exactly one list. A null enable flag puts it in the hidden
			// list.
			if (getBoolValue(sigView.getEnable()))
				sigSystemTO.getVisibleSignal().add(label);
			else
				sigSystemTO.getHiddenSignal().add(label);
		}

		return sigSystemTO;
	}
}
