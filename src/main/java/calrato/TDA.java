/*
 * Filters tab-separated search results by target-decoy analysis: the score in column 9 of each row
 * is collected as decoy when column 15 starts with "XXX_" and as target otherwise. getXThreshold
 * turns the two score lists into the lowest cutoff that meets the designated FDR. Target rows
 * scoring at or above it are then written out. execute parses arguments and calls runfdr.
 * runSecondfdr does the same for one file after dropping scans already identified by a first
 * search.
 */
package calrato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class TDA
{
	/**
	 * Any exception from execute prints its stack trace and ends the process with status 1.
	 */
	public static void main(String[] args) throws Exception
	{	try{
			execute(args);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Abnormal Termination");
			System.exit(1);
		}
		System.out.println("[TDA] BYE!!");
	}
	
	/**
	 * Zero-based column holding the score; higher scores pass the threshold.
	 */
	static int qScore_Column = 9;
	static int scoreMaxBin = 30;

	/**
	 * Makes two passes over the same file list: one to gather scores, one to write passing target
	 * rows.
	 */
	public static double runfdr(String resultFile, double designated_fdr, String fdr1File) throws Exception
	{	// Collect result files
		ArrayList <String> fList = new ArrayList <String>();
		File results = new File(resultFile);
		if(results.isDirectory()) {
			System.out.println("INPUT DIRECTORY: " + resultFile);	
			// Every regular file in the directory is read, in path order, with no filter on name.
			for(File file:results.listFiles())
				if(file.isFile()) fList.add(file.getPath());
			Collections.sort(fList);
		}
		else {
			System.out.println("INPUT FILE: " + resultFile);
			fList.add(resultFile);
		}

		// collect target and decoy scores
		ArrayList <Double> tarEValue = new ArrayList <Double>();
		ArrayList <Double> decEValue = new ArrayList <Double>();
		int inputPSMs = 0; String header = "";
		for(String fname:fList)
		{	System.out.print("Reading... " + fname);
			String buf, tok[];
			int indiv = 0; // number of identifications in individual result file
 
			BufferedReader in = new BufferedReader(new FileReader(fname));
			String hcol = in.readLine();
			// A file whose first line is not a result header contributes no rows.
			if(isResultHeader(hcol)) {
				while((buf=in.readLine())!=null)
				{	tok = buf.split("\t");
					if(tok.length<16) continue;
					indiv++;
					if(tok[15].startsWith("XXX_")) 
						decEValue.add(Double.parseDouble(tok[qScore_Column]));
					else tarEValue.add(Double.parseDouble(tok[qScore_Column])); 
				}	
			}
			in.close();	
			inputPSMs += indiv;
			// The written header comes from the last file that gave any rows; if none did, an
			// empty line is written.
			if(indiv!=0) header = hcol;
			System.out.println(" >> "+ indiv + " PSMs");	
		}
		System.out.println("#inputPSMs: " + inputPSMs);
		System.out.println();

		double threshold = getXThreshold(tarEValue, decEValue, designated_fdr);
		int TAR_ID = 0;
		
		// Write target PSMs passing the threshold
		String buf, tok[];
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fdr1File)));
		out.println(header);
		for(String fname:fList) {
			BufferedReader in = new BufferedReader(new FileReader(fname));
			// As in scoring, only the rows of files with the File...ProtSites header are read.
			boolean hasResultHeader = isResultHeader(in.readLine());
			while(hasResultHeader && (buf=in.readLine())!=null)
			{	tok = buf.split("\t");
				if(tok.length<16) continue;
				if(tok[15].startsWith("XXX_")) continue;  
				if(threshold <= Double.parseDouble(tok[qScore_Column])) {
					out.println(buf); ++TAR_ID;
				}
			}
			in.close();
		}
		out.close();

		System.out.println("_Target-decoy Analysis Report_");
		System.out.printf("Input PSMs: %d (Target= %d | Decoy= %d)\n", tarEValue.size()+decEValue.size(), tarEValue.size(), decEValue.size());
		System.out.printf("At designated FDR %.2f%%, Overall No. Identifications: %d\n", designated_fdr*100, TAR_ID);
		System.out.println();
		return threshold;
	}

	/**
	 * The first line must start with "File" and end with "ProtSites"; an empty file gives null,
	 * which fails.
	 */
	static boolean isResultHeader(String hcol)
	{	return hcol != null && hcol.startsWith("File") && hcol.endsWith("ProtSites");
	}
	
	/**
	 * Both lists are sorted ascending in place. For each decoy score in turn, T counts targets
	 * scoring at least that much and D counts the decoys above it. The first decoy score with D/T
	 * at or below FDRCut becomes the threshold; if none qualifies, +infinity lets nothing pass.
	 * Example: targets 1..8, decoys [2.5, 6.5], cut 0.2: at 2.5, T = 6 and D = 1, and 1/6 <= 0.2
	 * gives 2.5.
	 */
	public static double getXThreshold(ArrayList <Double> target, ArrayList <Double> decoy, double FDRCut)
	{	Collections.sort(target);
		Collections.sort(decoy);
		int tarSize = target.size(), decSize = decoy.size();
		
		// 0.0 keeps every row; 1000.0 is returned when there are no targets.
		if(decSize==0 || 1<=FDRCut) return 0.0; // No filtering!
		if(tarSize == 0) return 1000.0;

		int t_i=0, d_i=0, T, D;
		double threshold=Double.POSITIVE_INFINITY;
		for(d_i=0; d_i<decSize; d_i++){
			while(t_i<tarSize && target.get(t_i).doubleValue()<decoy.get(d_i).doubleValue()) t_i++;
			T=tarSize-t_i;
			// No target reaches this decoy's score, so no later, higher decoy can qualify either.
			if(T==0) break;
			D=decSize-d_i-1;
			if((double)D/T<=FDRCut){
				threshold=decoy.get(d_i).doubleValue();
				break;
			}
		}
		return threshold;
	}

	public static void execute(String[] args) throws Exception
	{	String resultfile = null, idoutfile = null;
		String strFdr = null;
		double designated_fdr = 0.01; // Default
		int requirement = 0;
		
		// Unknown flags are skipped, and a flag given last without a value is ignored. requirement
		// counts each -i or -fdr that has a value.
		int ai = 0;
		while(ai < args.length) {
			if(args[ai].equals("-i")) {
				if(++ai<args.length) {
					resultfile = args[ai]; 
					++requirement;
				}
			}
			else if (args[ai].equals("-fdr")) {
				if (++ai < args.length) {
					strFdr = args[ai];
					designated_fdr = Double.parseDouble(strFdr); 
					++requirement;
				}
			}
			else if(args[ai].equals("-o")) {
				if(++ai<args.length)
			 		idoutfile = args[ai];
			}
			ai++;
		}
		
		if(requirement<2) {
			System.out.println("--------------------------------------------------------------------------");
			System.out.println("Usage : java -Xmx3000M -cp calrato.jar calrato.TDA -option");
			System.out.println("                      -i    [path to search result file] required");
			System.out.println("                      -fdr  [fdr 0.00 ~ 1.00] required");
			System.out.println("                      -o    [path to filtered id file] optional");
			System.out.println();
			System.out.println("For feedback, questions and comments,");
			System.out.println("    contact Alex Doe (alex.doe@mail.example).");
			return;
		}
		System.out.println("To Analyze     : " + resultfile);
		System.out.println("Designated FDR : " + designated_fdr);
		System.out.println();
		
		File results = new File(resultfile);
		String raw_name = results.getPath();
		// The default name drops the extension. For example, "run.tsv" with -fdr 0.01 gives
		// "run.fdr0.01_id.tsv". A directory path, or a file name without a dot, is used as is.
		if(!results.isDirectory() && results.getName().contains(".")) raw_name = resultfile.substring(0,resultfile.lastIndexOf('.'));
		// strFdr is the argument text as typed, so "-fdr 0.010" gives ".fdr0.010" in the name.
		if(idoutfile==null) idoutfile = String.format("%s.fdr%s_id.tsv", raw_name, strFdr);
		runfdr(resultfile, designated_fdr, idoutfile);
	}
	
	/**
	 * Scan keys come from column 10 of the first-search file but are matched against column 3 of
	 * the result file. Neither header line is checked, and the result file's first line is copied
	 * out as the header.
	 */
	public static double runSecondfdr(String firstDBSearch, String resultFile, double designated_fdr, String fdr1File) throws Exception
	{	// load identified scans from firstDBSearch
		HashSet <String> filterScans = new HashSet <String>();
		int phosphoIDnum = 0;
		
		String buf, tok[];
		BufferedReader ftin = new BufferedReader(new FileReader(firstDBSearch));
		ftin.readLine();
		while((buf=ftin.readLine())!=null) {
			tok=buf.split("\t");
			if(tok.length<11) continue;
			filterScans.add(tok[10]);
			// Rows whose column 1 contains "+79.966" are counted for the printout only.
			if(tok[1].contains("+79.966")) phosphoIDnum++;
		}
		ftin.close();
		System.out.println("filterScans.size():: " + filterScans.size()+" / "+phosphoIDnum);

		ArrayList <Double> tarEValue = new ArrayList <Double>();
		ArrayList <Double> decEValue = new ArrayList <Double>();
		BufferedReader in = new BufferedReader(new FileReader(resultFile));
		in.readLine();
		while((buf=in.readLine())!=null) {
			tok=buf.split("\t");
			if(tok.length<16) continue;
			if(filterScans.contains(tok[3])) continue;
			else if(tok[15].startsWith("XXX_")) decEValue.add(Double.parseDouble(tok[qScore_Column]));
			else tarEValue.add(Double.parseDouble(tok[qScore_Column]));
		}
		in.close();

		double threshold = getXThreshold(tarEValue, decEValue, designated_fdr);
		int TAR_ID = 0;

		// Write target PSMs passing the threshold
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fdr1File)));
		in = new BufferedReader(new FileReader(resultFile));
		out.println(in.readLine());
		while((buf=in.readLine())!=null) {
			tok = buf.split("\t");
			if(tok.length<16) continue;
			if(filterScans.contains(tok[3])) continue;
			if(tok[15].startsWith("XXX_")) continue;
			if(threshold <= Double.parseDouble(tok[qScore_Column])) {
				out.println(buf); ++TAR_ID;
			}
		}

		in.close();
		out.close();

		System.out.println("_Target-decoy Analysis Report_");
		System.out.printf("Input PSMs: %d (Target= %d | Decoy= %d)\n", tarEValue.size()+decEValue.size(), tarEValue.size(), decEValue.size());
		System.out.printf("At designated FDR %.2f%%, Overall No. Identifications: %d\n", designated_fdr*100, TAR_ID);
		System.out.println();
		return threshold;
	}
}
