/*
 * Runs the program's main entry twice on the sample SAM and interval files, round 1 and then round
 * 2, into one temporary output folder shared by the whole class. Each test then checks the read
 * names in the BAM files or the text lines that the rounds left behind. Round 1's standard output
 * is captured for the cluster-table check, and round 2's is not. The tests only read the files
 * that runBothRounds produced, except the argument-count test, which starts its own JVM so that it
 * can observe the exit status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

/** One test a job: round 1, then round 2 into the same folder, on the sample files. */
public class FindTrans_2Test {

	/**
	 * The class rule creates the folder before runBothRounds and deletes it after the last test,
	 * so out stays valid for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File out;
	static String round1Stdout;

	@BeforeClass
	public static void runBothRounds() throws Throwable {
		out = tmp.newFolder("out");
		// Round 2 runs after round 1 into the same folder; its breakpoint lines carry round 1's
		// counts in their last field.
		round1Stdout = stdoutOf(() -> run("1"));
		run("2");
	}

	/** What the call prints on stdout. */
	static String stdoutOf(ThrowingRunnable call) throws Throwable {
		// The real stdout is restored in finally, so a call that throws does not leave later
		// output going into the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			call.run();
		} finally {
			System.setOut(stdout);
		}
		return captured.toString();
	}

	static void run(String round) throws Exception {
		// The arguments follow the usage order: input, interval list, minct 2, dist 1000, output
		// folder, round.
		FindTrans_2.main(new String[] {"src/test/resources/sample.sam", "src/test/resources/sample.interval_list",
				"2", "1000", out.getPath(), round});
	}

	/** Read names of a BAM in file order. */
	static List<String> names(String path) {
		// Iterating the reader yields records in file order, which the order-sensitive assertions
		// rely on.
		SAMFileReader reader = new SAMFileReader(new File(path));
		List<String> names = new ArrayList<String>();
		for (SAMRecord record : reader) {
			names.add(record.getReadName());
		}
		reader.close();
		return names;
	}

	static List<String> temp(String file) {
		return names(out + "/temp/" + file);
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(new File(out, file).toPath());
	}

	/**
	 * Both ends of each kept pair, which the merged files list name by name with two reads each.
	 */
	static final List<String> PAIRS = Arrays.asList("d1", "d1", "d2", "d2", "d3", "d3", "d4", "d4", "e1", "e1", "e2", "e2");

	@Test
	public void job1WrongArgumentCountPrintsUsageAndExits1() throws Exception {
		// This runs in a child JVM on the same classpath, so the exit status of the three-argument
		// call can be read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "FindTrans_2", "only", "three", "args").start();
		// Stderr is drained before waitFor, so a full pipe cannot block the child.
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err, err.startsWith("usage:\tjava FindTrans_2 input.bam interval_filter minct dist outdir round"));
	}

	@Test
	public void job2Round1SortsReadsNearTheIntervals() {
		// Each pair appears twice: first the reads near the intervals, then their mates; "far" is
		// still here, though the round-2 filtered file drops it.
		assertEquals(Arrays.asList("d1", "d2", "d3", "d4", "far", "e1", "e2", "d1", "e1", "d2", "e2", "d3", "d4", "far"),
				temp("2ends.1.bam"));
		assertEquals(Arrays.asList("m1", "sc1", "m2", "m3"), temp("1end.1.bam"));
		assertEquals(Arrays.asList("m1", "m2", "m3"), temp("matenm.1.bam"));
	}

	@Test
	public void job3Round1ClustersMatesAndCallsBreakpoints() throws Exception {
		// The row fields are interval index, mate reference, bin and count; bin 200 holds the chr2
		// mates near 20000.
		assertTrue(round1Stdout.contains("\n0\tchr2\t200\t6\n"));
		assertFalse(round1Stdout.contains("\t600\t"));
		// The fields are mate reference, mate bucket, read reference, read bucket, orientation and
		// count, followed by an empty field that round 2 fills.
		assertEquals(Arrays.asList("0\tchr2\t20000\tchr1\t5000\t-+\t3\t", "0\tchr2\t20000\tchr1\t5000\t--\t1\t",
				"0\tchr2\t20000\tchr1\t5100\t-+\t2\t"), lines("breakpoints.1.txt"));
	}

	@Test
	public void job4Round1SplitsSingleEndReadsNearABreakpoint() throws Exception {
		assertEquals(Arrays.asList("m1", "sc1", "m2"), temp("1end.filtered.1.bam"));
		// m1 is cut into two 40-base FASTQ records suffixed _1 and _2.
		assertEquals(Arrays.asList("@m1_1", "CCAACCTAAAGAAATCTACCCAGTAGCCAGCAGGAACATG", "+",
				"<:9C:II6?A@B8B9=A8@@EE>C7=A>C8CID:E959@D"), lines("temp/toRemap1.fq"));
		assertEquals(Arrays.asList("@m1_2", "CGGCTGGACACCGTCCATCAGACAATACACATTTTGGACG", "+",
				"7?;7@G;H9GA<@=HIBB>6@AC6@H>B9;7DIE7C=<=?"), lines("temp/toRemap2.fq"));
	}

	@Test
	public void job5Round1FiltersMateUnmappedReads() {
		assertEquals(Arrays.asList("m1", "m2"), temp("matenm.filtered.1.bam"));
	}

	@Test
	public void job6Round2ConfirmsBreakpoints() throws Exception {
		// Only the two chr1 5000 lines survive round 2, and each gets the count round 1 reported
		// for it appended.
		assertEquals(Arrays.asList("0\tchr2\t20000\tchr1\t5000\t-+\t3\t3", "0\tchr2\t20000\tchr1\t5000\t--\t1\t1"),
				lines("breakpoints.2.txt"));
	}

	@Test
	public void job7Round2FiltersPairsAndDumpsReads() {
		assertEquals(Arrays.asList("d1", "d2", "d3", "d4", "e1", "e2", "d1", "e1", "d2", "e2", "d3", "d4"),
				temp("2ends.filtered.2.bam"));
		assertEquals(Arrays.asList("m1", "sc1", "m2"), temp("final.singleendnm.bam"));
		assertEquals(Arrays.asList("m1", "m2"), temp("singleendmatenm.bam"));
		// Two ends each of m1 and m2 follow the pairs; the merged file additionally holds sc1
		// once.
		List<String> unique = new ArrayList<String>(PAIRS);
		unique.addAll(Arrays.asList("m1", "m1", "m2", "m2"));
		List<String> merged = new ArrayList<String>(unique);
		merged.add("sc1");
		assertEquals(merged, temp("merged.sorted.bam"));
		assertEquals(unique, temp("merged.sorted.unique.bam"));
		// In the final temp file, m1 and m2 appear three times each, with sc1 last.
		List<String> last = new ArrayList<String>(PAIRS);
		last.addAll(Arrays.asList("m1", "m1", "m1", "m2", "m2", "m2", "sc1"));
		assertEquals(last, temp("merged.sorted.final.temp.bam"));
	}
}
