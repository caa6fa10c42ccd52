/*
 * Stand-in for the EXAM test runner's database report target: stores measurement files and creates the
 * measure views of measure data and measurements.
 */
package de.vw.exam.client.execution.testrunner.testrun.report;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.hibernate.lob.BlobImpl;

public final class DatabaseMeasureTestCaseReportTarget {

	private DatabaseMeasureTestCaseReportTarget() {
	}

	/** Stores the file's bytes (as they are) as the measurement's data, in a transaction of its own. */
	public static void saveMeasurementData(Measurement measurement, String mdfFile) throws IOException {
		DbSession session = measurement.getDbSession();
		File file = new File(mdfFile);
		try (InputStream in = new FileInputStream(file)) {
			session.beginTransaction();
			measurement.setData(new BlobImpl(in, (int) file.length()));
			session.commitTransaction();
		}
	}

	/** @return the data's view of that name, else a new one saved in the data's session */
	public static Measureview getOrCreateMeasureview(Measuredata data, String name) {
		for (Measureview view : data.getMeasureviews()) {
			if (Objects.equals(name, view.getName())) {
				return view;
			}
		}
		Measureview view = new Measureview();
		view.setName(name);
		view.setMeasuredata(data);
		data.getMeasureviews().add(view);
		data.getDbSession().save(view);
		return view;
	}

	/** @return the measurement's view of that name, else a new one saved in the measurement's session */
	public static Measureview getOrCreateMeasureview(Measurement measurement, String name) {
		for (Measureview view : measurement.getMeasureviews()) {
			if (Objects.equals(name, view.getName())) {
				return view;
			}
		}
		Measureview view = new Measureview();
		view.setName(name);
		view.setMeasurement(measurement);
		measurement.getMeasureviews().add(view);
		measurement.getDbSession().save(view);
		return view;
	}
}
