/*
 * Finds reads near a list of genomic intervals that pair with a distant or unmapped location, and
 * stages them as BAM and FASTQ files across two passes. The constructor loads the intervals and
 * fixes the output paths for the pass. sortInputSam then streams the input once, splitting
 * non-duplicate reads into single-end, mate-unmapped and discordant BAMs while filling three
 * collections kept per interval. Those collections feed getClusterMap, and getQPosMap turns its
 * result into a query position map that the filter methods and dumpReads use to keep matching
 * reads. Calls must follow that order, since clustermap and qposmap are null until built and
 * sortInputSam closes the input reader.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.sf.picard.io.IoUtil;
import net.sf.picard.sam.MergingSamRecordIterator;
import net.sf.picard.sam.SamFileHeaderMerger;
import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMRecordQueryNameComparator;
import net.sf.samtools.SAMSequenceDictionary;

public class TxFinder_2 {

    /**
     * readIntervals reads this reader's header, and sortInputSam closes the reader at its end, so
     * one instance can stream the input only once.
     */
    private SAMFileReader inputSam = null; // sam file (presumed to be aligned with an aligner aware of discordant reads)

    private String outdir = null; //directory to store files in
    private String itxfile = null; //interval list file containing regions (e.g. tRNAs) that this program is focusing on
    /**
     * Breakpoint file path passed to QPosMap.fill; qposfileold is assigned only on the second pass
     * and names the first pass's breakpoint file, which readPairs loads before the fill.
     */
    private String qposfile = null;
    private String qposfileold = null;

    /**
     * Selects the .1 or .2 file set, whether sortInputSam collects unmapped and mate-unmapped
     * reads, and whether discordant reads with mapping quality 0 are recorded for clustering.
     */
    private boolean firstPass = true;

    private String samoutDiscordant = null;
    private String samoutSingle = null;
    private String samoutMateUnmapped = null;

    private String samoutDiscordantFiltered = null;
    private String samoutSingleFiltered = null;
    private String samoutMateUnmappedFiltered = null;

    /**
     * FASTQ paths written by filterSingleEnds when fqout is true; only the first-pass branch of
     * makeDirectories assigns them.
     */
    private String fq1 = null;
    private String fq2 = null;

    /**
     * One map per interval, at the same index as intervals: the mate's reference name maps to the
     * set of mate start positions of discordant reads whose own start lies in that interval.
     */
    private ArrayList<LinkedHashMap<String, LinkedHashSet<Integer>>> samrecs = null;

    /**
     * One map per interval: the reference name of a discordant read whose mate starts in the
     * interval maps to the names of such reads.
     */
    private ArrayList<LinkedHashMap<String, LinkedHashSet<String>>> materecs = null;


    /**
     * Per interval, the discordant records whose own start lies in it and that passed the
     * mapping-quality rule; handed with samrecs and materecs to ClusterMap.
     */
    private ArrayList<ArrayList<SAMRecord>> sams = null;

    /**
     * Built by getClusterMap and read by getQPosMap, so the cluster map must exist before the
     * query position map is made.
     */
    private ClusterMap clustermap = null;
    /**
     * Null until getQPosMap runs; every filter method and dumpReads call through it.
     */
    private QPosMap qposmap = null;
    PrintStream ps = null;

    private ArrayList<Interval1> intervals = null;
    /**
     * Minimum count handed to both ClusterMap and QPosMap.fill.
     */
    private int minct1 = 1;

    /**
     * Passed to each Interval1 constructor, so it must be set before readIntervals runs.
     */
    private int distfromint = 50000;

    public TxFinder_2() {
    }

    /**
     * Fields are assigned before the two calls because both read them: readIntervals needs
     * inputSam's header and distfromint, and makeDirectories needs outdir and firstPass.
     */
    public TxFinder_2(SAMFileReader inputSam, String itxfile, int minct1, int distfromint, String outdir,
                      boolean firstPass) {

        this.inputSam = inputSam;
        //Disable most of the warnings
        this.inputSam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

        this.firstPass = firstPass;
        this.outdir = outdir;
        this.distfromint = distfromint;


        this.itxfile = itxfile;
        this.minct1 = minct1;


        readIntervals();
        makeDirectories();
    }

    /**
     * Loads the interval list and builds four lists of equal length, one slot per interval in file
     * order, so index i in samrecs, materecs and sams refers to intervals.get(i). Each interval is
     * echoed as sequence, name, start and length separated by tabs before its Interval1 prints
     * itself.
     */
    public void readIntervals() {

        IntervalList il = IntervalList.fromFile(new File(itxfile));


        List<Interval> ilist = new ArrayList<Interval>(il.getIntervals());

        int n = ilist.size();

        intervals = new ArrayList<Interval1>();
        samrecs = new ArrayList<LinkedHashMap<String, LinkedHashSet<Integer>>>();
        materecs = new ArrayList<LinkedHashMap<String, LinkedHashSet<String>>>();
        sams = new ArrayList<ArrayList<SAMRecord>>();

        SAMFileHeader sfh = this.inputSam.getFileHeader();

        for (int i = 0; i < n; i++) {

            Interval I = ilist.get(i);

            System.out.println(I.getSequence() + "\t" + I.getName() + "\t" + I.getStart() + "\t" + I.length());

            intervals.add(new Interval1(I, sfh, distfromint));


            intervals.get(i).print();

            samrecs.add(new LinkedHashMap<String, LinkedHashSet<Integer>>());
            materecs.add(new LinkedHashMap<String, LinkedHashSet<String>>());
            sams.add(new ArrayList<SAMRecord>());
        }
    }

    /**
     * Creates outdir/temp and fixes every output path, with suffix .1 on the first pass and .2 on
     * the second. Example: outdir run on pass 1 gives run/temp/2ends.1.bam and
     * run/breakpoints.1.txt.
     */
    public void makeDirectories() {


        System.out.println(this.outdir);

        String tempdir =  this.outdir + "/" + "temp";
        new File(tempdir).mkdirs();


        if (firstPass) {


            this.samoutMateUnmapped = tempdir + "/" + "matenm" + ".1.bam";
            this.samoutDiscordant = tempdir + "/" + "2ends" + ".1.bam";
            this.samoutSingle = tempdir + "/" + "1end" + ".1.bam";

            this.samoutSingleFiltered = tempdir + "/" + "1end" + ".filtered.1.bam";
            this.samoutDiscordantFiltered = tempdir + "/" + "2ends" + ".filtered.1.bam";
            this.samoutMateUnmappedFiltered = tempdir + "/" + "matenm"+ ".filtered.1.bam";

            this.qposfile = this.outdir + "/" + "breakpoints.1.txt";
            this.fq1 = tempdir + "/" + "toRemap1.fq";
            this.fq2 = tempdir + "/" + "toRemap2.fq";

        } else {

            System.out.println("pass 2");
            this.samoutMateUnmapped = tempdir + "/" + "matenm" + ".2.bam";
            this.samoutDiscordant = tempdir + "/" + "2ends" + ".2.bam";
            this.samoutSingle = tempdir + "/" + "1end" + ".2.bam";

            this.samoutSingleFiltered = tempdir + "/" + "1end" + ".filtered.2.bam";
            this.samoutDiscordantFiltered = tempdir + "/" + "filtered.2.bam";
            this.qposfile = this.outdir + "/" + "breakpoints.2.txt";
            this.samoutMateUnmappedFiltered = tempdir + "/" + "matenm"+ ".filtered.2.bam";

            // The second pass reads the first pass's breakpoints back, so a first pass must have
            // produced outdir/breakpoints.1.txt before getQPosMap runs here.
            this.qposfileold = this.outdir + "/" + "breakpoints.1.txt";

        }
    }

    /**
     * Streams every input record once and writes non-duplicate reads tied to an interval into up
     * to three BAMs, while filling samrecs, materecs and sams for discordant pairs. Each writer
     * takes the input header with presorted false, so the library orders the output by that
     * header's sort order.
     */
    public void sortInputSam() {

        //open sam writers for single-end and discordant reads from the regions


        SAMFileWriter wrsingle = new SAMFileWriterFactory().makeSAMOrBAMWriter(this.inputSam.getFileHeader(), false, new File(this.samoutSingle));
        SAMFileWriter wrdiscordant = new SAMFileWriterFactory().makeSAMOrBAMWriter(this.inputSam.getFileHeader(), false, new File(this.samoutDiscordant));

        // Created only on the first pass; each use, including the close, is guarded by firstPass.
        SAMFileWriter wrmatenm = null;


        if (firstPass) {
            System.out.println(this.samoutMateUnmapped);
            wrmatenm = new SAMFileWriterFactory().makeSAMOrBAMWriter(this.inputSam.getFileHeader(), false, new File(this.samoutMateUnmapped));

        }

        //iterate over all reads
        SAMRecordIterator itr = this.inputSam.iterator();


        //go through sam file
        while (itr.hasNext()) {

            SAMRecord rec = itr.next();


            //if read is not duplicate
            if (!rec.getDuplicateReadFlag()) {

                // An unmapped read is kept in the single-end file on pass 1 when its mate is
                // mapped and the reference index and start stored on the record fall in an
                // interval; reads with both ends unmapped are dropped.
                if (rec.getReadUnmappedFlag()) {
                    //unmapped
                    if (firstPass) {

                        if (!rec.getMateUnmappedFlag()) {
                            for (int i = 0; i < this.intervals.size(); i++) {
                                if (intervals.get(i).contains(rec.getReferenceIndex(), rec.getAlignmentStart())) {
                                    wrsingle.addAlignment(rec);
                                }
                            }
                        }//otherwise do nothing
                    }




                } else if (rec.getMateUnmappedFlag()) {

                    // A mapped read whose mate is unmapped goes to the mate-unmapped file on pass
                    // 1 when its own start lies in an interval.
                    if (firstPass) {
                        //one end mapped, mate unmapped
                        for (int i = 0; i < this.intervals.size(); i++) {
                            if (intervals.get(i).contains(rec.getReferenceIndex(), rec.getAlignmentStart())) {
                                wrmatenm.addAlignment(rec);
                            }
                        }
                    } //otherwise do nothing
                } else {

                    // Set once the read-side check writes this record to the single-end file, so
                    // the mate-side check below does not write it a second time.
                    boolean insoftclip = false;
                    //both ends aligned

                    for (int i = 0; i < this.intervals.size(); i++) {
                        // Read-side case: the record's own start lies in interval i.
                        if (this.intervals.get(i).contains(rec.getReferenceIndex(), rec.getAlignmentStart())) {

                            Cigar mate1cigar = rec.getCigar();

                            List<CigarElement> cigs = mate1cigar.getCigarElements();

                            // A single-element CIGAR holds no clip alongside a match, so only
                            // multi-element CIGARs are scanned. Example: 30S70M has a 30-base soft
                            // clip, which exceeds 10 and sends the read to the single-end file;
                            // 8S92M does not.
                            if (mate1cigar.numCigarElements() > 1) {
                                //a long soft clip sends the read to the single-end file


                                for (CigarElement cig : cigs) {
                                    if (cig.getOperator() == CigarOperator.SOFT_CLIP) {
                                        if (cig.getLength() > 10) {
                                            wrsingle.addAlignment(rec);//put in the single queue
                                            insoftclip = true;
                                        }

                                    }
                                }
                            }


                            // The pair counts as discordant when the mate fails the three-argument
                            // contains test with 1000, or passes it but starts more than 1000
                            // bases from the read. Example: read at 10,000 and mate at 10,500 in
                            // the same region is not discordant (distance 500); a mate at 12,000
                            // is (distance 2,000).
                            boolean discordant = false;
                            if (!intervals.get(i).contains(rec.getMateReferenceIndex(),
                                    rec.getMateAlignmentStart(), 1000)) {
                                discordant = true;
                                //to ensure that this isn't just tRNA region, check for distance
                            } else if (intervals.get(i).contains(rec.getMateReferenceIndex(),
                                    rec.getMateAlignmentStart(), 1000)) {
                                if (Math.abs(rec.getMateAlignmentStart() - rec.getAlignmentStart()) > 1000) {
                                    discordant = true;

                                }
                            }

                            if (discordant) {

                                wrdiscordant.addAlignment(rec);

                                String mref = rec.getMateReferenceName();

                                // Every discordant read is written to the BAM, but
                                // mapping-quality-0 reads join the clustering collections only on
                                // the second pass.
                                if (rec.getMappingQuality() > 0
                                        || !firstPass) {

                                    // Adds the mate start to the set for the mate's reference,
                                    // creating the set the first time that reference appears;
                                    // repeated starts collapse in the set.
                                    LinkedHashSet<Integer> matestarts = samrecs.get(i).get(mref);

                                    if (matestarts != null) {
                                        matestarts.add(rec.getMateAlignmentStart());
                                    } else {

                                        samrecs.get(i).put(mref, new LinkedHashSet<Integer>());
                                        samrecs.get(i).get(mref).add(rec.getMateAlignmentStart());
                                    }

                                    sams.get(i).add(rec);

                                }
                            }
                        }

                        // Mate-side case: the mate's start lies in interval i. This test runs
                        // independently of the read-side case, so one record can pass both and be
                        // recorded in samrecs and materecs.
                        if (this.intervals.get(i).contains(rec.getMateReferenceIndex(),
                                rec.getMateAlignmentStart())) {


                            //if read itself contained softclip?
                            Cigar mate1cigar = rec.getCigar();

                            List<CigarElement> cigs = mate1cigar.getCigarElements();

                            if (mate1cigar.numCigarElements() > 1) {
                                //a long soft clip sends the read to the single-end file, unless already written


                                for (CigarElement cig : cigs) {
                                    if (cig.getOperator() == CigarOperator.SOFT_CLIP) {
                                        if (cig.getLength() > 10 && !insoftclip) {
                                            wrsingle.addAlignment(rec);
                                        }

                                    }
                                }
                            }


                            // Same discordance rule as the read side, with the roles of read and
                            // mate swapped.
                            boolean discordant = false;
                            if (!intervals.get(i).contains(rec.getReferenceIndex(),
                                    rec.getAlignmentStart(), 1000)) {
                                discordant = true;
                                //to ensure that this isn't just tRNA region, check for distance
                            } else if (intervals.get(i).contains(rec.getReferenceIndex(),
                                    rec.getAlignmentStart(), 1000)) {
                                if (Math.abs(rec.getAlignmentStart() - rec.getMateAlignmentStart()) > 1000) {
                                    discordant = true;

                                }
                            }


                            if (discordant) {
                                wrdiscordant.addAlignment(rec);

                                // Keyed by the record's own reference, where the partner of the
                                // in-interval mate landed; only read names are stored, not
                                // positions.
                                String mref = rec.getReferenceName();
                                if (rec.getMappingQuality() > 0
                                        || !firstPass) {

                                    LinkedHashSet<String> readnames = this.materecs.get(i).get(mref);


                                    if (readnames != null) {
                                        readnames.add(rec.getReadName());
                                    } else {

                                        materecs.get(i).put(mref, new LinkedHashSet<String>());
                                        materecs.get(i).get(mref).add(rec.getReadName());
                                    }

                                }


                            }


                        }

                    }
                }


            }
        }
        // Closing the input here means a second call to sortInputSam on this instance cannot read
        // it again.
        itr.close();
        inputSam.close();


        wrdiscordant.close();
        wrsingle.close();


        if (firstPass) {
            wrmatenm.close();
        }


    }

    /**
     * Filters this pass's mate-unmapped BAM with a window of 2 and no FASTQ; requires getQPosMap
     * to have run and a mate-unmapped file from a first pass.
     */
    public void filterOtherSingleEnds() {
        filterSingleEnds(this.samoutMateUnmapped, this.samoutMateUnmappedFiltered, 2, false);

    }

    public void filterSingleEnds() {
        filterSingleEnds(false);

    }

    /**
     * Filters this pass's single-end BAM with a window of 2, optionally also writing the split
     * FASTQ pair.
     */
    public void filterSingleEnds(boolean fqout) {

        System.out.println("filter single ends.\n");
        filterSingleEnds(this.samoutSingle, this.samoutSingleFiltered, 2, fqout);

    }

    /**
     * Copies each record of sam1 that qposmap.matchesSingle accepts for the window into sam2, and
     * with fqout also writes its two ends as FASTQ. A record stays in sam2 even when splitSAM
     * rejects it, so the FASTQ files can hold fewer reads than the BAM.
     */
    public void filterSingleEnds(String sam1, String sam2, int window, boolean fqout) {

        SAMFileReader sam1r = new SAMFileReader(new File(sam1));

        //Disable most of the warnings
        sam1r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        SAMRecordIterator sami = sam1r.iterator();

        SAMFileWriter wr2 = new SAMFileWriterFactory().makeSAMOrBAMWriter(sam1r.getFileHeader(), false, new File(sam2));

        try {
            BufferedWriter fq1fh = null;
            BufferedWriter fq2fh = null;
            // The FASTQ files are opened only when requested; their paths come from
            // makeDirectories.
            if (fqout) {
                fq1fh = new BufferedWriter(new FileWriter(new File(this.fq1)));
                fq2fh = new BufferedWriter(new FileWriter(new File(this.fq2)));
            }

            while (sami.hasNext()) {
                SAMRecord sam = sami.next();

                //find a single end read that overlaps with query position

                if (this.qposmap.matchesSingle(sam, window)) {


                    wr2.addAlignment(sam);
                    if (fqout) {
                        // get fastq, split sam record by lengths


                        StringBuilder fq1sb = new StringBuilder();
                        StringBuilder fq2sb = new StringBuilder();

                        // Both FASTQ files receive an entry only together, so their entries stay
                        // in matching order for paired remapping.
                        if (splitSAM(sam, fq1sb, fq2sb) == 1) {
                            fq1fh.write(fq1sb.toString());
                            fq2fh.write(fq2sb.toString());
                        }
                    }
                }


            }

            wr2.close();
            sami.close();
            sam1r.close();


            if (fqout) {
                fq1fh.close();
                fq2fh.close();
            }

        } catch (IOException e) {

            // An IOException stops the run, so no later step works on incomplete output; writers
            // opened before it are not closed here.
            throw new RuntimeException("Error in filterSingleEnds.", e);
        }


    }

    /**
     * Turns one read into a synthetic pair: the first 40 bases as mate 1 and the reverse
     * complement of the last 40 bases as mate 2, with qualities carried along and reversed for
     * mate 2. Returns 1 after appending to sb1 and sb2, or 0 with both left untouched. Example: a
     * 100-base read gives mate 1 from bases 0 to 39 and mate 2 from bases 60 to 99; a read ending
     * ACG gives mate 2 starting CGT.
     */
    public int splitSAM(SAMRecord sam, StringBuilder sb1, StringBuilder sb2) {
        int splitlen = 40;//size of read pairs from one side to quantify
        int minlen = 80;

        //splitting
        String seq = sam.getReadString();
        // Reads shorter than 80 bases are rejected, which also keeps the two 40-base ends from
        // overlapping.
        if (seq.length() < minlen) {
            return 0;
        }
        String qual = sam.getBaseQualityString();

        String qual1 = qual.substring(0, Math.min(splitlen, qual.length()));
        String qual2 = qual.substring(Math.max(0, qual.length() - splitlen));

        String seq1 = seq.substring(0, Math.min(splitlen, seq.length()));
        String seq2 = seq.substring(Math.max(0, seq.length() - splitlen));

        //complement of the second part; it is reversed when written

        char[] rc = new char[seq2.length()];

        for (int i = 0; i < rc.length; i++) {
            char ch = seq2.charAt(i);
            switch (ch) {
                case 'A':
                    rc[i] = 'T';
                    break;
                case 'C':
                    rc[i] = 'G';
                    break;
                case 'G':
                    rc[i] = 'C';
                    break;
                case 'T':
                    rc[i] = 'A';
                    break;
                // Any base other than upper-case A, C, G or T, such as N, ends the split with 0
                // before anything has been appended.
                default:
                    System.err.println("Invalid base.\n" + seq2.charAt(i));
                    return 0;
            }
        }


        String rcs = new String(rc);

        sb1.append("@" + sam.getReadName() + "_1\n" + seq1 + "\n+\n" + qual1 + "\n");
        // Reversing the complemented bases completes the reverse complement; the qualities are
        // reversed too so each stays with its base.
        sb2.append("@" + sam.getReadName() + "_2\n" + (new StringBuilder(rcs)).reverse().toString() + "\n+\n" + (new StringBuilder(qual2)).reverse().toString() + "\n");


        return 1;
    }


    /**
     * Builds the query position map from the intervals and the cluster map, so getClusterMap must
     * run first. On the second pass the first pass's breakpoints are loaded before fill, and
     * fill's boolean argument tells it which pass this is.
     */
    public void getQPosMap(int stepsize) {


        this.qposmap = new QPosMap(this.intervals, stepsize);


        if (!firstPass) {

            this.qposmap.readPairs(this.qposfileold);

            this.qposmap.fill(this.clustermap, true, this.qposfile, this.minct1);
        } else {
            this.qposmap.fill(this.clustermap, false, this.qposfile, this.minct1);
        }

    }

    //use the query pos map to return a bam file with only reads whose pair matches a query position
    public void filterPairs(String sam1, String sam2, int window) {


        // Same read, test and write pattern as filterSingleEnds, using matchesPair with the
        // interval list and without FASTQ output.
        SAMFileReader sam1r = new SAMFileReader(new File(sam1));

        //Disable most of the warnings
        sam1r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        SAMRecordIterator sami = sam1r.iterator();

        SAMFileWriter wr2 = new SAMFileWriterFactory().makeSAMOrBAMWriter(sam1r.getFileHeader(), false, new File(sam2));


        while (sami.hasNext()) {
            SAMRecord sam = sami.next();

            //want the pairs that correspond to query ends

            if (this.qposmap.matchesPair(sam, this.intervals, window)) {
                wr2.addAlignment(sam);

            }


        }

        wr2.close();
        sami.close();
        sam1r.close();


    }


    /**
     * Builds the final read set from first-pass files under outdir/temp in three stages: filter
     * the discordant and single-end files against qposmap, merge three files and keep only read
     * names seen on two differing records, then merge that result with the filtered single-end
     * file.
     */
    public void dumpReads(int stepsize, int tol) {


        //filter discordant
        filterPairs(this.outdir + "/temp/" + "2ends" + ".1.bam", this.outdir + "/temp/" + "2ends" + ".filtered.2.bam", 2);


        //filtering single end reads and single end mate unmapped reads

        filterSingleEnds(this.outdir + "/temp/1end.filtered.1.bam", this.outdir + "/temp/final.singleendnm.bam", 2, false);
        // This output joins the first merge below, while final.singleendnm.bam is held back for
        // the last merge.
        filterSingleEnds(this.outdir + "/temp/matenm.filtered.1.bam", this.outdir + "/temp/singleendmatenm.bam", 2, false);


        ArrayList<SAMFileReader> readers = new ArrayList<SAMFileReader>();
        List<SAMFileHeader> headers = new ArrayList<SAMFileHeader>();
        SAMSequenceDictionary sequenceDictionary = null;
        List<File> infiles = new ArrayList<File>();

        infiles.add(new File(this.outdir + "/temp/1end.filtered.1.bam"));
        infiles.add(new File(this.outdir + "/temp/2ends.filtered.2.bam"));
        infiles.add(new File(this.outdir + "/temp/singleendmatenm.bam"));

        // Each input must be readable before merging; when a later file's sequence dictionary
        // equals the first one, that same dictionary object is set on its header.
        for (File inFile : infiles) {
            IoUtil.assertFileIsReadable(inFile);
            SAMFileReader reader = new SAMFileReader(inFile);
            readers.add(reader);
            headers.add(reader.getFileHeader());
            if (null == sequenceDictionary) {
                sequenceDictionary = reader.getFileHeader().getSequenceDictionary();
            } else if (sequenceDictionary.equals(reader.getFileHeader().getSequenceDictionary())) {
                reader.getFileHeader().setSequenceDictionary(sequenceDictionary);
            }
        }


        File OUTPUT = new File(this.outdir + "/temp/merged.sorted.bam");

        IoUtil.assertFileIsWritable(OUTPUT);


        SAMFileHeader.SortOrder so = SAMFileHeader.SortOrder.unsorted;


        // The true argument asks the merger to merge sequence dictionaries, and the iterator is
        // told its inputs are not presorted.
        SamFileHeaderMerger headerMerger = new SamFileHeaderMerger(so, headers, true);

        MergingSamRecordIterator iterator = new MergingSamRecordIterator(headerMerger, readers, false);


        SAMFileHeader outfh = headerMerger.getMergedHeader();
        // Declaring queryname on the output header makes the writer, created with presorted false,
        // sort records by name, so records sharing a read name sit next to each other in
        // merged.sorted.bam, which the next loop depends on.
        outfh.setSortOrder(SAMFileHeader.SortOrder.queryname);
        SAMRecordQueryNameComparator queryNameComparator = (SAMRecordQueryNameComparator) SAMFileHeader.SortOrder.queryname.getComparatorInstance();


        SAMFileWriterFactory samf = new SAMFileWriterFactory();
        SAMFileWriter outputFileWriter = samf.makeSAMOrBAMWriter(outfh, false, OUTPUT);

        while (iterator.hasNext()) {
            SAMRecord samr = iterator.next();
            outputFileWriter.addAlignment(samr);
        }
        outputFileWriter.close();
        for (SAMFileReader sfr : readers) {
            sfr.close();
        }

        ///now filter out read if it is already in there

        SAMFileReader reader2 = new SAMFileReader(new File(this.outdir + "/temp/merged.sorted.bam"));

        //Disable most of the warnings
        reader2.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        SAMRecordIterator iterator2 = reader2.iterator();

        // nextRec holds the previous record; an empty merged file leaves it null and the loop
        // below never runs.
        SAMRecord nextRec = null;

        if (iterator2.hasNext()) {
            nextRec = iterator2.next();
        }


        SAMFileWriter outputFileWriter2 = samf.makeSAMOrBAMWriter(reader2.getFileHeader(), false, new File(this.outdir + "/temp/merged.sorted.unique.bam"));

        // Holds the last read name written as a pair, so a later record with that name is not
        // written again.
        String old = "old";
        while (iterator2.hasNext()) {
            SAMRecord record = iterator2.next();

            // Different names move the window on; the same name with a non-zero comparator result
            // writes the previous and current records once per name and skips ahead one record; a
            // zero result writes nothing. Example: names A, B, B, C with the two B records
            // differing for the comparator writes only the two B records.
            if (queryNameComparator.compare(record, nextRec) != 0) {
                if (record.getReadName().compareTo(nextRec.getReadName()) != 0) {
                    nextRec = record;
                } else {
                    //check if old has the same stuff. if it doesn't then put both. if does, put the other


                    if (record.getReadName().compareTo(old) != 0) {
                        //write it out
                        outputFileWriter2.addAlignment(nextRec);
                        outputFileWriter2.addAlignment(record);

                        old = record.getReadName();

                    }
                    if (iterator2.hasNext()) {
                        nextRec = iterator2.next();
                    }

                }

            } else {
                //skip both

                nextRec = record;

            }
        }

        outputFileWriter2.close();
        reader2.close();

        // Reading final bam files

        ArrayList<SAMFileReader> readers2 = new ArrayList<SAMFileReader>();
        List<SAMFileHeader> headers2 = new ArrayList<SAMFileHeader>();
        SAMSequenceDictionary sequenceDictionary2 = null;
        List<File> infiles2 = new ArrayList<File>();

        // Second merge: the name-unique pairs plus the single-end reads filtered at the start of
        // this method, again sorted by name on write, into merged.sorted.final.temp.bam.
        infiles2.add(new File(this.outdir + "/temp/merged.sorted.unique.bam"));
        infiles2.add(new File(this.outdir + "/temp/final.singleendnm.bam"));

        for (File inFile : infiles2) {
            IoUtil.assertFileIsReadable(inFile);
            SAMFileReader reader = new SAMFileReader(inFile);
            readers2.add(reader);
            headers2.add(reader.getFileHeader());
            if (null == sequenceDictionary2) {
                sequenceDictionary2 = reader.getFileHeader().getSequenceDictionary();
            } else if (sequenceDictionary2.equals(reader.getFileHeader().getSequenceDictionary())) {
                reader.getFileHeader().setSequenceDictionary(sequenceDictionary2);
            }
        }


        File OUTPUT2 = new File(this.outdir + "/temp/merged.sorted.final.temp.bam");

        IoUtil.assertFileIsWritable(OUTPUT2);


        SAMFileHeader.SortOrder so2 = SAMFileHeader.SortOrder.unsorted;


        SamFileHeaderMerger headerMerger2 = new SamFileHeaderMerger(so2, headers2, true);

        MergingSamRecordIterator iterator3 = new MergingSamRecordIterator(headerMerger2, readers2, false);


        SAMFileHeader outfh2 = headerMerger2.getMergedHeader();
        outfh2.setSortOrder(SAMFileHeader.SortOrder.queryname);


        SAMFileWriterFactory samf2 = new SAMFileWriterFactory();
        SAMFileWriter outputFileWriter3 = samf2.makeSAMOrBAMWriter(outfh2, false, OUTPUT2);

        while (iterator3.hasNext()) {
            SAMRecord samr = iterator3.next();
            outputFileWriter3.addAlignment(samr);
        }
        outputFileWriter3.close();
        for (SAMFileReader sfr : readers2) {
            sfr.close();
        }

    }


    /**
     * Must follow sortInputSam, which fills sams, samrecs and materecs, and precede getQPosMap,
     * which reads the result.
     */
    public void getClusterMap(int stepsize, int tol) {
        this.clustermap = new ClusterMap(this.sams, this.samrecs, stepsize, tol, this.minct1, this.materecs);
    }

    /**
     * Requires getClusterMap to have run, since clustermap is null before that.
     */
    public void printClusterMap() {
        this.clustermap.print();
    }

}
