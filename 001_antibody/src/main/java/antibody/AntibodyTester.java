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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Date;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;

import cern.jet.random.Normal;

import sixFrameUtils.SixFrameBuilder;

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
     * Public, static and not final, so it can be switched at run time; when true, many methods
     * print progress, database names and consensus peaks to standard output.
     */
    public static boolean Debug = true;
    /**
     * Printed together with an error by main when -i or -o is missing; the flags it lists are
     * parsed by Utils.ParseCommandLine in main.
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
     * Stays null unless -q names an oracle file.
     */
    private String OracleSpectrumFile = null;

    /**
     * Stays null until the oracle file is loaded.
     */
    private Hashtable OracleHash = null;
    
    /**
     * Set by -t through SetTemplateTestFlag. When true, RunDriver runs a template test and returns
     * before Inspect, GatherSpectraRight builds its own candidate windows and skips the
     * minimum-spectra check, and WriteOutputHeaderInfo leaves out the Inspect and database
     * section.
     */
    private boolean TemplateTestFlag = false;

    /**
     * main only sets this when -h comes together with -t; it makes RunDriver choose
     * RunTemplateTestRight, the only path that collects oracle-labelled candidates and calls
     * CreateHistogram.
     */
    private boolean MSAlignHistogramFlag = false;

    /**
     * Fraction between 0 and 1 of ABTLA_SEQUENCE residues that the Inspect annotations should
     * cover; any value below 1.0 makes ParseInspectResults and AddBlindResults call
     * ReduceInspectCoverage. WriteOutputHeaderInfo records it as the seed coverage.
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
     * read from the config file.
     */
    private double PMTolerance = 2.0;
    private double FragTolerance = 0.5;
    /**
     * The tolerance passed to every PRM comparison in this class: spectral alignment, consensus
     * building, de novo reconstruction, merging and the correctness counts.
     */
    private double PRMTolerance = 0.5;

    /**
     * Holds the first value of the "digest" config line, if one is given.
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

        // Config keys that ParseConfigFile accepts; NumValues below gives, at the same index, how
        // many values each key's line carries, so "spectra" and "fixedmod" take two values and
        // every other key takes one.
        String[] Options =
        {
            "spectra", "dbcombined", "dbrootname", "prms", "inspectpath", "genomeseq", "contaminants",
            "fixedmod", "templateconstraintfile", "pepnovoexec", "pepnovomodeldir", "msgfdir",
            "pmtolerance", "fragtolerance", "digest"
        };
        // Must stay the same length and order as Options, because the two arrays are matched up by
        // position.
        int[] NumValues =
        {
            2, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1
        };

        // Each key that is present maps to an ArrayList holding one String[] per occurrence in the
        // file, which is why every read below casts to ArrayList and then String[].
        Hashtable Parameters = basicUtils.Utils.ParseInputFile(ConfigFileName, Options, NumValues);

        // Database shuffling and PRM generation are only flagged here and run at the end, once
        // InspectPath, FixedMods and the spectrum list have all been read.
        boolean RunShuffleDB = false;
        boolean RunPRMGenerator = false;
        // This local hides the CombinedDBName field, so the dbcombined FASTA name stays here until
        // PrepAndShuffleDB, which then sets the field to the derived trie name.
        String CombinedDBName ="";

        if (Parameters.containsKey("fixedmod"))
        {
            ArrayList Values = (ArrayList) Parameters.get("fixedmod");
            // On the first entry a failed residue parse leaves '0', which is below 'A', so the
            // range check below rejects it and the method returns false.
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
                // A mass that does not parse stays 0, so the residue masses are shifted by
                // nothing.
                try { Mass = Double.parseDouble(((String[]) Values.get(i))[1]); }
                catch (Exception E) { System.err.println("ERROR: FixedMod is ill formed: " + ((String[]) Values.get(i))[1]); }
                // Valid residues are 'A' through 'Z', since '[' is the character after 'Z'.
                if (AA < 'A' || AA >= '[')
                {
                    System.err.println("ERROR: FixedMod on AA " + AA + " is invalid");
                    return (false);
                }
                // Apply the modification to the amino acid masses once
                if (FixedMods == null || FixedMods[AA - 'A'] == 0)
                {
                    System.out.println("FIXEDMOD: " + AA + " + " + Mass);
                    // AAMasses and AAMassesScaled are static tables shared by the whole run, so
                    // this shift applies to every later mass calculation. The scaled table takes
                    // the mass times 1000 cut to an int, e.g. a mass of 12.3456 adds 12345.
                    AntibodyUtils.AAMasses[AA - 'A'] += Mass;
                    AntibodyUtils.AAMassesScaled[AA - 'A'] += (int) (Mass * 1000.0);
                    if (FixedMods == null)
                        FixedMods = new double[AntibodyUtils.AAMasses.length];
                    // Recording a nonzero mass makes the check above skip any later fixedmod line
                    // for the same residue, so each residue is shifted at most once.
                    FixedMods[AA - 'A'] = Mass;
                }
            }
        }

        if (Parameters.containsKey("templateconstraintfile"))
        {
            ArrayList Values = (ArrayList) Parameters.get("templateconstraintfile");
            // Only the first value of the first templateconstraintfile line is used.
            TemplateConstraintFile = ((String[])Values.get(0))[0];


        }



        // Only one database source is used, checked in this order: dbcombined, then dbrootname,
        // then genomeseq. dbcombined also needs a templateconstraintfile, and without one this
        // returns false.
        if (Parameters.containsKey("dbcombined"))
        {
            if (!Parameters.containsKey("templateconstraintfile"))
            {
                System.err.println("ERROR: Cannot specify a combined db without a template contraint file!!");
                return (false);
            }
            ArrayList Values = (ArrayList) Parameters.get("dbcombined");
            // Only the first value of the first dbcombined line is used.
            String FileName = ((String[]) Values.get(0))[0];
            // A trie database has already been generated, so load it
            if (basicUtils.Utils.GetFileExtension(FileName).compareTo("trie") == 0)
            {
                // Loading the trie right away leaves CombinedShuffledDBName set, which makes
                // RunDriver skip CreateDatabase.
                CombinedShuffledDBName = FileName;
                TrieDatabase = new TrieDB(CombinedShuffledDBName);
            }
            else // Else, generate the Trie database from scratch
            {   // Prepare the database
                // The FASTA is only prepared at the end of this method, because PrepAndShuffleDB
                // builds its script commands from InspectPath, which is read further down.
                RunShuffleDB = true;
                CombinedDBName = FileName;
            }

        } else if (Parameters.containsKey("dbrootname"))
        {
            ArrayList Values = (ArrayList) Parameters.get("dbrootname");
            // Every dbrootname line becomes one root; CreateDatabase later reads each root's
            // numbered pieces and joins them.
            DatabaseRootName = new String[Values.size()];
            for (int i = 0; i < DatabaseRootName.length; i ++)
            {
                DatabaseRootName[i] = ((String[])Values.get(i))[0];
            }

        } else if (Parameters.containsKey("genomeseq"))
        {
            ArrayList Values = (ArrayList) Parameters.get("genomeseq");
            // A non-null GenomicDBName makes RunDriver switch to RunDriverGenomic, which builds a
            // six-frame database from this sequence.
            GenomicDBName = ((String[])Values.get(0))[0];
        } else
        {
            System.err.println("ERROR: Must specify either DBCombined or DBRootName or genomeSeq in Config file");
            return (false);
        }


        if (!Parameters.containsKey("spectra"))
        {
            System.err.println("ERROR: Must specify Spectra in Config file");
            return (false);
        }
        ArrayList Values = (ArrayList) Parameters.get("spectra");
        SpectraFileNames = new String[Values.size()];
        InspectConfigFiles = new String[Values.size()];
        // Keeps SpectraFileNames and InspectConfigFiles parallel, one pair per spectra line;
        // RunInspect indexes InspectConfigFiles the same way, and the PRM step indexes
        // SpectraFileNames.
        for (int i = 0; i < Values.size(); i++)
        {   // Save the spectra name
            SpectraFileNames[i] = ((String[])Values.get(i))[0];
            // Save the Inspect configuration file
            InspectConfigFiles[i] = ((String[])Values.get(i))[1];
        }

        if (Parameters.containsKey("prms"))
        {
            // Ready-made PRM files take priority; PepNovo is only used when no prms line is given.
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
            // Ends the whole process with status -1 instead of returning false, unlike the other
            // missing-key errors.
            System.exit(-1);
        }


        if (Parameters.containsKey("inspectpath"))
        {
            Values = (ArrayList) Parameters.get("inspectpath");
            // Script commands elsewhere are built as InspectPath followed straight away by a
            // script name, so the value must end with a separator for those; RunInspectCommand
            // adds '/' itself when it is missing.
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
            if (basicUtils.Utils.GetFileExtension(FileName).compareTo("trie") == 0)
            {   // Already a trie database
                // A file with a trie extension is used as it is; CreateInspectInputFile adds it as
                // a second DB line after the main database.
                ContaminantDBName = FileName;
            }
            else
            {   // Need to prepare the database for contaminants
                // PrepAndShuffleDBPlain returns the shuffled trie name, or null when a script
                // command fails.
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
            // With an MSGF directory set, RunInspect and RunFreeMods score results through RunMSGF
            // and DeterminePValue instead of PValue.py.
            PathtoMSGF = ((String[])Values.get(0))[0];
        }

        if (Parameters.containsKey("pmtolerance"))
        {
            Values = (ArrayList) Parameters.get("pmtolerance");
            // Double.parseDouble throws NumberFormatException on a malformed value, and nothing
            // here catches it.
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
            // Runs the PrepDB and ShuffleDB scripts on the combined FASTA, which also sets
            // CombinedDBName, CombinedShuffledDBName and TrieDatabase.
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
            // One PRM file is produced per spectrum file, at the same index.
            PRMFileNames = new String[SpectraFileNames.length];

            // Use the fixed modification mass of cysteine, if one was given
            if (FixedMods != null && FixedMods['C' - 'A'] != 0)
            {
                // The int cast drops the fraction, e.g. a cysteine mass of 57.9 is passed to
                // PepNovo as "C+57".
                int Mass = (int)FixedMods['C' - 'A'];
                CysteineMass = Mass + "";
            }

            for (int i = 0; i < SpectraFileNames.length; i++)
            {
                // The file name is the same, but with a .prm extension
                String OutputFile = basicUtils.Utils.GetFileNameNoExtension(SpectraFileNames[i]) + ".prm";
                PRMFileNames[i] = OutputFile;
                // The model name is fixed in the command; only the model directory comes from the
                // config.
                String Command = PepNovoExec + " -prm -model_dir " + PepNovoModelDir + " -model CID_IT_TRYP -file " + SpectraFileNames[i];
                if (CysteineMass != null)
                    Command += " -PTMs C+" + CysteineMass;
                try
                {
                    // The command string ends with a redirect into OutputFile, so PepNovo's
                    // standard output becomes the .prm file; any exception stops the whole parse
                    // with false.
                    basicUtils.Utils.RunCommand(Command + " > " + OutputFile, null, null);
                } catch (Exception E)
                {
                    System.err.println(E.getMessage());
                    return (false);
                }
            }
        }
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
     * Joins the numbered pieces of every database root into one FASTA file under ResourceDir,
     * named from the roots' base names joined by '_' and ending in "combined.fa", then hands it to
     * PrepAndShuffleDB. It returns false on any read or write error.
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
            // Changes DatabaseRootName in place, so any later use of the array sees the path with
            // ResourceDir prepended.
            if (DatabaseRootName[i].charAt(0) != '/')
                DatabaseRootName[i] = ResourceDir + File.separator + DatabaseRootName[i];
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
            // Pieces are numbered from 1 (root.1, root.2, ...); the first piece that cannot be
            // opened ends this root, so a root without a ".1" file adds nothing.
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
                    // Header lines get the piece index and root name put in front, e.g. in piece 2
                    // of root "db" the header ">P1 desc" becomes ">2.db.P1 desc", which keeps
                    // names from different pieces apart.
                    if (Line.length() > 0 && Line.charAt(0) == '>')
                        Line = '>' + "" + DBIndex + "." + basicUtils.Utils.GetBaseNameNoExtension(DatabaseRootName[j]) + "." + Line.substring(1, Line.length());

                    // Empty lines are dropped from the combined file.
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
                        // The inner loop only ends when readLine returns null, so each piece's
                        // reader is always closed here.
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
     * Writes the same combined FASTA that CreateDatabase writes, to the same file name, but puts
     * the ABTLA_SEQUENCE oracle entry first under the header ">1.aBTLA ORACLE". It returns the
     * FASTA path without preparing any trie, or null on an I/O error.
     */
    private String CreateDatabaseWithOracle(int Coverage)
    {
        if (Debug)
            System.out.println("Creating the combined Oracle DB");

        BufferedReader Reader = null;

        // Create the name of the combined DB.
        String CombinedDBFasta = ResourceDir + File.separator;
        // Like CreateDatabase, prepends ResourceDir to relative roots in the shared array.
        for (int i = 0; i < DatabaseRootName.length; i++)
        {
            if (DatabaseRootName[i].charAt(0) != '/')
                DatabaseRootName[i] = ResourceDir + File.separator + DatabaseRootName[i];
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
            // The oracle record is written before any database piece, so it is always the first
            // entry in the file.
            Writer.write(">1.aBTLA ORACLE" + "\n");
            Writer.write(AntibodyUtils.ABTLA_SEQUENCE + "\n");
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
            // Same piece-by-piece loop as CreateDatabase: it stops at the first missing "root.N"
            // file.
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
                    // Header lines get the piece index and root name put in front, as in
                    // CreateDatabase.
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

        // The caller, RunDivergenceTest, passes this path to WriteDBReducedCoverage as the source
        // database.
        return (CombinedDBFasta);
    }

	/**
	 * Copies the FASTA at OracleDB into "<roots>_combined_ORACLE_Cov<Coverage>.fasta". Each
	 * record's sequence lines are joined into one line, every occurrence of each peptide in
	 * PeptidesToRemove is replaced by "XXXX", and copying stops once more than MaxDBSize residues
	 * have been written. With ReWrite false nothing is read or written and only the file name is
	 * returned.
	 */
	private String WriteDBReducedCoverage(int Coverage, ArrayList PeptidesToRemove, String OracleDB, boolean ReWrite) {
		int WrittenAAs = 0;

		// Only a message is printed in this case; the steps below that touch files are all guarded
		// by ReWrite.
		if(!ReWrite) {
			System.out.println("Not ReWriting DB for " + Coverage + " Coverage from " + OracleDB);
		}

		if(Debug) {
			System.out.println("Creating the combined DB with reduced coverage: " + Coverage);
			System.out.println("Starting from DB: " + OracleDB);
		}

		if(Debug) {
			System.out.println("Creating the combined Oracle DB");
		}

		String CurrLine, Line, CurrFile;
		BufferedReader Reader = null;
		BufferedWriter Writer;

		String CombinedDBFasta;
		CombinedDBFasta = ResourceDir + File.separator;

		// Builds the same "<root>_..._" prefix as CreateDatabase, so the reduced file sits next to
		// the combined one.
		for(int i = 0; i < DatabaseRootName.length; i++) {
			// This rewrites DatabaseRootName in place, so later calls see the prefixed path and
			// are not prefixed again.
			if(DatabaseRootName[i].charAt(0) != '/')
				DatabaseRootName[i] = ResourceDir + File.separator + DatabaseRootName[i];

			CombinedDBFasta += Utils.GetBaseNameNoExtension(DatabaseRootName[i]) + "_";
		}

		// The coverage percent is part of the name, e.g. 85 gives
		// "..._combined_ORACLE_Cov85.fasta", so each coverage level in a divergence run has its
		// own file.
		CombinedDBFasta += "combined_ORACLE_Cov" + Coverage + ".fasta";

		Writer = null;

		if(ReWrite) {
			try {
				Writer = new BufferedWriter(new FileWriter(CombinedDBFasta));
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}
		}

		CurrFile = OracleDB;

		if(ReWrite) {
			try {
				Reader = new BufferedReader(new FileReader(CurrFile));
			} catch(IOException E) {
				System.err.println(E);
				return null;
			}
		}

		if(Debug) {
			System.out.println("Loading DB " + CurrFile);
		}

		if(ReWrite) {
			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}

			// Collects the sequence lines of the current record until the next header shows that
			// the record is complete.
			CurrLine = "";

			//Stop reading once the size limit is exceeded
			while(Line != null && WrittenAAs <= MaxDBSize) {
				if(Line.length() > 0 && Line.charAt(0) == '>') {
					// A record's sequence is written only when the next header arrives, so the
					// first header (with nothing collected yet) writes no sequence.
					if(CurrLine.length() > 0) {
						//Annotate the current sequence as needed; Print it
						for(int k = 0; k < PeptidesToRemove.size(); k++) {
							if(CurrLine.indexOf((String) PeptidesToRemove.get(k)) >= 0) {
								// Replacing with "XXXX" changes the sequence length, e.g. a
								// 7-residue peptide becomes 4 characters, and WrittenAAs counts
								// the length after replacement.
								CurrLine = CurrLine.replace((String) PeptidesToRemove.get(k), "XXXX");
							}
						}

						try {
							Writer.write(CurrLine);
							WrittenAAs += CurrLine.length();
							Writer.newLine();
						} catch(IOException E) {
							System.err.println(E.getMessage());
							return null;
						}
					}

					try {
						// A header is kept only while the size limit has not been passed; once it
						// is passed, the while condition ends the copy on the next line.
						if(WrittenAAs <= MaxDBSize) {
							Writer.write(Line);
							Writer.newLine();
						}
					} catch(IOException E) {
						System.err.println(E.getMessage());
						return null;
					}

					// Resets the collected sequence so the next record starts empty.
					CurrLine = "";
				}//if
				else if(Line.length() > 0) {
					CurrLine += Line;
				}

				try {
					Line = Reader.readLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}
			}//while

			//Handle last sequence
			if(Line == null && CurrLine.length() > 0) {
				//Annotate the current sequence as needed; Print it
				for(int k = 0; k < PeptidesToRemove.size(); k++) {
					CurrLine = CurrLine.replace((String) PeptidesToRemove.get(k), "XXXX");
				}

				try {
					Writer.write(CurrLine);
					Writer.newLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}
			}//if

			try {
				Reader.close();
				Writer.close();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}

		}//if

		if(ReWrite)
			System.out.println("Wrote " + WrittenAAs + " to " + CombinedDBFasta);

		return CombinedDBFasta;

	}//WriteDBReducedCoverage

	/**
	 * Builds or reuses a six-frame translation of GenomicDBName as "<genome>_ORFs.fasta". It then
	 * makes its trie, a template constraint file and a shuffled trie, in that order, and loads the
	 * shuffled trie into TrieDatabase. It returns false as soon as any step fails.
	 */
	private boolean CreateGenomicDatabase() {
		//Create 6 frame translation of Genome
		System.out.println("GenomicDB: " + GenomicDBName);

		SixFrameFASTA = Utils.GetFileNameNoExtension(GenomicDBName) + "_ORFs.fasta";
		File Temp = new File(SixFrameFASTA);

		// An existing ORF file is reused as it is, even if the genome file has changed.
		if(Temp.exists()) {
			System.out.println("ORF Database exists, not recreating");
		} else if(!SixFrameBuilder.BuildSixFrameChromosome(GenomicDBName, SixFrameFASTA, 100000)) {
			System.out.println("Six Frame build FAILED!!");
			return false;
		}

		// Create Trie from 6FrameFASTA
		String IndexFile = Utils.GetFileNameNoExtension(SixFrameFASTA) + ".index";
		SixFrameTrie = Utils.GetFileNameNoExtension(SixFrameFASTA) + ".trie";
		SixFrameShuffledTrie = Utils.GetFileNameNoExtension(SixFrameFASTA) + "_RS.trie";

		Temp = new File(SixFrameTrie);

		// The PrepDB script only runs with -x (RunInspectFlag) and only when the trie is missing;
		// without -x the .trie file must already exist.
		if(RunInspectFlag && !Temp.exists()) {
			String Command = "python " + InspectPath + "PrepDB.py FASTA " + SixFrameFASTA + " " + SixFrameTrie + " " + IndexFile;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}
		
		// Must come after SixFrameTrie is set above and before the shuffle, because
		// CreateConstraintsFile derives templates from SixFrameTrie when no constraint file was
		// given.
		if(!CreateConstraintsFile()) return false;

		// Create 6Frame Reversed Shuffled Database from SixFrameTrie
		Temp = new File(SixFrameShuffledTrie);

		// As with the trie, the shuffled trie is only built with -x and only when it does not
		// exist yet.
		if(RunInspectFlag && !Temp.exists()) {
			String Command = "python " + InspectPath + "ShuffleDB.py -r " + SixFrameTrie + " -w " + SixFrameShuffledTrie;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}

		// The shuffled six-frame trie becomes the database that CreateSequenceSeeds searches for
		// peptide locations.
		TrieDatabase = new TrieDB(SixFrameShuffledTrie);
        return true;
	}

	/**
	 * Fills AllTemplates either from an existing constraint file or, for a genomic run, from the
	 * six-frame trie. In the second case it writes the result to "<genome>_Constraints.txt" and
	 * records that name in TemplateConstraintFile. It returns whether any templates were loaded.
	 */
	private boolean CreateConstraintsFile() {
		if(TemplateConstraintFile != null) {
			AllTemplates = Template.LoadAllTemplateConstraints(TemplateConstraintFile);
		} else if(TemplateConstraintFile == null && SixFrameTrie == null){ 
			System.err.println("ERROR: Cannot create constraint file without this.TemplateConstraintFile and SixFrameDB specified");
			return false;
		} else {	
			AllTemplates = GenomicTemplate.CreateGenomicConstraintFile(SixFrameTrie);
			if(AllTemplates == null) return false;
			// Storing the new name means later calls take the first branch and reload the
			// templates from this file.
			TemplateConstraintFile = Utils.GetFileNameNoExtension(GenomicDBName) + "_Constraints.txt";
			Template.WriteConstraintsToFile(AllTemplates, TemplateConstraintFile);
		}

		if(AllTemplates != null) return true;
		else return false;
	}

	/**
	 * Passes ReWrite as true, so the PrepDB and ShuffleDB scripts always run.
	 */
	private boolean PrepAndShuffleDB(String FastaFile) {
		return PrepAndShuffleDB(FastaFile, true);
	}

	/**
	 * Derives the trie names from FastaFile and stores them in the CombinedDBName and
	 * CombinedShuffledDBName fields, runs the two scripts when asked, builds constraints for
	 * dbrootname runs that have no constraint file, and loads the shuffled trie into TrieDatabase.
	 */
	private boolean PrepAndShuffleDB(String FastaFile, boolean ReWrite) {
		//Prepare CombinedFASTA
		String IndexFile = Utils.GetFileNameNoExtension(FastaFile) + ".index";
		CombinedDBName = Utils.GetFileNameNoExtension(FastaFile) + ".trie";
		CombinedShuffledDBName = Utils.GetFileNameNoExtension(FastaFile) + "_RS.trie";
		String Command = "python " + InspectPath + "PrepDB.py FASTA " + FastaFile + " " + CombinedDBName + " " + IndexFile;

		// PrepDB must run before ShuffleDB, because ShuffleDB reads the trie that PrepDB writes;
		// if either command throws, the method returns false.
		if(RunInspectFlag || ReWrite) {
			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}

			Command = "python " + InspectPath + "ShuffleDB.py -r " + CombinedDBName + " -w " + CombinedShuffledDBName;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return false;
			}
		}

		System.out.println("Template Constraint File: " + TemplateConstraintFile);

		for(int i = 0; DatabaseRootName != null && i < DatabaseRootName.length; i++) {
			System.out.println("DatabaseRootName: " + DatabaseRootName[i]);
		}

		//Create Constraints file from the combined DB, if necessary
		if(TemplateConstraintFile == null && DatabaseRootName != null) {
			TemplateConstraintFile = Utils.GetFileNameNoExtension(FastaFile) + "_Constraints.txt";
			if(!CreateConstraintsFromDB()) return false;
		}

		System.out.println("Template Constraint File: " + TemplateConstraintFile);

		// Always replaces TrieDatabase, so the most recently prepared database is the one
		// CreateSequenceSeeds queries.
		TrieDatabase = new TrieDB(CombinedShuffledDBName);
		if(Debug)
			System.out.println("this.TrieDB = " + TrieDatabase.GetDBFileName());

		return true;
	}

	/**
	 * Prepares a FASTA file without changing any field: it runs PrepDB and ShuffleDB when -x is
	 * given or when the shuffled trie is missing. It returns the shuffled trie path, or null if a
	 * command throws.
	 */
	private String PrepAndShuffleDBPlain(String FastaFile) {
		String IndexFile = Utils.GetFileNameNoExtension(FastaFile) + ".index";
		String TrieFile = Utils.GetFileNameNoExtension(FastaFile) + ".trie";
		String ShuffledTrie = Utils.GetFileNameNoExtension(FastaFile) + "_RS.trie";
		File Temp = new File(ShuffledTrie);

		String Command = "python " + InspectPath + "PrepDB.py FASTA " + FastaFile + " " + TrieFile + " " + IndexFile;

		if(RunInspectFlag || !Temp.exists()) {
			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return null;
			}

			Command = "python " + InspectPath + "ShuffleDB.py -r " + TrieFile + " -w " + ShuffledTrie;

			try {
				Utils.RunCommand(Command, null, InspectPath);
			} catch(Exception E) {
				System.out.println(E.getMessage());
				return null;
			}
		}

		return ShuffledTrie;
	}
	
	/**
	 * Needs both a constraint file name and a prepared combined trie. It derives AllTemplates from
	 * the trie and writes them to TemplateConstraintFile, returning false when either name is
	 * missing or no templates come back.
	 */
	private boolean CreateConstraintsFromDB() {
		System.out.println("Template Constraint File: " + TemplateConstraintFile);
		System.out.println("CombinedDBName = " + CombinedDBName);
		
		if(TemplateConstraintFile != null && CombinedDBName != null) {
			AllTemplates = Template.CreateTemplatesFromDB(CombinedDBName);
		} else return false;
		
		if(AllTemplates == null) return false;
		Template.WriteConstraintsToFile(AllTemplates, TemplateConstraintFile);
		
		return true;
	}

	/**
	 * Uses the six-frame shuffled trie for genomic runs; otherwise it uses the combined shuffled
	 * trie.
	 */
	private boolean CreateInspectInputFile(String FileName, boolean MSAlignmentMode) {
		String DB = "";

		if(SixFrameShuffledTrie != null)
			DB = SixFrameShuffledTrie;
		else
			DB = CombinedShuffledDBName;

		return CreateInspectInputFile(FileName, MSAlignmentMode, DB);
	}

	/**
	 * Rewrites the Inspect config file in place. It keeps every line except database lines and
	 * modification lines, then adds the search mode lines, the fixed and optional mods and the DB
	 * lines. Because the old DB and mod lines are dropped each time, calling it again on the same
	 * file does not add duplicate lines.
	 */
	private boolean CreateInspectInputFile(String FileName, boolean MSAlignmentMode, String DB) {
		String CurrFile = "", Line;
		BufferedReader Reader = null;
		BufferedWriter Writer = null;

		try {
			Reader = new BufferedReader(new FileReader(FileName));
			Line = Reader.readLine();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		//Copy over all parameters except the databases and mods
		while(Line != null) {
			StringTokenizer sTok = new StringTokenizer(Line, ",");

			// Blank lines have no tokens and are dropped from the rewritten file.
			if(sTok.countTokens() > 0) {
				String CurrToken = sTok.nextToken();

				if(CurrToken.toLowerCase().compareTo("db") != 0 && CurrToken.toLowerCase().compareTo("sequencefile") != 0) {
					// Any first token containing "mod" (in any case) is dropped, which already
					// covers the "mods" and "freemods" checks; lines whose first token contains
					// "blind" are dropped too.
					if(CurrToken.toLowerCase().indexOf("blind") < 0 && CurrToken.toLowerCase().indexOf("freemods") < 0 && CurrToken.toLowerCase().indexOf("mods") < 0 && CurrToken.toLowerCase().indexOf("mod") < 0)
						CurrFile += Line + '\n';
				}
			}

			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return false;
			}
		}

		try {
			Reader.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		if(MSAlignmentMode) {
			// MSAlignment mode turns on Inspect's blind search with one modification; otherwise
			// free mods are added only when -f was given.
			CurrFile += "blind,1\n";
			CurrFile += "mods,1\n";
		} else {
			if(FreeModsFlag == true)
				CurrFile += "freemods,1\n";
		}

		if(FixedMods != null) {
			for(int i = 0; i < FixedMods.length; i++) {
				if(FixedMods[i] != 0.0) {
					// (char)(i + 65) turns the array index back into a residue letter, e.g.
					// FixedMods[2] = 12.5 becomes "mod,12.5,C,fix".
					CurrFile += "mod," + FixedMods[i] + "," + (char) (i + 65) + ",fix" + "\n";
				}
			}
		}

		if(OptMods != null) {
			for(int i = 0; i < OptMods.length; i++) {
				if(OptMods[i] != 0.0) {
					CurrFile += "mod," + OptMods[i] + "," + (char) (i + 65) + ",opt" + "\n";
				}
			}
		}

		try {
			Writer = new BufferedWriter(new FileWriter(FileName));
			Writer.write(CurrFile);

			// The search database is written after all other settings, and the contaminant
			// database, if any, follows it as a second DB line.
			Writer.write("DB," + DB + "\n");

			if(ContaminantDBName != null)
				Writer.write("DB," + ContaminantDBName + "\n");

			Writer.newLine();
			Writer.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Replaces AllInspectAnnotations with the results in FileName and returns false when the file
	 * gives null or no annotations. When aBTLACoverage is below 1.0 the list is then trimmed by
	 * ReduceInspectCoverage.
	 */
	private boolean ParseInspectResults(String FileName) {
		AllInspectAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);

		if(AllInspectAnnotations == null || AllInspectAnnotations.length == 0)
			return false;

		if(this.aBTLACoverage < 1.0) {
			return this.ReduceInspectCoverage();
		}

		return true;
	}

	/**
	 * Adds the blind-search results in FileName to AllInspectAnnotations. A blind result is
	 * skipped when an existing annotation has the same scan number and spectrum file, so existing
	 * annotations win. AllInspectAnnotations must already be loaded.
	 */
	private boolean AddBlindResults(String FileName) {
		InspectAnnotation[] BlindAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);
		ArrayList Temp = new ArrayList();

		for(int i = 0; i < AllInspectAnnotations.length; i++) {
			Temp.add(AllInspectAnnotations[i]);
		}

		for(int i = 0; i < BlindAnnotations.length; i++) {
			boolean Found = false;

			for(int j = 0; j < AllInspectAnnotations.length; j++) {
				if((BlindAnnotations[i].ScanNumber == AllInspectAnnotations[j].ScanNumber) && (BlindAnnotations[i].SpectrumFile.compareTo(AllInspectAnnotations[j].SpectrumFile) == 0)) {
					Found = true;

					break;
				}
			}

			if(!Found) {
				Temp.add(BlindAnnotations[i]);
			}
		}

		// Prints only the number of new entries: the combined size minus the original size.
		System.out.println("Loaded " + (Temp.size() - AllInspectAnnotations.length) + " blind results");
		AllInspectAnnotations = new InspectAnnotation[Temp.size()];

		for(int i = 0; i < Temp.size(); i++) {
			AllInspectAnnotations[i] = (InspectAnnotation) Temp.get(i);
		}

		if(AllInspectAnnotations == null || AllInspectAnnotations.length == 0)
			return false;

		if(this.aBTLACoverage < 1.0) {
			return this.ReduceInspectCoverage();
		}

		return true;
	}

	/**
	 * Keeps annotations in their current order until together they cover the fraction
	 * aBTLACoverage of ABTLA_SEQUENCE residues, dropping those not found in that sequence. E.g.
	 * for a 100-residue sequence and 0.5, it stops once 50 different positions are covered. If the
	 * target is never reached, AllInspectAnnotations is left unchanged.
	 */
	private boolean ReduceInspectCoverage()
	{
		ArrayList TempAnns=new ArrayList();
		boolean[] Coverage=new boolean[AntibodyUtils.ABTLA_SEQUENCE.length()];
		double TotalCoverage=0;
		
		String CurrUnModdedAnn;
		InspectAnnotation[] Ret=null;
		
		for(int i=0;i<AllInspectAnnotations.length;i++)
		{
			if(AllInspectAnnotations[i] instanceof MSAlignmentAnnotation)
			{
				CurrUnModdedAnn=((MSAlignmentAnnotation)AllInspectAnnotations[i]).UnModdedAnn;
			}
			else
				CurrUnModdedAnn=AllInspectAnnotations[i].Annotation;
			
			// Only the first occurrence of the peptide in the sequence is counted toward coverage.
			int Pos=AntibodyUtils.ABTLA_SEQUENCE.indexOf(CurrUnModdedAnn);
			if(Pos>=0)
			{
				for(int j=Pos;j<Pos+CurrUnModdedAnn.length();j++)
				{
					// Counts a position only the first time it is covered, so overlapping peptides
					// do not count the same residues twice.
					if(Coverage[j]==false)
						TotalCoverage++;
					Coverage[j]=true;
				}		
				
				
				TempAnns.add(AllInspectAnnotations[i]);
			
				if(TotalCoverage/AntibodyUtils.ABTLA_SEQUENCE.length()>=aBTLACoverage)
				{
					Ret=new InspectAnnotation[TempAnns.size()];
					for(int k=0;k<Ret.length;k++)
						Ret[k]=(InspectAnnotation) TempAnns.get(k);
					System.out.println("Total coverage reaches "+TotalCoverage/AntibodyUtils.ABTLA_SEQUENCE.length());
					
					AllInspectAnnotations=Ret;
					
					return true;
					
				}
			}
		else
			System.out.println("ReduceInspectCoverage: Skipping "+CurrUnModdedAnn+" from "+AllInspectAnnotations[i].ProteinName);
		}
		
		System.out.println("WARNING:Total coverage only reaches "+TotalCoverage/AntibodyUtils.ABTLA_SEQUENCE.length());
		return true;
	}

	/**
	 * Writes a copy of the Inspect output named "<name>_tabFixed.<ext>" with each line trimmed of
	 * leading and trailing whitespace, and returns the new name. Any I/O error prints a stack
	 * trace and ends the process with status 0.
	 */
	private String CleanUpInspectTabs(String InspectOutputFile)
	{
		BufferedReader Reader = null;
		String Line = null;
		FileWriter Output = null;
		String OutputFile = Utils.GetFileNameNoExtension(InspectOutputFile) +
		"_tabFixed." + Utils.GetFileExtension(InspectOutputFile);

		try {
			Reader = new BufferedReader(new FileReader(InspectOutputFile));
			Output = new FileWriter(OutputFile);

			Line = Reader.readLine();
		} catch(IOException E) {
			E.printStackTrace();
			System.exit(0);
		}

		while(Line != null) {
			Line = Line.trim();
			try {
				Output.write(Line + "\n");
				Line = Reader.readLine();
			} catch(IOException E) {
				E.printStackTrace();
				System.exit(0);
			}
		}

		try {
			Reader.close();
			Output.close();
		} catch(IOException E) {
			E.printStackTrace();
			System.exit(0);
		}

		return OutputFile;
	}

	// runs the full set of inspect runs in normal mode
	// and loads the significant annotations
	private boolean RunInspect(boolean RunInspectFlag) {
		int i;
		String Command;
		File Test;
		
		// Both combined file names come from OutputFileName, so different output names keep
		// separate Inspect results.
		String CombinedPValuedFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_P01.txt";
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput.out";
		Test=new File(CombinedOutputFile);
		
		// The parameter hides the field of the same name; inside this method the parameter decides
		// whether to rerun.
		boolean OldVal=this.RunInspectFlag;

		System.out.println("***Running Inspect in normal mode....");
		InspectOutputFiles=new String[InspectConfigFiles.length];
		
		// call inspect as a system command
		for(i = 0;i < InspectConfigFiles.length;i++) {
			// Each config gets an output named after it with a .out extension; the array is
			// rebuilt on every call.
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) + ".out";

			Test=new File(CombinedOutputFile);
			///Rerun Inspect only if the combined output file does not exist
			if(RunInspectFlag||!Test.exists())
			{
				CreateInspectInputFile(InspectConfigFiles[i], false);
				// Each config is rewritten (database and mod lines) just before Inspect runs on
				// it, so it always points at the current database.
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
				if (PathtoMSGF != null)
					InspectOutputFiles[i] = RunMSGF(InspectConfigFiles[i], InspectOutputFiles[i]);
				if (InspectOutputFiles[i] == null)
					return false;
			}
		}

		
		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);
		
		///Rerun this only if we need to
		Test=new File(CombinedPValuedFile);
		if (PathtoMSGF == null)
		{	
			if(RunInspectFlag||!Test.exists())
			{	
				// PValue.py filters the combined output with InspectPValueCutoff; the "-S 0.5" and
				// "-1" arguments are passed as they are.
				Command = "python " + InspectPath + "PValue.py -r "
				+ CombinedOutputFile + " -w "
				+ CombinedPValuedFile + " -p "
				+ InspectPValueCutoff + " -S " + 0.5 + " -1";

				Test=new File(CombinedPValuedFile);
				if(RunInspectFlag||!Test.exists())
				{
					try {
						System.out.println(Command);
						Utils.RunCommand(Command, null, InspectPath);
					} catch(Exception E) {
						System.out.println(E.getMessage());
						return false;
					}
				}
			}
		}
		else {
			if(RunInspectFlag||!Test.exists())
			{
				// With MSGF, the decoy-based filter in PValue is used instead, in score mode 0,
				// with the same cutoff.
				DeterminePValue(CombinedOutputFile,CombinedPValuedFile,InspectPValueCutoff,0);
			}
		}
		// The filtered file becomes AllInspectAnnotations; an empty or missing result makes
		// RunInspect fail.
		if(!ParseInspectResults(CombinedPValuedFile))
			return false;

		System.out.println("Loaded "+AllInspectAnnotations.length+" Inspect annotations");
	
		RunInspectFlag=OldVal;
		return true;
	}
	
	///Runs MSGF to produce p-values for the inspect output, using the inspect input file to extract the spectrum file 
	public String RunMSGF(String InspectInput, String InspectOutput)
	{
		BufferedReader Reader = null;
		String Line = null;
		String SpectrumDir=null;
		
		try {
			Reader = new BufferedReader(new FileReader(InspectInput));

			Line = Reader.readLine();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		while(Line != null) {
			StringTokenizer sTok = new StringTokenizer(Line, ",");

			if(sTok.countTokens() > 0) {
				String CurrToken = sTok.nextToken();

				if(CurrToken.toLowerCase().compareTo("spectra") == 0) {
					SpectrumDir = Utils.GetFilePath(sTok.nextToken());
					break;
				}
			}

			try {
				Line = Reader.readLine();
			} catch(IOException E) {
				System.err.println(E.getMessage());
				return null;
			}
		}

		if(SpectrumDir == null) {
			System.err.println("No Spectrum file specified in the InputFile: " + InspectInput);
			// With no spectra line the whole process ends with status 0 instead of returning null.
			System.exit(0);
		}
		
		try {
			Reader.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		String OutputFile = Utils.GetFileNameNoExtension(InspectOutput) + "_MSGF.txt";
		String Command ="java -Xmx2000M -jar "+PathtoMSGF+File.separator+"MSGF.jar -inspect "+InspectOutput+" -d "+SpectrumDir;
		
		///Add the aaSet flag
		
		if(FixedMods!=null&&FixedMods[2]==57)
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetC57.txt -o "+OutputFile;
		else if(FixedMods!=null&&FixedMods[2]==99)
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetC99.txt -o "+OutputFile;
		else
			Command+=" -aaSet "+PathtoMSGF+File.separator+"AASetStandard.txt -o "+OutputFile;

		int ProteaseNum=0;
		// The protease is guessed from the output file name: "chymo" gives 2, "tryp" gives 1 and
		// anything else 0; "chymo" is checked first, so a name containing both gets 2.
		if(InspectOutput.toLowerCase().indexOf("chymo")>=0)
			ProteaseNum=2;
		else if(InspectOutput.toLowerCase().indexOf("tryp")>=0)
			ProteaseNum=1;
		Command+=" -e "+ProteaseNum;
		
		try{
			// The command is printed only after it returns, so a command that throws is not
			// echoed.
			Utils.RunCommand(Command,null,InspectPath);
			System.out.println(Command);
			return OutputFile;
		}
		catch(Exception E)
		{
			System.out.println(E.getMessage());
			return null;
		}
		
	}
	
	///Finds significant annotations and writes them to the final output file
	public void DeterminePValue(String RawOutputFile, String FinalOutputFile, double PValueCutoff,int ScoreMode)
	{
		// Delegates to PValue, which writes the annotations passing PValueCutoff to
		// FinalOutputFile.
		PValue.PerformPValueCutoffWithDecoys(RawOutputFile,FinalOutputFile, PValueCutoff,ScoreMode);
	}
	
	
	/**
	 * Writes every selected template that has a sequence, over all paths, as a FASTA record under
	 * its TemplateName into "<output>_MSAlignmentDB.fasta". It prepares that file as a trie and
	 * returns the shuffled trie path, or null on failure. SelectedTemplates must already be set by
	 * CreateSequenceSeeds.
	 */
	private String CreateDatabaseFromTemplates() {
		String OutputFile = Utils.GetFileNameNoExtension(OutputFileName) + "_" + "MSAlignmentDB.fasta";
		BufferedWriter Writer = null;

		try {
			Writer = new BufferedWriter(new FileWriter(OutputFile));
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		for(int i = 0;i < SelectedTemplates.length;i++) {
			Template Ptr = SelectedTemplates[i];

			while(Ptr != null) {
				// Templates without a sequence are skipped, but the walk along the path continues.
				if(Ptr.Sequence == null) {
					Ptr = Ptr.NextInList;
					continue;
				}

				String Line = ">" + Ptr.TemplateName + "\n";
				Line += Ptr.Sequence;

				try {
					Writer.write(Line);
					Writer.newLine();
				} catch(IOException E) {
					System.err.println(E.getMessage());
					return null;
				}

				Ptr = Ptr.NextInList;
			}
		}

		try {
			Writer.close();
		} catch(IOException E) {
			System.err.println(E.getMessage());
			return null;
		}

		return PrepAndShuffleDBPlain(OutputFile);
	}

	private boolean RunMSAlignment(boolean RunInspectFlag) {
		// The search runs only against the selected templates; if preparing them fails,
		// MSAlignmentDB is null.
		String MSAlignmentDB = CreateDatabaseFromTemplates();

		for(int i = 0;i < InspectConfigFiles.length;i++) {
			// Reuses the InspectOutputFiles array that RunInspect created, so RunInspect must have
			// run first.
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) + ".out";

			if(RunInspectFlag) {
				// The config is rewritten for blind search with one modification against the
				// template database.
				CreateInspectInputFile(InspectConfigFiles[i], true, MSAlignmentDB);
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
			}
		}
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_Blind.out";
		String CombinedPValuedFile=Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_Blind_P01.txt";
		File Test;
		Test=new File(CombinedOutputFile);
		///Rerun this only if we need to
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);

			// Only the Cat call above is conditional; the command below is built and the results
			// added to the seeds every time.
			String Command = "python " + InspectPath + "PValue.py -r "
			+ CombinedOutputFile + " -w "
			+ CombinedPValuedFile + " -p 0.05" + " -S " + 0.5 + " -1 -b";
			
			///Rerun this only if we need to
			Test=new File(CombinedPValuedFile);
			if(RunInspectFlag||!Test.exists())
			{
				try {
					Utils.RunCommand(Command, null, InspectPath);
				} catch(Exception E) {
					System.out.println(E.getMessage());
					return false;
				}
			}
			
			// Matching blind results become anchors on the selected templates.
			AddResultsToSeeds(CombinedPValuedFile);
		
		return true;
	}

	/**
	 * Searches the spectra again with free modifications against a database built from the
	 * selected templates, filters the results, and adds them to the seeds. RunDriver only calls it
	 * when FreeModsFlag is set, so the configs it rewrites get the freemods line.
	 */
	private boolean RunFreeMods(boolean RunInspectFlag) {
		System.out.println("***Running inspect in Free mod mode");

		String MSAlignmentDB = CreateDatabaseFromTemplates();
		
		String CombinedOutputFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_FreeMod.out";
		String CombinedPValuedFile = Utils.GetFileNameNoExtension(OutputFileName) +"_CombinedInspectOutput_FreeMod_P01.txt";
		
		File Test;
		
		// The existence check is made once, before the loop, so either every config is rerun or
		// none is.
		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist or caller demands
		for(int i = 0;i < InspectConfigFiles.length;i++) {
			// The "_freemod" suffix keeps these outputs apart from the normal Inspect outputs.
			InspectOutputFiles[i] = Utils.GetFileNameNoExtension(InspectConfigFiles[i]) +"_freemod.out";
			if(RunInspectFlag||!Test.exists()) {
				CreateInspectInputFile(InspectConfigFiles[i], false, MSAlignmentDB);
				RunInspectCommand(InspectConfigFiles[i], InspectOutputFiles[i]);
				if (PathtoMSGF != null)
					InspectOutputFiles[i] = RunMSGF(InspectConfigFiles[i], InspectOutputFiles[i]);
				if (InspectOutputFiles[i] == null)
					return false;
			}
		}

		Test=new File(CombinedOutputFile);
		///Rerun Inspect only if the combined output file does not exist
		if(RunInspectFlag||!Test.exists())
			Utils.Cat(InspectOutputFiles,CombinedOutputFile);
		
		///Rerun this only if we need to
		Test=new File(CombinedPValuedFile);
		if (PathtoMSGF == null)
		{	
			if(RunInspectFlag||!Test.exists())
			{	
				String Command = "python " + InspectPath + "PValue.py -r "
				+ CombinedOutputFile + " -w "
				+ CombinedPValuedFile + " -p "
				+ InspectPValueCutoff + " -S " + 0.5 + " -1";

				Test=new File(CombinedPValuedFile);
				if(RunInspectFlag||!Test.exists())
				{
					try {
						Utils.RunCommand(Command, null, InspectPath);
					} catch(Exception E) {
						System.out.println(E.getMessage());
						return false;
					}
				}
			}
		}
		else {
			if(RunInspectFlag||!Test.exists())
			{
				DeterminePValue(CombinedOutputFile,CombinedPValuedFile,InspectPValueCutoff,0);
			}
		}
		
		// Runs whether or not Inspect was rerun, loading the filtered file as it stands.
		AddResultsToSeeds(CombinedPValuedFile);
		
		return true;
	}

	/** Looks for antibody seeds using a blind search and adds them to the set of anchors **/

	private void AddResultsToSeeds(String FileName) {

		InspectAnnotation[] BlindAnnotations = InspectAnnotation.LoadInspectResultsFile(FileName);
		boolean LocalDebug = true;

		if (LocalDebug) {
			System.out.println("----Adding " + BlindAnnotations.length + " Freemod results to seeds----");
		}

		Hashtable PeptideExists = new Hashtable();

		ArrayList Temp = new ArrayList();


		// Add the current Inspect annotations to this new list
		for (int i = 0; i < AllInspectAnnotations.length; i++) {
			Temp.add(AllInspectAnnotations[i]);
		}

		for (int i = 0; i < BlindAnnotations.length; i++) {
			boolean Found = false;

			// A result counts as present when an existing annotation has the same scan number and
			// spectrum file; such results are ignored.
			for (int j = 0; j < AllInspectAnnotations.length; j++) {
				if ((BlindAnnotations[i].ScanNumber == AllInspectAnnotations[j].ScanNumber) && (BlindAnnotations[i].SpectrumFile.compareTo(AllInspectAnnotations[j].SpectrumFile) == 0)) {
					Found = true;
					break;
				}
			}

			if (!Found) {
				String SpectrumName = Utils.GetFileNameNoExtension(Utils.GetBaseName(BlindAnnotations[i].SpectrumFile));

				// The key has the same form LoadPRMs uses: file name without path and extension,
				// "_" and scan number, e.g. "run1_2045"; results for spectra without a loaded PRM
				// spectrum are skipped completely.
				String HashKey = SpectrumName + "_" + BlindAnnotations[i].ScanNumber;

				if (SpectrumNodeIndex.containsKey(HashKey)) {
					SpectrumNode CurrNode = (SpectrumNode) SpectrumNodeIndex.get(HashKey);
					// The annotation is attached before a template is searched, so it has to be
					// cleared again if no template fits.
					CurrNode.SetInspectAnnotation(BlindAnnotations[i]);


					boolean FoundPep = false;

					// Find a template to put this new peptide onto
					for (int k = 0; k < SelectedTemplates.length && !FoundPep; k++) {
						Template Ptr = SelectedTemplates[k];

						while (Ptr != null && !FoundPep) {
							if (Ptr.Sequence == null) {
								Ptr = Ptr.NextInList;
								continue;
							}

							String CurrUnModdedAnn;

							if (BlindAnnotations[i] instanceof MSAlignmentAnnotation) {
								CurrUnModdedAnn = ((MSAlignmentAnnotation) BlindAnnotations[i]).UnModdedAnn;
							} else {
								CurrUnModdedAnn = BlindAnnotations[i].Annotation;
							}

							// Matching uses the unmodified peptide, so a modified result still
							// lands on a template containing its plain sequence.
							int PeptidePos = Ptr.Sequence.indexOf(CurrUnModdedAnn);

							if (PeptidePos >= 0) {
								Ptr.AddAnchor(BlindAnnotations[i]);
								FoundPep = true;
								// This break leaves the walk along the path, and the !FoundPep
								// condition then ends the loop over paths, so each result is
								// anchored once at most.
								break;
							}

							Ptr = Ptr.NextInList;
						}
					}

					if (!FoundPep) {
						System.err.println("ERROR: Blind search revealed unmappable peptide: " + BlindAnnotations[i].Annotation);

						// Erase the annotation from the node since it is unmappable
						CurrNode.SetInspectAnnotation(null);

					} else {
						// Only results that were placed on a template join the returned annotation
						// list.
						Temp.add(BlindAnnotations[i]);
					}

				}
			}
		}

		System.out.println("Loaded " + (Temp.size() - AllInspectAnnotations.length) + " blind results");

		AllInspectAnnotations = new InspectAnnotation[Temp.size()];

		for (int i = 0; i < Temp.size(); i++) {
			AllInspectAnnotations[i] = (InspectAnnotation) Temp.get(i);
		}

		System.out.println("Total Inspect results: " + AllInspectAnnotations.length);

		for (int k = 0; k < SelectedTemplates.length; k++) {

			// For each node in the path run the ReconcileSequence method
			Template Ptr = SelectedTemplates[k];

			while (Ptr != null) {

				Seed Anchors = Ptr.Anchors;

				while (Anchors != null) {
					// Every anchor on every selected template is reconciled, not only those that
					// got new results.
					Anchors.ReconcileSequence();
					Anchors = Anchors.NextSeed;
				}

				Ptr = Ptr.NextInList;
			}
		}

	}

	/**
	 * Runs the Inspect binary in InspectPath on one config, writing OutputFile, and adds '/'
	 * between the path and "inspect" only when the path lacks one. It returns false if the command
	 * throws.
	 */
	private boolean RunInspectCommand(String InputFile, String OutputFile) {

		String Command;

		if (InspectPath.charAt(InspectPath.length() - 1) == '/') {
			Command = InspectPath + "inspect -i " + InputFile + " -o " + OutputFile + " -r " + InspectPath;
		} else {
			Command = InspectPath + "/inspect -i " + InputFile + " -o " + OutputFile + " -r " + InspectPath;
		}

		try {

			System.out.println(Command);

			Utils.RunCommand(Command, null, InspectPath);

		} catch (Exception E) {
			System.err.println(E.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Loads every PRM file, keeps spectra with at least 10 PRMs, wraps them in SpectrumNodes and
	 * indexes them by "basename_scan". It computes the mean PRM score over all kept peaks. It
	 * fails on a load error or on two spectra with the same key.
	 */
	private boolean LoadPRMs() {

		System.out.println("Loading PRMs...");

		ArrayList TempList = new ArrayList();

		int TotalPRMs = 0;
		double TotalPRMScore = 0;

		for (int i = 0; i < PRMFileNames.length; i++) {
			PRMSpectrum[] AllPRMs;
			try {
				// Any exception from loading one file ends the whole load with false.
				AllPRMs = PRMSpectrum.LoadAllPRMSpectrum(PRMFileNames[i]);
			} catch (Exception E) {
				System.err.println(E.getMessage());
				return false;
			}

			for (int j = 0; j < AllPRMs.length; j++) {
				// Only add spectra that have 10 or more PRMs in it
				if (AllPRMs[j].PRMs.length >= 10) {
					TempList.add(AllPRMs[j]);
				}
			}
		}

		PRMSpectrum[] AllPRMs = new PRMSpectrum[TempList.size()];

		for (int i = 0; i < TempList.size(); i++) {
			AllPRMs[i] = (PRMSpectrum) TempList.get(i);

			TotalPRMs += AllPRMs[i].PRMs.length;
			// PRMs.length times MeanScore recovers each spectrum's total score, so the final ratio
			// is a mean per peak: 10 peaks with mean 2.0 and 30 peaks with mean 4.0 give (20 +
			// 120) / 40 = 3.5.
			TotalPRMScore += AllPRMs[i].PRMs.length * AllPRMs[i].MeanScore;
		}

		// A new index is built on each call, so earlier keys do not survive a reload.
		SpectrumNodeIndex = new Hashtable();

		AllSpectra = new SpectrumNode[AllPRMs.length];

		for (int i = 0; i < AllSpectra.length; i++) {

			AllSpectra[i] = new SpectrumNode(AllPRMs[i]);

			// Setup the helper index
			String FileName = Utils.GetFileNameNoExtension(Utils.GetBaseName(AllPRMs[i].FileName));

			String HashKey = FileName + "_" + AllPRMs[i].ScanNumber;

			// Two spectra with the same file name and scan number stop the load, since later
			// lookups by key need one node per key.
			if (SpectrumNodeIndex.containsKey(HashKey)) {
				System.err.println("ERROR: LoadPRMs found two PRMs for " + HashKey);
				return false;
			}

			SpectrumNodeIndex.put(HashKey, AllSpectra[i]);
		}

		System.out.println("Loaded " + AllSpectra.length + " PRMSpectra");

		if (Debug) {
			// With no kept PRMs this is 0.0 / 0 and prints NaN; the check below keeps that value
			// out of the penalty.
			System.out.println("Mean PRMScore: " + (TotalPRMScore / TotalPRMs));
		}

		if (AntibodyUtils.APPLY_MATCH_PENALTY && TotalPRMs > 0) {
			// The missing-peak penalty is the mean PRM score, e.g. 3.5 in the example above, and
			// only when -p turned the penalty on.
			AntibodyUtils.MISSING_PEAK_PENALTY = (TotalPRMScore / TotalPRMs);
		}

		return true;
	}

	/**
	 * Removes every spectrum's Inspect annotation and MS alignment, so the next divergence
	 * iteration starts from bare spectra.
	 */
	private boolean ClearPRMs() {
		for (int i = 0; i < AllSpectra.length; i++) {
			AllSpectra[i].SetInspectAnnotation(null);
			AllSpectra[i].SetMSAlignment(null);
		}

		return true;
	}

	/**
	 * Goes through the list of InspectAnnotations and adds the annotation to the correct
	 * SpectrumNode
	 */

	private boolean AddInspectResultsToSpectrumNodes() {

		int TotalInspectResults = 0;

		for (int i = 0; i < AllInspectAnnotations.length; i++) {
			String FileName = Utils.GetFileNameNoExtension(Utils.GetBaseName(AllInspectAnnotations[i].SpectrumFile));

			String HashKey = FileName + "_" + AllInspectAnnotations[i].ScanNumber;

			if (SpectrumNodeIndex.containsKey(HashKey)) {
				TotalInspectResults++;
				SpectrumNode CurrNode = (SpectrumNode) SpectrumNodeIndex.get(HashKey);
				CurrNode.SetInspectAnnotation(AllInspectAnnotations[i]);

			}
		}

		System.out.println("Loaded Inspect Results for " + TotalInspectResults + " SpectrumNodes");

		return true;
	}


	/**
	 * Maps every annotated unmodified peptide to its protein locations, groups peptides by
	 * protein, creates anchors on each template that has peptides, and forbids templates that
	 * share too many peptides from being chosen together. It then picks the best template paths
	 * and learns the score cutoff from them. It returns false when no path is chosen.
	 */
	private boolean CreateSequenceSeeds() {

		System.out.println("Creating sequence seeds...");

		// For each protein, list the peptides that land on it
		Hashtable ProteinIDs = new Hashtable();

		// For each peptide list the spectra (anchors) that support it
		Hashtable Peptides = new Hashtable();

		// For each peptide, store the possible proteins that it could
		// come from
		Hashtable Peptide2ProteinIDs = new Hashtable();



		boolean LocalDebug = false;

		for (int i = 0; i < AllInspectAnnotations.length; i++) {


			InspectAnnotation CurrAnnotation = AllInspectAnnotations[i];

			String CurrUnModdedAnn;

			if (CurrAnnotation instanceof MSAlignmentAnnotation) {
				CurrUnModdedAnn = ((MSAlignmentAnnotation) CurrAnnotation).UnModdedAnn;
			} else {
				CurrUnModdedAnn = CurrAnnotation.Annotation;
			}

			// First time this peptide is seen
			if (!Peptides.containsKey(CurrUnModdedAnn)) {
				ArrayList Temp = new ArrayList();

				Temp.add(new Integer(i));

				// Each location is an Object[] whose entry 1 is the protein id (an Integer) and
				// entry 3 the protein name, as the casts below read them.
				ArrayList Locations = TrieDatabase.GetAllLocations(CurrUnModdedAnn);


				if (LocalDebug) {
					System.out.println("New peptide: " + CurrUnModdedAnn);
				}

				// Only the first annotation seen for a peptide gets IsUnique set; later
				// annotations of it take the else branch and keep their own value.
				if (Locations.size() == 1) {
					CurrAnnotation.IsUnique = true;
				}

				if (LocalDebug) {
					System.out.println("Found locations: " + Locations.size());
				}

				// Peptides with no location are not stored, so the next annotation of the same
				// peptide takes this branch again and queries the trie again.
				if (Locations.size() == 0) {
					continue;
				}

				Peptides.put(CurrUnModdedAnn, Temp);

				Peptide2ProteinIDs.put(CurrUnModdedAnn, Locations);

				for (int LocIndex = 0; LocIndex < Locations.size(); LocIndex++) {
					// Adjust for the target/decoy
					Object[] Loc = (Object[]) Locations.get(LocIndex);

					int ProteinID = (Integer) Loc[1];

					// The protein name is stored at index 3 of the location
					String ProteinName = (String) Loc[3];


					// Important: the following line only works when the new
					// database with the concatenated decoys is used
					ProteinID = ProteinID / 2;


					// Proteins whose names start with "XXX" are skipped here as decoys, so only
					// target proteins collect peptides.
					if (ProteinName.substring(0, 3).compareTo("XXX") == 0) {
						// Location is the shuffled decoy
						if (LocalDebug) {
							System.out.println("Protein " + Loc[0] + " - " + ProteinName);
						}
					} else {
						if (LocalDebug) {
							System.out.println("  Location " + ProteinID + " is " + ProteinName);
						}
						ArrayList PepList;

						// Make a list of peptides that this protein contains
						if (!ProteinIDs.containsKey(new Integer(ProteinID))) {
							if (LocalDebug && !LocalDebug) {
								System.out.println("This is the first peptide for this protein!");
							}
							PepList = new ArrayList();
						} else {
							PepList = (ArrayList) ProteinIDs.get(new Integer(ProteinID));
							if (LocalDebug && !LocalDebug) {
								System.out.println("This protein already has " + PepList.size() + " peptides");
							}
						}
						PepList.add(CurrUnModdedAnn);
						ProteinIDs.put(new Integer(ProteinID), PepList);
					}
				} // end for each protein location of this peptide

			} else {
				// Already saw this peptide so we just add the PRM id to the
				// list of supporting PRMs
				ArrayList Temp = (ArrayList) Peptides.get(CurrUnModdedAnn);
				Temp.add(new Integer(i));
				Peptides.put(CurrUnModdedAnn, Temp);

				if (LocalDebug) {
					System.out.println("Already saw " + CurrUnModdedAnn);
				}
			}

			if (LocalDebug) {
				Utils.WaitForEnter();
			}
		}

		System.out.println("Loaded " + ProteinIDs.size() + " templates and " + Peptides.size() + " peptides");


		if (AllTemplates == null) {
			System.out.println("CreateSeeds: No templates loaded!!!!");
			// With no templates at all the whole process ends with status 0.
			System.exit(0);
		}

		// Using the valid protein IDs, create a list of edges with the
		// intersection of peptides as weights
		Hashtable RedundantPeptides = new Hashtable();


		for (int i = 0; i < AllTemplates.length; i++) {


			// Only look at proteins that have at least one peptide mapped to them
			if (ProteinIDs.containsKey(new Integer(AllTemplates[i].ProteinID))) {
				if (LocalDebug) {
					System.out.println("Considering template " + AllTemplates[i].TemplateName);
				}

				// clear redundant peptides from previous protein
				RedundantPeptides.clear();

				ArrayList Spectra = new ArrayList();

				// First we need to hook Supporting spectra to the nodes in
				// each graph
				ArrayList PeptideList = ((ArrayList) ProteinIDs.get(new Integer(AllTemplates[i].ProteinID)));

				if (LocalDebug) {
					System.out.println("  contains " + PeptideList + " peptides");
				}

				for (int p = 0; p < PeptideList.size(); p++) {

					String Peptide = (String) PeptideList.get(p);

					// For each peptide (vertex in the graph) get the
					// Spectrum indicies that contain this peptide
					ArrayList SpectraIndexes = ((ArrayList) Peptides.get(Peptide));

					if (LocalDebug) {
						System.out.println("  '" + Peptide + "' has " + SpectraIndexes.size() + " spectra");
					}

					// Now convert the indices to InspectAnnotations
					for (int j = 0; j < SpectraIndexes.size(); j++) {
						int Index = ((Integer) SpectraIndexes.get(j)).intValue();
						// The annotations of every peptide on this protein are collected as the
						// spectra to anchor on the template.
						Spectra.add(AllInspectAnnotations[Index]);
					}

					// If this peptide (vertex) also appears on other
					// proteins we count it as shared with them

					ArrayList OtherProteins = ((ArrayList) Peptide2ProteinIDs.get(Peptide));

					if (LocalDebug) {
						System.out.println("  '" + Peptide + "' has " + OtherProteins.size() + " proteins");
					}

					// For each other protein count the shared peptides
					for (int j = 0; j < OtherProteins.size(); j++) {
						Object[] rID = (Object[]) OtherProteins.get(j);
						// Ids are halved the same way as above; a location whose halved id equals
						// this template's own, such as its own decoy, is not counted as shared.
						int rIDTrue = (((Integer) rID[1]).intValue()) / 2;

						if (rIDTrue != AllTemplates[i].ProteinID) {
							if (!RedundantPeptides.containsKey(new Integer(rIDTrue))) {
								RedundantPeptides.put(new Integer(rIDTrue), new Integer(0));
							}

							int Count = ((Integer) RedundantPeptides.get(new Integer(rIDTrue))).intValue();

							RedundantPeptides.put(new Integer(rIDTrue), new Integer(Count + 1));
						}
					}

				}

				System.out.println("Creating anchors on template...");
				// Anchors are created before competing templates are checked, so every template
				// with peptides gets anchors whether or not it is later forbidden.
				CreateAnchorsOnTemplate(AllTemplates[i].ProteinID, Spectra);

				Enumeration CompetingTemplates = RedundantPeptides.keys();


				System.out.println("Determining competing templates...");

				while (CompetingTemplates.hasMoreElements()) {

					int OffendingID = ((Integer) CompetingTemplates.nextElement()).intValue();

					int Count = ((Integer) RedundantPeptides.get(new Integer(OffendingID))).intValue();

					// We impose the rule that the other sequence
					// must share more than 2 peptides
					// or that it must share at least 50% of the peptides
					// of this protein

					if (Count <= 2 && !(((double) Count / PeptideList.size()) >= 0.50)) {
						continue;
					}



					for (int k = 0; k < AllTemplates.length; k++) {
						if (AllTemplates[k].ProteinID == OffendingID) {

							if (AllTemplates[k].TemplateName == null) {
								// A missing name is looked up in the trie under id 2n + 1 for
								// halved id n.
								AllTemplates[k].TemplateName = TrieDatabase.getProteinName((AllTemplates[k].ProteinID * 2) + 1);
							}

							if (!LocalDebug || LocalDebug) {
								System.out.println("*[" + AllTemplates[i].TemplateName + " Shares " + Count + " peptides with " + AllTemplates[k].TemplateName);
							}

							// Only the first template with the competing id gets the edge, because
							// of the break below.
							AllTemplates[i].AddForbiddenEdge(AllTemplates[k]);
							break;
						}
					}


				}

				if (LocalDebug) {
					Utils.WaitForEnter();
				}

			}
		}

		System.out.println("Selecting best templates...");

		// Chooses paths of templates that respect the forbidden edges, using MinPeptidesPerPath (2
		// by default).
		SelectedTemplates = Template.ChooseBestTemplateSetMultiPath(AllTemplates, MinPeptidesPerPath);

		if (SelectedTemplates != null) DebugPrintSelectedTemplates();

		// The run always stops here and waits for Enter, whatever the debug settings.
		Utils.WaitForEnter();

		if (SelectedTemplates != null) {
			// Needs the chosen paths and their anchors, so it runs only after a successful
			// selection.
			LearnQFromInspect();
		}

		if (SelectedTemplates != null) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Prints every template with a sequence on each chosen path; templates without a sequence are
	 * passed over silently.
	 */
	public void DebugPrintSelectedTemplates() {

		System.out.println("Selected " + SelectedTemplates.length + " paths from the graphs");
		for (int i = 0; i < SelectedTemplates.length; i++) {
			System.out.println("Template list [" + i + "]");
			Template Ptr = SelectedTemplates[i];

			while (Ptr != null) {

				if (Ptr.Sequence != null) {
					Ptr.DebugPrint();
				}
				Ptr = Ptr.NextInList;

			}

		}

	}


	/**
	 * Finds the first template with ProteinID and creates anchors on it from Spectra using
	 * TrieDatabase; an unknown id ends the process with status 0.
	 */
	public void CreateAnchorsOnTemplate(int ProteinID, ArrayList Spectra) {

		Template CurrTemplate = null;

		for (int i = 0; i < AllTemplates.length; i++) {
			if (ProteinID == AllTemplates[i].ProteinID) {
				CurrTemplate = AllTemplates[i];
				break;
			}
		}

		if (CurrTemplate == null) {
			System.err.println("ERROR: Unable to find template with Protein ID " + ProteinID);
			System.exit(0);
		}

		System.out.println("Creating anchors...");
		CurrTemplate.CreateAnchors(Spectra, TrieDatabase, false);
	}

  /**
	   * Scores the spectra supporting each template anchor against overlapping (true)
	   * and non-overlapping (false) windows of the anchor, builds a distribution of
	   * True/False scores and sets AntibodyUtils.MSALIGN_SCORE_CUTOFF from it.
	   */
  private void LearnQFromInspect() {
    // Holding a score histogram of 200 bins means any alignment score of 199 or more is counted in
    // the top bin.
    boolean LocalDebug = false;
    if (SelectedTemplates == null) return;
    
    double TrueSpectraScores = 0;
    int TrueSpectraCount = 0;
    double FalseSpectraScores = 0;
    int FalseSpectraCount = 0;
    double MaxTrueScore = 0;
    double MinTrueScore = Double.MAX_VALUE;
    double MaxFalseScore = 0;
    double MinFalseScore = Double.MAX_VALUE;
    ArrayList TrueCounts = new ArrayList();
    ArrayList FalseCounts = new ArrayList();
    // Bins are indexed by the integer part of the score, so 57.8 goes into bin 57.
    int[] FalseDistro = new int[200];
    int[] TrueDistro = new int[200];
    for (int i=0; i<SelectedTemplates.length; i++) {
      Template Ptr = SelectedTemplates[i];
      while (Ptr != null) {
        if (Ptr.Anchors == null) {
          Ptr = Ptr.NextInList;
          continue;
        }
        for (Seed CurrAnchor = Ptr.Anchors; CurrAnchor != null; CurrAnchor = CurrAnchor.NextSeed) {
          if (LocalDebug || !LocalDebug) System.out.println ("Considering Anchor: "+CurrAnchor.AnchoredSeedSequence);
          
          //Find out which, if any, spectra support this anchor
          ArrayList SpectraList = CurrAnchor.SupportingSpectra;
          // Starts[j][0] is where the unmodified annotation begins in the anchor and Starts[j][1]
          // is one past its end. Starts[j][0] is -1 when the spectrum is not indexed or the
          // annotation does not occur in the anchor, and the window loop below skips it.
          int[][] Starts = new int[SpectraList.size()][2];
          SpectrumNode[] CurrSpectra = new SpectrumNode[Starts.length];
          for (int j=0; j<Starts.length; j++) {
            InspectAnnotation CurrAnn = (InspectAnnotation)SpectraList.get(j);
            // The key uses the spectrum file's base name without extension plus the scan number,
            // to find the spectrum's node in SpectrumNodeIndex.
            String Key = Utils.GetBaseNameNoExtension(CurrAnn.SpectrumFile)+"_"+CurrAnn.ScanNumber;
            SpectrumNode Spectrum = null; 
            if (SpectrumNodeIndex.containsKey(Key)) {
              Spectrum = (SpectrumNode)SpectrumNodeIndex.get(Key);
              String CurrUnModdedAnn;
              if (CurrAnn instanceof MSAlignmentAnnotation) CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
              else CurrUnModdedAnn = CurrAnn.Annotation;
              CurrSpectra[j] = Spectrum;
              //It contains the right one.
              Starts[j][0] = CurrAnchor.AnchoredSeedSequence.indexOf(CurrUnModdedAnn);
              Starts[j][1] = Starts[j][0]+CurrUnModdedAnn.length();
            }
            else {
              Starts[j][0] = -1;
              CurrSpectra[j] = null;
            }
          }
          
          // j is the exclusive end of a test window on the anchor, running from
          // MIN_OVERLAPPING_PEAKS to the anchor length; each window is up to 10 residues ending at
          // j.
          for (int j=AntibodyUtils.MIN_OVERLAPPING_PEAKS; j<=CurrAnchor.AnchoredSeedSequence.length(); j++) {
            if (LocalDebug) System.out.println ("Considering anchor ending at "+j);
            
            for (int k=0; k<Starts.length; k++) {
              if (Starts[k][0] >=0 ) 
                if ((Starts[k][0] <= (j-AntibodyUtils.MIN_OVERLAPPING_PEAKS)+1) && (Starts[k][1] >= j)) {
                  
                  if (LocalDebug) {
                    System.out.println ("Found a spectrum with overlaps this, starts at "+Starts[k][0]+" and ends at "+Starts[k][1]);
                    CurrSpectra[k].DebugPrint();
                  }
                  
                  //This is a true spectrum
                  String TestSeq = CurrAnchor.AnchoredSeedSequence.substring(Math.max(0,j-10), j);
                  double CurrScore = AntibodyUtils.AlignmentScoreSpecAlign(TestSeq, CurrSpectra[k].GetPRMSpectrum(), PRMTolerance);
                  if (LocalDebug) {
                    System.out.println ("Score: "+CurrScore);
                    Utils.WaitForEnter();
                  }
                  // Negative scores are left out of the counts and the histogram entirely.
                  if (CurrScore < 0) continue;
                  if ((int)CurrScore >= TrueDistro.length) CurrScore = TrueDistro.length-1;
                  TrueSpectraCount++;
                  TrueCounts.add (new Double (CurrScore));
                  TrueDistro[(int)CurrScore]++;
                  if (CurrScore > MaxTrueScore) MaxTrueScore = CurrScore;
                  if (CurrScore < MinTrueScore) MinTrueScore = CurrScore;
                  TrueSpectraScores += CurrScore;
                }
                else if ((j < Starts[k][0]) || (j > Starts[k][1]+4)) {
                  //This is a false spectrum
                  String TestSeq = CurrAnchor.AnchoredSeedSequence.substring(Math.max(0,j-10), j);
                  double Score = AntibodyUtils.AlignmentScoreSpecAlign(TestSeq, CurrSpectra[k].GetPRMSpectrum(), PRMTolerance);
                  if (LocalDebug) {
                    System.out.println("Found a spectrum with does NOT overlaps this, starts at "+Starts[k][0]+" and ends at "+Starts[k][1]);
                    CurrSpectra[k].DebugPrint();
                    System.out.println ("False Score: "+Score);
                    Utils.WaitForEnter();
                  }
                  if (Score < 0) continue;
                  if ((int)Score >= FalseDistro.length) Score = FalseDistro.length-1;
                  FalseSpectraCount++;
                  FalseCounts.add(new Double(Score));
                  if (Score > MaxFalseScore) MaxFalseScore = Score;
                  if (Score < MinFalseScore) MinFalseScore = Score;
                  FalseSpectraScores += Score;
                  FalseDistro[(int)Score]++;
                }
            }
          }         
        }
        Ptr = Ptr.NextInList;
      }
    }
    //Done with all templates and anchors, calculate the averages
    double AverageTrue = TrueSpectraScores/TrueSpectraCount;
    double AverageFalse = FalseSpectraScores/FalseSpectraCount;
    System.out.println ("TotalTrueSpectra: "+TrueSpectraCount);
    System.out.println ("AverageTrueScore: "+AverageTrue);
    System.out.println ("MinTrue: "+MinTrueScore);
    System.out.println ("MaxTrue: "+MaxTrueScore);
    System.out.println ("TotalFalseSpectra: "+FalseSpectraCount);
    System.out.println ("AverageFalseScore: "+AverageFalse);
    System.out.println ("MinFalse: "+MinFalseScore);
    System.out.println ("MaxFalse: "+MaxFalseScore);
    
    double CurrCount=0;
    double CurrFalse = 0;
    double TrueCount = 0;
    // Weights each false spectrum so that the false total counts as much as the true total, e.g.
    // 100 true and 400 false give 0.25 per false spectrum; with no false spectrum the weight is 0.
    double ValueOfFalse = (FalseSpectraCount == 0) ? 0 : (double)TrueSpectraCount/(double)FalseSpectraCount;
    if (LocalDebug || !LocalDebug) System.out.println ("ValueofFalse: "+ValueOfFalse);
    // Walks the bins from the highest score down, keeping running totals of raw counts and
    // weighted false counts. Every bin where the weighted false share is at most 5% overwrites the
    // cutoff, so the lowest such bin wins. E.g. with a weight of 0.25, 60 true and 40 false at or
    // above a score give 10 / 100 = 0.10, which does not qualify. If no bin qualifies, the cutoff
    // keeps its earlier value.
    for (int i=FalseDistro.length-1; i>=0; i--) {
        CurrCount += FalseDistro[i]+TrueDistro[i];
        if (CurrCount == 0) continue;
        CurrFalse += FalseDistro[i]*ValueOfFalse;
        TrueCount += TrueDistro[i];
        //Lowest score at which the weighted fraction of false spectra stays within 5%
        if (CurrFalse/CurrCount <= .05)
          AntibodyUtils.MSALIGN_SCORE_CUTOFF = i;
      }
    }
  

/**
 * Aligns the spectra to the right of Sequence, keeps at most MAX_ALIGNED_SPECTRA that score at
 * least MSALIGN_SCORE_CUTOFF, and returns them. It returns null when none survive, and outside
 * template test mode also when fewer than MIN_ALIGNED_SPECTRA survive.
 */
private MSAlignmentType[] GatherSpectraRight (Seed Sequence, SpectrumNode[] Spectra) {
    SpecAlign Gatherer = new SpecAlign (Sequence, Spectra, false, TrieDatabase);
    MSAlignmentType[] Alignments = null;
    if (TemplateTestFlag) {
      ArrayList Temp = new ArrayList();
      // In template test mode the anchor is looked up in the aBTLA sequence. If it is found, the
      // candidates become its 10-residue windows, except those starting within 10 residues on
      // either side of the anchor start.
      int Index = AntibodyUtils.ABTLA_SEQUENCE.indexOf(Sequence.AnchoredSeedSequence);
      if (Index >= 0) {
        // E.g. with the anchor at index 30 the windows start at 0 to 19 and again from 40, so
        // windows starting at 20 to 39 are left out.
        for (int i=0; i<Index-10; i++)
          Temp.add(AntibodyUtils.ABTLA_SEQUENCE.substring(i,i+10));
        for (int i=Index+10; i<AntibodyUtils.ABTLA_SEQUENCE.length()-10; i++)
          Temp.add(AntibodyUtils.ABTLA_SEQUENCE.substring(i,i+10));
        Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, AntibodyUtils.ConvertStringArrayList(Temp), PRMTolerance);
      }
      else Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, PRMTolerance);
    }
    else Alignments = Gatherer.RunAlignmentRight(SelectedTemplates, PRMTolerance);
    // Both static settings can be changed by the recruitment sweep and by LearnQFromInspect, which
    // changes which alignments survive here.
    MSAlignmentType[] Ret = MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF,Alignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
    if (Debug) {
      System.out.println ("Aligned "+Alignments.length+" spectra to "+Sequence.GetSeedSequence());
      System.out.println ("Reduced to best "+Ret.length);
    }
    boolean LocalDebug = false;
    if (!TemplateTestFlag) if (Ret.length < AntibodyUtils.MIN_ALIGNED_SPECTRA) return null;
    if (Ret.length == 0) return null;
    return Ret;
  }

/**
 * Aligns the spectra to the left of Sequence, passing OracleHash to the aligner, and keeps the
 * best alignments above the cutoff. Outside template test mode it returns null when fewer than
 * MIN_ALIGNED_SPECTRA survive. In template test mode there is no minimum, so an empty array can be
 * returned.
 */
private MSAlignmentType[] GatherSpectraLeft (Seed Sequence, SpectrumNode[] Spectra) {
    SpecAlign Gatherer = new SpecAlign (Sequence, Spectra, false, TrieDatabase);
    MSAlignmentType[] Alignments = Gatherer.RunAlignmentLeft(OracleHash, SelectedTemplates, PRMTolerance);
    MSAlignmentType[] Ret = MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF,Alignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
    boolean LocalDebug = false;
    if (Debug) {
      System.out.println ("Aligned "+Alignments.length+" spectra to "+Sequence.GetSeedSequence());
      System.out.println ("Reduced to best "+Ret.length);
    }
    if (!TemplateTestFlag) if (Ret.length < AntibodyUtils.MIN_ALIGNED_SPECTRA) return null;
    return Ret;
  }

  /**
   * Plots the scores of the true-labelled (1) and false-labelled (-1) alignments as two series and
   * saves the chart as a 1000 by 1000 image. The file name is built from HistogramFileName with
   * the first and last anchor sequences inserted, and the image format is taken from its
   * extension. Label 0 items are collected but not plotted because UnknownFlag is false.
   */
  private void CreateHistogram (MSAlignmentType[] Items, int[] Labels) {
    if (Items.length == 0) {
      System.out.println ("ERROR: Histogram cannot be created on empty list!!");
      return;
    }
    boolean UnknownFlag = false;
    
    String TempType = Items[0].GetAnchorSequence()+"-"+Items[Items.length-1].GetAnchorSequence();
    String ScoreFileName = Utils.GetFileNameNoExtension(HistogramFileName)+"."+TempType+".Scores."+Utils.GetFileExtension(HistogramFileName);
    System.out.println ("Creating HistogramFile: "+ScoreFileName);
    HistogramDataset ScoreHisto = new HistogramDataset();
    ArrayList TempTrue = new ArrayList();
    ArrayList TempFalse = new ArrayList();
    ArrayList TempUnknown = new ArrayList();
    double MaxScore = 0;
    double MinScore = Double.MAX_VALUE;
    for (int i=0; i<Items.length; i++) {
      double CurrScore = Items[i].GetScore();
      if (CurrScore < MinScore) MinScore = CurrScore;
      if (CurrScore > MaxScore) MaxScore = CurrScore;
      if (Labels[i] == 1) TempTrue.add(Items[i]);
      else if (Labels[i] == 0) TempUnknown.add(Items[i]);
      else if (Labels[i] == -1) TempFalse.add(Items[i]);
      else System.err.println ("ERROR: Invalid MSAlignment Label: "+Labels[i]);
    }
    // One bin per whole score unit and at least one: scores from 52.3 to 61.9 give (int) 9.6 = 9
    // bins.
    int NumScoreBins = Math.max(1, (int)((MaxScore-MinScore)/1.0));
    if (Debug) {
      System.out.println ("For histogram ("+ScoreFileName+"), True: "+TempTrue.size()+", False: "+TempFalse.size());
      System.out.println ("NumScoreBins: "+NumScoreBins);
    }
    
    double Scores[] = new double[TempTrue.size()];
    for (int i=0; i<Scores.length; i++) {
      MSAlignmentType CurrAlignment = (MSAlignmentType)TempTrue.get(i);
      Scores[i] = CurrAlignment.GetScore();
    }
    if (Scores.length > 0) ScoreHisto.addSeries("CorrectLabels",Scores, NumScoreBins);
    
    Scores = new double[TempFalse.size()];
    for (int i=0; i<Scores.length; i++) {
      MSAlignmentType CurrAlignment = (MSAlignmentType)TempFalse.get(i);
      Scores[i] = CurrAlignment.GetScore();
    }
    if (Scores.length > 0) ScoreHisto.addSeries("IncorrectLabels",Scores, NumScoreBins);
    
    if (UnknownFlag) {
      Scores = new double[TempUnknown.size()];
      for (int i=0; i<Scores.length; i++) {
        MSAlignmentType CurrAlignment = (MSAlignmentType)TempUnknown.get(i);
        Scores[i] = CurrAlignment.GetScore();
      }
      if (Scores.length > 0) ScoreHisto.addSeries("UnkownLabels",Scores, NumScoreBins);
    }
    
    JFreeChart Chart = ChartFactory.createHistogram("Score Histogram("+TempTrue.size()+" True, "+TempFalse.size()+" False)", 
        "Score", "Counts",ScoreHisto, PlotOrientation.VERTICAL, true, false, false);
    BufferedImage Image = Chart.createBufferedImage(1000, 1000);
    // A failed image write only prints the message; the caller goes on.
    try {ImageIO.write(Image,Utils.GetFileExtension(HistogramFileName), new File (ScoreFileName));} catch (Exception E) {System.err.println (E.getMessage());};
  }
  
  /**
   * Builds the right-extension consensus spectrum for the aligned spectra. It appends the model
   * match details and then the consensus peaks to OutputFileName, and returns the consensus. When
   * none is produced it writes a "No consensus" marker and returns null.
   */
  private ConsensusPRMSpectrum PerformAlignmentWithScoresRight (MSAlignmentType[] Spectra, Seed SeedSequence) {
    FileWriter Writer = null;
    GatherConsensus ModelRunner;
    ConsensusPRMSpectrum Consensus;
    ModelRunner = new GatherConsensus();
    // The settings from -s and -a (ClusterFlag, AddMatchStatesAtEndFlag) and the oracle
    // annotations reach the consensus model here.
    Consensus = ModelRunner.RunGatherAlignWithScoresRight(Spectra, "Temp.txt", SeedSequence, OracleHash, ClusterFlag, AddMatchStatesAtEndFlag, PRMTolerance);
    try {
      // Every write reopens OutputFileName in append mode, so the lines follow whatever earlier
      // steps wrote.
      Writer = new FileWriter(OutputFileName, true);
      Writer.write(ModelRunner.GetModelMatchString());
      Writer.close();
    } catch (Exception E) {
      System.err.println(E.getLocalizedMessage());
    }
    if (Consensus == null) {
      if (Debug) System.out.println ("PerformAlignment: Scaled Peaks = null");
      try {
        Writer = new FileWriter(OutputFileName, true);
        Writer.write("ConsensusPRM:"+"**No consensus Produced!!");
        Writer.close();
      } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
      return Consensus;
    }
    String PRMs = "";
    String Scores = "";
    // ScaledPeaks and PeakScores are read with one index, so they are expected to have the same
    // length.
    for (int i=0; i<Consensus.ScaledPeaks.length; i++) {
      PRMs = PRMs+Consensus.ScaledPeaks[i]+" ";
      Scores = Scores+Consensus.PeakScores[i]+" ";
    }
    if (Debug) {
      System.out.println ("PerformAlignment: "+PRMs);
      System.out.println ("Scores: "+Scores);
    }
    try {
      Writer = new FileWriter(OutputFileName, true);
      Writer.write("ConsensusPRM: "+PRMs);
      Writer.close();
    } catch (Exception E) {
      System.err.println(E.getLocalizedMessage());
    }
    return Consensus;
  }

// It should be noted that scaled PRMs are held as integers
// where normal PRMs are held as doubles
// need to switch frequently between them...
  // runs the scored consensus alignment and retrieves the consensus PRMs
  // and then writes the model match information and the consensus to OutputFileName
  private ConsensusPRMSpectrum PerformAlignmentWithScoresLeft(MSAlignmentType[] Spectra,Seed SeedSequence) {
    FileWriter Writer = null;
    
    // Model object for running the scored consensus with models
    GatherConsensus ModelRunner = new GatherConsensus();
    
    // Get the Consensus with scores
    ConsensusPRMSpectrum Consensus = ModelRunner.
          RunGatherAlignWithScoresLeft(Spectra,"Temp.txt",SeedSequence,OracleHash, ClusterFlag,AddMatchStatesAtEndFlag, PRMTolerance);
    // writing the detailed modelmatch information for this consensus comparison
    try {
      Writer = new FileWriter(OutputFileName,true);
      Writer.write(ModelRunner.GetModelMatchString());
      Writer.close();
    } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
    
    // making sure that a consensus was actually created...
    if (Consensus == null) {
      if (Debug) System.out.println("PerformAlignment: Scaled Peaks = null");
      // costly at this step, opening the file instead of saving chnages.
      // rethink this...
      try {
        Writer = new FileWriter(OutputFileName,true);
        Writer.write("ConsensusPRM:"+"**No consensus Produced!!");
        Writer.close();
      } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
      return Consensus;
    }
    
    String PRMs = "";
    String Scores = "";
    // building a string of the Peak values and scores comprising the Consensus spectrum
    for (int i=0;i<Consensus.ScaledPeaks.length;i++) {
      // Each peak value is paired with the score at the same index.
      PRMs += Consensus.ScaledPeaks[i] + " ";
      Scores += Consensus.PeakScores[i] + " ";
    }
    
    if (Debug) System.out.println("PerformAlignment: "+PRMs);
    if (Debug) System.out.println("Scores: "+Scores);
    
    // costly at this step, opening the file instead of saving changes.
    // rethink this...
    // writing consensus prms to the outputfile.
    try {
      Writer = new FileWriter(OutputFileName,true);
      Writer.write("ConsensusPRM: "+PRMs);
      Writer.close();
    } catch (Exception E) {
        System.err.println(E.getLocalizedMessage());
      }
    
    return Consensus;
  }
  private String GetDeNovo(int[] Peaks) {
    // Uses the two-argument Reconstruct, the form the template tests label "longestPath", which
    // does not take peak scores.
    return DeNovo.Reconstruct(Peaks,PRMTolerance);
  }
  
  // Simple setting/getting of global variables.
  public void SetConfigFileName(String FileName) {
    ConfigFileName = FileName;
  }
  public String GetConfigFileName() {
    return ConfigFileName;
  }
  public void SetOutputFileName(String FileName) {
    OutputFileName = FileName;
  }
  public String GetOutputFileName() {
    return OutputFileName;
  }
  public void SetResourceDir(String FileName) {
    ResourceDir = FileName;
  }
  public String GetResourceDir() {
    return ResourceDir;
  }
  public void SetTemplateTestFlag(boolean Value) {
    TemplateTestFlag = Value;
  }
  
  /**
   * Unlinks each spectrum from its MS alignment in both directions, so alignments from an earlier
   * seed do not carry over to the next gathering; spectra without an alignment are left alone.
   */
  public void ClearAllMSAlignments(SpectrumNode[] Spectra) {
    for (int i=0;i<Spectra.length;i++) {
      SpectrumNode CurrSpectrum = Spectra[i];
      if (CurrSpectrum.GetMSAnnotation() != null) {
        MSAlignmentType CurrAlignment = Spectra[i].GetMSAnnotation();
        CurrAlignment.SetSpectrumNode(null);
        CurrSpectrum.SetMSAlignment(null);
      }
    }
  }
  
  // scores the annotation PRMs against the spectrum PRMs for every annotation
  // and sets the minimum peak group score from the results
  private void EvaluateInspectAndPRMsNoOracle() {
    // Only AllSpectra and AllInspectAnnotations are checked here; SpectrumNodeIndex is used below
    // without a check and is set together with AllSpectra in LoadPRMs.
    if ((AllSpectra == null) || (AllInspectAnnotations==null)) return;
      int TotalSpectra = 0;
      double TotalScore = 0.0;
      int TotalLength = 0;
      double MaxScore = Double.MIN_VALUE;
      double MinScore = Double.MAX_VALUE;
      int MaxLength = 0;
      int MinLength = Integer.MAX_VALUE;
      
      int TotalPRMs = 0;
      
      
      for (int i=0;i<AllInspectAnnotations.length;i++) {
        String Key = Utils.GetBaseNameNoExtension(AllInspectAnnotations[i].SpectrumFile)+"_"+AllInspectAnnotations[i].ScanNumber;
        if (SpectrumNodeIndex.containsKey(Key)) {
          SpectrumNode Spectrum = (SpectrumNode)SpectrumNodeIndex.get(Key);
          PRMSpectrum CurrSpectrum = Spectrum.GetPRMSpectrum();
          InspectAnnotation Ann = AllInspectAnnotations[i];
          
          String Peptide;
          if (Ann instanceof MSAlignmentAnnotation) {
            Peptide = ((MSAlignmentAnnotation)Ann).UnModdedAnn;
          } else {
            Peptide = Ann.Annotation;
          }
          
          int[] PRMs = AntibodyUtils.GetSeqPRMScaled(Peptide);
          
          TotalPRMs += PRMs.length;
          
          double Score = 0.0;
          int Length = 0;
          for (int j=0;j<PRMs.length;j++) {
            for (int k=0;k<CurrSpectrum.PRMs.length;k++) {
              // Every pair within tolerance counts, so one theoretical PRM near two spectrum peaks
              // adds both peaks' scores and counts twice.
              if (AntibodyUtils.EquivalentScaled(PRMs[j],CurrSpectrum.PRMs[k],PRMTolerance)) {
                Score+=CurrSpectrum.PRMScores[k];
                Length++;
              }
            }
          }
          
          TotalSpectra++;
          TotalScore += Score;
          TotalLength += Length;
          if (Score > MaxScore) MaxScore = Score;
          // Zero scores never become the minimum, so a spectrum that matched nothing cannot set
          // the threshold.
          if ((Score>0) && (Score < MinScore)) MinScore = Score;
          if (Length > MaxLength) MaxLength = Length;
          if (Length < MinLength) MinLength = Length;
        } 
        else System.out.println("No PRM for "+Key);
      }
      
      System.out.println("Total Spectra: "+TotalSpectra);
      // With no matched peak, MIN_PEAK_GROUP_SCORE is left unchanged.
      if (TotalLength == 0) return;
      System.out.println("Avg Score: "+(TotalScore/TotalSpectra));
      System.out.println("Avg PRMScore: "+(TotalScore/TotalLength));
      System.out.println("Max Score: "+MaxScore);
      System.out.println("Min Score: "+MinScore);
      
      // Takes the lower of the weakest nonzero spectrum total and the mean score per matched peak,
      // e.g. min(12.0, 3.0) = 3.0.
      AntibodyUtils.MIN_PEAK_GROUP_SCORE = Math.min(MinScore,(TotalScore/TotalLength));
      
      System.out.println("MIN PEAK GROUP SCORE: "+AntibodyUtils.MIN_PEAK_GROUP_SCORE);
      
      // Both values are ints, so the average length is truncated, e.g. 25 matched peaks over 10
      // spectra prints 2.
      System.out.println("Avg Length: "+(TotalLength/TotalSpectra));
      System.out.println("Max Length: "+MaxLength);
      System.out.println("Min Length: "+MinLength);
  }
  
  // scores the oracle annotation PRMs against the spectrum PRMs for every spectrum
  // and sets the minimum peak group score from the results
  private void EvaluateInspectAndPRMs() {
    // Unlike the version above, this one goes through the spectra and needs the oracle
    // annotations; annotations from Inspect are not used.
    if ((AllSpectra == null) || (OracleHash ==null)) return;
      int TotalSpectra = 0;
      double TotalScore = 0.0;
      int TotalLength = 0;
      double MaxScore = Double.MIN_VALUE;
      double MinScore = Double.MAX_VALUE;
      int MaxLength = 0;
      int MinLength = Integer.MAX_VALUE;
      
      for (int i=0;i<AllSpectra.length;i++) {
        
        PRMSpectrum CurrSpectrum = AllSpectra[i].GetPRMSpectrum();
        String Key = Utils.GetBaseNameNoExtension(CurrSpectrum.FileName)+"_"+CurrSpectrum.ScanNumber;
        // Spectra without an oracle entry are skipped and do not count toward the totals.
        if (OracleHash.containsKey(Key)) {
          InspectAnnotation Ann = (InspectAnnotation)OracleHash.get(Key);
          
          String Peptide;
          if (Ann instanceof MSAlignmentAnnotation) {
            Peptide = ((MSAlignmentAnnotation)Ann).UnModdedAnn;
          } else {
            Peptide = Ann.Annotation;
          }
          
          int[] PRMs = AntibodyUtils.GetSeqPRMScaled(Peptide);
          
          
          double Score = 0.0;
          int Length = 0;
          for (int j=0;j<PRMs.length;j++) {
            for (int k=0;k<CurrSpectrum.PRMs.length;k++) {
              if (AntibodyUtils.EquivalentScaled(PRMs[j],CurrSpectrum.PRMs[k],PRMTolerance)) {
                Score+=CurrSpectrum.PRMScores[k];
                Length++;
              }
            }
          }
          
          TotalSpectra++;
          TotalScore += Score;
          TotalLength += Length;
          if (Score > MaxScore) MaxScore = Score;
          if ((Score>0) && (Score < MinScore)) MinScore = Score;
          if (Length > MaxLength) MaxLength = Length;
          if (Length < MinLength) MinLength = Length;
        }
      }
      
      System.out.println("Total Spectra: "+TotalSpectra);
      // With no spectrum scored, MIN_PEAK_GROUP_SCORE is left unchanged.
      if (TotalSpectra == 0) return;
      System.out.println("Avg Score: "+(TotalScore/TotalSpectra));
      System.out.println("Max Score: "+MaxScore);
      System.out.println("Min Score: "+MinScore);
      
      // The threshold is the weakest nonzero total alone; if every scored spectrum totals zero,
      // MinScore is still Double.MAX_VALUE and is stored as it is.
      AntibodyUtils.MIN_PEAK_GROUP_SCORE = MinScore;
      
      System.out.println("MIN PEAK GROUP SCORE: "+AntibodyUtils.MIN_PEAK_GROUP_SCORE);
      
      System.out.println("Avg Length: "+(TotalLength/TotalSpectra));
      System.out.println("Max Length: "+MaxLength);
      System.out.println("Min Length: "+MinLength);
  }

	
  /**
   * Perform test from the Seed class
   * @throws IOException
   */
  private void RunTemplateTestRight() throws IOException
  {
    // Each test seed is a 10-residue window of this sequence, and its oracle is the same window
    // followed by the next 10 residues.
    final String TestSequence=AntibodyUtils.ABTLA_SEQUENCE;
    FileWriter Writer=null;
    int[] SavedIndexes=new int[AntibodyUtils.NUM_TEST_SEEDS];
    for (int i=0;i<SavedIndexes.length;i++)
    {
      // Seed i starts at residue i, so seeds overlap and shift by one residue each.
      SavedIndexes[i]=i;
    }

    int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
    if (OracleSpectrumFile!=null)
    {
      // Loads the oracle every time this test runs, replacing any hash loaded earlier.
      OracleHash=InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size()+" spectra");
    }
    System.out.println("\n***Running Template Test***\n");
    
    
    boolean LocalDebug=true;
    BufferedWriter TableWriter=null;
    //create seeds
    Seed[] Templates=new ProteinSeed[AntibodyUtils.NUM_TEST_SEEDS];
    int[] TemplateStarts = new int[AntibodyUtils.NUM_TEST_SEEDS];
    
    
    int Index=0;
    String Name=Utils.GetFileNameNoExtension(OutputFileName);
    // The table file is "<output>.table", with one row per seed in the column order of the header
    // written below.
    TableWriter=new BufferedWriter(new FileWriter(Name+".table"));
    TableWriter.write("#NumPRMFiles: "+PRMFileNames.length+"\n");
    TableWriter.write("#*MSAlignment Options: \n");
    TableWriter.write("#  MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
    TableWriter.write("#  Alignment Score Cutoff: "+AntibodyUtils.MSALIGN_SCORE_CUTOFF+"\n");
    TableWriter.write("#  Min Overlapping PRMs: "+AntibodyUtils.MIN_OVERLAPPING_PEAKS+"\n");
    TableWriter.write("#*HMM Options: \n");
    TableWriter.write("#  Min Candidate Group Size: "+AntibodyUtils.MIN_PEAK_GROUP_SIZE+"\n");
    TableWriter.write("#  Score worsening multiplier: 1.2\n");
    if (AntibodyUtils.APPLY_MATCH_PENALTY)
    {
      TableWriter.write("#  Missing peak penalty: "+AntibodyUtils.MISSING_PEAK_PENALTY+"\n");
    }
    TableWriter.write("\n#SeedSeq\tSpecWithGoodAlign\tSpecAfterPValue\tOracleSequence\tLongestPath\tLength\tStrongestPath\tScore\tTruePathLength\tTruePathScore\tMergedSeq\tExtended\tCorrect\tBitString\tMergedPRMSeq\tExtended\tCorrect\tBitString\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");


    try
    {
      // Opening with false empties the output file; every later write in this test appends.
      Writer=new FileWriter(OutputFileName,false);
      Writer.write("NumPRMFiles: "+PRMFileNames.length+"\n");
      Writer.write("*MSAlignment Options: \n");
      Writer.write("MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
      Writer.write("Alignment PValue Cutoff: 1.0\n");
      Writer.write("*HMM Options: \n");
      Writer.write("Score worsening multiplier: 1.2\n");
      Writer.close();
    }
    catch(Exception E){System.err.println(E.getLocalizedMessage());}
    for (;Index<AntibodyUtils.NUM_TEST_SEEDS;Index++)
    {
      int NextStart=SavedIndexes[Index];
      TemplateStarts[Index]=NextStart;
      // The end is limited to the sequence length, so a seed near the end can be shorter than 10
      // residues.
      Templates[Index] = new ProteinSeed(TestSequence.substring(
        NextStart,Math.min(TestSequence.length(), NextStart+10)));
    }
    ArrayList AllMSAlignCandidates=new ArrayList();
    for (Index=0;Index<NumTestSeeds;Index++)
    {
      MSAlignmentType[] Candidates = null;
      // The oracle is the seed plus up to the next 10 residues of the test sequence.
      String OracleSeq=Templates[Index].GetSeedSequence()+TestSequence.substring(TemplateStarts[Index]+10,Math.min(
                                                                          TemplateStarts[Index]+20,TestSequence.length()));
      System.out.println("Seed: "+Templates[Index].GetSeedSequence()+" - "+
        TestSequence.substring(TemplateStarts[Index]+10,Math.min(TemplateStarts[Index]+20,TestSequence.length())));
      //Clear before gathering...
      ClearAllMSAlignments(AllSpectra);
      for (int Round=0;Round<1;Round++)
      {
        String TableLine="";
        try
          {
          Writer=new FileWriter(OutputFileName,true);
          Writer.write("Round: "+Round+" for seed: "+Templates[Index].GetSeedSequence()+"\n");
          Writer.close();
        }
        catch(Exception E){System.err.println(E.getLocalizedMessage());}

        TableLine+=Templates[Index].GetSeedSequence()+"\t";
        Candidates=GatherSpectraRight(Templates[Index],AllSpectra);
        int[] ScaledConsensusPeaks=null;
        double[] PeakScores=null;
        ConsensusPRMSpectrum Consensus=null;
        if (Candidates!=null)
        {
          // The doubled tab leaves the SpecAfterPValue column empty.
          TableLine+=Candidates.length+"\t\t"+OracleSeq+"\t";
          Consensus = PerformAlignmentWithScoresRight(Candidates, Templates[Index]);
          ScaledConsensusPeaks = Consensus.ScaledPeaks;
          PeakScores = Consensus.PeakScores;
          int Count=0;
          try
          {
            Writer=new FileWriter(OutputFileName,true);
            for (int c=0;c<Candidates.length;c++)
            {
              // Every aligned candidate is written to the output file, with oracle details when
              // the oracle is loaded.
              Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash));
              // Only candidates whose spectrum has an oracle entry are kept for the histogram,
              // because the labels later come from the oracle.
              if (MSAlignHistogramFlag && OracleHash!=null)
              {
                String FileName=Utils.GetBaseNameNoExtension(Candidates[c].GetSpectrum().FileName);
                int ScanNumber = Candidates[c].GetSpectrum().ScanNumber;
                String HashKey=FileName+"_"+ScanNumber;
                if (OracleHash.containsKey(HashKey))
                {
                  AllMSAlignCandidates.add(Candidates[c]);
                  Count++;
                }
              }
            }
          }
          catch(Exception E){System.err.println(E.getLocalizedMessage());}
          System.out.println("Added "+Count+"/"+Candidates.length+" elements for histogram");
          System.out.println("Total "+AllMSAlignCandidates.size()+"\n");
          //Output to the file
          try
          {
            Writer.write("Consensus:");
            for (int i=0;i<ScaledConsensusPeaks.length;i++)
            {
              Writer.write(" "+ScaledConsensusPeaks[i]);
            }
            Writer.write("\nScores:");
            for (int i=0;i<PeakScores.length;i++)
            {
              Writer.write(" "+PeakScores[i]);
            }
            Writer.write("\n");
          }
          catch(Exception E){System.err.println(E.getLocalizedMessage());}

          String TempA="Consensus:";
          for (int i=0;i<ScaledConsensusPeaks.length;i++)
          {
            TempA+=" "+ScaledConsensusPeaks[i];
          }
          System.out.println(TempA);
          String TempB="Scores:";
          for (int i=0;i<PeakScores.length;i++)
          {
            TempB+=" "+PeakScores[i];
          }
          System.out.println(TempB);
          System.out.println("Finished gathering ConsensusPeaks");
          // Two reconstructions from the same consensus: one weighted by peak scores (PeptideA)
          // and one unweighted (PeptideB).
          String PeptideA=DeNovo.Reconstruct(ScaledConsensusPeaks,PeakScores,PRMTolerance);
          System.out.println("De Novo(highestScoring): "+PeptideA);
          String PeptideB=DeNovo.Reconstruct(ScaledConsensusPeaks,PRMTolerance);
          System.out.println("De Novo(longestPath): "+PeptideB);
          int[] LengthPRMs=AntibodyUtils.GetSeqPRMScaled(PeptideB);
          int[] ScorePRMs=AntibodyUtils.GetSeqPRMScaled(PeptideA);
          //get score
          double Score=0;
          // The score of the weighted reconstruction is the sum of consensus peak scores for peaks
          // within tolerance of its PRMs; a PRM near two peaks adds both.
          for (int k=0;k<ScorePRMs.length;k++)
          {
            for (int r=0;r<ScaledConsensusPeaks.length;r++)
            {
              if (AntibodyUtils.EquivalentScaled(ScorePRMs[k],ScaledConsensusPeaks[r],PRMTolerance))
              {
                Score+=PeakScores[r];
              }
            }
          }
          TableLine+=PeptideB+"\t"+LengthPRMs.length+"\t"+PeptideA+"\t"+Score+"\t\t\t";

          String Merged=AntibodyUtils.MergeSequences(Templates[Index].GetSeedSequence(),PeptideA,PRMTolerance);
          // A merged sequence shorter than seed plus peptide means they overlapped, e.g. 10 + 8
          // residues merged into 14; otherwise "*" marks no merge.
          if (Merged.length()<Templates[Index].GetSeedSequence().length()+PeptideA.length())
          {
            TableLine+=Merged+"\t";
          }
          else
          {
            TableLine+="*\t";
          }
          int[] TempPRMs=AntibodyUtils.GetSeqPRMScaled(Merged);
          int[] OrigPRMs=AntibodyUtils.GetSeqPRMScaled(Templates[Index].GetSeedSequence());
          int[] OraclePRMs=AntibodyUtils.GetSeqPRMScaled(OracleSeq);
          int NumExtended=AntibodyUtils.GetNumExtended(OrigPRMs,TempPRMs,PRMTolerance);
          // Counts the merged PRMs that agree with the oracle and subtracts those already agreeing
          // with the seed, leaving only correct new PRMs.
          int NumCorrect=AntibodyUtils.GetNumCorrect(OraclePRMs,TempPRMs,PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs,TempPRMs,PRMTolerance);
          String CorrectBitString=AntibodyUtils.GetNumCorrectString(OraclePRMs,AntibodyUtils.GetSeqPRMScaled(Merged),PRMTolerance);
          TableLine+=NumExtended+"\t"+NumCorrect+"\t"+CorrectBitString+"\t";
          //merge the seed PRMs with the consensus PRMs
          ConsensusPRMSpectrum MergedPRMs=ConsensusPRMSpectrum.MergePRMs(Templates[Index].GetSeedPRMs(),Templates[Index].GetSeedPRMScores(),Templates[Index].PeakOverlapping,
                Templates[Index].PeakSupporting,ScaledConsensusPeaks,PeakScores,Consensus.OverlappingSpectra,Consensus.SupportingSpectra,PRMTolerance);
          //get the merged sequence
          String MergedPeptide="";
          if (MergedPRMs!=null)
          {
            MergedPeptide=DeNovo.Reconstruct(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores,PRMTolerance);
            System.out.println("MergedPRMs: "+MergedPeptide);
          }
          System.out.println("Merged: "+Merged);
          String[] AAs=AntibodyUtils.SplitStringtoAA(MergedPeptide);
          //Keep at most the first 20 AAs
          MergedPeptide="";
          for (int i=0;i<Math.min(20, AAs.length);i++)
          {
            MergedPeptide+=AAs[i];
          }
          TableLine+=MergedPeptide+"\t";
          TempPRMs=AntibodyUtils.GetSeqPRMScaled(MergedPeptide);
          NumExtended=AntibodyUtils.GetNumExtended(OrigPRMs,TempPRMs,PRMTolerance);
          CorrectBitString=AntibodyUtils.GetNumCorrectString(OraclePRMs,TempPRMs,PRMTolerance);
          String OraclePRMStr="";
          for (int a=0;a<OraclePRMs.length;a++)
          {
            OraclePRMStr+=OraclePRMs[a]+" ";
          }
          String TempPRMStr="";
          for (int a=0;a<TempPRMs.length;a++)
          {
            TempPRMStr+=TempPRMs[a]+" ";
          }
          String FullPRMStr="";
          String FullScoreStr="";
          if (MergedPRMs!=null)
          {
            for (int i=0;i<MergedPRMs.PeakScores.length;i++)
            {
              FullPRMStr+=MergedPRMs.ScaledPeaks[i]+" ";
              FullScoreStr+=MergedPRMs.PeakScores[i]+" ";
            }
          }
          NumCorrect=AntibodyUtils.GetNumCorrect(OraclePRMs,TempPRMs,PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs,TempPRMs,PRMTolerance);
          TableLine+=NumExtended+"\t"+NumCorrect+"\t"+CorrectBitString+"\t"+OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
          TableWriter.write(TableLine);
          TableWriter.flush();
          try
          {
            if (Merged.length() == Templates[Index].GetSeedSequence().length()+PeptideA.length())
            {
              Writer.write("De Novo: "+PeptideA+", NOT MERGEABLE!!\n\n");
            }
            else
            {
              Writer.write("De Novo: "+PeptideA+", Merged: "+Merged+"\n\n");
            }
            // MergedPeptide was reset to the literal "" and only changed by appending, so this
            // reference test holds only when nothing was appended.
            if (MergedPeptide=="")
            {
              Writer.write("Not Mergeable by PRMS!!");
            }
            else
            {
              Writer.write("PRM Merged: "+MergedPeptide+"\n\n");
            }
            Writer.close();
          }
          catch (Exception E){System.err.println(E.getLocalizedMessage());}
        }//end if
          // The histogram is printed each time at least 1000 oracle-matched candidates pile up
          // across seeds, and for those left at the last seed. The list is then cleared, and the
          // run waits for Enter.
          if (AllMSAlignCandidates.size()>=1000 || (Index==NumTestSeeds-1 && AllMSAlignCandidates.size()>0))
          {
            MSAlignmentType[] Cans = new MSAlignmentType[AllMSAlignCandidates.size()];
            int[][] FDRBins=new int[150][2];
            int[] Labels=new int[Cans.length];

            for (int i=0;i<Cans.length;i++)
            {
              MSAlignmentType CurrAlignment = (MSAlignmentType)AllMSAlignCandidates.get(i);
              String FileName=Utils.GetBaseNameNoExtension(CurrAlignment.GetSpectrum().FileName);
              int ScanNumber = CurrAlignment.GetSpectrum().ScanNumber;
              String HashKey=FileName+"_"+ScanNumber;
              // Bins are offset from the score cutoff, e.g. a score of 73.6 with a cutoff of 60
              // falls in bin 13; there are 150 bins.
              int FDRBin = (int)((int)CurrAlignment.GetScore()-AntibodyUtils.MSALIGN_SCORE_CUTOFF);
              FDRBins[FDRBin][1]++;
              InspectAnnotation Ann = (InspectAnnotation)OracleHash.get(HashKey);
              // True when the oracle peptide overlaps the seed the spectrum was aligned to
              String OraclePeptide=Ann.Annotation;
              int PeptideStart=TestSequence.indexOf(OraclePeptide);
              int SeedStart=TestSequence.indexOf(CurrAlignment.GetAnchorSequence());
              // True when the oracle peptide and the anchor overlap in the test sequence, e.g.
              // peptide at 25 to 34 and seed at 30 to 39 share residues 30 to 34.
              if (PeptideStart>=0 && PeptideStart<SeedStart+CurrAlignment.GetAnchorSequence().length() && SeedStart<PeptideStart+OraclePeptide.length())
                Labels[i]=1;
              else
              {
                Labels[i]=-1;
                FDRBins[FDRBin][0]++;
              }
              Cans[i]=CurrAlignment;
            }
            CreateHistogram(Cans,Labels);
            String FDRString="";
            String BinString="";
            String FalseString="";
            String TotalString="";
            //accumulate the bins from the highest score downwards
            for (int i=FDRBins.length-1;i>=0;i--)
            {
              if (i+1<FDRBins.length)
              {
                FDRBins[i][0] +=FDRBins[i+1][0];
                FDRBins[i][1] +=FDRBins[i+1][1];
              }
              if (FDRBins[i][1]==0)
              {
                FDRString="0.0 "+FDRString;
              }
              else
              {
                FDRString=((double)FDRBins[i][0]/FDRBins[i][1])+" "+FDRString;
              }
              // Adding the cutoff back prints the real score for each bin.
              BinString  =(i+AntibodyUtils.MSALIGN_SCORE_CUTOFF)+" "+BinString;
              FalseString=FDRBins[i][0]+" "+FalseString;
              TotalString=FDRBins[i][1]+" "+TotalString;
            }
            System.out.println(BinString);
            System.out.println(FDRString);
            System.out.println(FalseString);
            System.out.println(TotalString);
            //clear list
            AllMSAlignCandidates.clear();
            Cans=null;
            Labels=null;
            // The run pauses for Enter after each histogram batch.
            Utils.WaitForEnter();
          }
      }//end round
    }//end seed
    TableWriter.close();
  }

	/**
	 * Extends each test seed (a 10-residue window starting at residue i) one round to the right
	 * with ExtendSeedRight, and writes one row per seed to "<output>.table". The row compares the
	 * extension's PRMs with the oracle, which is the seed plus the next 10 residues.
	 */
	private void RunTemplateTestRightSimple() throws IOException {
		// Seed Test where all seeds are extended right. Outputs as a table.
				
		// Read in oracle spectra
		int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
		
		// Protein sequence that the test seeds and oracle sequences are taken from
		String TemplateProtein = AntibodyUtils.ABTLA_SEQUENCE;
						
		// The oracle is loaded only if no earlier step loaded it.
		if ((this.OracleSpectrumFile != null) && (this.OracleHash == null)) {
			this.OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with "+this.OracleHash.size()+" spectra");
		}
		
		System.out.println("\n***Running Template Test***\n");
		boolean LocalDebug = true;

		String TableFileName = Utils.GetFileNameNoExtension(this.OutputFileName)+".table";
		
		
		// Set up seeds
		Seed Templates[] = new ProteinSeed[NumTestSeeds];
		int TemplateStarts[] = new int[NumTestSeeds];
		for (int i = 0; i < AntibodyUtils.NUM_TEST_SEEDS; i++) {
			TemplateStarts[i] = i;
			Templates[i] = new ProteinSeed(TemplateProtein.substring(i,Math.min(TemplateProtein.length(), i+10)));
		}
		
		
		
		// WriteOutputHeaderInfo empties both the output and the table file before writing its
		// header, so the table is then opened in append mode.
		this.WriteOutputHeaderInfo(null);
		this.WriteOutputHeaderInfo(TableFileName);

		FileWriter TableWriter = null;
		TableWriter = new FileWriter(TableFileName, true);
		TableWriter.write("\n#SeedSeq\tOracleSequence\tMergedPRMSeq\tExtended\tCorrect\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");
		
		for (int i = 0; i < NumTestSeeds; i++) {

			String OracleSeq = Templates[i].GetSeedSequence()+TemplateProtein.substring(TemplateStarts[i]+10,Math.min(TemplateStarts[i]+20,TemplateProtein.length()));

			System.out.println("Seed: "+Templates[i].GetSeedSequence()+" - "+TemplateProtein.substring(TemplateStarts[i]+10,Math.min(TemplateStarts[i]+20,TemplateProtein.length())));
			
			
			String TableLine = Templates[i].GetSeedSequence()+"\t"+OracleSeq+"\t";

			
			ClearAllMSAlignments(this.AllSpectra);
			// Extending updates the ProteinSeed in place; the returned seed is the same object.
			Seed NewSeed = ExtendSeedRight(null, Templates[i], 1); // Only one round
			String[] AAs = AntibodyUtils.SplitStringtoAA(NewSeed.GetSeedSequence());
			String Peptide = "";
			int Parts = 0;
			// Keeps up to 20 counted parts of the extension, with a modified residue (one
			// containing "[") counting as two. From 18 parts on it stops early when the next
			// residue is modified, so the limit is not passed halfway through a modification.
			for (int j = 0; (j < AAs.length) && (Parts < 20); j++) {
				Peptide += AAs[j];
				if (AAs[j].indexOf("[") >= 0) {
					Parts++;
				}
				Parts++;
				if (Parts >= 18) {
					if ((j < AAs.length-1) && (AAs[j+1].indexOf("[") >= 0)) {
						break;
					}
				}
			}
			TableLine += Peptide+"\t";
			
			// Keeps at most the first 21 PRMs that the reconstruction used.
			int[] PeptidePRMs = new int[Math.min(21, NewSeed.UsedPRMs.length)];
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[j] = NewSeed.UsedPRMs[j];
			}
			
			
			int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[i].AnchoredSeedSequence);
			int[] OraclePRMs = AntibodyUtils.GetSeqPRMScaled(OracleSeq);
			int NumExtended = AntibodyUtils.GetNumExtended(OrigPRMs, PeptidePRMs, PRMTolerance);
			// Correctness of the whole extended sequence, minus the PRMs that already agreed with
			// the seed, plus one.
			int NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(NewSeed.SeedSequence, PRMTolerance) - AntibodyUtils.GetNumCorrect(OrigPRMs, PeptidePRMs,PRMTolerance)+1;
			
			String OraclePRMStr = "";
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMStr += OraclePRMs[j]+" ";
			}
			String TempPRMStr = "";
			for (int j = 0; j < PeptidePRMs.length; j++) {
				TempPRMStr += PeptidePRMs[j]+" ";
			}
			
			String FullPRMStr = "";
			String FullScoreStr = "";
			
			int NewPRMs[] = NewSeed.SeedPRMs;
			double NewPRMScores[] = NewSeed.SeedPRMScores;
			for (int j = 0; j < NewPRMScores.length; j++) {
				FullPRMStr += NewPRMs[j]+" ";
				FullScoreStr += NewPRMScores[j]+" ";
			}
			
			TableLine += NumExtended+"\t"+NumCorrect+"\t"; 
			
			TableLine += OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
			TableWriter.write(TableLine);
			TableWriter.flush();
		}
		TableWriter.close();

	}
	/**
	 * Left-hand version of the simple template test: seed i is the 10 residues starting at residue
	 * i + 10, and its oracle is the 10 residues before the seed followed by the seed. Each seed is
	 * extended one round to the left and a table row is written.
	 */
	private void RunTemplateTestLeftSimple() throws IOException {
		// Seed Test where all seeds are extended left. Outputs as a table.
				
		// Read in oracle spectra
		int NumTestSeeds = AntibodyUtils.NUM_TEST_SEEDS;
		
		// Protein sequence that the test seeds and oracle sequences are taken from
		String TemplateProtein = AntibodyUtils.ABTLA_SEQUENCE;
						
		if ((this.OracleSpectrumFile != null) && (this.OracleHash == null)) {
			this.OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with "+this.OracleHash.size()+" spectra");
		}
		
		System.out.println("\n***Running Template Test***\n");
		boolean LocalDebug = true;

		String TableFileName = Utils.GetFileNameNoExtension(this.OutputFileName)+".table";
		
		
		// Set up seeds
		Seed Templates[] = new ProteinSeed[NumTestSeeds];
		int TemplateStarts[] = new int[NumTestSeeds];
		for (int i = 0; i < AntibodyUtils.NUM_TEST_SEEDS; i++) {
			TemplateStarts[i] = i+10;
			Templates[i] = new ProteinSeed(TemplateProtein.substring(i+10,Math.min(TemplateProtein.length(), i+20)));
		}
		
		this.WriteOutputHeaderInfo(null);
		this.WriteOutputHeaderInfo(TableFileName);

		FileWriter TableWriter = null;
		TableWriter = new FileWriter(TableFileName, true);
		TableWriter.write("\n#SeedSeq\tOracleSequence\tMergedPRMSeq\tExtended\tCorrect\tOraclePRMs\tFinalPRMs\tFullPRMSpectrum\tPRMSpectrumScores\n");
		
		for (int i = 0; i < NumTestSeeds; i++) {

			String OracleSeq = TemplateProtein.substring(TemplateStarts[i]-10,TemplateStarts[i]) + Templates[i].GetSeedSequence();

			System.out.println("Seed: "+Templates[i].GetSeedSequence());
			System.out.println("Oracle: "+OracleSeq);

			
			String TableLine = Templates[i].GetSeedSequence()+"\t"+OracleSeq+"\t";

			
			ClearAllMSAlignments(this.AllSpectra);
			Seed NewSeed = ExtendSeedLeft(null, Templates[i], 1); // Only one round

			
			String[] AAs = AntibodyUtils.SplitStringtoAA(NewSeed.GetSeedSequence());
			String Peptide = "";
			int Parts = 0;
			// Builds the kept extension from the right end, with the same part counting as the
			// right test: modified residues count twice, at most 20 parts.
			for (int j = AAs.length-1; (j >= 0) && (Parts < 20); j--) {
				Peptide = AAs[j]+Peptide;
				if (AAs[j].indexOf("[") >= 0) {
					Parts++;
				}
				Parts++;
				if (Parts >= 18) {
					if ((j > 0) && (AAs[j-1].indexOf("[") >= 0)) {
						break;
					}
				}
			}
			TableLine += Peptide+"\t";
			
			
			// Keeps the last PRMs, one more than the number of parts, copied from the end of
			// UsedPRMs so they line up with the kept residues.
			int[] PeptidePRMs = new int[Math.min(Parts+1, NewSeed.UsedPRMs.length)];
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[PeptidePRMs.length-j-1] = NewSeed.UsedPRMs[NewSeed.UsedPRMs.length-j-1];
			}
			
			
			int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[i].AnchoredSeedSequence);
			int[] OraclePRMs = AntibodyUtils.GetSeqPRMScaled(OracleSeq);
		

			// Subtracts the mass of the oracle prefix (times 1000, cut to an int) so oracle PRMs
			// are measured from the seed start, which puts the prefix PRMs below zero.
			int MassShift = (int)(1000*Utils.GetSeqMass(OracleSeq.substring(0, OracleSeq.indexOf(Templates[i].AnchoredSeedSequence))));
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMs[j] = OraclePRMs[j]-MassShift;
			}
			
			// Shifts the peptide PRMs by the extension's mass, peptide mass minus seed mass, so
			// both PRM lists use the same zero as the seed.
			MassShift = (int)(1000*(Utils.GetSeqMass(Peptide)-Utils.GetSeqMass(Templates[i].AnchoredSeedSequence)));
			for (int j = 0; j < PeptidePRMs.length; j++) {
				PeptidePRMs[j] = PeptidePRMs[j] - MassShift;
			}
			
			// Uses the left-hand count of extended PRMs, which matches PRMs that fall before the
			// seed.
			int NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, PeptidePRMs, PRMTolerance);
			int NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, PeptidePRMs, PRMTolerance)-AntibodyUtils.GetNumCorrect(OrigPRMs, PeptidePRMs,PRMTolerance); 
			
			String OraclePRMStr = "";
			for (int j = 0; j < OraclePRMs.length; j++) {
				OraclePRMStr += OraclePRMs[j]+" ";
			}
			String TempPRMStr = "";
			for (int j = 0; j < PeptidePRMs.length; j++) {
				TempPRMStr += PeptidePRMs[j]+" ";
			}
			
			String FullPRMStr = "";
			String FullScoreStr = "";
			
		
			int NewPRMs[] = NewSeed.SeedPRMs;
			double NewPRMScores[] = NewSeed.SeedPRMScores;
			for (int j = 0; j < NewPRMScores.length; j++) {
				FullPRMStr += NewPRMs[j]+" ";
				FullScoreStr += NewPRMScores[j]+" ";
			}
			
			TableLine += NumExtended+"\t"+NumCorrect+"\t"; 
			
			TableLine += OraclePRMStr+"\t"+TempPRMStr+"\t"+FullPRMStr+"\t"+FullScoreStr+"\n";
			TableWriter.write(TableLine);
			TableWriter.flush();
		}
		TableWriter.close();

	}

	/**
	 * Runs the left template test: writes the table and output files, gathers and aligns spectra
	 * for each template seed, reconstructs de novo peptides and merges them with the template.
	 */
	private void RunTemplateTestLeft() throws IOException{
		FileWriter Writer = null;	//Output writer
		
		int[] SavedIndexes = new int[AntibodyUtils.NUM_TEST_SEEDS];	//Defined Seed Positions
		//Manually set the positions
		for (int i=0;i<SavedIndexes.length;i++)
			SavedIndexes[i] = i + 30;

		System.out.println("\n***Running Template Test***\n");		
		
		boolean LocalDebug = true;	//Set to true for debug code
		
		//Load up the OracleSpectrumFile
		if (OracleSpectrumFile != null){
			OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(this.OracleSpectrumFile);
			System.out.println("Loaded oracle with " +OracleHash.size()+" spectra");
		}
		System.out.println("\n***Running Template Test***\n");	
		
		BufferedWriter TableWriter = null;
		Seed[] Templates = new ProteinSeed[AntibodyUtils.NUM_TEST_SEEDS];	//Array of Seed sequences
		int[] TemplateEnds = new int[AntibodyUtils.NUM_TEST_SEEDS];	//Array of template end positions

			int Index=0;
			String Name = Utils.GetFileNameNoExtension(OutputFileName);
			// As in RunTemplateTestRight, the table goes to "<output>.table" and starts with the
			// run settings as comment lines.
			TableWriter = new BufferedWriter(new FileWriter(Name+".table"));
			TableWriter.write("#NumPRMFiles: "+PRMFileNames.length+"\n");
			TableWriter.write("#*MSAlignment Options: \n");
			TableWriter.write("#  MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
			TableWriter.write("#  Alignment Score Cutoff: "+AntibodyUtils.MSALIGN_SCORE_CUTOFF+"\n");
			TableWriter.write("#  Min Overlapping PRMs: "+AntibodyUtils.MIN_OVERLAPPING_PEAKS+"\n");
			TableWriter.write("#  Min Intra spectrum similarity: "+AntibodyUtils.MSALIGN_MIN_SIMILARITY+"\n");
			TableWriter.write("#*HMM Options: \n");
			TableWriter.write("#  Min Candidate Group Size: "+AntibodyUtils.MIN_PEAK_GROUP_SIZE+"\n");

			TableWriter.write("#  Score worsening multiplier: 1.2\n");
				if (AntibodyUtils.APPLY_MATCH_PENALTY)
					TableWriter.write("#  Missing peak penalty: "+AntibodyUtils.MISSING_PEAK_PENALTY+"\n");
			TableWriter.write("\n");
			TableWriter.write("#SeedSeq\t");
			TableWriter.write("SpecWithGoodAlign\t");
			TableWriter.write("SpecAfterPValue\t");
			TableWriter.write("OracleSequence\t");
			TableWriter.write("LongestPath\t");
			TableWriter.write("Length\t");
			TableWriter.write("StrongestPath\t");
			TableWriter.write("Score\t");
			TableWriter.write("TruePathLength\t");
			TableWriter.write("TruePathScore\t");
			TableWriter.write("MergedSeq\t");
			TableWriter.write("Extended\t");
			TableWriter.write("Correct\t");
			TableWriter.write("BitString\t");
			TableWriter.write("MergedPRMSeq\t");
			TableWriter.write("Extended\t");
			TableWriter.write("Correct\t");
			TableWriter.write("BitString\t");
			TableWriter.write("OraclePRMs\t");
			TableWriter.write("FinalPRMs\t");
			TableWriter.write("FullPRMSpectrum\t");
			TableWriter.write("PRMSpectrumScores\n");
			
			//Write the run options to the output file
			try {
				// Opening with false empties the output file; the per-seed writes below append.
				Writer = new FileWriter(OutputFileName, false);
				Writer.write("NumPRMFiles: "+PRMFileNames.length+"\n");
				Writer.write("*MSAlignment Options: \n");
				Writer.write("MaxAlignedSpectra: "+AntibodyUtils.MAX_ALIGNED_SPECTRA+"\n");
				Writer.write("Alignment PValue Cutoff: 1.0\n");
				Writer.write("*HMM Options: \n");
				Writer.write("Score worsening multiplier: 1.2\n");

				Writer.close();
			} catch (Exception E)
				{System.err.println(E.getLocalizedMessage());}
			
			//Each template is the stretch of up to 10 residues ending at its saved position
			while (Index < AntibodyUtils.NUM_TEST_SEEDS){
				int NextEnd = SavedIndexes[Index];	
					TemplateEnds[Index] = NextEnd;
					Templates[Index] =new ProteinSeed(AntibodyUtils.ABTLA_SEQUENCE
						.substring(NextEnd - 10, Math.min(AntibodyUtils.ABTLA_SEQUENCE.length(),NextEnd)));
				Index++;
			}

			String OracleSeq;		//Original Sequence of the seed sequence
			
			//Run the template
			for (Index=0;Index<AntibodyUtils.NUM_TEST_SEEDS;Index++){
				MSAlignmentType[] Candidates = null;
				
				// The oracle is the 30 residues ending where the seed ends, i.e. the seed and the
				// 20 residues before it.
				OracleSeq = AntibodyUtils.ABTLA_SEQUENCE
						.substring(TemplateEnds[Index]-30, TemplateEnds[Index]);
				System.out.println("Seed: "+Templates[Index].GetSeedSequence()+" - "+OracleSeq);
				ClearAllMSAlignments(AllSpectra);
				String TableLine = "";	//Line in the table file
				int Round = 0;
					System.out.println("Round "+Round);
					try {	//Write out background info
						Writer = new FileWriter(OutputFileName, true);
						Writer.write("Round: "+Round+" for seed: "+Templates[Index].GetSeedSequence()+"\n");
						Writer.close();
					} catch (Exception E)
						{System.err.println(E.getLocalizedMessage());}
					Round++;
					
					TableLine = TableLine +Templates[Index].GetSeedSequence()+"\t";
					// Candidates come from the left gatherer, which applies no minimum count in
					// template test mode.
					Candidates = GatherSpectraLeft(Templates[Index],AllSpectra);
					
					
					int[] ScaledConsensusPeaks = null;
					double[] PeakScores = null;
					ConsensusPRMSpectrum Consensus = null;
					if (Candidates !=null) {
						TableLine = TableLine + Candidates.length+"\t";
						TableLine = TableLine +"\t"+OracleSeq+"\t";

						Consensus = PerformAlignmentWithScoresLeft(Candidates,Templates[Index])	;	
						ScaledConsensusPeaks = Consensus.ScaledPeaks;
						PeakScores = Consensus.PeakScores;
						try {	//Write out background info
							Writer = new FileWriter(OutputFileName, true);
							for (int c=0;c<Candidates.length;c++)
								Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash));
							Writer.write("Consensus:");
							for (int i=0;i<ScaledConsensusPeaks.length;i++)
								Writer.write(" "+ScaledConsensusPeaks[i]);
							Writer.write("\nScores:");
							for (int i=0;i<PeakScores.length;i++)
								Writer.write(" "+PeakScores[i]);
							Writer.write("\n");
						} catch (Exception E)
							{System.err.println(E.getLocalizedMessage());}
						String TempA = "Consensus:";
						for (int i=0;i<ScaledConsensusPeaks.length;i++)
							TempA += " "+ScaledConsensusPeaks[i];
						System.out.println(TempA);
						String TempB = "Scores:";
						for (int i=0;i<PeakScores.length;i++)
							TempB += " "+PeakScores[i];
						System.out.println(TempB);
						System.out.println("Finished gathering ConsensusPeaks");

						
							String PeptideA = DeNovo.Reconstruct(ScaledConsensusPeaks,PeakScores,PRMTolerance);
							System.out.println("De Novo(highestScoring): "+PeptideA);	
							String PeptideB = DeNovo.Reconstruct(ScaledConsensusPeaks,PRMTolerance);
							System.out.println("De Novo(longestPath): "+PeptideB);							
							
							int[] LengthPRMs = AntibodyUtils.GetSeqPRMScaled(PeptideB);
							int[] ScorePRMs = AntibodyUtils.GetSeqPRMScaled(PeptideA);
	
							double Score = 0;

							
							for (int k=0;k<ScorePRMs.length;k++){
								for (int r=0;r<ScaledConsensusPeaks.length;r++){
									//Find Peaks that equal the existing peaks
									if (AntibodyUtils.EquivalentScaled(ScorePRMs[k], ScaledConsensusPeaks[r], PRMTolerance))
										//If you find it then add the sum of PeakScores
										Score += PeakScores[r];
								}//end r
							}//end k
							TableLine = TableLine +PeptideB+"\t";
							TableLine = TableLine +LengthPRMs.length+"\t";
							TableLine = TableLine +PeptideA+"\t";
							TableLine = TableLine +Score+"\t\t\t";

							String Merged = AntibodyUtils.MergeSequences(Templates[Index].GetSeedSequence(), PeptideA, PRMTolerance);	//Merge strongest path
if (Merged.length()<Templates[Index].GetSeedSequence().length()+PeptideA.length()){
	TableLine = TableLine +Merged+"\t";
}
else {
	TableLine = TableLine +"*\t";
}
						int[] TempPRMs = AntibodyUtils.GetSeqPRMScaled(Merged);
						int[] OrigPRMs = AntibodyUtils.GetSeqPRMScaled(Templates[Index].GetSeedSequence());
						int[] OraclePRMs  = AntibodyUtils.GetSeqPRMScaled(OracleSeq);

						String 	PRMs = "";	
					for (int k=0;k<OrigPRMs.length;k++)
						PRMs = PRMs +OrigPRMs[k]+" ";
					System.out.println("OrigPRMs: "+PRMs);
					// Subtracts the mass of the oracle residues before the seed so oracle PRMs are
					// measured from the seed start.
					int MassShift = (int)(1000.0 * 
							Utils.GetSeqMass(OracleSeq.substring(0,OracleSeq.indexOf(Templates[Index].GetSeedSequence()))));
					PRMs = "";	
					for (int k=0;k<OraclePRMs.length;k++){
						OraclePRMs[k]= OraclePRMs[k]-MassShift;
						PRMs = PRMs +OraclePRMs[k]+" ";
					}
					System.out.println("OraclePRMs: "+PRMs);
						//shift the output PRMs by the mass of the new N terminus
						MassShift = (int)(1000.0 * 
								Utils.GetSeqMass(Merged.substring(0,Merged.indexOf(Templates[Index].GetSeedSequence()))));
						PRMs = "";	
						for (int k=0;k<TempPRMs.length;k++){
							TempPRMs[k]= TempPRMs[k]-MassShift;
							PRMs = PRMs +TempPRMs[k]+" ";
						}
						System.out.println("MergedPRMs: "+PRMs);

						int NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, TempPRMs, PRMTolerance);
						int NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, TempPRMs, PRMTolerance)
  											   -AntibodyUtils.GetNumCorrect(OrigPRMs, TempPRMs, PRMTolerance);					
						TableLine = TableLine +NumExtended+"\t";
						TableLine = TableLine +NumCorrect+"\t";
	//Merge the seed PRMs with the consensus PRMs
	ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(Templates[Index].GetSeedPRMs(), Templates[Index].GetSeedPRMScores(),Templates[Index].PeakOverlapping,Templates[Index].PeakSupporting, 
		ScaledConsensusPeaks, PeakScores,Consensus.OverlappingSpectra,Consensus.SupportingSpectra, PRMTolerance);

	String MergedPeptide = "";
	if (MergedPRMs != null) {			
		MergedPeptide = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores,PRMTolerance);
		System.out.println("MergedPRMs: "+Merged);
	}
	System.out.println("Merged: "+Merged);
			// The PRM-merged peptide is merged with the seed sequence again before it is cut to
			// length.
			MergedPeptide = AntibodyUtils. MergeSequences(Templates[Index].GetSeedSequence(), MergedPeptide, PRMTolerance);
							//Keep at most the last 19 amino acids
							String[] AAs = AntibodyUtils.SplitStringtoAA(MergedPeptide);
							MergedPeptide = "";
							for (int i=AAs.length-1;i>Math.max(-1,AAs.length-20);i--)
								MergedPeptide = AAs[i]+MergedPeptide;
							TableLine = TableLine +MergedPeptide+"\t";

							TempPRMs = AntibodyUtils.GetSeqPRMScaled(MergedPeptide);
							System.out.println("Looking for "+Templates[Index].GetSeedSequence()+" in "
										+MergedPeptide+":"+MergedPeptide.indexOf(Templates[Index].GetSeedSequence()));
									// Shifts the trimmed peptide's PRMs by the mass before the
									// seed in it, so they use the same zero as the oracle PRMs.
									MassShift = (int)(1000.0 * 
										Utils.GetSeqMass(MergedPeptide.substring(0,
											MergedPeptide.indexOf(Templates[Index].GetSeedSequence()))));
									
									for (int k=0;k<TempPRMs.length;k++)
										TempPRMs[k]= TempPRMs[k]-MassShift;
							
							NumExtended = AntibodyUtils.GetNumExtendedLeft(OrigPRMs, TempPRMs, PRMTolerance);
								NumCorrect = AntibodyUtils.GetNumCorrect(OraclePRMs, TempPRMs, PRMTolerance)
																 -AntibodyUtils.GetNumCorrect(OrigPRMs, TempPRMs, PRMTolerance);						

							TableLine += NumExtended+"\t";
							TableLine += NumCorrect+"\t";
							TableLine = TableLine +"\n";
							TableWriter.write(TableLine);
							TableWriter.flush();

							try {
								if (Merged.length() == Templates[Index].GetSeedSequence().length()+PeptideA.length())
									Writer.write("De Novo: "+PeptideA+", NOT MERGEABLE!!\n\n");	
								else 
									Writer.write("De Novo: "+PeptideA+", Merged: "+Merged+"\n\n");	

// MergedPeptide was rebuilt only by prepending residues to the literal "", so this reference test
// holds only when no residue was kept.
if (MergedPeptide == "")
	Writer.write("Not Mergeable by PRMS!!");
else 
	Writer.write("PRM Merged: "+MergedPeptide+"\n\n");	

								Writer.close();
							} catch (Exception E)
								{System.err.println(E.getLocalizedMessage());}
					}//End of candidate != null
		
	}
	TableWriter.close();//Close the table file
}//end function

  /**
   * For each score cutoff from 50 to 80 in steps of 10 and each maximum spectrum count in
   * MaxSpectraVals, sets the static settings and applies the best-score filter to every test
   * sequence. It prints the Recruited totals for each cutoff as two rows. It needs the oracle and
   * ends the process with status 0 without it.
   */
  private void EvaluateRecruitParameters() throws IOException{
    if(OracleSpectrumFile != null && OracleHash == null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
		
    if(OracleHash == null){
      System.out.println("CANNOT ESTIMATE RECRUIT PARAMETERS WITHOUT ORACLE HASH!!!");
      System.exit(0);
    }
		
    /*
     * Make a bunch of sequences
     */
    String[] Sequences = new String[AntibodyUtils.NUM_TEST_SEEDS/2];
		
    // Test sequences start at every second residue, e.g. 10 test seeds give 5 sequences starting
    // at 0, 2, 4, 6 and 8, each up to 10 residues long.
    for(int Index = 0; Index<AntibodyUtils.NUM_TEST_SEEDS && Index/2 < Sequences.length; Index+=2) {
      Sequences[Index/2] = AntibodyUtils.ABTLA_SEQUENCE.substring(Index,Math.min(AntibodyUtils.ABTLA_SEQUENCE.length(),Index+10));
    }

    int[] MaxSpectraVals = {2,3,4,5,10,15,20,25,30,35,50,75,100};
		
    System.out.println("*** Evaluating Recruitment parameters ***");
    int[] Recruited = new int[2];
    /*
     * Time to gather the best alignments once
     */
    Object[] AlignmentsAll = new Object[Sequences.length];
		
    for(int MinScore = 50; MinScore<=80; MinScore+=10) {
      AntibodyUtils.MSALIGN_SCORE_CUTOFF = MinScore;

      String A = "";
      String B = "";
      for(int MaxSpectra = 0; MaxSpectra  < MaxSpectraVals.length; MaxSpectra++) {
	AntibodyUtils.MAX_ALIGNED_SPECTRA = MaxSpectraVals[MaxSpectra];
				
	Recruited[0] = Recruited[1] = 0;
	for(int SeqIndex = 0; SeqIndex<Sequences.length; SeqIndex++) {
	  // Alignments are computed once per sequence and cached, so later settings only change the
	  // filtering.
	  if(AlignmentsAll[SeqIndex] == null) {
	    ClearAllMSAlignments(AllSpectra);
	    SpecAlign Gatherer = new SpecAlign(new ProteinSeed(Sequences[SeqIndex]), AllSpectra, false, TrieDatabase);
	    MSAlignmentType[] Alignments = Gatherer.RunAlignmentRight(PRMTolerance);
	    AlignmentsAll[SeqIndex] = Alignments;
	    System.out.println(Sequences[SeqIndex] + " " + Alignments.length);
	  }
		    
	  MSAlignmentType[] CurrAlignments = (MSAlignmentType[])AlignmentsAll[SeqIndex];
	  MSAlignmentType.GetBestScoreCutOff(AntibodyUtils.MSALIGN_SCORE_CUTOFF, CurrAlignments, AntibodyUtils.MAX_ALIGNED_SPECTRA);
	}
			    		
	A += Recruited[0] + " ";
	B += Recruited[1] + " ";
      }
      System.out.println(A);
      System.out.println(B);
      System.out.println("\n");
    }
  }
	
	
  /**
   * Genomic version of the main pipeline: build the six-frame database, run Inspect, set the peak
   * group threshold (with the oracle when one is loaded), create seeds, extend them for up to 50
   * rounds each way, print the final seeds and append seed details to the output.
   */
  private void RunDriverGenomic() throws IOException {
    if(!CreateGenomicDatabase())
      return;
        
    System.out.println("Running Inspect...");
    if(!RunInspect(RunInspectFlag))
      return;
        
    if(OracleSpectrumFile != null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
    if(OracleHash!= null)
      EvaluateInspectAndPRMs();
    else
      EvaluateInspectAndPRMsNoOracle();
        
    System.out.println("Identifying anchors...");
    // Its result is not checked here; SelectedTemplates is read right after this by
    // BuildAndExtendSeeds and the print loop.
    CreateSequenceSeeds();
    // Empties the output file and writes the header before the extension steps start appending to
    // it.
    WriteOutputHeaderInfo(null);
		
    System.out.println("Extending anchors...");
    BuildAndExtendSeeds(null, 50);
		
    System.out.println("Final seeds: ");
    for(int i = 0; i<SelectedTemplates.length; i++) {
      for(Template Ptr = SelectedTemplates[i]; Ptr != null; Ptr = Ptr.NextInList)
	Ptr.DebugPrint();
    }
		
    WriteSeedInfoToFile(OutputFileName);
  }
	
  /**
   * Runs the simple right template test for MIN_OVERLAPPING_PEAKS values 3 to 7, each with 3
   * aligned spectra (the inner loop only visits index 1). Each run writes to its own output file
   * whose name encodes the settings; OutputFileName is left at the last of these names.
   */
  private void RunTemplateTestRightSimpleAll() throws IOException {
    String OrigOutFile = OutputFileName;
    int[] MaxSpectraVals = {2,3,4,5,10,15,20,50,100};
    for(int B = 3; B<8; B++) {
      AntibodyUtils.MIN_OVERLAPPING_PEAKS = B;
      for(int MaxSpectraIndex = 1; MaxSpectraIndex < 2; MaxSpectraIndex++){
	AntibodyUtils.MAX_ALIGNED_SPECTRA = MaxSpectraVals[MaxSpectraIndex];
	OutputFileName = Utils.GetFileNameNoExtension(OrigOutFile) + "_MinScore70_MaxSpectra"
	  + MaxSpectraVals[MaxSpectraIndex] + "_PeakGroupSize2" +
	  "_PeaksAlign" + B + ".txt";
	System.out.println("Creating output file: " + OutputFileName);
	RunTemplateTestRightSimple();
      }
    }
  }

  /*
   * Driver routine that processes the config file and runs the code.
   */
  private void RunDriver() throws IOException {
    // A failed config parse ends the process with status 1.
    if(!ParseConfigFile())
      System.exit(1);
        
    if(!LoadPRMs()) //Load up the PRMs
      return;
        
    if(GenomicDBName != null) {
      RunDriverGenomic();
      return;
    }
        
    // Neither name is set only for dbrootname configs, which are the ones needing the combined
    // database to be built here.
    if(CombinedShuffledDBName == null && CombinedDBName == null){
      CreateDatabase();
    }
    System.out.println("**Databases prepared!!");
        
    /*
     * Run Template test!!
     */
   
    if(TemplateTestFlag){
      // The template tests return before Inspect, so they work from the PRM spectra alone.
      if(MSAlignHistogramFlag)
        RunTemplateTestRight();
      else
        RunTemplateTestRightSimple();
      return;
    }
        
    if(!RunInspect(RunInspectFlag))
      return;
        
    if(OracleSpectrumFile != null){
      OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
      System.out.println("Loaded oracle with "+OracleHash.size() + " spectra");
    }
    // This path always uses the version without the oracle, even when an oracle file was loaded
    // just above.
    EvaluateInspectAndPRMsNoOracle();
      
    // When no step built templates, they are loaded from the constraint file named in the config.
    if(AllTemplates == null)
      AllTemplates = Template.LoadAllTemplateConstraints(TemplateConstraintFile);
        
    CreateSequenceSeeds();
    // MSAlignment and free-mod passes both add results to the seeds and both need the seeds
    // created above.
    if(RunMSAlignmentFlag)
      if(!RunMSAlignment(RunInspectFlag))
	return;
        
    if(FreeModsFlag)
      if(!RunFreeMods(RunInspectFlag))
	return;
        
    WriteOutputHeaderInfo(null);
    BuildAndExtendSeeds(null,50);
        
    System.out.println("Final seeds: ");
    for(int i = 0; i<SelectedTemplates.length; i++) {
      for(Template Ptr = SelectedTemplates[i]; Ptr != null; Ptr = Ptr.NextInList)
	Ptr.DebugPrint();
    }
        
    WriteSeedInfoToFile(OutputFileName);
		
    for(int i = 0; i<SelectedTemplates.length; i++) {
      // Prints the reconstructed path for each chosen template set; the returned strings are not
      // kept.
      ReconstructPath(i);
    }
  }
	
  /**
   * Walks the anchor chain that starts at the first template of path TemplateSet. Seeds that
   * overlap their successor are merged, and the others are joined with '-'. It returns the joined
   * sequence, the site support string and the site overlap string, in that order.
   */
  private String[] ReconstructPath(int TemplateSet) {
    int Count = 0;
    int NumBest = 3;
    String[] Ret = new String[NumBest];
		
    Template Ptr;
			
    // Counts all anchors on every template in the path; the total is only printed.
    for(Ptr = SelectedTemplates[TemplateSet]; Ptr != null; Ptr = Ptr.NextInList) {
      for(Seed Head = Ptr.Anchors; Head != null; Head = Head.NextSeed)
	Count++;
    }
			
    System.out.println("Total Seeds: " + Count);
			
    String FinalPath = "";
    String Overlap = "";
    String Support = "";
			
    Seed Head = SelectedTemplates[TemplateSet].Anchors;
			
    while(Head != null) {
      Head.DebugPrint();
      // After a successful merge Head is not advanced, so the same seed is tested against its new
      // successor; the walk moves on only when there is no overlap.
      if(Head.HasSequenceOverlapWithNext(SelectedTemplates, PRMTolerance)) {
	if(!Head.MergeSequenceWithNext(SelectedTemplates, PRMTolerance))
	  System.err.println("ERROR: Error merging seed with next");
      }
      else {
	if(Head == null) {
	  System.out.println("WTF!!");
	}
	FinalPath = FinalPath + "-" + Head.SeedSequence;
	Overlap = Overlap + "-" + Utils.IntArrayToString(Head.GetSiteOverlap(PRMTolerance));
	Support = Support + "-" + Utils.IntArrayToString(Head.GetSiteSupport(PRMTolerance));
				
	// GetNextSeed can move past the current template into the next one in the chosen paths.
	Head = Head.GetNextSeed(SelectedTemplates);
      }
    }
			
    // Only the sequence loses its leading '-'; the overlap and support strings keep theirs.
    if (FinalPath.length() > 0) FinalPath = FinalPath.substring(1);
    System.out.println("Final Sequence: " + FinalPath);
    System.out.println("Overlap: " + Overlap);
    System.out.println("Support: " + Support);
			
    Ret[0] = FinalPath;
    Ret[1] = Support;
    Ret[2] = Overlap;
			
    return Ret;
  }
  /*
   * Writes the run's settings as a header to the output file
   */
  private void WriteOutputHeaderInfo(String OutputFile){
    FileWriter Writer = null;
    String FinalOutputFile = OutputFile;
    if(OutputFile == null)
      FinalOutputFile = OutputFileName;
		
    try{
      /*
       * The parameter instructs the filewriter to NOT append data
       */
      Writer = new FileWriter(FinalOutputFile, false);

      /*
       * Write version line.
       */
      Writer.write("#***" + "ImmunoSeq Version 1.0" + "***\n");
			
      Writer.write("#Config File: " + ConfigFileName + "\n");
      Writer.write("#Spectrum Files:\n");
      for(int i = 0; i<SpectraFileNames.length; i++)
	Writer.write("#" + SpectraFileNames[i] + "\n");
      // Outside template test mode the header lists the Inspect data, so AllInspectAnnotations and
      // InspectOutputFiles must be filled by then.
      if(!TemplateTestFlag) {
	Writer.write("#Inspect Data (" + AllInspectAnnotations.length + "): " + InspectPath + "\n");
	for(int i = 0; i<InspectConfigFiles.length; i++)
	  Writer.write("#" + InspectConfigFiles[i] + ":" + InspectOutputFiles[i] + "\n");
	if(DatabaseRootName != null)
	  Writer.write("#DatabaseRootName: " + java.util.Arrays.toString(DatabaseRootName) + "\n");
				
	if(CombinedShuffledDBName != null)
	  Writer.write("#ShuffledDBName: " + CombinedShuffledDBName + "\n");
				

	if(GenomicDBName != null)
	  Writer.write("# GenomicSeq: " + GenomicDBName + "\n");
      }
      Writer.write("#PRMFileNames (" + AllSpectra.length + "):\n");
      for(int i = 0; i<PRMFileNames.length; i++)
	Writer.write("#" + PRMFileNames[i] + "\n");
			

      Writer.write("#Parameters:\n");
      Writer.write("# Seed Coverage: " + aBTLACoverage + "\n");
      Writer.write("# Min Template Likelihood: " + "1.0" + "\n");
      // These values are read from the static AntibodyUtils settings at the time of writing, so
      // they show any changes made by LearnQFromInspect or the evaluation steps.
      Writer.write("# SpecAlignment SCORE Cutoff: " + AntibodyUtils.MSALIGN_SCORE_CUTOFF + "\n");
      Writer.write("# Min peaks spec aligned: " + AntibodyUtils.MIN_OVERLAPPING_PEAKS + "\n");
      Writer.write("# MaxAlignedSpectra kept per Seed: " + AntibodyUtils.MAX_ALIGNED_SPECTRA + "\n");
      Writer.write("# Min HMM Match State Score: " + AntibodyUtils.MIN_PEAK_GROUP_SCORE + "\n");
      Writer.write("# Min Votes to consider a new match: " + AntibodyUtils.MIN_PEAK_GROUP_SIZE + "\n");
      Writer.write("# HMM Score worsening multiplier: " + "1.2" + "\n");
			
      if(ClusterFlag) {
	Writer.write("# All2All Spectra Similarity in HMM: " + AntibodyUtils.MSALIGN_MIN_SIMILARITY + "\n");
      }
			
      if(AntibodyUtils.APPLY_MATCH_PENALTY) {
	Writer.write("# HMM Match Miss Penalty: " + AntibodyUtils.MISSING_PEAK_PENALTY + "\n");
      }
			
      if(OracleSpectrumFile != null)
	Writer.write("# Oracle File: " + OracleSpectrumFile + "\n");
			
      for(int i = 0; i<FixedMods.length; i++) {
	if(FixedMods[i] != 0)
	  Writer.write("# Fixed Mod on " + (char)(i + 'A') + ":" + FixedMods[i] + "\n");
      }
			
      Writer.close();
    }
    catch(Exception E) {
      E.printStackTrace();
      System.err.println(E.getMessage());
    }
  }

	/* ExtendSeedLeft
	 * PURPOSE: Attempts to extend the given seed to the left
	 * INPUT: The seed to extend
	 * OUTPUT: The extended seed
	 */
	private Seed ExtendSeedLeft(String OutputFile, Seed Head, int NumRounds) {
		String FinalOutputFile = OutputFile;
		if(OutputFile == null) FinalOutputFile = OutputFileName;

		MSAlignmentType[] Candidates = null;
		FileWriter Writer = null;
		
		if(Debug) System.out.println("Extending Seed "+Head.GetSeedSequence()+" left...");
		int Round = 0;
		do {
			if(Debug) System.out.println("***Round: "+Round);
			
			System.out.println("CAN WE MERGE WITH PREVSEED?");
			// The check comes before gathering, so a seed that already meets its left neighbour is
			// not extended at all.
			if(Head.HasSequenceOverlapWithPrev(SelectedTemplates, PRMTolerance)) {
				System.out.println("Yes!!!");
				return Head;
			}
			System.out.println("No!!!");
			
			
			try
			{
				// The round header always goes to OutputFileName, even when OutputFile names
				// another file.
				Writer = new FileWriter(OutputFileName, true);
				Writer.write("\n(LEFT)Round: "+Round+" for seed: "+Head.GetSeedSequence()+"\n");
				Writer.close();
			}
			catch(Exception E)
			{
				System.err.println(E.getLocalizedMessage());
			}
			Round++;
			
			//we're dealing with the leftmost overlapping spectra
			Candidates = GatherSpectraLeft(Head, AllSpectra);
			
			//consensus + reconstruction
			int[] ScaledConsensusPeaks = null;
			double[] PeakScores = null;
			ConsensusPRMSpectrum Consensus = null;
			
 			if( Candidates != null) {
				try
				{
					Writer = new FileWriter(FinalOutputFile, true);
					for(int c=0; c<Candidates.length; c++) {
						Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash)+"\n");	
					}
					
					Writer.close();
				}
				catch(Exception E)
				{
					E.printStackTrace();
					System.err.println(E);
				}
				
				// The consensus built from the left-aligned spectra is what the seed is merged
				// with below.
				Consensus = PerformAlignmentWithScoresLeft(Candidates, Head);
				ScaledConsensusPeaks = Consensus.ScaledPeaks;
				PeakScores = Consensus.PeakScores;
				
				//write out the peaks/scores
				try {
					// This writer stays open after the consensus line; the mergeable or
					// non-mergeable message below writes to it and then closes it.
					Writer = new FileWriter(FinalOutputFile, true);
					Writer.write("Consensus:");
					for(int k=0; k<ScaledConsensusPeaks.length; k++) {
						Writer.write(" "+ScaledConsensusPeaks[k]);
					}
					Writer.write("\n");
				}
				catch(Exception E) {
					E.printStackTrace();
					System.err.println(E.getLocalizedMessage());
				}
				
				
				if(Debug) System.out.println("Finished gathering ConsensusPeaks");

				//reconstruct
				String Peptide = DeNovo.Reconstruct(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				DeNovo.ReconstructPRMs(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				
				if(Debug) System.out.println("De Novo: "+Peptide);				
				
				//**now merge consensus/seed PRMs
				ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(
						ScaledConsensusPeaks, PeakScores, Consensus.OverlappingSpectra, Consensus.SupportingSpectra,
						Head.GetSeedPRMs(), Head.GetSeedPRMScores(), Head.PeakOverlapping, Head.PeakSupporting, 
						PRMTolerance);
				
				String Merged = "";
				if(MergedPRMs != null) {
					Merged = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks, MergedPRMs.PeakScores, PRMTolerance);
					if(Debug) System.out.println("MergedPRMs: "+Merged);					
				}
				if(Merged.length() == 0) {
					//not legitimately mergeable...
					if(Debug) System.out.println("***Not mergeable by PRMs!!");
					try
					{
						Writer.write("De Novo: "+Peptide+", NOT MERGEABLE!!\n\n");
						Writer.close();
						
						return Head;
					}
					catch(Exception E) {
						E.printStackTrace();
						System.err.println(E.getLocalizedMessage());
						return Head;
					}
				}
					
				String MergedPRMStr = "";
				String MergedScoreStr = "";
				for(int r=0; r<MergedPRMs.ScaledPeaks.length; r++) {
					MergedPRMStr += MergedPRMs.ScaledPeaks[r]+" ";
					MergedScoreStr += MergedPRMs.PeakScores[r]+" ";
				}

				//write out the peaks - writes -->De Novo: Merged:
				try {
					Writer.write("De Novo: "+Peptide+", Merged: "+Merged+"\n");
					Writer.write(MergedPRMStr+"\n");
					Writer.write(MergedScoreStr+"\n");
					Writer.close();
				}
				catch(Exception E) {
					E.printStackTrace();
					System.err.println(E.getLocalizedMessage());
				}
				
				//quick estimation of a new sequence (all peaks), compare it to seed.
				if(AntibodyUtils.CompareToPRMs(Merged, Head.GetSeedSequence(), PRMTolerance) == 0) {
					if(Debug) System.out.println("Merged sequence is same as seed sequence, finishing seeds");
					return Head;
				}
				
				//reconstruct the PRMs and scores used from the merged spectrum
				double[][] UsedPRMs = DeNovo.ReconstructPRMsAndScores(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores, PRMTolerance);
				
				//each row holds a PRM (first value) and its score (second value)
				double[] Scores = new double[UsedPRMs.length];
				int[] PRMs = new int[UsedPRMs.length];
				
				//put em into two arrays so can set the seed PRMs
				for(int p=0; p<Scores.length; p++) {
					Scores[p] = UsedPRMs[p][1];
					PRMs[p] = (int)UsedPRMs[p][0];
				}
				
				//sanity check on the array lengths
				if(Scores.length != PRMs.length) {
					System.out.println("FUCK!!! " +Scores.length+" != "+PRMs.length);
					Utils.WaitForEnter();
				}
				
				// The overlapping and supporting spectra are taken for the kept PRMs only, so the
				// seed keeps track of which spectra back each peak.
				Object[] Overlapping = MergedPRMs.GetOverlappingSpectra(PRMs);
				Object[] Supporting =  MergedPRMs.GetSupportingSpectra(PRMs);
				
				// The extended seed is what the next round's gathering aligns to.
				Head.SetSeedPRMs(PRMs, Scores, Overlapping, Supporting, PRMTolerance);	
			}
		}while(Candidates != null && Round < NumRounds);
		return Head;
	}

	
	/* ExtendSeedRight
	 * PURPOSE: Attempts to extend the given seed to the right
	 * INPUT: The seed to extend
	 * OUTPUT: The extended seed
	 */
	private Seed ExtendSeedRight(String OutputFile, Seed Head, int NumRounds) {
		String FinalOutputFile = OutputFile;
		if(OutputFile == null) FinalOutputFile = OutputFileName;
		
		FileWriter Writer;
		if(Debug) System.out.println("Extending Seed "+Head.GetSeedSequence()+" right...");
		int Round = 0;
		MSAlignmentType[] Candidates = null;
		Writer = null;

		do {
			if(Debug) System.out.println("***Round: "+Round);
			try
			{
				// The round header always goes to OutputFileName, even when OutputFile names
				// another file.
				Writer = new FileWriter(OutputFileName, true);
				Writer.write("(RIGHT)Round: "+Round+" for seed: "+Head.GetSeedSequence()+"\n");
				Writer.close();
			}
			catch(Exception E)
			{
				System.err.println(E.getLocalizedMessage());
			}
			Round++;
			
			//we're dealing with the rightmost overlapping spectra
			Candidates = GatherSpectraRight(Head, AllSpectra);
			
			//consensus + reconstruction
			int[] ScaledConsensusPeaks = null;
			double[] PeakScores = null;
			ConsensusPRMSpectrum Consensus = null;
			
			if(Candidates != null) {
				try
				{
					Writer = new FileWriter(FinalOutputFile, true);
					for(int c=0; c<Candidates.length; c++) {
						Writer.write("["+c+"]:"+Candidates[c].toStringDebug(OracleHash)+"\n");	
					}
					
					Writer.close();
				}
				catch(Exception E)
				{
					System.err.println(E);
				}
				
				// The consensus built from the right-aligned spectra is what the seed is merged
				// with below.
				Consensus = PerformAlignmentWithScoresRight(Candidates, Head);
				
				ScaledConsensusPeaks = Consensus.ScaledPeaks;
				PeakScores = Consensus.PeakScores;
	
				
				//write out the peaks/scores
				try {
					// This writer stays open after the consensus line; the mergeable or
					// non-mergeable message below writes to it and then closes it.
					Writer = new FileWriter(FinalOutputFile, true);
					Writer.write("Consensus:");
					for(int k=0; k<ScaledConsensusPeaks.length; k++) {
						Writer.write(" "+ScaledConsensusPeaks[k]);
					}
					Writer.write("\n");					
				}
				catch(Exception E) {
					System.err.println(E.getLocalizedMessage());
				}
				
				
				if(Debug) System.out.println("Finished gathering ConsensusPeaks");

				//reconstruct
				String Peptide = DeNovo.Reconstruct(ScaledConsensusPeaks, PeakScores, PRMTolerance);
				
				
				if(Debug) System.out.println("De Novo: "+Peptide);				
				
				
				System.out.println("SeedPRMs: "+Utils.IntArrayToString(Head.GetSeedPRMs()));
				System.out.println("SeedPRMScore: "+Utils.DoubleArrayToString(Head.GetSeedPRMScores()));
				
				System.out.println("NewPRMs: "+Utils.IntArrayToString(ScaledConsensusPeaks));
				System.out.println("NewPRMScore: "+Utils.DoubleArrayToString(PeakScores));
					
				
				//**now merge seed/consensus PRMs
				ConsensusPRMSpectrum MergedPRMs = ConsensusPRMSpectrum.MergePRMs(
						Head.GetSeedPRMs(), Head.GetSeedPRMScores(), 
						Head.PeakOverlapping, Head.PeakSupporting,
						ScaledConsensusPeaks, PeakScores, 
						Consensus.OverlappingSpectra, Consensus.SupportingSpectra,
						PRMTolerance);
				
				String Merged = "";
				if(MergedPRMs != null) {
					Merged = DeNovo.Reconstruct(MergedPRMs.ScaledPeaks, MergedPRMs.PeakScores, PRMTolerance);
					if(Debug) System.out.println("MergedPRMsSEq: "+Merged);
					System.out.println("MergedPRMs: "+Utils.IntArrayToString(MergedPRMs.ScaledPeaks));
					System.out.println("MergedPRMScore: "+Utils.DoubleArrayToString(MergedPRMs.PeakScores));
					
				}
				if(Merged.length() == 0) {
					//not legitimately mergeable...
					if(Debug) System.out.println("***Not mergeable by PRMs!!");
					try
					{
						Writer.write("De Novo: "+Peptide+", NOT MERGEABLE!!\n\n");
						Writer.close();
						return Head;
					}
					catch(Exception E) {
						System.err.println(E.getLocalizedMessage());
						return Head;
					}
				}
					
				String MergedPRMStr = "";
				String MergedScoreStr = "";
				for(int r=0; r<MergedPRMs.ScaledPeaks.length; r++) {
					MergedPRMStr += MergedPRMs.ScaledPeaks[r]+" ";
					MergedScoreStr += MergedPRMs.PeakScores[r]+" ";
				}
					

				//write out the peaks
				try {
					Writer.write("De Novo: "+Peptide+", Merged: "+Merged+"\n");
					Writer.write(MergedPRMStr+"\n");
					Writer.write(MergedScoreStr+"\n");
					Writer.close();
				}
				catch(Exception E) {
					System.err.println(E.getLocalizedMessage());
				}
				
				//quick estimation of a new sequence (all peaks), compare it to seed.
				if(AntibodyUtils.CompareToPRMs(Merged, Head.GetSeedSequence(), PRMTolerance) == 0) {
					if(Debug) System.out.println("Merged sequence is same as seed sequence, finishing seeds");
					return Head;
				}
				
				//reconstruct the PRMs and scores used from the merged spectrum
				double[][] UsedPRMs = DeNovo.ReconstructPRMsAndScores(MergedPRMs.ScaledPeaks,MergedPRMs.PeakScores, PRMTolerance);
				
				//each row holds a PRM (first value) and its score (second value)
				double[] Scores = new double[UsedPRMs.length];
				int[] PRMs = new int[UsedPRMs.length];
				
				//put em into two arrays so can set the seed PRMs
				for(int p=0; p<Scores.length; p++) {
					Scores[p] = UsedPRMs[p][1];
					PRMs[p] = (int)UsedPRMs[p][0];
				}
				
				//sanity check on the array lengths
				if(Scores.length != PRMs.length) {
					System.out.println("FUCK!!! " +Scores.length+" != "+PRMs.length);
					Utils.WaitForEnter();
				}
				
				Object[] Overlapping = MergedPRMs.GetOverlappingSpectra(PRMs);
				Object[] Supporting =  MergedPRMs.GetSupportingSpectra(PRMs);
				
				// The extended seed is what the next round's gathering aligns to.
				Head.SetSeedPRMs(PRMs, Scores, Overlapping, Supporting, PRMTolerance);	
				
				System.out.println("CAN WE MERGE WITH NextSEED?");
				// Checked after updating, so the seed takes this round's extension and then stops
				// once it reaches the next seed.
				if(Head.HasSequenceOverlapWithNext(SelectedTemplates, PRMTolerance)) {
					System.out.println("Yes!!!");
					return Head;
				}
				System.out.println("No!!!");
			}
		} while(Candidates != null && Round < NumRounds);
		
		return Head;
	}
	
	/* BuildAndExtendSeeds
	 * PURPOSE: Runs the main components of the antibody tester (consensus->seeds->extend)
	 * INPUT:
	 * OUTPUT: None
	 */
	private void BuildAndExtendSeeds(String OutputFile, int NumRounds)  throws IOException {
		// Alignment reads the annotations through the spectrum nodes, so they must be attached
		// before any extension.
		AddInspectResultsToSpectrumNodes();
		MSAlignmentType[] Candidates = null;
		
		for(int i=0; i<SelectedTemplates.length; i++) {
			Template Ptr = SelectedTemplates[i];
			while(Ptr != null) {
				if(Ptr.Anchors == null) {
					Ptr = Ptr.NextInList;
					continue;
				}
				System.out.println("**Performing extensions for template: "+Ptr.ProteinID);
				
				Seed Head = Ptr.Anchors;
				while(Head != null) {
					// Left goes first, so the right extension starts from the seed as the left
					// pass left it.
					ExtendSeedLeft(OutputFile, Head, NumRounds);
					ExtendSeedRight(OutputFile, Head, NumRounds);
					if(Debug) Head.DebugPrint();
					
					Head = Head.NextSeed;
				}
				
				Ptr = Ptr.NextInList;
			}
		}
	}
	
	/* RunDivergenceTest
	 * PURPOSE: Runs a divergence test on the seed/consensus algorithm. Creates a coverage map of the
	 * Oracle sequence, randomly selects subsequences (peptides) to remove from the coverage map.
	 * Creates a database testfile with these randomly removed peptides and attempts
	 * to reconstruct seeds from this incomplete coverage database.
	 */
	private void RunDivergenceTest() throws IOException {
		boolean LocalDebug = true;
		// Setting the flag makes WriteSeedInfoToFile and GetDivergenceSummaryLines include
		// coverage and peptide statistics.
		DivergenceTestFlag = true;
		if(LocalDebug) System.out.println("****RUNNING DIVERGENCE TEST***");
		
		if(ParseConfigFile() == false) {
			System.exit(1);
		}
		if(!LoadPRMs()) return;

		//load Oracle Spectra File
		if(OracleSpectrumFile != null) {
			OracleHash = InspectAnnotation.LoadInspectResultsFileToHash(OracleSpectrumFile);
			System.out.println("Loaded oracle with "+OracleHash.size()+" spectra");
		}
		
		// Forces reruns, so every coverage level gets its own PrepDB, ShuffleDB and Inspect run.
		RunInspectFlag = true;

		//Create Database with Oracle peptides
		String OracleDB = CreateDatabaseWithOracle(100);
		
		String OrigOutputFileName = OutputFileName;
		
		//set up randomness
		Random Rand = new Random();
		
		//iterate over multiple iterations to smooth out the random process
		
		//new summary file for the divergence summary lines
		String SummaryFileName = Utils.GetFileNameNoExtension(OrigOutputFileName)+"_Summary.txt"; 
		FileWriter SummaryFile = new FileWriter(SummaryFileName);
		System.out.println("SummaryFile: "+SummaryFileName);
		
		// 20 iterations times 7 coverage levels (95 down to 65 in steps of 5) give 140 full
		// pipeline runs.
		for(int Iteration=0; Iteration<20; Iteration++) {
		for(int Cov = 95; Cov >= 65; Cov-=5) {
		
			//resetters
			ClearPRMs();
			SelectedTemplates = null;
			AllTemplates = null;
			TemplateConstraintFile = null;
			
			
			if(LocalDebug) System.out.println("DIVERGENCE: "+Cov +"% Similar");

			//new output name w/ header info
			OutputFileName = Utils.GetFileNameNoExtension(OrigOutputFileName)+"_Cov"+Cov+"_"+Iteration+".txt";

			
			
			//set up coverage map for Oracle DB
			int TotalOracleAAsinDB = AntibodyUtils.ABTLA_SEQUENCE.length();
			boolean[] Coverage = new boolean[TotalOracleAAsinDB];
			
			
			//pick a random index, then a random length, and use these two values to remove a peptide,
			//keeping track of coverage
			double NumRemoved = 0;

			//holds all the peptides the we've removed from the DB
			ArrayList PeptidesToRemove = new ArrayList();
			// Removes random stretches until the uncovered fraction drops to Cov percent or below,
			// e.g. a 100-residue sequence at 95 needs at least 5 removed residues.
			while((TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB > Cov/100.0) {
				if(LocalDebug)	System.out.println("Current Coverage: "+ (TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB);
				int NextIndex = Rand.nextInt(TotalOracleAAsinDB);
				
				// Lengths are drawn from a normal distribution with mean 7 and deviation 2 and cut
				// to an int; draws below 4 are repeated.
				int PeptideLength = (int)Normal.staticNextDouble(7, 2);
				while(PeptideLength < 4)
					PeptideLength = (int)Normal.staticNextDouble(7, 2);
				
				
				//remove the peptide from coverage db
				boolean Add = false;
				// A stretch near the end is cut at the sequence end, so the removed peptide can be
				// shorter than the drawn length.
				String Pept = AntibodyUtils.ABTLA_SEQUENCE.substring(NextIndex, Math.min(PeptideLength+NextIndex,TotalOracleAAsinDB));
				if(LocalDebug) System.out.println("Removing Peptide: "+Pept);
				for(int i=NextIndex; i<Math.min(PeptideLength+NextIndex,TotalOracleAAsinDB); i++) {
					if(Coverage[i] == false) {
						NumRemoved++;
						Coverage[i] = true;
						Add = true;
					}
				}
				// Only stretches that removed at least one new residue are recorded, so fully
				// overlapped draws do not add a peptide.
				if(Add)
					PeptidesToRemove.add(Pept);
			}

			if(LocalDebug)	System.out.println("Current Coverage: "+ (TotalOracleAAsinDB-NumRemoved)/TotalOracleAAsinDB);

			boolean Rewrite = true;
			// The reduced database replaces the oracle database's peptides with "XXXX" and is then
			// prepared as the search database.
			String DBName = WriteDBReducedCoverage(Cov, PeptidesToRemove, OracleDB, Rewrite);
			
			//run Inspect
			PrepAndShuffleDB(DBName, Rewrite);

			// Passing true forces Inspect to rerun on the new database.
			RunInspect(Rewrite);

			//begin Sequence seed creation
			CreateSequenceSeeds();			//spectra now have inspect results loaded

			//begin consensus process to build seeds
			WriteOutputHeaderInfo(OutputFileName);
			
			//Try to build and extend using the Seeds, with max N extensions both left and right
			BuildAndExtendSeeds(null, 50);
			
			
			//PRM stats per Seed
			WriteSeedInfoToFile(OutputFileName);
			
			String[] SummaryLines = GetDivergenceSummaryLines();
			for(int k=0; k<SummaryLines.length; k++) {
				// Each summary line starts with the coverage level and a "[k]:" path index.
				String SummaryFileLine = Cov+"\t"+SummaryLines[k]+"\n";
				System.out.println("SummaryLine ["+k+"]: "+SummaryFileLine);
				SummaryFile.write("["+k+"]:"+SummaryFileLine);
			}
		}
		}
		
		SummaryFile.close();
		
	}

	/**
	 * Builds one tab-separated summary row per selected path: unique peptides over all
	 * annotations, seed count, seed residues as a fraction of ABTLA_SEQUENCE, final reconstructed
	 * length, and fraction of correct positions.
	 */
	private String[] GetDivergenceSummaryLines()
	{
		ArrayList RetList = new ArrayList();
		Hashtable DivergencePeptides = new Hashtable();
		for (int i = 0; i < SelectedTemplates.length; i++)
		{
			String Ret = "";
			double SeedCoverage = 0;
			double ExtendedCoverage = 0;
			int SeedCount = 0;
			
			Template Ptr = SelectedTemplates[i];
			while (Ptr != null)
			{
				
				Seed CurrSeed = Ptr.Anchors;
				while (CurrSeed != null)
				{
					if (DivergenceTestFlag)
					{
						//We count extended and overlap coverages for diversity test
						SeedCoverage += CurrSeed.AnchoredSeedSequence.length();
						ExtendedCoverage += CurrSeed.SeedSequence.length();

						
						//Collect the unique unmodded peptides of the supporting spectra
						ArrayList Temp = CurrSeed.SupportingSpectra;
						// Collects the unique unmodified peptides that support the seeds; the
						// table is not used in the returned rows.
						for (int p = 0; p < Temp.size(); p++)
						{
							InspectAnnotation CurrAnn = (InspectAnnotation)Temp.get(p);
							String CurrUnModdedAnn;
							if (CurrAnn instanceof MSAlignmentAnnotation)
							{
								CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
							}
							else CurrUnModdedAnn = CurrAnn.Annotation;
							DivergencePeptides.put(CurrUnModdedAnn, new Integer(1));
						}
						
					}
					
					
					CurrSeed = CurrSeed.NextSeed;
					SeedCount++;
				}

				Ptr = Ptr.NextInList;
			}
			
			// The seed residue total is divided by the length of this fixed sequence, so the row
			// holds a fraction rather than a residue count. For example, 120 seed residues over a
			// 400-residue sequence gives 0.3.
			SeedCoverage /= AntibodyUtils.ABTLA_SEQUENCE.length();
			Hashtable Peptides = new Hashtable();
			// Counts unique unmodified peptides over all annotations, so every path's row shows
			// the same number.
			for (int j = 0; j < AllInspectAnnotations.length; j++)
			{
				String CurrUnModdedAnn;
				if (AllInspectAnnotations[j] instanceof MSAlignmentAnnotation)
				{
					CurrUnModdedAnn = ((MSAlignmentAnnotation)AllInspectAnnotations[j]).UnModdedAnn;
				}
				else CurrUnModdedAnn = AllInspectAnnotations[j].Annotation;
				Peptides.put(CurrUnModdedAnn, new Integer(1));
			}
			
			//Peptides uniques
			Ret += Peptides.size() + "\t";
			
			//SeedCount
			Ret += SeedCount + "\t";
			
			//NumSeedResidues
			Ret += SeedCoverage + "\t";
			
			// ReconstructPath merges overlapping seeds, so the row reflects the merged sequence.
			String[] Final = ReconstructPath(i);
			
			double NumCorrect = 0;
			if (DivergenceTestFlag || !DivergenceTestFlag)
			{
				NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(Final[0], PRMTolerance);
			}
			// Removes the '-' separators between seeds before splitting into residues, so only
			// residues are counted.
			Final[0] = Final[0].replace("-", "");
			String[] AAs = AntibodyUtils.SplitStringtoAA(Final[0]);
			int FinalLen = AAs.length;
			
			Ret += AAs.length + "\t";
			// Correct positions over residues; with an empty final sequence this is a division by
			// zero and gives NaN or Infinity.
			Ret += NumCorrect/FinalLen;
			
			RetList.add(Ret);
			
		}
		
		return Utils.ConvertArraylistToStringArray(RetList);
	}
	
	
	/**
	 * Appends to the file rather than overwriting it. Any exception prints a stack trace and ends
	 * the process with status 1.
	 */
	private void WriteSeedInfoToFile(String FileName) throws IOException
	{
		
		FileWriter Writer;
		try
		{
			Writer = new FileWriter(FileName, true);
			// Writes a per-path block: each template with anchors, its seeds as anchor and
			// extension, their supporting annotations and unique peptides, then the path totals
			// and its reconstruction.
			Writer.write("# ----SEED INFO----\n");
			
			for (int i = 0; i < SelectedTemplates.length; i++)
			{
				double SeedCoverage = 0;
				double ExtendedCoverage = 0;
				Hashtable DivergencePeptides = new Hashtable();
				// Counts every template on the path, including those without anchors, and is
				// reported as the number of classes.
				int TemplateCount = 0;
				Template Ptr = SelectedTemplates[i];
				Writer.write("\n### Path " + i + " ###\n");
				while (Ptr != null)
				{
					
					Seed CurrSeed = Ptr.Anchors;
					int SeedCount = 0;
					if (CurrSeed != null)
					{
						// Write template information
						Writer.write("# Templates " + TemplateCount + ":" + Ptr.TemplateName + " seeds: \n");
						Writer.write("# Template: " + Ptr.Sequence + "\n");
					}
					while (CurrSeed != null)
					{
						if (DivergenceTestFlag)
						{
							//We count extended and overlap coverages for diversity test
							SeedCoverage += CurrSeed.AnchoredSeedSequence.length();
							ExtendedCoverage += AntibodyUtils.SplitStringtoAA(CurrSeed.SeedSequence).length;

							
							//Collect the unique unmodded peptides of the supporting spectra
							ArrayList Temp = CurrSeed.SupportingSpectra;
							for (int p = 0; p < Temp.size(); p++)
							{
								InspectAnnotation CurrAnn = (InspectAnnotation)Temp.get(p);
								String CurrUnModdedAnn;
								if (CurrAnn instanceof MSAlignmentAnnotation)
								{
									CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnn).UnModdedAnn;
								}
								else CurrUnModdedAnn = CurrAnn.Annotation;
								DivergencePeptides.put(CurrUnModdedAnn, new Integer(1));
							}
							
						}
						
						// Each seed line shows its anchored sequence and, after the arrow, the
						// current extended sequence.
						Writer.write("# Seed[" + TemplateCount + "][" + SeedCount + "]: " + CurrSeed.AnchoredSeedSequence + " -> " + CurrSeed.SeedSequence + "\n");
						Hashtable Peps = new Hashtable();
						for (int k = 0; k < CurrSeed.SupportingSpectra.size(); k++)
						{
							Writer.write("  [" + k + "]: " + ((InspectAnnotation)CurrSeed.SupportingSpectra.get(k)).Annotation + "\n");
							InspectAnnotation CurrAnnotation= ((InspectAnnotation)CurrSeed.SupportingSpectra.get(k));
						
							String CurrUnModdedAnn;
							if (CurrAnnotation instanceof MSAlignmentAnnotation)
							{
								CurrUnModdedAnn = ((MSAlignmentAnnotation)CurrAnnotation).UnModdedAnn;
							}
							else CurrUnModdedAnn = CurrAnnotation.Annotation;
							Peps.put(CurrUnModdedAnn, new Integer(1));
							
						}
						Writer.write("  Peptides: " + AntibodyUtils.GetHashtableStringKeys(Peps, ",") + "\n");
						Writer.write("  Total Peptides: " + Peps.size() + "\n");
						CurrSeed = CurrSeed.NextSeed;
						SeedCount++;
					}

					Ptr = Ptr.NextInList;
					TemplateCount++;
				}
				
				
				Writer.write("# Num Classes: " + TemplateCount + "\n");
				if (DivergenceTestFlag)
				{
					Writer.write("# Seed Coverage: " + SeedCoverage + " - " + SeedCoverage/AntibodyUtils.ABTLA_SEQUENCE.length() + "\n");
					Writer.write("# Oracle Unique Peptides: " + DivergencePeptides.size() + "\n");
				}
				
				Hashtable Peptides = new Hashtable();
				for (int j = 0; j < AllInspectAnnotations.length; j++)
				{
					String CurrUnModdedAnn;
					if (AllInspectAnnotations[j] instanceof MSAlignmentAnnotation)
					{
						CurrUnModdedAnn = ((MSAlignmentAnnotation)AllInspectAnnotations[j]).UnModdedAnn;
					}
					else CurrUnModdedAnn = AllInspectAnnotations[j].Annotation;
					Peptides.put(CurrUnModdedAnn, new Integer(1));
				}
				Writer.write("# Unique Peptides: " + Peptides.size() + "\n");
			
				// Reconstructing here merges overlapping seeds, changing the seed chain that later
				// steps would see.
				String[] Final = ReconstructPath(i);
				Writer.write("# Final Seq: " + Final[0] + "\n");
				Writer.write("# Sitewise Support: " + Final[1] + "\n");
				Writer.write("# Sitewise Overlap: " + Final[2]+ "\n");
				
				double NumCorrect = 0;
				if (DivergenceTestFlag || !DivergenceTestFlag)
				{
					NumCorrect = AntibodyUtils.GetFullSequenceCorrectness(Final[0], PRMTolerance);
				}
				Final[0] = Final[0].replace("-", "");
				String[] AAs = AntibodyUtils.SplitStringtoAA(Final[0]);
				int FinalLen = AAs.length;
				Writer.write("# FinalLen: " + AAs.length + "\n");
				if (DivergenceTestFlag || !DivergenceTestFlag)
					Writer.write("# % Correct: " + NumCorrect/FinalLen + "\n");

			}
				
				Writer.close();
				return;
			
			
		
		}
		catch (Exception E)
		{
			E.printStackTrace();
			System.exit(1);
		}
		return;
	}
	
	
	public static void main(String[] args) throws IOException 
	{
		Date Start = new Date();
		long StartTime = Start.getTime();
		
		// Commands and Values are parallel: true means the flag takes a value, e.g. "-i" and "-w"
		// take one, while "-x" and "-f" do not.
		String[] Commands = {"-i", "-o", "-r", "-t", "-h", "-x", "-c", "-p", "-q", "-d", "-s", "-a", "-w", "-m", "-k", "-f"};
		boolean[] Values = {true, true, true, false, true, false, true, false, true, false, false, false, true, false, true, false};
		
		Hashtable Options = Utils.ParseCommandLine(args, Commands, Values);
		
		if (!Options.containsKey("-i") || !Options.containsKey("-o"))
		{
			System.err.println("ERROR: Must specify both an input and an output file");
			System.err.println(UsageInfo);
			
			System.exit(0);
		}
		
		// Set before any spectra load, so LoadPRMs sets the missing-peak penalty from the mean PRM
		// score.
		if (Options.containsKey("-p"))
		{
			AntibodyUtils.APPLY_MATCH_PENALTY = true;
		}
    	
		
		AntibodyTester Driver = new AntibodyTester();

		
		Driver.SetConfigFileName((String)Options.get("-i"));
		Driver.SetOutputFileName((String)Options.get("-o"));
		
		if (Options.containsKey("-s"))
		{
			Driver.ClusterFlag = true;
		}
		
		if (Options.containsKey("-q"))
		{
			Driver.OracleSpectrumFile = (String)Options.get("-q");
		}
		
		if (Options.containsKey("-r"))
		{
			Driver.SetResourceDir((String)Options.get("-r"));
		}
		else
		{
			///The default location for the antibody data folder
			Driver.SetResourceDir(System.getProperty("user.dir") + "/AntibodyData/");
		}
		if (Options.containsKey("-t"))
		{
			Driver.SetTemplateTestFlag(true);
		}
		
		Driver.MSAlignHistogramFlag = false; 
		// -h is ignored with a message unless -t is also given, because only the template test
		// builds histograms.
		if (Options.containsKey("-h"))
		{
			if (!Options.containsKey("-t"))
			{
				System.err.println("Cannot create histograms except in Template Test mode (-t)");
			}
			else
			{
				Driver.MSAlignHistogramFlag = true; 
				Driver.HistogramFileName = (String)Options.get("-h");
			}
		}
		
		if (Options.containsKey("-x"))
		{
			Driver.RunInspectFlag = true;
		}
		
		if (Options.containsKey("-a"))
		{
			Driver.AddMatchStatesAtEndFlag = true;
		}
		
		if (Options.containsKey("-w"))
		{
			double D = Double.parseDouble((String)Options.get("-w"));
			// Values outside (0, 1] keep the default of 0.01 and print a warning.
			if (D <= 0 || D > 1)
			{
				System.err.println("WARNING: PValue cutoff " + D + " is invalid, using default " + Driver.InspectPValueCutoff);
			}
			else Driver.InspectPValueCutoff = D;
		}
		
		
		if (Options.containsKey("-f"))
		{
			Driver.FreeModsFlag = true;
		}
		
		// -m alone only warns; MSAlignment is turned on by -k, with or without -m.
		if (Options.containsKey("-m") && !Options.containsKey("-k"))
		{
			System.err.println("WARNING: Cannot run MSAlignment without  Known Modifications File!!\n");
		}
		else if (Options.containsKey("-k"))
		{
			Driver.RunMSAlignmentFlag = true;
		}
		
		System.out.println(VersionInfo);
		System.out.println("Config File Name: " + Driver.GetConfigFileName());
		System.out.println("Output FileName: " + Driver.GetOutputFileName());
		System.out.println("Resource Dir: " +Driver.GetResourceDir());
		
		// The config file has not been read yet, so PathtoMSGF is still null here and only -f can
		// trigger this exit.
		if (Driver.RunMSAlignmentFlag && (Driver.FreeModsFlag || Driver.PathtoMSGF != null))
		{
			System.err.println("ERROR: Running MSAlignment is mutually exclusive with searching for mutations and using MSGF");
			return;
		}
		
		// -d runs the divergence test, which parses the config itself; otherwise the normal driver
		// runs.
		if (Options.containsKey("-d"))
		{
			Driver.RunDivergenceTest();
		}
		else
		{
			Driver.RunDriver();
		}
		
		Date End = new Date();
		long EndTime = End.getTime();
		
		// The seconds are whole seconds from integer division of the milliseconds, e.g. 12345 ms
		// prints 12 s.
		System.out.println("Elapsed Time: " + (EndTime-StartTime) + " ms, aka " + (EndTime-StartTime)/1000 + " s");
	}
}
