/*
 * Creates a Measurement under a Test or Report parent and fills it from an MDF4 file. The
 * constructor does all the work. It first commits the bare Measurement, then reads the file's
 * metadata and signal names and builds the metadata tree in several short transactions. Finally it
 * passes the entity and file name to DatabaseMeasureTestCaseReportTarget.saveMeasurementData. The
 * Signals it builds are not saved here and are only returned through getNewSignals.
 */
package de.vw.exam.client.report.service.logic.write;

import com.volkswagenag.exam.report.to.MDMeasureDataTO;

import de.vw.exam.client.execution.testrunner.testrun.report.DatabaseMeasureTestCaseReportTarget;
import de.vw.exam.client.mdf4.reader.Mdf4Access;
import de.vw.exam.client.mdf4.reader.MetadataInfo;
import de.vw.exam.client.mdf4.reader.SignalInfo;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.MeasurementType;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class MeasurementAssembler {
	private MDMeasureDataTO measureDataTo;
	private String tempFileName;
	private ReportModelEntity parentElement;
	private Measurement newMeasurement;
	private List<Signal> newSignals;

	public MeasurementAssembler(MDMeasureDataTO measureData, String filename, ReportModelEntity parentElement) throws FileNotFoundException {
		this.parentElement = parentElement;
		measureDataTo = measureData;
		tempFileName = filename;

		assembleMeasurement();
	}

	@SneakyThrows
	private void assembleMeasurement() throws FileNotFoundException {
		boolean isTest = parentElement instanceof Test;
		if(!isTest) {
			if(!(parentElement instanceof Report)) {
				throw new IllegalArgumentException("Parent muss entweder ein Test oder ein Report sein");
			}
		}
		final DbSession session = parentElement.getDbSession();
		// The Measurement is committed on its own before the file is read, so a failure while
		// reading leaves it saved without metadata.
		session.beginTransaction();
		newMeasurement = new Measurement();
		newMeasurement.setName(measureDataTo.getName());
		newMeasurement.setDescription(measureDataTo.getDescription());
		newMeasurement.setTimeLongValue(System.currentTimeMillis());
		newMeasurement.setMeasurementType(getMeasurementType(measureDataTo.getMeasureFile().getFileType()));

		// Both sides of the relation are set, so the parent's collection holds the new entity.
		if(isTest) {
			newMeasurement.setTest((Test) parentElement);
			((Test) parentElement).getMeasurements().add(newMeasurement);
		} else {
			newMeasurement.setReport((Report) parentElement);
			((Report) parentElement).getMeasurements().add(newMeasurement);
		}
		session.save(newMeasurement);
		session.commitTransaction();

		try (Mdf4Access reader = new Mdf4Access(tempFileName)) {
			Map<String, Collection<SignalInfo>> signalInfos = reader.getSignalInfos();
			Collection<MetadataInfo> metadata = reader.getMetadata();

			addDefaultMetadata(newMeasurement, metadata);
			newSignals = parseSignalInfos(signalInfos);
		}

		DatabaseMeasureTestCaseReportTarget.saveMeasurementData(newMeasurement, tempFileName);
	}

	public Measurement getNewMeasurement() {
		return newMeasurement;
	}

	/**
	 * Returns an empty list in place of null, and that same list is kept and returned on later
	 * calls.
	 */
	public List<Signal> getNewSignals() {
		if(newSignals == null) {
			newSignals = new ArrayList<>();
			return newSignals;
		}
		return newSignals;
	}

	/**
	 * Flattens the signals of every group into one list, keeping only name and group name. The map
	 * keys are not used.
	 */
	private static List<Signal> parseSignalInfos(Map<String, Collection<SignalInfo>> signals) {
		List<Signal> newSignals = new ArrayList<>();
		for(Map.Entry<String, Collection<SignalInfo>> entry : signals.entrySet()) {
			for(SignalInfo signalInfo : entry.getValue()) {
				Signal s = new Signal();
				s.setLabel(signalInfo.getSignalName());
				s.setGroupname(signalInfo.getGroupName());
				newSignals.add(s);
			}
		}
		return newSignals;
	}

	/**
	 * Creates one root per distinct top-level category. For each info it then walks or extends the
	 * category path under its root and adds a Metadataitem there, each item in its own
	 * transaction. Infos whose path does not match a root get no item. A root with an empty
	 * category is then renamed '(default)'.
	 */
	private static void addDefaultMetadata(Measurement measurement, Collection<MetadataInfo> mInfos) {
		DbSession session = measurement.getDbSession();
		Set<Metadata> metadata = createRootElements(measurement, mInfos);

		for(MetadataInfo info : mInfos) {
			String[] categoryHierarchie = info.getCategory();
			Metadata initial = findMetadataChild(metadata, categoryHierarchie[0]);
			Metadata elementToAppendItems = getOrCreateHierarchie(initial, categoryHierarchie);
			if(elementToAppendItems != null) {
				session.beginTransaction();
				Metadataitem item = new Metadataitem();
				item.setLabel(info.getLabel());
				item.setValue(info.getValue());
				elementToAppendItems.addMetadataitem(item);
				session.save(item);
				session.commitTransaction();
			}
		}
		session.beginTransaction();
		Metadata emptyName = metadata.stream().filter(x -> x.getCategory().equals("")).findFirst().orElse(null);
		if(emptyName != null) {
			emptyName.setCategory("(default)");
		}
		measurement.setMetadatas(metadata);
		session.commitTransaction();
	}

	/**
	 * Returns null when root's category differs from the first path element. Otherwise it descends
	 * one level per further element, creating and saving missing children, and returns the deepest
	 * node. For example, [A, B, C] where B has no child C creates C under B. A one-element path
	 * returns root itself.
	 */
	private static Metadata getOrCreateHierarchie(Metadata root, String[] hierarchie) {
		final DbSession session = root.getDbSession();
		if(!Objects.equals(root.getCategory(), hierarchie[0])) {
			return null;
		}
		Metadata currentRoot = root;
		for(int i = 1; i < hierarchie.length; i++) {
			final String name = hierarchie[i];
			Metadata child = findMetadataChild(currentRoot.getMetadatas(), name);

			if(child == null) {
				session.beginTransaction();
				Metadata newM = new Metadata();
				newM.setCategory(name);
				currentRoot.addMetadata(newM);
				session.save(newM);
				child = newM;
				currentRoot = newM;
				session.commitTransaction();
			} else {
				currentRoot = child;
			}
			if(i == hierarchie.length - 1) {
				return child;
			}
		}
		return currentRoot;
	}

	/**
	 * Returns the first element whose category equals name, compared null-safely, or null when
	 * none matches.
	 */
	private static Metadata findMetadataChild(Collection<Metadata> metas, String name) {
		return metas.stream().filter(x -> Objects.equals(x.getCategory(), name)).findFirst().orElse(null);
	}

	/**
	 * Drops category paths that are equal in content and keeps each distinct first element once.
	 * It saves one root per name in a single transaction. For example, [A, B], [A, C], [D] give
	 * roots A and D.
	 */
	private static Set<Metadata> createRootElements(Measurement measurement, Collection<MetadataInfo> mInfos) {
		DbSession session = measurement.getDbSession();
		Set<Metadata> root = new HashSet<>();
		List<String[]> allCategories = mInfos.stream().map(x -> x.getCategory()).collect(Collectors.toList());
		List<String[]> uniqueCategories = new ArrayList<>();

		allCategories.stream().forEach(x->{
			if(uniqueCategories.isEmpty()) {
				uniqueCategories.add(x);
			} else if(!uniqueCategories.stream().anyMatch(y -> Arrays.equals(x, y))) {
				uniqueCategories.add(x);
			}
		});
		List<String> rootMetaNames = uniqueCategories.stream().map(x -> x[0]).distinct().collect(Collectors.toList());

		session.beginTransaction();
		for(String name : rootMetaNames) {
			Metadata meta = new Metadata();
			meta.setMeasurement(measurement);
			meta.setCategory(name);
			root.add(meta);
			session.save(meta);
		}
		session.commitTransaction();
		return root;
	}

	/**
	 * Maps a file type name to a MeasurementType ignoring case. Any exception from the lookup
	 * yields UNKNOWN.
	 */
	protected static MeasurementType getMeasurementType(String type) {
		try {
			return MeasurementType.valueOfIgnoreCase(type);
		} catch(Exception e) {
			return MeasurementType.UNKNOWN;
		}
	}
}
