/*
 * Builds and saves a Measureview for an already assembled Measuredata. It creates the view, one
 * Signalsystem per named group with a Signalview for each of its signals, and one Tracecursor. The
 * steps must run in that order, because the default systems only cover signals not yet placed and
 * the cursors look up Signalviews that must already exist. Two collections record what has been
 * created so far and enforce that each system name and each signal label appears only once.
 */
package de.vw.exam.client.report.service.logic.write;

import com.volkswagenag.exam.report.to.MVCursorTO;
import com.volkswagenag.exam.report.to.MVMeasureViewTO;
import com.volkswagenag.exam.report.to.MVSignalSystemTO;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.service.logic.exceptions.MeasureViewException;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeasureViewAssembler {

	/**
	 * Label the x signal must carry. It is also the name of the only system allowed to hold that
	 * signal.
	 */
	public static final String X_AXIS = "xAxis";
	private static final String DEFAULT_SIGNAL_MODE = "horizontal";

	private DbSession session;
	private MVMeasureViewTO measureViewTO;
	private Measuredata measureData;
	private Measureview newMeasView;

	/**
	 * Signalviews created so far, keyed by signal label. Used to detect a signal placed twice, to
	 * find unplaced signals and to resolve the cursor signals.
	 */
	private final Map<String, Signalview> createdSignalViews = new HashMap<>();
	/**
	 * Names of the Signalsystems created so far. Used to reject duplicate names and to pick a free
	 * default name.
	 */
	private final Set<String> createdSignalSystems = new HashSet<>();

	public MeasureViewAssembler(DbSession session, MVMeasureViewTO measureViewTO, Measuredata measureData) {

		this.session = session;
		this.measureViewTO = measureViewTO;
		this.measureData = measureData;
	}

	public Measureview assembleMeasureView() throws MeasureViewException {

		//measureview
		newMeasView = createInitMeasView();

		// step 1: Create the defined Signalsystems
		createSignalSystems(measureViewTO.getSignalSystems());

		// step 2: add all unreferenced Signals to default SignalSystems
		createDefaultSignalSystems();

		// step 3: Cursor
		createCursor(measureViewTO.getMainCursor(), measureViewTO.getTraceCursor());

		return newMeasView;
	}

	/**
	 * Both cursor parts share one record, and each part is switched on only when its transfer
	 * object is given. The Y value is looked up from that part's signal at the given X. The X_AXIS
	 * lookup runs first, so measure data without that signal fails even when both cursors are
	 * absent.
	 */
	private void createCursor(MVCursorTO mainCursor, MVCursorTO traceCursor) throws MeasureViewException {

		Tracecursor newCursor = new Tracecursor();
		newCursor.setMeasureview(newMeasView);
		newCursor.setFreeMode(Boolean.FALSE);

		//schema y = f(x)
		Signal xAxis = getSignalByName(X_AXIS);

		//maincursor
		if(mainCursor != null) {

			newCursor.setMainCursorState(Boolean.TRUE);

			// Throws MeasureViewException when the named signal has no Signalview in this view.
			Signalview signalview = getSignalviewByName(mainCursor.getSignal());
			newCursor.setMainsignal(signalview);

			double xValue = mainCursor.getXValue();
			newCursor.setMainCursorX(xValue);

			newCursor.setMainCursorY(getSignalValueAt(xAxis, signalview.getSignal(), xValue));
		} else {
			newCursor.setMainCursorState(Boolean.FALSE);
		}

		//tracecursor
		if(traceCursor != null) {
			newCursor.setTraceCursorState(Boolean.TRUE);

			Signalview signalview = getSignalviewByName(traceCursor.getSignal());
			newCursor.setTracesignal(signalview);

			double xValue = traceCursor.getXValue();
			newCursor.setTraceCursorX(xValue);

			newCursor.setTraceCursorY(getSignalValueAt(xAxis, signalview.getSignal(), xValue));
		} else {
			newCursor.setTraceCursorState(Boolean.FALSE);
		}

		session.save(newCursor);
	}

	/**
	 * Finds the first index where the x data equals xPos exactly and returns the y value at that
	 * index. For example, x [0, 0.5, 1] with xPos 0.5 gives y[1]. No exact match yields 0. Any
	 * error, such as a y array shorter than x, is logged and also yields 0.
	 */
	private double getSignalValueAt(Signal xAxis, Signal yAxis, double xPos) {
		try {
			double[] xData = xAxis.getData();

			for(int i = 0; i < xData.length; i++) {
				if(xData[i] == xPos) {
					return yAxis.getData()[i];
				}
			}
		} catch(Throwable e) { // NOSONAR
			Log.logger(this).error("Could not get y value for " + xPos + " at signal " + yAxis.getLabel() + ". Reason: " + e.getMessage(), e);
		}

		// fallback
		return 0;
	}

	/**
	 * If no system holds X_AXIS yet, it gets its own visible system. Every signal still
	 * unreferenced is then hidden in one system named 'yAxis1', or 'default' if that name is
	 * taken. If both names are used, a MeasureViewException follows.
	 */
	private void createDefaultSignalSystems() throws MeasureViewException {

		if(!createdSignalViews.containsKey(X_AXIS)) {
			MVSignalSystemTO xSignalSystem = new MVSignalSystemTO();
			xSignalSystem.setName(X_AXIS);
			xSignalSystem.getVisibleSignal().add(X_AXIS);

			createSignalSystem(xSignalSystem);
		}

		List<String> missingSignals = new ArrayList<>();

		Set<Signal> signals = measureData.getSignals();
		for(Signal signal : signals) {
			if(!createdSignalViews.containsKey(signal.getLabel())) {
				missingSignals.add(signal.getLabel());
			}
		}

		if(!missingSignals.isEmpty()) {
			String name = null;

			for(String n : new String[]{"yAxis1", "default"}) {
				if(!createdSignalSystems.contains(n)) {
					name = n;
					break;
				}
			}

			if(name == null) {
				throw new MeasureViewException("SignalView has to refer every Signal!");
			} else {
				MVSignalSystemTO defaultSignalSystem = new MVSignalSystemTO();
				defaultSignalSystem.setName(name);
				defaultSignalSystem.getHiddenSignal().addAll(missingSignals);

				createSignalSystem(defaultSignalSystem);
			}
		}
	}

	/**
	 * Saves the view before any system or cursor refers to it. Mode 'horizontal', also used for
	 * null, turns both flags off. 'vertical' shows multiple systems and 'separate' shows the
	 * signals separately. Any other string leaves both flags untouched.
	 */
	private Measureview createInitMeasView() {

		newMeasView = new Measureview();
		newMeasView.setName(measureViewTO.getName());
		newMeasView.setShowInReport(Boolean.TRUE.equals(measureViewTO.isShowInReport()));
		newMeasView.setShowLegend(Boolean.TRUE.equals(measureViewTO.isShowLegend()));
		newMeasView.setMeasuredata(measureData);

		String sigMode = measureViewTO.getSignalsMode();
		if(sigMode == null) {
			sigMode = DEFAULT_SIGNAL_MODE;
		}

		switch(sigMode) {
			case "horizontal":
				newMeasView.setShowMultipleSystems(Boolean.FALSE);
				newMeasView.setShowSignalsSeparate(Boolean.FALSE);
				break;
			case "vertical":
				newMeasView.setShowMultipleSystems(Boolean.TRUE);
				newMeasView.setShowSignalsSeparate(Boolean.FALSE);
				break;
			case "separate":
				newMeasView.setShowMultipleSystems(Boolean.FALSE);
				newMeasView.setShowSignalsSeparate(Boolean.TRUE);
				break;
			default:
		}

		session.save(newMeasView);

		return newMeasView;
	}

	private void createSignalSystems(List<MVSignalSystemTO> sigSystemTOs) throws MeasureViewException {

		for(MVSignalSystemTO sigSysTO : sigSystemTOs) {
			createSignalSystem(sigSysTO);
		}
	}

	/**
	 * Validates and registers the name, then attaches and saves the system before creating its
	 * Signalviews, hidden ones first and then visible ones. A system named X_AXIS must list
	 * exactly one visible signal, X_AXIS, and no hidden one. For example, visible [xAxis, speed]
	 * fails.
	 */
	private void createSignalSystem(MVSignalSystemTO sigSysTO) throws MeasureViewException {

		String name = sigSysTO.getName();

		if(X_AXIS.equals(name)) {
			boolean hasOther = !sigSysTO.getHiddenSignal().isEmpty();

			if(sigSysTO.getVisibleSignal().size() != 1) {
				hasOther = true;
			} else if(!X_AXIS.equals(sigSysTO.getVisibleSignal().get(0))) {
				hasOther = true;
			}

			if(hasOther) {
				throw new MeasureViewException("The Signalsystem '" + X_AXIS + "' has to contain the Signal '" + X_AXIS + "' and nothing else.");
			}
		}

		if(!createdSignalSystems.add(name)) {
			throw new MeasureViewException("Cannot add a second Signalsystem with name '" + name + "'.");
		}

		Signalsystem newSigSystem = new Signalsystem();

		newMeasView.addSignalsystem(newSigSystem);

		newSigSystem.setSystem(name);
		newSigSystem.setRangeMax(sigSysTO.getRangeMax());
		newSigSystem.setRangeMin(sigSysTO.getRangeMin());

		session.save(newSigSystem);

		for(String sigName : sigSysTO.getHiddenSignal()) {
			createSignalView(sigName, Boolean.FALSE, newSigSystem);
		}
		for(String sigName : sigSysTO.getVisibleSignal()) {
			createSignalView(sigName, Boolean.TRUE, newSigSystem);
		}
	}

	/**
	 * Rejects X_AXIS outside its own system and any label missing from the Measuredata. A label
	 * already in the map means the signal sits in two systems, and the exception comes before the
	 * new view is saved.
	 */
	private void createSignalView(String sigName, Boolean enableState, Signalsystem newSigSystem) throws MeasureViewException {

		if(X_AXIS.equals(sigName) && !X_AXIS.equals(newSigSystem.getSystem())) {
			throw new MeasureViewException("The Signal '" + X_AXIS + "' may not be contained in the Signalsystem '" + newSigSystem.getSystem() + "'.");
		}

		Signal signal = getSignalByName(sigName);

		Signalview newSignalView = new Signalview();
		newSignalView.setEnable(enableState);
		newSignalView.setSignal(signal);
		newSignalView.setSignalsystem(newSigSystem);

		Signalview previous = createdSignalViews.put(sigName, newSignalView);

		if(previous != null) {
			throw new MeasureViewException("The Signal '" + sigName + "' is contained in more than one Signalsystem within the same MeasureView.");
		}

		session.save(newSignalView);
	}

	private Signalview getSignalviewByName(String sigName) throws MeasureViewException {

		Signalview signalview = createdSignalViews.get(sigName);
		if(signalview != null) {
			return signalview;
		}

		throw noSignalWithName(sigName);
	}

	/**
	 * Linear search over the Measuredata signals, comparing labels. Throws when no label matches.
	 */
	private Signal getSignalByName(String sigName) throws MeasureViewException {

		Set<Signal> signals = measureData.getSignals();
		for(Signal signal : signals) {
			if(signal.getLabel().equals(sigName)) {
				return signal;
			}
		}
		throw noSignalWithName(sigName);
	}

	private static MeasureViewException noSignalWithName(String sigName) {
		return new MeasureViewException("There is no Signal named '" + sigName + "'");
	}
}
