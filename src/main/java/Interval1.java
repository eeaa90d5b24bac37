/*
 * Holds one Picard interval widened by dist bases on each side, with its sequence index looked up
 * in the SAM header, and tests whether a reference index and position fall inside that widened
 * span.
 */
import net.sf.picard.util.Interval;
import net.sf.samtools.SAMFileHeader;

public class Interval1 {
	
	private int intindex = -1;
	private int intstart = -1;
	private int intstop = -1;
	private String intname = null;
	private int dist = -1;
	private String regname = null;
	
	public Interval1 () {
	}
	

	public Interval1 (Interval ii, SAMFileHeader header, int dist){
		this.dist = dist;
		this.intindex = header.getSequenceIndex(ii.getSequence());
		// With start 1000, length 200 and dist 50 the span runs from 950 to 1250; contains treats
		// both ends as outside, so 951 and 1249 are the extreme positions inside, and tol widens
		// both ends by the same amount.
		this.intstart = ii.getStart() - this.dist;
		this.intstop = ii.getStart() + ii.length() + this.dist;
		this.intname = ii.getSequence();
		this.regname = ii.getName();
	}
	
	
	public void print() {
		System.err.println(this.intname + "\t" + regname + "\t" + this.intindex + "\t" + this.intstart + "\t" + this.intstop);
	}
	public boolean contains (int index, int pos) {
		return index == intindex && pos > this.intstart && pos < this.intstop;
	}
	
	public boolean contains (int index, int pos, int tol) {
		return index == intindex && pos > this.intstart - tol && pos < this.intstop + tol;
	}
	
	public String getName () {
		return intname;
	}
	
	public int getStop() {
		return intstop;
	}
	
	public int getStart() {
		return intstart;
	}
	public int getIndex () {
		return intindex;
	}
	
}
