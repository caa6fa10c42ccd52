/*
 * Turns a measure-data transfer object into a list of Signal entities, each with a label and a
 * double array. assembleSignals reads the CSV attachment when one is present and otherwise the
 * signal list. It rejects an object that carries neither. Both builders share doubleListToArray
 * for unboxing the values.
 */
package de.vw.exam.client.report.service.logic.write;

import com.volkswagenag.exam.report.to.MDMeasureDataTO;
import com.volkswagenag.exam.report.to.MDSignalTO;

import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

public class MeasureDataAssembler {

	private MDMeasureDataTO measureDataTO;

	public MeasureDataAssembler(MDMeasureDataTO measureDataTO) {
		// The SignalTO-List and CsvData are possible, but only one of both. The CsvData is priory.
		this.measureDataTO = measureDataTO;
	}

	public List<Signal> assembleSignals() throws BaseReportServiceException {

		DataHandler csvDataHandler = this.measureDataTO.getCsv();
		// Only an IOException from reading the CSV is wrapped. The IllegalArgumentException and
		// NumberFormatException raised while parsing pass through unwrapped.
		if(csvDataHandler != null) {
			try {
				return assembleSignalsByCsv(csvDataHandler);
			} catch(IOException e) {

				throw new BaseReportServiceException("Could not append MeasureData.", e);
			}
		}

		List<MDSignalTO> signals = this.measureDataTO.getSignal();
		// A null or empty signal list falls through to the IllegalArgumentException below.
		if(signals != null && !signals.isEmpty()) {
			return assembleSignal(signals);
		}

		throw new IllegalArgumentException("No MeasureData found");
	}


	/**
	 * All signals must have as many values as the first one, and one signal must be labelled
	 * X_AXIS. For example, value counts 3, 3, 4 fail on the third signal.
	 */
	private static List<Signal> assembleSignal(List<MDSignalTO> mdSignalTOs) {

		Integer len = null;
		List<Signal> result = new ArrayList<>();
		boolean foundXAxis = false;

		for(MDSignalTO mdSignalTO : mdSignalTOs) {
			Signal newSignal = new Signal();

			String name = mdSignalTO.getName();
			newSignal.setLabel(name);
			
			if(MeasureViewAssembler.X_AXIS.equals(name)) {
				foundXAxis = true;
			}

			List<Double> valueList = mdSignalTO.getValue();
			if(len != null) {
				if(len.intValue() != valueList.size()) {
					throw new IllegalArgumentException("The value count of " + name + " is " + valueList.size() + ", but expected " + len);
				}
			} else {
				len = valueList.size();
			}

			double[] valueArray = doubleListToArray(valueList);

			newSignal.setData(valueArray);

			result.add(newSignal);
		}

		if(!foundXAxis) {
			throw new IllegalArgumentException("Cannot create a MeasureData without a Signal named " + MeasureViewAssembler.X_AXIS);
		}

		return result;
	}

	/**
	 * Reads semicolon-separated UTF-8 text whose first line holds the labels, and each later line
	 * gives one value per column, parsed with Double.valueOf. Example: header 'xAxis;speed' with
	 * lines '0;5' and '1;7' gives xAxis [0.0, 1.0] and speed [5.0, 7.0]. No column named X_AXIS is
	 * demanded on this path.
	 */
	private static List<Signal> assembleSignalsByCsv(DataHandler csvDataHandler) throws IOException {

		try(InputStream inStream = csvDataHandler.getInputStream();
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8))) {

			String headerLine = bufReader.readLine();
			if(headerLine == null) {
				throw new IllegalArgumentException("Failed to parse CSV-File. The file is empty.");
			}
			String[] headerArr = headerLine.split(";");

			@SuppressWarnings("unchecked")
			List<Double>[] valueMatrix = new List[headerArr.length];

			for(int i = 0; i < valueMatrix.length; i++) {
				valueMatrix[i] = new ArrayList<Double>();
			}

			String curLine;
			while((curLine = bufReader.readLine()) != null) {
				// String.split drops trailing empty fields. A line ending in ';', or a blank line,
				// therefore has fewer fields and is rejected below.
				String[] values = curLine.split(";");
				if(values.length != valueMatrix.length) {
					throw new IllegalArgumentException("Failed to parse CSV-File. Wrong number of fields in line '" + curLine
						+ "'. Expected " + valueMatrix.length + " fields, but found " + values.length);
				}
				for(int i = 0; i < valueMatrix.length; i++) {
					valueMatrix[i].add(Double.valueOf(values[i]));
				}
			}

			List<Signal> result = new ArrayList<>();

			for(int i = 0; i < valueMatrix.length; i++) {
				Signal newSignal = new Signal();
				newSignal.setLabel(headerArr[i]);

				double[] valueArray = doubleListToArray(valueMatrix[i]);
				newSignal.setData(valueArray);

				result.add(newSignal);
			}

			return result;
		}
	}

	private static double[] doubleListToArray(List<Double> doubleList) {
		double[] result = new double[doubleList.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = doubleList.get(i).doubleValue();
		}
		return result;
	}
}
