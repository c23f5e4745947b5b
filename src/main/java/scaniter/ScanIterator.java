package scaniter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import calrato.Calrato;
import calrato.RawPeak;

/**
 * Reads the spectra of an MGF file one BEGIN IONS block at a time.
 */
public class ScanIterator {
	/**
	 * size is fixed by the counting pass. msIndex counts the blocks read so far, so hasNext ends
	 * after size blocks even when some blocks yield no scan.
	 */
	BufferedReader fin;
	int size = 0;
	int msIndex = 0;

	public static boolean isValidType(String name) {
		// The check ignores case, so run.MGF is accepted too.
		return name.toLowerCase().endsWith(".mgf");
	}

	/**
	 * Counts the blocks of the file and opens it for reading; null when it cannot be read.
	 */
	public static ScanIterator get(String path) {
		// The file is read twice. The counting reader is closed, and fin starts again at the top.
		// An IOException returns null instead of propagating.
		try {
			ScanIterator scaniter = new ScanIterator();
			BufferedReader in = new BufferedReader(new FileReader(path));
			String buf;
			while ((buf = in.readLine()) != null)
				if (buf.startsWith("BEGIN"))
					scaniter.size++;
			in.close();
			scaniter.fin = new BufferedReader(new FileReader(path));
			return scaniter;
		} catch (IOException e) {
			return null;
		}
	}

	public int size() {
		return size;
	}

	public boolean hasNext() {
		return msIndex < size;
	}

	/**
	 * Reads the next block and returns one scan per charge on its CHARGE line. Only charges 2 to 4
	 * with a PEPMASS of 100 or more are kept, so the list may be empty. With reporterMasses, each
	 * scan loses its reporter, tag and complementary ions.
	 */
	public ArrayList<MSMScan> getNext(double[] reporterMasses, double fragTolerance) throws IOException {
		ArrayList<MSMScan> chargedSpectra = new ArrayList<MSMScan>();
		String buf;
		while ((buf = fin.readLine()) != null && !buf.startsWith("BEGIN"));
		// Counted before parsing, so a block that yields no scan still takes its index.
		msIndex++;
		String title = "-";
		double pmz = -1;
		int scanNo = -1;
		ArrayList<Integer> charges = new ArrayList<Integer>();
		// The header ends at the first line without '=', which is the first peak line.
		while ((buf = fin.readLine()) != null && buf.contains("=")) {
			if (buf.startsWith("TITLE=")) {
				title = buf.substring(buf.indexOf("=") + 1).trim();
			} else if (buf.startsWith("SCANS=")) {
				// A SCANS value that is not an integer throws NumberFormatException out of
				// getNext.
				scanNo = Integer.parseInt(buf.substring(buf.indexOf("=") + 1).trim());
			} else if (buf.startsWith("CHARGE=")) {
				// Every integer token is a charge, so "2+ and 3+" gives 2 and 3.
				for (String cs : buf.substring(buf.indexOf("=") + 1).split("[,+ \t:;-]"))
					try {
						charges.add(Integer.parseInt(cs));
					} catch (NumberFormatException e) {
					}
			} else if (buf.startsWith("PEPMASS=")) {
				StringTokenizer token = new StringTokenizer(buf.substring(buf.indexOf("=") + 1));
				// Only the first token is the m/z; a following intensity is ignored. An empty
				// PEPMASS leaves pmz at -1.
				if (token.countTokens() != 0)
					pmz = Double.parseDouble(token.nextToken());
			}
		}
		ArrayList<RawPeak> peakList = new ArrayList<RawPeak>();
		// buf already holds the first peak line left by the header loop, so it is handled before
		// the next read. Lines with fewer than two tokens are skipped.
		while (buf != null && !buf.startsWith("END")) {
			StringTokenizer token = new StringTokenizer(buf);
			if (token.countTokens() > 1)
				peakList.add(new RawPeak(Double.parseDouble(token.nextToken()), Double.parseDouble(token.nextToken())));
			buf = fin.readLine();
		}
		// Uses RawPeak's natural order, which MSMScan relies on for m/z order.
		Collections.sort(peakList);
		// The reader closes after the last counted block, so getNext must not be called once
		// hasNext is false.
		if (!hasNext())
			fin.close();

		for (int charge : charges) {
			// pmz < 100 also drops a block whose PEPMASS was missing and left pmz at -1.
			if (charge < 2 || 4 < charge || pmz < 100)
				continue;
			// Each charge gets its own copy because reporter removal edits the list in place, and
			// its result depends on charge and mass.
			MSMScan scan = new MSMScan(msIndex, scanNo, title, pmz, charge, new ArrayList<RawPeak>(peakList));
			if (reporterMasses != null)
				Calrato.removeReporterIons(scan.peakList, scan.getObservedMW(), charge, reporterMasses, fragTolerance);
			chargedSpectra.add(scan);
		}
		return chargedSpectra;
	}
}
