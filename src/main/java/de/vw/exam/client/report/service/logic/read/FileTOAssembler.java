/*
 * Builds a FileTO whose binary data is read lazily from a BLOB and decompressed with GZIP, so the
 * BLOB must hold gzip-compressed content.
 */
package de.vw.exam.client.report.service.logic.read;

import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.ObjectFactory;

import de.vw.exam.client.report.service.logic.BaseLogic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/*
 * Class to build transfer objects for binary Data extracted from a BLOB
 */

public class FileTOAssembler extends BaseLogic {

	public FileTO createFileTO(final String name, final Blob blob) {
		ObjectFactory objFactory = new ObjectFactory();
		FileTO fileTO = objFactory.createFileTO();

		fileTO.setName(name);

		// Nothing is read here; each getInputStream call opens a fresh stream from the BLOB, so it
		// must still be readable when the handler is consumed.
		DataSource dataSource = new DataSource() {

			@Override
			public OutputStream getOutputStream() throws IOException {
				// Read-only source: writing back through the handler is rejected.
				throw new UnsupportedOperationException("Not implemented");
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				try {
					return new GZIPInputStream(blob.getBinaryStream());
				} catch (SQLException e) {
					// The DataSource contract only allows IOException, so the SQLException is
					// wrapped.
					throw new IOException(e);
				}
			}

			@Override
			public String getContentType() {
				// Always the generic binary type, whatever the file name.
				return "application/octet-stream"; //$NON-NLS-1$
			}
		};

		DataHandler dataHandler = new DataHandler(dataSource);

		fileTO.setBinaryData(dataHandler);

		return fileTO;

	}

}
