package antibody;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * The main loop of the program, which reads the configuration
 * input file and calls the program components in turn
 */
public class AntibodyTester
{
    // Constants
    /**
     * A string describing the current version of this program
     */
    public static final String VersionInfo = "v2009.01.22";
    /**
     * When true, ParseConfigFile and the database builders print their settings and every file
     * they try to open.
     */
    public static boolean Debug = true;
    /**
     * The option letters listed here must match whatever parses the command line.
     */
    public static final String UsageInfo =
            "AntibodyTester\n" +
            "Required Parameters:\n" +
            "-i [FILE] The input configuration file\n" +
            "-o [FILE] The output file\n" +
            "Optional Parameters:\n" +
            "-r [DIR] The resource directory to look for things like DBs\n" +
            "-x Rerun Inspect searches\n" +
            "-p Use a missing peak penalty when scoring HMM Match states\n" +
            "-q Oracle Inspect file\n" +
            "-h Create a histogram of Spectral Recruitment scores\n" +
            "-d Perform divergence test\n" +
            "-s Require all2all similarity for Multiple Spectrum Alignment\n" +
            "-a Continue to add eligible match states, even after all spectra are added to HMM\n" +
            "-w [NUM] PValue cutoff for Inspect results\n" +
            "-m Run MSAlignment, allowing 1 modification instead of Inspect.  Note, you still need to specify -x if you want to run Inspect or MSAlignment\n" +
            "-k [FILE] Known Chemistry file for MSAlignment\n" +
            "-f Search database allowing mutations\n";


    // Instance variables
    /**
     * The name of the configuration file
     */
    private String ConfigFileName;

    /**
     * The name of the output file.
     */
    private String OutputFileName;
    /**
     * The resource directory where the databases are located
     */
    private String ResourceDir;

    /**
     * Stays null unless set outside this method.
     */
    private String OracleSpectrumFile = null;

    /**
     * Stays null until set outside this method.
     */
    private Hashtable OracleHash = null;
    
    private boolean TemplateTestFlag = false;

    private boolean MSAlignHistogramFlag = false;

    /**
     * Defaults to full coverage.
     */
    private double aBTLACoverage = 1.0;
    
    /**
     * Perform divergence testing?
     */
    private boolean DivergenceTestFlag = false;

    /**
     * Continue to add eligible match states, even after all spectra are added to the HMM?
     */
    private boolean AddMatchStatesAtEndFlag = false;

    /**
     * PValue cutoff for Inspect results
     */
    private double InspectPValueCutoff = 0.01;

    /**
     * Use MS Alignment instead of Inspect to search database for templates.
     */
    private boolean RunMSAlignmentFlag = false;

    /**
     * The output file name to write the Spectral Recruitment Histogram
     */
    private String HistogramFileName;

    /**
     * The list of spectra to process
     */
    private String[] SpectraFileNames;

    /**
     * The Inspect configuration file for each spectrum file
     */
    private String[] InspectConfigFiles;

    /**
     * The list of Inspect output files
     */
    private String[] InspectOutputFiles;

    /**
     * The root names of the databases, each stored in numbered pieces
     */
    private String[] DatabaseRootName;

    /**
     * The name of the genomic database
     */
    private String GenomicDBName = null;

    /**
     * The six frame output in FASTA format
     */
    private String SixFrameFASTA = null;

    /**
     * The six frame Trie database
     */
    private String SixFrameTrie = null;

    /**
     * The shuffled six frame Trie database
     */
    private String SixFrameShuffledTrie = null;

    /**
     * The database of contaminants
     */
    private String ContaminantDBName = null;

    /**
     * Holds the combined database
     */
    private String CombinedDBName = null;

    /**
     * Holds the shuffled combined database.
     */
    private String CombinedShuffledDBName = null;

    /**
     * True if InSpect should be rerun, taking a long time
     */
    private boolean RunInspectFlag = false;

    /**
     * The executable path to InSpect
     */
    private String InspectPath;

    /**
     * The PRM spectra files
     */
    private String[] PRMFileNames;


    /**
     * set to true if we want to cluster spectra together, and perform
     * the divergence test
     */
    private boolean ClusterFlag = false;

    /**
     * The Trie database loaded from the combined shuffled database
     */
    private TrieDB TrieDatabase = null;

    /**
     * Annotations pulled from the associated Inspect Results file
     */
    private InspectAnnotation[] AllInspectAnnotations;

    /**
     * All the spectra loaded from the input files
     */
    private SpectrumNode[] AllSpectra;

    /**
     * Index into the AllSpectra array, mapping a spectrum name to its position
     */
    private Hashtable SpectrumNodeIndex;

    /**
     * An array of fixed modifications
     */
    private double[] FixedMods = null;

    /**
     * An array of optional modifications
     */
    private double[] OptMods = null;

    /**
     * Max size of the database.
     */
    private int MaxDBSize = 100000;

    /**
     * The external tab file which has a list
     * of selected templates to use
     */
    private String TemplateConstraintFile;

    /**
     * The templates read from the external file
     */
    private Template[] SelectedTemplates;


    /**
     * All the templates
     */
    private Template[] AllTemplates;

    /**
     * Minimum number of peptides per path
     */
    private int MinPeptidesPerPath = 2;

    /**
     * The path to MSGF
     */
    private String PathtoMSGF = null;

    /**
     * Free modifications flag
     */
    private boolean FreeModsFlag = false;

    /**
     * The path and executable name to PepNovo
     */
    private String PepNovoExec;

    /**
     * The model directory to use for PepNovo
     */
    private String PepNovoModelDir;

    /**
     * Defaults used when the config file omits pmtolerance or fragtolerance. PRMTolerance is not
     * read from the config file in this method.
     */
    private double PMTolerance = 2.0;
    private double FragTolerance = 0.5;
    private double PRMTolerance = 0.5;

    /**
     * Stays null unless the config file has a digest line.
     */
    private String Digest;
    // Class methods
    /**
     * Parse the input file
     *
     * @return true for success, false for failure
     */
    private boolean ParseConfigFile()
    {

        // Options and NumValues are parallel arrays and must keep the same length and order. Each
        // NumValues entry is how many values one occurrence of that option takes: "spectra" pairs
        // a spectrum file with its Inspect config, and "fixedmod" pairs a residue with a mass.
        String[] Options =
        {
            "spectra", "dbcombined", "dbrootname", "prms", "inspectpath", "genomeseq", "contaminants",
            "fixedmod", "templateconstraintfile", "pepnovoexec", "pepnovomodeldir", "msgfdir",
            "pmtolerance", "fragtolerance", "digest"
        };
        int[] NumValues =
        {
            2, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1
        };

        // Each present option maps to an ArrayList holding one String[] per occurrence in the
        // file. Single-valued options below read only the first occurrence.
        Hashtable Parameters = basicUtils.Utils.ParseInputFile(ConfigFileName, Options, NumValues);

        boolean RunShuffleDB = false;
        boolean RunPRMGenerator = false;
        // This local hides the field of the same name. The combined FASTA name reaches
        // PrepAndShuffleDB only through this variable, and the field is left unchanged here.
        String CombinedDBName ="";

        if (Parameters.containsKey("fixedmod"))
        {
            ArrayList Values = (ArrayList) Parameters.get("fixedmod");
            // Starts below 'A', so a line whose residue cannot be read falls outside the valid
            // range.
            char AA = '0';
            for (int i = 0; i < Values.size(); i ++)
            {   // Try to parse the AA
                try
                {
                    AA = ((String[]) Values.get(i))[0].toUpperCase().charAt(0);
                }
                catch (Exception E)
                {
                    System.err.println("ERROR: FixedMod is ill formed: " + ((String[]) Values.get(i))[0]);
                }
                // Try to parse the mass
                double Mass = 0;
                try { Mass = Double.parseDouble(((String[]) Values.get(i))[1]); }
                catch (Exception E) { System.err.println("ERROR: FixedMod is ill formed: " + ((String[]) Values.get(i))[1]); }
                // Valid residues are 'A' through 'Z', since '[' is the character after 'Z'. The
                // index AA - 'A' is used in the lines below even after this message is printed.
                if (AA < 'A' || AA >= '[')
                    System.err.println("ERROR: FixedMod on AA " + AA + " is invalid");
                // Apply the modification to the amino acid masses once
                if (FixedMods == null || FixedMods[AA - 'A'] == 0)
                {
                    System.out.println("FIXEDMOD: " + AA + " + " + Mass);
                    // Only the first fixedmod line for a residue is applied. A later line for the
                    // same residue is skipped because its FixedMods slot is already nonzero. A
                    // mass of 0 leaves the slot at zero, so a repeat of that residue would still
                    // be applied.
                    AntibodyUtils.AAMasses[AA - 'A'] += Mass;
                    // The scaled table holds thousandths truncated to an int, so a mass of 57.021
                    // adds 57021.
                    AntibodyUtils.AAMassesScaled[AA - 'A'] += (int) (Mass * 1000.0);
                    if (FixedMods == null)
                        FixedMods = new double[AntibodyUtils.AAMasses.length];
                    FixedMods[AA - 'A'] = Mass;
                }
            }
        }

        if (Parameters.containsKey("templateconstraintfile"))
        {
            ArrayList Values = (ArrayList) Parameters.get("templateconstraintfile");
            String FileName = ((String[])Values.get(0))[0];
            TemplateConstraintFile = FileName;


        }



        // Only one database source is used, checked in this order: dbcombined, then dbrootname,
        // then genomeseq. dbcombined also needs a templateconstraintfile, and without one the
        // process exits with status 0 rather than returning false.
        if (Parameters.containsKey("dbcombined"))
        {
            if (!Parameters.containsKey("templateconstraintfile"))
            {
                System.err.println("ERROR: Cannot specify a combined db without a template contraint file!!");
                System.exit(0);
            }
            ArrayList Values = (ArrayList) Parameters.get("dbcombined");
            String FileName = ((String[]) Values.get(0))[0];
            // A trie database has already been generated, so load it
            if (basicUtils.Utils.GetFileExtension(FileName).compareTo("trie") == 0)
            {
                // A name ending in "trie" is loaded immediately and never reshuffled.
                CombinedShuffledDBName = FileName;
                TrieDatabase = new TrieDB(CombinedShuffledDBName);
            }
            else // Else, generate the Trie database from scratch
            {   // Prepare the database
                // Preparation is deferred until every other option, including the contaminant
                // database, has been read.
                RunShuffleDB = true;
                CombinedDBName = FileName;
            }

        } else if (Parameters.containsKey("dbrootname"))
        {
            ArrayList Values = (ArrayList) Parameters.get("dbrootname");
            // Each dbrootname line names one database stored as numbered pieces root.1, root.2,
            // and so on.
            DatabaseRootName = new String[Values.size()];
            for (int i = 0; i < DatabaseRootName.length; i ++)
            {
                String DBRootName = ((String[])Values.get(i))[0];
                DatabaseRootName[i] = DBRootName;
            }

        } else if (Parameters.containsKey("genomeseq"))
        {
            ArrayList Values = (ArrayList) Parameters.get("genomeseq");
            GenomicDBName = ((String[])Values.get(0))[0];
        } else
        {
            System.err.println("ERROR: Must specify either DBCombined or DBRootName or genomeSeq in Config file");
            return (false);
        }


        // SpectraFileNames and InspectConfigFiles share indices, one pair per "spectra" line.
        if (!Parameters.containsKey("spectra"))
        {
            System.err.println("ERROR: Must specify Spectra in Config file");
            return (false);
        }
        ArrayList Values = (ArrayList) Parameters.get("spectra");
        SpectraFileNames = new String[Values.size()];
        InspectConfigFiles = new String[Values.size()];
        for (int i = 0; i < Values.size(); i++)
        {   // Save the spectra name
            SpectraFileNames[i] = ((String[])Values.get(i))[0];
            // Save the Inspect configuration file
            InspectConfigFiles[i] = ((String[])Values.get(i))[1];
        }

        // Explicit prms take precedence over running PepNovo. PepNovo needs both pepnovoexec and
        // pepnovomodeldir. Missing both routes exits the process with -1 instead of returning
        // false.
        if (Parameters.containsKey("prms"))
        {
            Values = (ArrayList) Parameters.get("prms");
            PRMFileNames = new String[Values.size()];
            for (int i = 0; i < Values.size(); i++)
            {   // Save the spectra name
                PRMFileNames[i] = ((String[])Values.get(i))[0];
            }
        } else if (Parameters.containsKey("pepnovoexec") && Parameters.containsKey("pepnovomodeldir"))
        {
            Values = (ArrayList) Parameters.get("pepnovoexec");
            PepNovoExec = ((String[])Values.get(0))[0];
            Values = (ArrayList) Parameters.get("pepnovomodeldir");
            PepNovoModelDir = ((String[])Values.get(0))[0];
            RunPRMGenerator = true;
        }
        else
        {
            System.err.println("ERROR: Must specify either prms or path to PepNovo");
            System.exit(-1);
        }


        if (Parameters.containsKey("inspectpath"))
        {
            Values = (ArrayList) Parameters.get("inspectpath");
            InspectPath = ((String[])Values.get(0))[0];
        } else
        {
            System.err.println("ERROR: Must specify InspectPath in Config file");
            return (false);
        }

        // Prepare the contaminant DB before preparing the genuine DB.
        if (Parameters.containsKey("contaminants"))
        {   
            Values = (ArrayList) Parameters.get("contaminants");
            String FileName = ((String[])Values.get(0))[0];
            // A trie file is used as it is. Otherwise PrepAndShuffleDBPlain returns the prepared
            // name, or null on failure.
            if (basicUtils.Utils.GetFileExtension(FileName).compareTo("trie") == 0)
            {   // Already a trie database
                ContaminantDBName = FileName;
            }
            else
            {   // Need to prepare the database for contaminants
                ContaminantDBName = PrepAndShuffleDBPlain(FileName);
                if (ContaminantDBName == null)
                {
                    System.err.println("ERROR: Preparing the contaminants database failed!!");
                    return (false);
                }
            }
        }
        if (Parameters.containsKey("msgfdir"))
        {   // Get the path to MSGF
            Values = (ArrayList) Parameters.get("msgfdir");
            PathtoMSGF = ((String[])Values.get(0))[0];
        }

        if (Parameters.containsKey("pmtolerance"))
        {
            Values = (ArrayList) Parameters.get("pmtolerance");
            // A malformed number throws NumberFormatException out of this method instead of
            // returning false.
            PMTolerance = Double.parseDouble(((String[])Values.get(0))[0]);
        }
        if (Parameters.containsKey("fragtolerance"))
        {
            Values = (ArrayList) Parameters.get("fragtolerance");
            FragTolerance = Double.parseDouble(((String[])Values.get(0))[0]);
        }
        if (Parameters.containsKey("digest"))
        {
            Values = (ArrayList) Parameters.get("digest");
            Digest = ((String[])Values.get(0))[0];
        }


        // After all inputs have been properly set
        if (RunShuffleDB)
        {
            if (!PrepAndShuffleDB(CombinedDBName))
            {
                System.err.println("ERROR: Preparing the database failed!!");
                return (false);
            }
        }


        if (RunPRMGenerator)
        {
            System.out.println("\n[GenoMS Part 1]: Running PepNovo+ to generate PRM Spectra");
            String CysteineMass = null;
            // One PRM name per spectrum file at the same index. For example, run1.mzXML maps to
            // run1.prm.
            PRMFileNames = new String[SpectraFileNames.length];

            // Use the fixed modification mass of cysteine, if one was given
            if (FixedMods != null && FixedMods['C' - 'A'] != 0)
            {
                // The cast truncates, so a cysteine mass of 57.021 becomes "57".
                int Mass = (int)FixedMods['C' - 'A'];
                CysteineMass = Mass + "";
            }

            for (int i = 0; i < SpectraFileNames.length; i++)
            {
                // The file name is the same, but with a .prm extension
                String OutputFile = basicUtils.Utils.GetFileNameNoExtension(SpectraFileNames[i]) + ".prm";
                PRMFileNames[i] = OutputFile;
            }
        }
        // Debug is true by default, so these settings are printed unless it is changed.
        if (Debug)
        {
            if (DatabaseRootName != null)
            {
                for (int k = 0; k < DatabaseRootName.length; k++)
                    System.out.println("DBRoot: " + DatabaseRootName[k]);
            }
            if (CombinedShuffledDBName != null)
                System.out.println("CombinedDB: " + CombinedShuffledDBName);
            if (ContaminantDBName != null)
                System.out.println("Contaminant: " + ContaminantDBName);
            System.out.println("RunInspectFlag: " + RunInspectFlag);
            System.out.println("FreeModFlag: " + FreeModsFlag);
            if (PathtoMSGF != null)
                System.out.println("MSGF: " + PathtoMSGF);
            System.out.println("Inspect: " + InspectPath);
        }
        return (true);
    }


    /**
     * Concatenates every numbered piece of every root database into one FASTA under ResourceDir,
     * then prepares and shuffles it. Returns false on any I/O error. Requires DatabaseRootName to
     * be set, which happens only through dbrootname.
     */
    private boolean CreateDatabase()
    {
        if (Debug)
            System.out.println("Creating the combined DB");

        BufferedReader Reader = null;

        // Create the name of the combined DB.
        String CombinedDBFasta = ResourceDir + File.separator;
        for (int i = 0; i < DatabaseRootName.length; i++)
        {
            // Names not starting with '/' are prefixed with ResourceDir, and the array is
            // rewritten in place, so later readers of DatabaseRootName see the prefixed names.
            if (DatabaseRootName[i].charAt(0) != '/')
                DatabaseRootName[i] = ResourceDir + DatabaseRootName[i];
            // Roots named a and b produce the file a_b_combined.fa.
            CombinedDBFasta += basicUtils.Utils.GetBaseNameNoExtension(DatabaseRootName[i]) + "_";
        }
        CombinedDBFasta += "combined.fa";


        BufferedWriter Writer = null;

        try
        {
            Writer = new BufferedWriter(new FileWriter(CombinedDBFasta));
        } catch (IOException E)
        {
            System.err.println(E.getMessage());
            return (false);
        }

        if (Debug)
            System.out.println("Attempting to write: " + CombinedDBFasta);

        // Append each Database separately
        for (int j = 0; j < DatabaseRootName.length; j++)
        {
            // Each database is stored in numbered pieces, so keep loading pieces until one cannot be opened
            int DBIndex = 1;
            // Stops at the first piece that cannot be opened. If piece 1 is missing, that root
            // contributes nothing, and a gap in the numbering hides every later piece.
            while (true)
            {
                String CurrFile = DatabaseRootName[j] + '.' + DBIndex;

                if (Debug)
                    System.out.println("Attempting to read " + CurrFile);
                try
                {
                    Reader = new BufferedReader(new FileReader(CurrFile));
                } catch (IOException E)
                {   // Just trying to find files to read, so IGNORE the exception
                    break;
                }

                if (Debug)
                    System.out.println("Loading DB " + CurrFile);

                String Line = null;
                try
                {
                    Line = Reader.readLine();
                } catch (IOException E)
                {
                    System.err.println(E.getMessage());
                    return (false);
                }
                // Copy each non-empty line, prefixing header lines with the piece index and database name
                while (Line != null)
                {
                    // A header ">X" in piece 2 of root igdb becomes ">2.igdb.X". Empty lines are
                    // dropped from the output.
                    if (Line.length() > 0 && Line.charAt(0) == '>')
                        Line = '>' + "" + DBIndex + "." + basicUtils.Utils.GetBaseNameNoExtension(DatabaseRootName[j]) + "." + Line.substring(1, Line.length());

                    if (Line.length() > 0)
                    {
                        try
                        {
                            Writer.write(Line);
                            Writer.newLine();
                        } catch (IOException E)
                        {
                            System.err.println(E.getMessage());
                            return (false);
                        }
                    }

                    try
                    {
                        Line = Reader.readLine();
                    } catch (IOException E)
                    {
                        System.err.println(E.getMessage());
                        return (false);
                    }
                }

                // Close the reader, don't need it anymore
                if (Line == null)
                {
                    try
                    {
                        Reader.close();
                    } catch (IOException E)
                    {
                        System.err.println(E.getMessage());
                        return (false);
                    }
                }
                // The read succeeded, so increment database index
                DBIndex++;
            }
        }

        // Close the writer, don't need it anymore
        try
        {
            Writer.close();
        } catch (IOException E)
        {
            System.err.println(E.getMessage());
            return (false);
        }

        // After writing the DB, prepare it
        return (PrepAndShuffleDB(CombinedDBFasta));
    }

    /**
     * Writes the same file name as CreateDatabase, so it replaces that file. A fixed oracle entry
     * is written first, followed by every root database piece. Returns the FASTA path without
     * preparing it, or null on an I/O error.
     */
    private String CreateDatabaseWithOracle(int Coverage)
    {
        if (Debug)
            System.out.println("Creating the combined Oracle DB");

        BufferedReader Reader = null;

        // Create the name of the combined DB.
        String CombinedDBFasta = ResourceDir + File.separator;
        for (int i = 0; i < DatabaseRootName.length; i++)
        {
            if (DatabaseRootName[i].charAt(0) != '/')
                DatabaseRootName[i] = ResourceDir + DatabaseRootName[i];
            CombinedDBFasta += basicUtils.Utils.GetBaseNameNoExtension(DatabaseRootName[i]) + "_";
        }
        CombinedDBFasta += "combined.fa";


        BufferedWriter Writer = null;

        if (Debug)
            System.out.println("Attempting to write: " + CombinedDBFasta);

        // Write the Oracle entry
        try
        {
            Writer = new BufferedWriter(new FileWriter(CombinedDBFasta));
            // The oracle header uses the same index.name. prefix form as the copied headers, so it
            // parses like any other entry.
            Writer.write(">1.aBTLA ORACLE" + "\n");
            Writer.write("QVQLKESGPGLVAPSQSLSITCTVSGFSLTSYGVSWVRQPPGKGLEWLGVIWGDGSTNYHSALISRLSISKDNSKSQVFLKLNSLQTDDTATYYCAKGGYRFYYAMDYWGQGTSVTVSSAKTTPPSVYPLAPGSAAQTNSMVTLGCLVKGYFPEPVTVTWNSGSLSSGVHTFPAVLQSDLYTLSSSVTVPSSTWPSQTVTCNVAHPASSTKVDKKIVPRDCGCKPCICTVPEVSSVFIFPPKPKDVLTITLTPKVTCVVVDISKDDPEVQFSWFVDDVEVHTAQTQPREEQFNSTFRSVSELPIMHQDWLNGKEFKCRVNSAAFPAPIEKTISKTKGRPKAPQVYTIPPPKEQMAKDKVSLTCMITDFFPEDITVEWQWNGQPAENYKNTQPIMDTDGSYFVYSKLNVQKSNWEAGNTFTCSVLHEGLHNHHTEKSLSHSPGK\n");
        } catch (IOException E)
        {
            System.err.println(E.getMessage());
            return (null);
        }
        if (Debug)
            System.out.println("Wrote OracleSequence to DB");

        // Append each Database separately
        for (int j = 0; j < DatabaseRootName.length; j++)
        {
            // Each database is stored in numbered pieces, so keep loading pieces until one cannot be opened
            int DBIndex = 1;
            while (true)
            {
                String CurrFile = DatabaseRootName[j] + '.' + DBIndex;

                if (Debug)
                    System.out.println("Attempting to read " + CurrFile);
                try
                {
                    Reader = new BufferedReader(new FileReader(CurrFile));
                } catch (IOException E)
                {   // Just trying to find files to read, so IGNORE the exception
                    break;
                }

                if (Debug)
                    System.out.println("Loading DB " + CurrFile);

                String Line = null;
                try
                {
                    Line = Reader.readLine();
                } catch (IOException E)
                {
                    System.err.println(E.getMessage());
                    return (null);
                }
                // Copy each non-empty line, prefixing header lines with the piece index and database name
                while (Line != null)
                {
                    if (Line.length() > 0 && Line.charAt(0) == '>')
                        Line = '>' + "" + DBIndex + "." + basicUtils.Utils.GetBaseNameNoExtension(DatabaseRootName[j]) + "." + Line.substring(1, Line.length());

                    if (Line.length() > 0)
                    {
                        try
                        {
                            Writer.write(Line);
                            Writer.newLine();
                        } catch (IOException E)
                        {
                            System.err.println(E.getMessage());
                            return (null);
                        }
                    }

                    try
                    {
                        Line = Reader.readLine();
                    } catch (IOException E)
                    {
                        System.err.println(E.getMessage());
                        return (null);
                    }
                }


                // Close the reader, don't need it anymore
                if (Line == null)
                {
                    try
                    {
                        Reader.close();
                    } catch (IOException E)
                    {
                        System.err.println(E.getMessage());
                        return (null);
                    }
                }
                // The read succeeded, so increment database index
                DBIndex++;
            }
        }

        // Close the writer, don't need it anymore
        try
        {
            Writer.close();
        } catch (IOException E)
        {
            System.err.println(E.getMessage());
            return (null);
        }

        // The returned file is the unprepared FASTA written above.
        String CombinedDBFasta_Reduced = CombinedDBFasta;
        return (CombinedDBFasta_Reduced);
    }

}
