/*
 * Checks the rules under each job on records built in code against a coordinate-sorted header with
 * chr1 and chr2. The tests cover the widened interval bounds, how sortInputSam routes reads into
 * the temp BAMs, and how ClusterMap bins mate positions. They also cover how QPosMap turns
 * clusters into breakpoint lines and matches reads against them, and how splitSAM cuts an unmapped
 * read into two FASTQ ends. The helpers build a single interval, chr1:5000-5100 widened by 1000,
 * and wrap everything in one-element lists, because the classes take one list entry per interval.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.picard.util.Interval;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/** The rules that the jobs rest on, on records built in code. */
public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The shared header gives chr1 index 0 and chr2 index 1, which the contains calls use as
	 * reference indexes.
	 */
	static final SAMFileHeader HEADER = new SAMFileHeader();
	static {
		HEADER.addSequence(new SAMSequenceRecord("chr1", 100000));
		HEADER.addSequence(new SAMSequenceRecord("chr2", 100000));
		HEADER.setSortOrder(SAMFileHeader.SortOrder.coordinate);
	}

	/**
	 * A record with the unmapped flag gets cigar "*", and any other record gets 100M; every read
	 * is 100 A bases with quality I.
	 */
	static SAMRecord rec(String name, int flags, String ref, int pos, int mapq, String mref, int mpos) {
		SAMRecord r = new SAMRecord(HEADER);
		r.setReadName(name);
		r.setFlags(flags);
		r.setReferenceName(ref);
		r.setAlignmentStart(pos);
		r.setMappingQuality(mapq);
		r.setCigarString(r.getReadUnmappedFlag() ? "*" : "100M");
		r.setMateReferenceName(mref);
		r.setMateAlignmentStart(mpos);
		r.setReadString("A".repeat(100));
		r.setBaseQualityString("I".repeat(100));
		return r;
	}

	/** A forward read on chr1 with its mate reversed on chr2 (orientation -+), as round 1 lists the reads in the interval. */
	static SAMRecord pair(String name, int pos, int mpos) {
		// Flag 97 is 1 (paired) + 32 (mate reverse) + 64 (first of pair).
		return rec(name, 97, "chr1", pos, 60, "chr2", mpos);
	}

	/**
	 * Mate starts and read names are gathered per mate reference in insertion order, then passed
	 * with the fixed parameters 100, 2 and 1.
	 */
	static ClusterMap cluster(SAMRecord... records) {
		LinkedHashMap<String, LinkedHashSet<Integer>> positions = new LinkedHashMap<String, LinkedHashSet<Integer>>();
		LinkedHashMap<String, LinkedHashSet<String>> mates = new LinkedHashMap<String, LinkedHashSet<String>>();
		for (SAMRecord r : records) {
			positions.computeIfAbsent(r.getMateReferenceName(), k -> new LinkedHashSet<Integer>()).add(r.getMateAlignmentStart());
			mates.computeIfAbsent(r.getMateReferenceName(), k -> new LinkedHashSet<String>()).add(r.getReadName());
		}
		return new ClusterMap(one(new ArrayList<SAMRecord>(Arrays.asList(records))), one(positions), 100, 2, 1, one(mates));
	}

	static <T> ArrayList<T> one(T item) {
		return new ArrayList<T>(Arrays.asList(item));
	}

	static ArrayList<Interval1> intervals() {
		// The single interval chr1:5000-5100 is widened by dist 1000.
		return one(new Interval1(new Interval("chr1", 5000, 5100), HEADER, 1000));
	}

	/** Fills a QPosMap from the records, with the given round-1 breakpoint lines or none, and returns its lines. */
	List<String> breakpoints(QPosMap qp, int minct, String[] pairLines, SAMRecord... records) throws Exception {
		File out = tmp.newFile();
		if (pairLines != null) {
			File in = tmp.newFile();
			Files.write(in.toPath(), Arrays.asList(pairLines));
			qp.readPairs(in.getPath());
		}
		// The second argument is true only when pair lines were supplied, which puts fill in its
		// round-2 mode of matching against them.
		qp.fill(cluster(records), pairLines != null, out.getPath(), minct);
		return Files.readAllLines(out.toPath());
	}

	QPosMap peaksAtChr1_5000AndChr2_20000() throws Exception {
		// With minct 1, reads a and b give one breakpoint at chr1 bucket 5000 with mate bucket
		// chr2 20000 (5010 and 20010 truncated to hundreds), which the match tests compare
		// against.
		QPosMap qp = new QPosMap(intervals(), 100);
		breakpoints(qp, 1, null, pair("a", 5010, 20010), pair("b", 5020, 20020));
		return qp;
	}

	@Test
	public void interval1IsWidenedByDistWithExclusiveBoundsAndTol() {
		// The test shows that positions strictly between 900 and 1600 are inside, and that a
		// tolerance of 10 moves each bound out by 10: 891 and 1609 are in, 890 and 1610 are out.
		Interval1 in = new Interval1(new Interval("chr1", 1000, 1499), HEADER, 100);  // 900 to 1600
		assertFalse(in.contains(0, 900));
		assertTrue(in.contains(0, 901));
		assertTrue(in.contains(0, 1599));
		assertFalse(in.contains(0, 1600));
		assertFalse(in.contains(1, 1000));
		assertTrue(in.contains(0, 891, 10));
		assertFalse(in.contains(0, 890, 10));
		assertTrue(in.contains(0, 1609, 10));
		assertFalse(in.contains(0, 1610, 10));
	}

	/** Runs sortInputSam and getClusterMap on records around chr1:5000-5100 (dist 1000) and returns the cluster table. */
	String sortAndCluster(File dir, boolean firstPass) throws Throwable {
		File bam = new File(dir, "in.bam");
		// The BAM is written only once per folder, so the second call in the same folder reuses
		// the same input.
		if (!bam.exists()) {
			SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(HEADER, false, bam);
			// q0 has mapq 0 on its chr1 end, and q1 has mapq 0 on its chr2 mate. near's mate at
			// 5900 lies inside the widened window, while apart's mate at 6600 lies outside it. un
			// has flag 133 (1 + 4 + 128), an unmapped second-of-pair read.
			for (SAMRecord r : new SAMRecord[] {
					rec("q0", 97, "chr1", 5010, 0, "chr2", 20010), rec("q0", 145, "chr2", 20010, 60, "chr1", 5010),
					pair("q1", 5020, 20020), rec("q1", 145, "chr2", 20020, 0, "chr1", 5020),
					rec("near", 99, "chr1", 5030, 60, "chr1", 5900), rec("near", 147, "chr1", 5900, 60, "chr1", 5030),
					rec("apart", 99, "chr1", 5040, 60, "chr1", 6600), rec("apart", 147, "chr1", 6600, 60, "chr1", 5040),
					rec("un", 133, "chr1", 5050, 0, "chr1", 5050)}) {
				w.addAlignment(r);
			}
			w.close();
		}
		// The arguments follow main's order: reader, interval list, minct 1, dist 1000, output
		// folder, and true for round 1.
		TxFinder_2 tx = new TxFinder_2(new SAMFileReader(bam), "src/test/resources/sample.interval_list", 1, 1000,
				dir.getPath(), firstPass);
		tx.sortInputSam();
		tx.getClusterMap(100, 2);
		return FindTrans_2Test.stdoutOf(tx::printClusterMap);
	}

	@Test
	public void sortInputSamCallsAPairDiscordantOnlyWhenItsMateIsFarFromTheIntervalOrTheRead() throws Throwable {
		File dir = tmp.newFolder();
		sortAndCluster(dir, true);
		// near is absent because its mate at 5900 stays within the window, whereas apart's mate at
		// 6600 does not.
		assertEquals(Arrays.asList("q0", "q1", "apart", "apart", "q0", "q1"), FindTrans_2Test.names(dir + "/temp/2ends.1.bam"));
	}

	@Test
	public void sortInputSamCountsMapq0AndSortsUnmappedReadsByRound() throws Throwable {
		File dir = tmp.newFolder();
		// q0's read in the interval and q1's mate have mapping quality 0: neither pair is binned on round 1
		assertEquals("0\tchr2\t200\t0\n0\tchr1\t66\t1\n", sortAndCluster(dir, true));
		assertEquals(Arrays.asList("un"), FindTrans_2Test.names(dir + "/temp/1end.1.bam"));
		// On round 2, both mapq-0 pairs count in chr2 bin 200, giving 2, and the unmapped read no
		// longer goes to 1end.
		assertEquals("0\tchr2\t200\t2\n0\tchr1\t66\t1\n", sortAndCluster(dir, false));
		assertEquals(Arrays.asList(), FindTrans_2Test.names(dir + "/temp/1end.2.bam"));
	}

	static final ArrayList<LinkedHashMap<String, LinkedHashSet<Integer>>> CHR2_MATES_120_180_240_500 =
			one(new LinkedHashMap<String, LinkedHashSet<Integer>>());
	static {
		// The mate starts 120, 180, 240 and 500 on chr2, all for interval 0.
		CHR2_MATES_120_180_240_500.get(0).put("chr2", new LinkedHashSet<Integer>(Arrays.asList(120, 180, 240, 500)));
	}

	@Test
	public void clusterMapRoundsIntoBinsCreditsANeighbourAndDropsBinsUnderMinct() {
		// 120 -> bin 1; 180 -> bin 2, crediting bin 1; 240 -> bin 2; 500 alone in bin 5
		ClusterMap cm = new ClusterMap(one(new ArrayList<SAMRecord>()), CHR2_MATES_120_180_240_500, 100, 2, 2,
				one(new LinkedHashMap<String, LinkedHashSet<String>>()));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(1, 2)), cm.getMap().get(0).get("chr2").keySet());
	}

	@Test
	public void clusterMapFillSearchesWithinTolAndNeedsTheReadListedForItsMateReference() {
		// The mates sit at 150, 330, 440 and 150, but d is not listed among chr2's read names.
		SAMRecord a = pair("a", 5010, 150), b = pair("b", 5020, 330), c = pair("c", 5030, 440), d = pair("d", 5040, 150);
		LinkedHashMap<String, LinkedHashSet<String>> mates = new LinkedHashMap<String, LinkedHashSet<String>>();
		mates.put("chr2", new LinkedHashSet<String>(Arrays.asList("a", "b", "c")));
		ClusterMap cm = new ClusterMap(one(new ArrayList<SAMRecord>(Arrays.asList(a, b, c, d))),
				CHR2_MATES_120_180_240_500, 100, 2, 2, one(mates));
		// Bin 1 ends up with an empty list, and bin 2 collects a and b but not c at 440 or the
		// unlisted d.
		assertEquals(Arrays.asList(), cm.getMap().get(0).get("chr2").get(1));
		assertEquals(Arrays.asList(a, b), cm.getMap().get(0).get("chr2").get(2));
	}

	@Test
	public void qposMapFillKeepsABucketWhenOneOrientationReachesMinctAndReportsAllItsOrientations() throws Exception {
		// Flag 113 (1 + 16 + 32 + 64) makes d orientation "--". e falls alone in the chr1 6000
		// bucket, below minct 2, so it yields no line, while the 5000 bucket also reports its
		// single "--" read.
		List<String> lines = breakpoints(new QPosMap(intervals(), 100), 2, null, pair("a", 5010, 20010),
				pair("b", 5020, 20020), pair("c", 5030, 20030), rec("d", 113, "chr1", 5040, 60, "chr2", 20040),
				pair("e", 6000, 20050));
		assertEquals(Arrays.asList("0\tchr2\t20000\tchr1\t5000\t-+\t3\t", "0\tchr2\t20000\tchr1\t5000\t--\t1\t"), lines);
	}

	@Test
	public void qposMapReadPairsDropsTheLastTwoDigitsAndFailsOnABadLine() throws Exception {
		String[] pairLines = {"0\tchr2\t12345\tchr1\t5000\t-+\t3", "0\tchr2\t99\tchr1\t50\t-+\t2"};
		List<String> lines = breakpoints(new QPosMap(intervals(), 100), 1, pairLines, pair("a", 5010, 10000));
		// Positions are truncated to hundreds: 12345 becomes 12300, and 99 and 50 become 0. Both
		// lines lie within 250 bins of a's buckets (chr2 100 versus 123 and 0, chr1 50 versus 50
		// and 0), so each gets a's count 1 before its round-1 count.
		assertEquals(Arrays.asList("0\tchr2\t12300\tchr1\t5000\t-+\t1\t3", "0\tchr2\t0\tchr1\t0\t-+\t1\t2"), lines);
		// a blank line, as an editor may leave, must not silently drop the lines after it
		assertThrows(RuntimeException.class, () -> breakpoints(new QPosMap(intervals(), 100), 1,
				new String[] {pairLines[0], "", pairLines[1]}, pair("a", 5010, 10000)));
	}

	@Test
	public void qposMapFillWithPairsKeepsMatchesWithin250BinsAndTheStrongestOfNearRepeats() throws Exception {
		List<String> lines = breakpoints(new QPosMap(intervals(), 100), 1,
				new String[] {"0\tchr2\t20000\tchr1\t5000\t-+\t3", "0\tchr2\t20000\tchr1\t5100\t-+\t5",
						"0\tchr2\t20000\tchr1\t5300\t-+\t1", "0\tchr2\t45000\tchr1\t5000\t-+\t2",
						"0\tchr2\t45100\tchr1\t5000\t-+\t4", "0\tchr2\t20000\tchr1\t5000\t++\t7"},
				pair("a", 5010, 20010), pair("b", 5020, 20020), pair("c", 5030, 20030));
		// 5000 (count 3) and 5100 (count 5) collapse into 5100, the higher count, while 5300 stays
		// separate. 45000 is exactly 250 bins from 20000 and is kept, whereas 45100, at 251 bins,
		// is not. The "++" line has no reads of that orientation.
		assertEquals(Arrays.asList("0\tchr2\t20000\tchr1\t5100\t-+\t3\t5", "0\tchr2\t45000\tchr1\t5000\t-+\t3\t2",
				"0\tchr2\t20000\tchr1\t5300\t-+\t3\t1"), lines);
	}

	@Test
	public void matchesSingleTruncatesAndComparesWithinTolPlusTolerance() throws Exception {
		QPosMap qp = peaksAtChr1_5000AndChr2_20000();
		// With tolerance 2 against the chr1 5000 peak, 5399 (bucket 5300) matches and 5400 (bucket
		// 5400) does not.
		assertTrue(qp.matchesSingle(rec("r", 0, "chr1", 5399, 60, "chr1", 5399), 2));
		assertFalse(qp.matchesSingle(rec("r", 0, "chr1", 5400, 60, "chr1", 5400), 2));
	}

	@Test
	public void matchesPairNeedsBothSidesNearAPeak() throws Exception {
		QPosMap qp = peaksAtChr1_5000AndChr2_20000();
		assertTrue(qp.matchesPair(pair("r", 5010, 20010), intervals(), 2));
		// Flag 145 (1 + 16 + 128) is the chr2 end of the same pair, which matches from its own
		// side.
		assertTrue(qp.matchesPair(rec("r", 145, "chr2", 20010, 60, "chr1", 5010), intervals(), 2));
		// A mate at 25000 misses the chr2 20000 peak, and a read at 7000 misses the chr1 5000
		// peak.
		assertFalse(qp.matchesPair(pair("r", 5010, 25000), intervals(), 2));
		assertFalse(qp.matchesPair(pair("r", 7000, 20010), intervals(), 2));
	}

	@Test
	public void splitSAMWritesTheHeadAndTheReversedComplementOfTheTailOrNothing() {
		// The read is 100 bases: 40 G, 20 T, 30 A and 10 C, with distinct quality blocks to track
		// each part.
		String seq = "G".repeat(40) + "T".repeat(20) + "A".repeat(30) + "C".repeat(10);
		String qual = "I".repeat(40) + "#".repeat(20) + "5".repeat(30) + "+".repeat(10);
		SAMRecord r = rec("r", 4, "chr1", 1, 0, "chr1", 1);
		r.setReadString(seq);
		r.setBaseQualityString(qual);
		StringBuilder sb1 = new StringBuilder(), sb2 = new StringBuilder();
		assertEquals(1, new TxFinder_2().splitSAM(r, sb1, sb2));
		assertEquals("@r_1\n" + seq.substring(0, 40) + "\n+\n" + qual.substring(0, 40) + "\n", sb1.toString());
		// The tail is the last 40 bases (30 A, 10 C), reverse complemented to 10 G then 30 T; its
		// qualities are reversed to 10 '+' then 30 '5'.
		assertEquals("@r_2\n" + "G".repeat(10) + "T".repeat(30) + "\n+\n" + "+".repeat(10) + "5".repeat(30) + "\n", sb2.toString());
		// A 79-base read and a 100-base read ending in N each give 0 and write nothing.
		for (String bad : new String[] {seq.substring(21), seq.substring(0, 99) + "N"}) {
			r.setReadString(bad);
			r.setBaseQualityString(qual.substring(0, bad.length()));
			StringBuilder none1 = new StringBuilder(), none2 = new StringBuilder();
			assertEquals(0, new TxFinder_2().splitSAM(r, none1, none2));
			assertEquals("", none1.toString() + none2.toString());
		}
	}
}
