/*
 * Runs a spectral-library search of labeled phosphopeptide spectra against a target library, then
 * against a decoy library, and merges the two result sets spectrum by spectrum. main reads a
 * key=value parameter file through the constructor and checks it with validateParams. It then
 * expands the spectra inputs and writes a project file that records the settings and one Analysis
 * line per merged result. Each input file is searched by calrato_search once per library into a
 * temporary TSV. merge then keeps, for each spectrum key, whichever of the target or decoy hit
 * wins the SSM comparison, and the temporaries are deleted. X_run and removeReporterIons provide a
 * text-reading search path and peak filtering that main does not use.
 */
package calrato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import scaniter.MSMScan;
import scaniter.ScanIterator;

public class Calrato {
	
	/**
	 * Path of the project summary file; the last Project= line wins, and validateParams requires
	 * it.
	 */
	String project_path;
	/**
	 * Spectra= entries in file order; each may be a single spectrum file or a directory that is
	 * scanned one level deep.
	 */
	ArrayList<String> ms2_file;
	/**
	 * TargetLib= entries; several lines accumulate and are loaded together into one SpecLibrary.
	 */
	ArrayList<String> target_calrato_library;
	ArrayList<String> decoy_calrato_library;	
	
    /**
     * A separate entry point, not called from main, that loads three .msp libraries and writes a
     * precursor-swap decoy library from them; the 8.0 argument is passed straight through to
     * generatePrecursorSwapDecoy.
     */
    public static void xxxmain( String[] args )  throws Exception
    {
    	ArrayList<String> fileList = new ArrayList<String>();
    	fileList.add(
    			"E:\\speclib\\nist_semitryp_innerRev.msp"
    			);
    	fileList.add(
    			"E:\\speclib\\nist_tryp_best_innerRev.msp"
    			);
    	fileList.add(
    			"E:\\speclib\\nist_tryp_good_innerRev.msp"
    			);
    	
    	SpecLibrary	declib = new SpecLibrary();
    	declib.cSpecLibrary(fileList, false, 2, false, true);
    	declib.generatePrecursorSwapDecoy("E:\\speclib\\nist_innerRev_swap.msp", 8.0);
    	
    	
    	
    	System.out.println( "BYE" );
    }

    public static void main( String[] args )  throws Exception
    {
    	System.out.println("************************************************************************************");
    	System.out.println("Calrato (vTemp) TMT-labeled phosphopeptide search");
        System.out.println("Release Date: Octg 20, 2023");
    	System.out.println("Example Institute, Example City");
	    System.out.println("************************************************************************************");
	    System.out.println();
	    
	    String paramfile = null;

		boolean requirement = false;
		// Only the value after the last -i is kept; a trailing -i with no value leaves requirement
		// false, so usage is printed.
		for (int i = 0; i < args.length; ++i) {
			if (args[i].equals("-i")) {
				i += 1;
				if (i < args.length) {
					requirement = true;
					paramfile = args[i];
				}
			}
		}
		
		if (!requirement) {
			printUsage();
			return;
		}
		
		long startTime = System.currentTimeMillis();
		
		Calrato calrato = new Calrato(paramfile);
		
		if(!calrato.validateParams())
			return;
		
		System.out.println();
		
		//read input file path
		ArrayList<String> fileList = new ArrayList<String>();
		// Directories are expanded one level only: subdirectories are not visited, and only names
		// accepted by ScanIterator.isValidType are kept.
		for (String inputFile : calrato.ms2_file) {
			File fileData = new File(inputFile);
			if (fileData.isDirectory()) {
				for (File file : fileData.listFiles()) {
					if (ScanIterator.isValidType(file.getName())) {
						fileList.add(file.getPath());
					}
				}
			}
			else {
				if (ScanIterator.isValidType(fileData.getName())) {
					fileList.add(fileData.getPath());
				}
			}
		}
		// Sorting fixes the search order and so the order of the Analysis lines in the project
		// file.
		Collections.sort(fileList);
		System.out.println("#Input files:: " + fileList.size());
		if (fileList.size() == 0) {
			System.out.println("NO Files");
			return;
		}
			
		//write project information		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(calrato.project_path)));
		// The project file stays open through both searches so that Analysis lines can be appended
		// after each merge; it is closed at the end of main.
		calrato.writeProjectInfo(out);
		
		HashMap<String, String> targetResults = new HashMap<String, String>();
		HashMap<String, String> decoyResults = new HashMap<String, String>();
		
		SpecLibrary psplib = new SpecLibrary();
    	// Every file is searched against the target library before clear is called and the decoy
    	// library is built, so the two libraries are loaded one after the other.
    	psplib.cSpecLibrary(calrato.target_calrato_library, true, 2, true, true);
    	System.out.println();
		System.out.println("Searching against TARGET library");
		System.out.println("Input spectra files: " + fileList);

		for (String msf : fileList) {
			System.out.println("File: " + msf);
			// The output name replaces the extension, so runA.mgf gives runA_target.tsv beside the
			// input.
			String tarRes = msf.substring(0, msf.lastIndexOf('.')) + "_target.tsv";
			// Only files whose search returns true are recorded; calrato_search returns false when
			// the scan file cannot be read or holds no scans.
			if (calrato_search(psplib, msf, "xxxTMTpro", calrato.precursorPPMTolerance, calrato.fragmentTolerance, calrato.left13C, calrato.right13C, 0.1, tarRes)) {
				targetResults.put(msf, tarRes);
			}
		}
		psplib.clear();

		SpecLibrary declib = new SpecLibrary();
    	declib.cSpecLibrary(calrato.decoy_calrato_library, false, 2, true, true);
    	System.out.println();
		System.out.println("Searching against DECOY library");
		System.out.println("Input spectra files: " + fileList);
		for (String msf : fileList) {
			System.out.println("File: " + msf);
			String decRes = msf.substring(0, msf.lastIndexOf('.')) + "_decoy.tsv";
			if (calrato_search(declib, msf, "xxxTMTpro", calrato.precursorPPMTolerance, calrato.fragmentTolerance, calrato.left13C, calrato.right13C, 0.1, decRes)) {
				decoyResults.put(msf, decRes);
			}
		}
		declib.clear();
		
		for (String msf : fileList) {
			String tarRes = targetResults.get(msf);
			String decRes = decoyResults.get(msf);
			// A file absent from both maps is skipped; when only one side exists, merge still runs
			// with null for the other.
			if(tarRes==null && decRes==null) continue;
			
			String results = msf.substring(0, msf.lastIndexOf('.')) + "_calrato.tsv";
			merge(tarRes, decRes, results);
		    out.println("Analysis= " + msf + ", " + results);
		    
		    if (tarRes!=null) {
				// The temporary per-library files are removed only after merge has read them.
				new File(tarRes).delete();
		    }
		    if (decRes!=null) {
				new File(decRes).delete();
		    }
			
		}
		out.close();

		System.out.println("Elapsed Time : " + (System.currentTimeMillis()-startTime)/1000 + " Sec");
		System.out.println("[Calrato] BYE!!");
	
    }
    
    /**
     * Search defaults used when the parameter file omits the matching key: 10 ppm precursor, 0.05
     * Da fragment, and 13C offsets from 0 to 2.
     */
    double precursorPPMTolerance = 10.0;
    /**
     * Not read from the parameter file; validateParams prints it only when the ppm tolerance is
     * exactly 0.0.
     */
    double precursorDATolerance = 0.0;
    int left13C = 0;
    int right13C = 2;
    double fragmentTolerance = 0.05;
    /**
     * Parsed from MakeDecoy= and echoed into the project file.
     */
    int auto_decoy_gen = 0;

    /**
     * Checks the four required inputs in order and stops at the first one missing, printing a
     * notice and returning false so that main exits before any file is written; otherwise it
     * echoes the settings.
     */
    public boolean validateParams() throws IOException
    {
    	if (target_calrato_library.size()==0) {
	    	System.out.println("Notice : Target spectral library should be specified in 'TargetLib=' parameter.");
			return false;
    	}
    	if (decoy_calrato_library.size()==0) {
	    	System.out.println("Notice : Decoy spectral library should be specified in 'DecoyLib=' parameter.");
			return false;
    	}
    	
    	if (ms2_file.size()==0) {
	    	System.out.println("Notice : Spectra files should be specified in 'Spectra=' parameter.");
			return false;
		}
    	
    	if (project_path==null) {
    		System.out.println("Notice : Project should be specified.");
			return false;
		}
    	

    	
    	System.out.println("Target spectral library : " + target_calrato_library);
    	System.out.println("Decoy spectral library : " + decoy_calrato_library);
    	System.out.println("Input spectra file : " + ms2_file );
    	
    	System.out.print("Input peptide mass tolerance : " + (precursorPPMTolerance==0.0 ? String.format("%.4f da", precursorDATolerance) : String.format("%.4f ppm", precursorPPMTolerance)) );
    	System.out.println(" (13C error of " + left13C + " ~ " + right13C + ")");
    	System.out.println("Input fragment mass tolerance : " + String.format("%.4f da", fragmentTolerance));
    	
    	
    	return true;
    }
    
    /**
     * Fills the fields from a key=value file; keys match case-insensitively, and unrecognised keys
     * are ignored.
     */
    public Calrato( String paramfile ) throws IOException {
    	System.out.println("Reading parameter.....");
    	
    	ms2_file = new ArrayList<String>();
    	target_calrato_library = new ArrayList<String>();
    	decoy_calrato_library = new ArrayList<String>();

		BufferedReader in = new BufferedReader(new FileReader( paramfile ) );
		String s;
		while ((s = in.readLine()) != null) {
			s = s.trim();
			// Lines starting with # are comments; blank lines fail the length check below.
			if (s.startsWith("#")) continue;
			String values[] = s.split("=");
			// split drops trailing empty parts, so 'Project=' yields one part and is skipped; a
			// value that itself contains '=' yields three parts and is skipped too.
			if (values.length!=2) continue;
			String paramName = values[0].trim();
			String paramValue = values[1].trim();
			
			//file Name
			
			if ("Project".equalsIgnoreCase(paramName)) {
				project_path = paramValue;
			}
			else if ("TargetLib".equalsIgnoreCase(paramName)){
				target_calrato_library.add(paramValue);
			}
			else if ("DecoyLib".equalsIgnoreCase(paramName)){
				decoy_calrato_library.add(paramValue);
			}
			else if ("Spectra".equalsIgnoreCase(paramName)){
				ms2_file.add(paramValue);
			}
			
			//search parameters
			
			else if ("MakeDecoy".equalsIgnoreCase(paramName)){
				auto_decoy_gen = Integer.valueOf(paramValue);
			}
			
			else if (paramName.equalsIgnoreCase("pepttolerance")) {
				precursorPPMTolerance = Double.valueOf(paramValue);
			}
			else if (paramName.equalsIgnoreCase("fragtolerance")) {
				fragmentTolerance = Double.valueOf(paramValue);
			}
			else if (paramName.equalsIgnoreCase("C13Isotope")) {
				// Expects two comma-separated integers, such as C13Isotope=0,2; any other count
				// leaves the current values.
				String[] sub = paramValue.split(",");
				if (sub.length!=2)
					continue;
				left13C = Integer.valueOf(sub[0].trim());
				right13C = Integer.valueOf(sub[1].trim());
				
				// An inverted range stops reading at once: the reader is closed, and every later
				// line of the file is left unapplied.
				if(right13C < left13C){
					System.out.println("Notice : C13Isotope Error param should be checked! [correct example: C13Isotope=0,2]");
					System.out.println("Notice : The left value is less then the right");
					in.close();
					return;
				}
				
				// Clamping keeps 0 inside the range: 1,3 becomes 0..3 and -2,-1 becomes -2..0.
				// Only one clamp can apply, because right is at least left once this point is
				// reached.
				if(left13C > 0){
					System.out.println("min_C13_number value should be <= 0. It's been adjusted to 0");
					left13C = 0;
				}
				else if(right13C < 0){
					System.out.println("max_C13_number value should be >= 0. It's been adjusted to 0");
					right13C = 0;
				}
			}
		}
		
		in.close();

		return;
    }	

	/**
	 * Writes the parsed settings as the header of the project file, ahead of any Analysis lines.
	 */
	private void writeProjectInfo(PrintWriter out) {
    	out.println("Project= "+ project_path); 
    	out.println(); 

    	for(String tarlib : target_calrato_library) 
    		out.println("TargetLib= "+ tarlib); 
    	out.println(); 
    	
    	out.println("MakeDecoy= "+ auto_decoy_gen); 
    	for(String declib : decoy_calrato_library) 
    		out.println("DecoyLib= "+ declib);
    	
    	out.println(); 
    	out.println("PeptTolerance= "+ this.precursorPPMTolerance + "ppm"); 
    	out.println("C13Isotope= "+ left13C + "," + right13C); 
    	out.println("FragTolerance= "+ fragmentTolerance + "da"); 
    	out.println();
    	
	}
    
    protected static void printUsage() {
		System.out.println("--------------------------------------------------------------------------");
		System.out.println("Usage    : java -jar calrato.jar <options> < file>");
		System.out.println("Options  :");
		System.out.println("  -i <parameter_file> : Config file path for search parameters [Required]"); 
		System.out.println();
		System.out.println("Example2 : java -jar calrato.jar -i foo.txt");
		System.out.println();
	}
    
    /**
     * Searches an MGF-style text file directly. Each BEGIN block's header lines (any line
     * containing '=') supply the title, scan number, charge and precursor m/z. The lines that
     * follow, up to END, are read as m/z and intensity peaks.
     */
    public static boolean X_run(SpecLibrary psplib, String inputFile, String labelStr, double ppmError, double fragError, int left13C, int right13C,
    		double sigCut, String outputFile ) throws Exception {
		System.out.println("Input File:: " + inputFile);
    	System.out.println("Parent PPM:: " + ppmError + ", Fragment Da:: " + fragError);
    	
    	// A fixed +10 Da offset is added to every computed peptide mass before searching.
    	int shiftedMass = +10;
    	System.out.println("shiftedMass:: " + shiftedMass);
    	
		double reporterMasses[] = IsobaricTag.getReporterMasses(labelStr);
		if (reporterMasses!=null) {
			System.out.println("Label Mass:: " + reporterMasses[0]);
		}
		// reporter ions are not removed in this mode
		reporterMasses = null;
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		out.println("File\tIndex\tScanNo\tTitle\tPMZ\tCharge\tPeptide\tCalcMass\tSA\tQScore\t#Ions\t#Sig\tppmError\tC13\tExpRatio");
		
	   BufferedReader fin = new BufferedReader(new FileReader( inputFile ));
	   String buf;

	   int queryCount = 0;
	   int msIndex = 0;
	   while( (buf=fin.readLine())!=null )
	   {
		   if(buf.startsWith("BEGIN")){
		    	msIndex++;
		    	String title = "-";
		    	double pmz = -1;
			    int charge = 0;
		    	int scanNo = -1;
			    // The loop ends on the first line without '=', which is the first peak line; the
			    // peak loop below starts from that line, so the line is not lost.
			    while((buf=fin.readLine())!=null && buf.contains("=")){	
			    	if(buf.startsWith("TITLE=")){
			    		title = buf.substring(buf.indexOf("=")+1).trim();
			    	}
			    	else if(buf.startsWith("SCANS=")){
			    		scanNo = Integer.parseInt( buf.substring(buf.indexOf("=")+1).trim());
			    	}
			    	else if(buf.startsWith("CHARGE=")){
			    		// Splits on separators such as '+' and ','; the last token that parses as
			    		// an integer wins, so '2+' gives 2 and '2+,3+' gives 3.
			    		String[] csval = buf.substring(buf.indexOf("=")+1).split("[,+ \t:;-]");
			    		for(int i=0; i<csval.length; i++)
			    			try{
			    				charge = Integer.parseInt(csval[i]);
			    			}catch(NumberFormatException e){}
			    	}
			    	else if(buf.startsWith("PEPMASS=")){
			    		StringTokenizer token = new StringTokenizer(buf.substring(buf.indexOf("=")+1) );
			    		// Only the first token is used, so an intensity that follows the m/z is
			    		// ignored.
			    		if(token.countTokens()!=0) pmz = Double.parseDouble(token.nextToken());
			    	}
			    }
			    // Spectra outside charge 2 to 4, or with precursor m/z below 100, are skipped.
			    // Their peak lines stay in the stream and are passed over by the outer loop,
			    // because they do not start with BEGIN.
			    if((charge < 2 || 4 < charge) || pmz < 100 ) {
			    	continue;
		    	}
			    
			    // Neutral mass from m/z: for a pmz of 500.0 at charge 2, this is 2 × (500.0 −
			    // Mass.Proton) + 10.
			    double peptMass = (pmz - Mass.Proton)*charge + shiftedMass;
		    	
			    ArrayList<RawPeak> peakList = new ArrayList<RawPeak>();
				while(!buf.startsWith("END")){
					StringTokenizer token = new StringTokenizer(buf); 
					// Lines with fewer than two tokens, such as blank lines, are not read as
					// peaks.
					if(token.countTokens()>1) 
						peakList.add( new RawPeak( Double.parseDouble(token.nextToken()), Double.parseDouble(token.nextToken()) ) );
					buf=fin.readLine();
					if(buf==null) break;
				}
				Collections.sort(peakList);
				if (reporterMasses!=null) {
					removeReporterIons(peakList, peptMass, charge, reporterMasses, fragError);
				}
				queryCount++;

		    	// TIC is the sum of the peak intensities left after any reporter removal, and it
		    	// is passed to the search with the peaks.
		    	double TIC=0;
		    	for(RawPeak rp : peakList)
		    		TIC+=rp.it;
		    	
		    	// The tolerance in Da scales with mass: 2000 Da at 10 ppm gives 0.02 Da.
		    	double tolerance =  peptMass/1e6*ppmError;
		    	
		    	ArrayList<SSM> results  = psplib.search(peakList, charge, peptMass, tolerance, fragError, left13C, right13C, TIC, sigCut);
		    	// Only the first SSM in the returned list is written, after the spectrum's file,
		    	// block index, scan, title, m/z and charge.
		    	if(results.size()!=0){
		    		out.printf("%s\t%d\t%d\t%s\t%.3f\t%d\t", inputFile, msIndex, scanNo, title,  pmz, charge);
		    		out.println(results.get(0).toString());
		    	}
		    	
		    	if(queryCount%10000==0)
		    		System.out.println("queryCount:: " + queryCount);
			    
		   }
	   }
	   fin.close();
	   out.close();
	   System.out.println("queryCount:: " + queryCount);
    	   
    	return true;
    }

    /**
     * Combines a target and a decoy result file in two passes. The first pass builds one SSM per
     * key (columns 0 and 1 concatenated) from the QScore, #Ions, ppmError, C13 and ExpRatio
     * columns. A decoy replaces the stored entry only when the stored entry compares greater, so
     * ties keep the target. The second pass re-reads both files and copies each row whose side
     * owns its key, so the output holds the winner's original text.
     */
    public static int merge(String targetFile, String decoyFile, String resultFile  ) throws Exception{

	   // Rows with fewer than 16 tab-separated fields are ignored in both passes.
	   int header_length = 16;
	   // With -1, the ion-count filter passes any row whose #Ions is zero or more.
	   int minMatch = -1;
	   TreeMap<String, SSM> ssmSet = new TreeMap<String, SSM>();

	   if(targetFile!=null){
		   BufferedReader in = new BufferedReader(new FileReader(targetFile));
		   String buf;
		   while ((buf= in.readLine()) != null) {
			   String[] tok = buf.split("\t");
			   if (tok.length<header_length) continue;
			   SSM line = new SSM( Double.parseDouble(tok[9]),  Integer.parseInt(tok[10]), Double.parseDouble(tok[12]), Integer.parseInt(tok[13]),
					   Double.parseDouble(tok[14]));
			   if (line.matchedIons < minMatch) continue;
			   line.setTarget(1);
			   // A later target row with the same key overwrites the earlier one in the map.
			   ssmSet.put(tok[0]+tok[1], line);
		   }
		   in.close();
	   }

	   if(decoyFile!=null){
		   BufferedReader in = new BufferedReader(new FileReader(decoyFile));
		   String buf;
		   while ((buf= in.readLine()) != null) {
			   String[] tok = buf.split("\t");
			   if (tok.length<header_length) continue;
			   SSM line = new SSM( Double.parseDouble(tok[9]),  Integer.parseInt(tok[10]), Double.parseDouble(tok[12]), Integer.parseInt(tok[13]),
					   Double.parseDouble(tok[14]));
			   if (line.matchedIons < minMatch) continue;

			   line.setTarget(0); 
			   String key = tok[0]+tok[1];
			   SSM temp = ssmSet.get(key);
			   if(temp==null) ssmSet.put(key, line);

			   else if (temp.compareTo(line)>0) ssmSet.put(key, line);
		   }    
		   in.close();
	   }

	   PrintWriter reout = new PrintWriter(new BufferedWriter(new FileWriter(resultFile)));
	   reout.println("File\tIndex\tScanNo\tTitle\tPMZ\tCharge\tPeptide\tCalcMass\tSA\tQScore\t#Ions\t#Sig\tppmError\tC13\tExpRatio\tProtSites");	
	   String buf;

	   if(targetFile!=null){
		   BufferedReader rein = new BufferedReader(new FileReader( targetFile ));
		   while( (buf=rein.readLine())!=null )
		   {		
			   String[] tok = buf.split("\t");
			   if (tok.length<header_length) continue;
			   if (Integer.parseInt(tok[10]) < minMatch) continue;
			   // Every row that reaches this check put its key in the map during the first pass,
			   // so the lookup finds an entry; the row is kept only if the target still owns that
			   // key.
			   if (ssmSet.get(tok[0]+tok[1]).target != 1) continue;
			   reout.println(buf); 	
		   }		  
		   rein.close();
	   }

		 if(decoyFile!=null){
			 BufferedReader rein = new BufferedReader(new FileReader( decoyFile ));
			 while( (buf=rein.readLine())!=null )
			 {
				 String[] tok = buf.split("\t");
				 if (tok.length<header_length) continue;
				 if (Integer.parseInt(tok[10]) < minMatch) continue;
				 if (ssmSet.get(tok[0]+tok[1]).target != 0) continue;
				 reout.println(buf); 	
			 }	
			 rein.close();
		 }

	   reout.close();
       
       // Returns the number of distinct keys across both files; main ignores it.
       return ssmSet.size();
    	
    }

    /**
     * Deletes from a peak list every peak near the reporter ions, near the intact tag ion, or near
     * the peptide-minus-tag complement ion and its isotopes, at each fragment charge below the
     * precursor charge.
     */
    public static void removeReporterIons(ArrayList<RawPeak> rawPL, double peptMass, int charge, double removedMasses[], double fragmentTolerance) {
    	int start = 0;
    		
    	ArrayList<RawPeak> reporters = new ArrayList<RawPeak>();
    	// removedMasses[0] is taken as the tag mass and the remaining entries as reporter m/z
    	// values; each becomes a RawPeak whose intensity slot holds the tolerance.
    	for(int i=1; i<removedMasses.length; i++)
    		reporters.add(new RawPeak(removedMasses[i], fragmentTolerance));

    	reporters.add(new RawPeak(removedMasses[0] + Mass.Proton, fragmentTolerance));

    	int fragCS = 1; 
    	// The do-while runs at least once, so charge 1 or 2 still uses fragment charge 1, while
    	// charge 3 adds fragment charges 1 and 2.
    	do{
	    	// Complement ion m/z is (peptMass − tag + z·proton)/z, with three isotope peaks above
	    	// it and two below, spaced Mass.IsotopeSpace/z apart.
	    	double compTagIon = (peptMass - removedMasses[0] + Mass.Proton*fragCS) / fragCS;
	    	
	    	double secondIso = compTagIon + Mass.IsotopeSpace/fragCS;
	    	double thirdIso = secondIso + Mass.IsotopeSpace/fragCS;
	    	double fourthIso = thirdIso + Mass.IsotopeSpace/fragCS;
	    	
	    	reporters.add(new RawPeak(compTagIon, fragmentTolerance));
	    	reporters.add(new RawPeak(secondIso, fragmentTolerance));
	    	reporters.add(new RawPeak(thirdIso, fragmentTolerance));
	    	reporters.add(new RawPeak(fourthIso, fragmentTolerance));
	    	
	    	for(int i=1; i<=2; i++)
	    		reporters.add(new RawPeak(compTagIon - i*Mass.IsotopeSpace/fragCS	, fragmentTolerance));
	    	
    	}while(++fragCS<charge);

    	// The sweep below relies on both lists ascending in m/z.
    	Collections.sort(reporters);

    	// the intensity field of each reporter holds its mass tolerance
    	for(RawPeak rp : reporters){
    		// start carries over between reporters, so the scan resumes where the last one
    		// stopped. A peak below the window is passed over, a peak above it ends this
    		// reporter's scan and becomes the next start, and a peak inside it is removed, with i
    		// stepped back to stay on the shifted element.
    		for(int i=start; i<rawPL.size(); i++){
	    		if(rawPL.get(i).mz<rp.mz-rp.it);
	    		else if(rawPL.get(i).mz>rp.mz+rp.it){
	    			start=i;
	    			break;
	    		}
	    		else{
	    			rawPL.remove(i);
	    			i--;
	    		}
	    	}
    	}

    }
    
    /**
     * Searches each scan from a ScanIterator against one library and writes at most one line per
     * scan entry returned.
     */
    public static boolean calrato_search(SpecLibrary psplib, String inputFile, String labelStr, double ppmError, double fragError, int left13C, int right13C,
    		double sigCut, String outputFile) throws Exception {

    	ScanIterator scaniter1 = ScanIterator.get(inputFile);

    	if(scaniter1==null || scaniter1.size()==0){
    		System.out.println("Failed to read msms spectra file");
    		return false;
    	}

    	System.out.println(inputFile + ": " + scaniter1.size() + " scans");
    	
    	System.out.println("Parent PPM:: " + ppmError + ", Fragment Da:: " + fragError);
    	
		double reporterMasses[] = IsobaricTag.getReporterMasses(labelStr);
		if (reporterMasses!=null) {
			System.out.println("Label Mass:: " + reporterMasses[0]);
		}
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		
		int queryCount = 0;
		
		while(scaniter1.hasNext()){

			// getNext returns a list of scans per step, each carrying its own charge, and receives
			// reporterMasses and the fragment tolerance. queryCount counts steps, not list
			// entries.
			ArrayList<MSMScan> chargedSpectra = scaniter1.getNext(reporterMasses, fragError);
			queryCount++;			

			if(queryCount%10000==0)
	    		System.out.println("queryCount:: " + queryCount);


		    for(int i = 0; i< chargedSpectra.size(); i++ ) {
		    	MSMScan scan = chargedSpectra.get(i);
		    	// The Da tolerance is derived per scan from its observed mass, as in X_run.
		    	double tolerance =  scan.getObservedMW()/1e6*ppmError;
		    	
		    	ArrayList<SSM> results  = psplib.search(scan.getPeakList(), scan.getCharge(), scan.getObservedMW(), tolerance, fragError, left13C, right13C, scan.getTIC(), sigCut);
		    	if(results.size()!=0){
		    		// Each row holds the file path, the scan's toString fields, then the top SSM;
		    		// merge later keys on the first two tab fields.
		    		out.printf("%s\t%s\t", inputFile, scan.toString());
		    		out.println(results.get(0).toString());
		    	}

		    }
	    }
	    out.close();
	    System.out.println("queryCount:: " + queryCount);
    	   
    	return true;
    }

}
