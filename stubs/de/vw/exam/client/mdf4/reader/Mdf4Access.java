/*
 * Stand-in for the EXAM MDF4 reader bundle: reads an ASAM MDF 4.x file far enough for the
 * ReportService, i.e. just the blocks HD -> DG -> CG -> CN with their TX names and the
 * HD comment (##MD XML, <common_properties>). Sample data (DT/DL/... blocks) is never read.
 */
package de.vw.exam.client.mdf4.reader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Mdf4Access implements AutoCloseable {
	// link indices per ASAM MDF 4.1 block layouts
	private static final int HD_DG_FIRST = 0, HD_MD_COMMENT = 5;
	private static final int DG_DG_NEXT = 0, DG_CG_FIRST = 1;
	private static final int CG_CG_NEXT = 0, CG_CN_FIRST = 1, CG_TX_ACQ_NAME = 2;
	private static final int CN_CN_NEXT = 0, CN_TX_NAME = 2;

	private final RandomAccessFile file;
	private final Block header;

	public Mdf4Access(String fileName) throws IOException {
		file = new RandomAccessFile(fileName, "r");
		try {
			byte[] id = new byte[16];
			file.readFully(id);
			String ident = new String(id, StandardCharsets.US_ASCII);
			if(!(ident.startsWith("MDF     ") || ident.startsWith("UnFinMF ")) || ident.charAt(8) != '4') {
				throw new IOException("Not an MDF 4.x file: " + fileName);
			}
			header = block(64, "##HD", null);
		} catch(IOException e) {
			file.close();
			throw e;
		}
	}

	/** Channel-group name (acq_name, else "CG<n>") to its channels, in file order. */
	public Map<String, Collection<SignalInfo>> getSignalInfos() {
		Map<String, Collection<SignalInfo>> groups = new LinkedHashMap<>();
		Set<Long> seen = new HashSet<>();
		int index = 0;
		try {
			for(long dg = header.link(HD_DG_FIRST); dg != 0;) {
				Block dgBlock = block(dg, "##DG", seen);
				for(long cg = dgBlock.link(DG_CG_FIRST); cg != 0;) {
					Block cgBlock = block(cg, "##CG", seen);
					index++;
					String acqName = text(cgBlock.link(CG_TX_ACQ_NAME));
					String groupName = acqName == null || acqName.isEmpty() ? "CG" + index : acqName;
					Collection<SignalInfo> signals = groups.computeIfAbsent(groupName, k -> new ArrayList<>());
					for(long cn = cgBlock.link(CG_CN_FIRST); cn != 0;) {
						Block cnBlock = block(cn, "##CN", seen);
						String name = text(cnBlock.link(CN_TX_NAME));
						signals.add(new SignalInfo(name == null ? "" : name, groupName));
						cn = cnBlock.link(CN_CN_NEXT);
					}
					cg = cgBlock.link(CG_CG_NEXT);
				}
				dg = dgBlock.link(DG_DG_NEXT);
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return groups;
	}

	/** The <e> items of the header comment's <common_properties>; empty if there are none. */
	public Collection<MetadataInfo> getMetadata() {
		List<MetadataInfo> result = new ArrayList<>();
		try {
			long comment = header.link(HD_MD_COMMENT);
			Block md = comment == 0 ? null : block(comment, null, null);
			if(md == null || !md.id().equals("##MD")) {
				return result; // none, or a plain ##TX comment
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList props = factory.newDocumentBuilder().parse(new InputSource(new StringReader(md.text())))
				.getElementsByTagNameNS("*", "common_properties");
			if(props.getLength() > 0) {
				collect((Element) props.item(0), new ArrayList<>(), result);
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		} catch(ParserConfigurationException | SAXException e) {
			throw new UncheckedIOException(new IOException("Invalid MDF4 header comment XML", e));
		}
		return result;
	}

	private static void collect(Element parent, List<String> path, List<MetadataInfo> result) {
		for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			if("e".equals(element.getLocalName())) {
				String[] category = path.isEmpty() ? new String[] {""} : path.toArray(new String[0]);
				result.add(new MetadataInfo(category, element.getAttribute("name"), element.getTextContent().trim()));
			} else if("tree".equals(element.getLocalName())) {
				path.add(element.getAttribute("name"));
				collect(element, path, result);
				path.remove(path.size() - 1);
			}
		}
	}

	private String text(long offset) throws IOException {
		if(offset == 0) {
			return null;
		}
		Block block = block(offset, null, null);
		if(!block.id().equals("##TX") && !block.id().equals("##MD")) {
			throw new IOException("Expected ##TX/##MD block at " + offset + ", found " + block.id());
		}
		return block.text();
	}

	/** Reads the block at offset; seen (if given) guards a link chain against cycles. */
	private Block block(long offset, String expectedId, Set<Long> seen) throws IOException {
		if(seen != null && !seen.add(offset)) {
			throw new IOException("Link cycle at offset " + offset);
		}
		long fileLength = file.length();
		if(offset < 64 || offset > fileLength - 24) {
			throw new IOException("Link outside of file: " + offset);
		}
		byte[] head = new byte[24];
		file.seek(offset);
		file.readFully(head);
		ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
		long length = buffer.getLong(8), linkCount = buffer.getLong(16);
		if(expectedId != null && !expectedId.equals(id) || length < 24 || length > fileLength - offset
			|| linkCount < 0 || linkCount > (length - 24) / 8) {
			throw new IOException("Invalid block at " + offset + " (id " + id + ", expected " + expectedId + ")");
		}
		byte[] body = new byte[(int) (length - 24)];
		file.readFully(body);
		return new Block(id, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN), (int) linkCount);
	}

	private record Block(String id, ByteBuffer body, int linkCount) {
		long link(int index) {
			return index < linkCount ? body.getLong(8 * index) : 0;
		}

		String text() {
			byte[] bytes = body.array();
			int start = 8 * linkCount, end = start;
			while(end < bytes.length && bytes[end] != 0) {
				end++;
			}
			return new String(bytes, start, end - start, StandardCharsets.UTF_8);
		}
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
