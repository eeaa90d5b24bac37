/*
 * Reduces the reads a ClusterMap groups by interval, partner reference and partner bin into bins
 * on the interval side, and keeps bins whose per-orientation count reaches minct, writing them to
 * a file. With uinput set, a bin pair is kept only when the table loaded by readPairs holds a
 * positive count within 250 bins on both sides, and the matches are sorted and thinned to one per
 * 100-base neighbourhood. The kept bins fill qposmap, which matchesSingle and matchesPair search,
 * so fill must run before either, and readPairs must run before fill when uinput is set.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import net.sf.samtools.SAMRecord;

public class QPosMap {

	/**
	 * Per interval: partner reference, partner bin, interval bin, orientation, pair count; built
	 * only by readPairs and read by fill when uinput is set.
	 */
	private ArrayList<LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String,Integer>>>>> pairs = null;
	private ArrayList<LinkedHashMap<String, ArrayList<Integer>>> qposmap = null;  // for each interval, map of reference names to qpositions
	private ArrayList<Interval1> intervals = null;
	int stepsize = -1;
	int minct = -1;
	/**
	 * Copied from the ClusterMap in fill and used by both match methods; until fill runs it stays
	 * -1, which narrows their windows by one.
	 */
	int tol = -1;
	
	
	/**
	 * Starts one empty reference map per interval, so qposmap indices line up with intervals and
	 * with the ClusterMap list that fill reads.
	 */
	public QPosMap (ArrayList<Interval1> intervals, int stepsize) {
		this.intervals = intervals;
		this.stepsize = stepsize;
		qposmap = new ArrayList<LinkedHashMap<String, ArrayList<Integer>>>();
		for (int i = 0; i < this.intervals.size(); i++) {
			qposmap.add(new LinkedHashMap<String, ArrayList<Integer>>());	
		}
	}
	
	
	
	
	//  Reads in a filtered file of paired reads that have relative positions
	public void readPairs(String fname){
		
		// Each call discards any earlier table; a first column that is not a valid interval index
		// fails like any other bad line.
		pairs = new ArrayList<LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String,Integer>>>>>();
		for (int j = 0; j < intervals.size(); j++) {
			pairs.add( new LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String,Integer>>>>());
		}
		
		// A missing file or a line that cannot be read stops the run, rather than leave fill a
		// partial pair table.
		try (BufferedReader in = new BufferedReader(new FileReader (fname))) {
			String line = null;
			while ((line = in.readLine()) != null) {
				// Columns are interval index, partner reference, partner position, a column not
				// read here, interval position, orientation and pair count, the same order as the
				// lines fill writes without uinput.
				String [] tmp = line.split("\t");
				int iref = Integer.parseInt(tmp[0]);
				int qstart_2 = 0;
				int qstop_2 = 0;
				// Dropping the last two characters divides the position by 100; a value of two
				// characters or fewer, such as 50, becomes 0.
				if (tmp[2].length() > 2) {
					qstart_2 = Integer.parseInt (tmp[2].substring(0, tmp[2].length() - 2));
				}
				if (tmp[4].length() > 2) {
					qstop_2 = Integer.parseInt(tmp[4].substring(0, tmp[4].length() - 2));
				}
				// positions in the file are truncated to hundreds; take the bin middle and requantize by stepsize
				int qmiddle = (qstop_2*100 + (qstop_2 + 1)*100)/(2*stepsize);
				// qstart uses the same formula on the partner column: with stepsize 100 a position
				// of 1250 becomes 12, then (1200 + 1300) / 200 = 12, and with stepsize 50 it
				// becomes 2500 / 100 = 25.
				int qstart = (qstart_2*100 + (qstart_2 + 1)*100)/(stepsize*2);
				String orientation = tmp[5];
				int paircount = Integer.parseInt(tmp[6]);
				
				if (!pairs.get(iref).containsKey(tmp[1])) {
					pairs.get(iref).put(tmp[1], new LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String,Integer>>>());
				}
				if (!pairs.get(iref).get(tmp[1]).containsKey(qstart)) {
					pairs.get(iref).get(tmp[1]).put(qstart, new LinkedHashMap<Integer,LinkedHashMap<String,Integer>>());
				}
				if (!pairs.get(iref).get(tmp[1]).get(qstart).containsKey(qmiddle)) {
					pairs.get(iref).get(tmp[1]).get(qstart).put(qmiddle, new LinkedHashMap<String,Integer> ());
				}
				// A later line with the same interval, partner, bins and orientation replaces the
				// earlier count rather than adding to it.
				pairs.get(iref).get(tmp[1]).get(qstart).get(qmiddle).put(orientation, paircount);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error:  " + fname + " could not be read.", e);
		}
	}
	
	
	
	
	
	
	/**
	 * The minct given here applies to the per-orientation counts below and is separate from the
	 * threshold the ClusterMap used to open its bins; cm must hold at least as many intervals as
	 * this map.
	 */
	public void fill (ClusterMap cm, boolean uinput, String qposmap_output, int minct) {
		this.minct = minct;
		// disttopair is a window in bins, not bases: with stepsize 100, 250 bins span 25,000 bases
		// on each side of both the partner bin and the interval bin.
		int disttopair = 250;
		tol = cm.getTol();
		ArrayList<Entry> matching_entries = new ArrayList<Entry>();
		try {
			PrintStream output = new PrintStream (new File (qposmap_output));
			for (int iref = 0; iref < intervals.size(); iref++) {
		
				LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<SAMRecord>>> reads = cm.getMap().get(iref);
				String itxname = intervals.get(iref).getName();
				for (String ref : reads.keySet()) {  // for each other reference
					for (Integer q : reads.get(ref).keySet()) {  // for each query position
						ArrayList<SAMRecord> prelim_records = reads.get(ref).get(q);   // get the reads
						// Keyed by each read's exact alignment start with a set of orientations,
						// so several reads sharing a start and orientation count once in the bins
						// below.
						LinkedHashMap<Integer, LinkedHashSet<String>> posmap = new LinkedHashMap<Integer, LinkedHashSet<String>> ();
						for (int i = 0; i < prelim_records.size(); i++) {
							int qpos = prelim_records.get(i).getAlignmentStart();
							String mstrand = prelim_records.get(i).getMateNegativeStrandFlag() ? "-" : "+"; 
							String rstrand  = prelim_records.get(i).getReadNegativeStrandFlag() ? "-" : "+";  
							// Orientation is the mate's strand followed by the read's, for example
							// "-+" when only the mate is reversed.
							String orientation = mstrand + rstrand;
							if (!posmap.containsKey(qpos)) {
								posmap.put(qpos,new LinkedHashSet<String>());
							}
							posmap.get(qpos).add(orientation);
						}
						
						if (posmap.keySet().size() < 1) {
							continue;
						}
		
						//  quantize "positions" to get more reads to overlap
						LinkedHashMap<Integer, LinkedHashMap<String,Integer>> posmap2= new LinkedHashMap<Integer, LinkedHashMap<String,Integer>>();
						
						for (Integer pos : posmap.keySet()) {
							double fpos = pos;
							int qpos = Math.round((float) (fpos / stepsize));

							// With stepsize 100, a start at 1240 rounds to bin 12 and gets count
							// 1; a later start at 1260 rounds to 13, which is its ceiling, so it
							// finds the orientation in bin 12 and raises it to 2 before bin 13
							// gets its own 1.
							int pos_plus = (int) Math.ceil(fpos / stepsize);
							int pos_minus = (int) Math.floor(fpos / stepsize);
							
							if (posmap2.get(qpos) == null) {
								posmap2.put(qpos, new LinkedHashMap<String,Integer>());
							}
							for (String orientation : posmap.get(pos)) {
								if (posmap2.get(qpos).get(orientation) == null) {
									// This is the same neighbour crediting as in ClusterMap, but
									// tracked per orientation; the count is put after it for the same reason.
									if (pos_plus == qpos && posmap2.get(pos_minus) != null && posmap2.get(pos_minus).containsKey(orientation)) {
										posmap2.get(pos_minus).put(orientation, posmap2.get(pos_minus).get(orientation) + 1);
									} else if (pos_minus == qpos && posmap2.get(pos_plus) != null && posmap2.get(pos_plus).containsKey(orientation)) {
										posmap2.get(pos_plus).put(orientation, posmap2.get(pos_plus).get(orientation) + 1);
									}
									posmap2.get(qpos).put(orientation, 0);
								}
								// A start whose orientation is already in its bin adds one without
								// crediting neighbours, so a start can raise a neighbouring bin
								// only when its orientation first appears in its own bin.
								posmap2.get(qpos).put(orientation, posmap2.get(qpos).get(orientation) + 1);
							}
						}
						
						//  a bucket is kept if any single orientation in it reaches minct
						
						for (Integer pos : posmap2.keySet()) {
							boolean keep = false;
							for (String orientation : posmap2.get(pos).keySet()) {
								if (posmap2.get(pos).get(orientation) >= this.minct) {
									keep = true;
								}
							}
							if (keep) {
								
								// Every orientation of a kept bucket is written or matched,
								// including those below minct, since keep was decided over the
								// whole bucket.
								for (String orientation : posmap2.get(pos).keySet()){
									String outstr = iref + "\t" + ref + "\t" + q*stepsize + "\t" + itxname + "\t" + pos*stepsize + "\t" + orientation + "\t" + posmap2.get(pos).get(orientation) + "\t"; 
									// keep is reset for each orientation: in uinput mode it
									// becomes true only if some pair entry matches, and stays
									// false when pairs holds no map for ref.
									keep = false;
									if (!uinput) {
										keep = true;
										System.out.println(outstr);
										output.println(outstr);
									} else if (pairs.get(iref).containsKey(ref)) {
										// Every combination of partner-bin and interval-bin
										// offsets in the window is tried, and each positive match
										// adds its own Entry, so one bucket can yield many entries
										// for the thinning step to reduce.
										for (int m = (-1 * disttopair); m < disttopair + 1; m++) {
											if (pairs.get(iref).get(ref).containsKey(q+m)) {
												for (int p = -1*disttopair; p < disttopair + 1; p++) {
													if (pairs.get(iref).get(ref).get(q+m).containsKey(pos+p) && pairs.get(iref).get(ref).get(q+m).get(pos+p).containsKey(orientation))  {													
														if (pairs.get(iref).get(ref).get(q+m).get(pos+p).get(orientation) > 0) {
															keep = true;
															// Positions are turned back into bases by
															// multiplying by stepsize, using the pair table's
															// bins rather than this bucket's, while count comes
															// from this bucket.
															matching_entries.add(new Entry(iref,itxname,(pos +p)*stepsize,ref,(q+m)*stepsize,posmap2.get(pos).get(orientation),orientation,
																	pairs.get(iref).get(ref).get(q+m).get(pos+p).get(orientation)));
														}
													}
												}
											}
										}
									}
									if (keep) {
										if (!qposmap.get(iref).keySet().contains(ref)) {
											qposmap.get(iref).put(ref, new ArrayList<Integer>());
										}
										// The two lists grow in step and can hold the same bin
										// several times, once for each kept orientation; the match
										// methods only test nearness, so repeats do not change
										// their answers.
										qposmap.get(iref).get(ref).add(q);  // quantized position of other fragment
										if (!qposmap.get(iref).keySet().contains(itxname)) {
											qposmap.get(iref).put(itxname, new ArrayList<Integer>());
										}
										qposmap.get(iref).get(itxname).add(pos);  // peak position
									}
								}
							}
						}
					}
				}
			}
			// Sorting groups entries by interval, names and orientation and, within a group, puts
			// higher count and then higher paircount first.
			Collections.sort(matching_entries, new Entry.CompEntry());
			if (uinput) {
				Entry.CompSome compsome = new Entry.CompSome();
				Entry prevEntry = null;
				LinkedHashSet<Entry> nons = new LinkedHashSet<Entry>();
				for (int t = 0; t < matching_entries.size(); t++){
					// prevEntry moves only to an entry that differs from it, so each retained
					// entry removes the later ones within 100 bases on both positions, and the one
					// retained is the first of them in sort order.
					if (prevEntry != null && compsome.compare(prevEntry, matching_entries.get(t)) == 0) {
						nons.add(matching_entries.get(t)); 		
					} else {
						prevEntry = matching_entries.get(t);
					}	
				}
				// Entry does not override equals, so removeAll drops exactly the collected objects
				// even when another entry holds equal fields.
				matching_entries.removeAll(nons);
				for (int m = 0; m < matching_entries.size(); m++){
					System.out.println(matching_entries.get(m));
					output.println(matching_entries.get(m));
				}
			}
			output.close();		
		} catch (FileNotFoundException fe) {
			// The file is opened before any interval is read, so this failure leaves qposmap as it
			// was.
			System.err.println("Error:  " + qposmap_output + " not found.\n");
		}	
	}
	public ArrayList<LinkedHashMap<String, ArrayList<Integer>>> getMap() {
		return qposmap;
	}


/**
 * One pair-supported match: interval index and name, partner reference, both positions in bases,
 * this bucket's orientation count and the pair table's count; toString prints them in the column
 * order of fill's plain lines with paircount added.
 */
public static class Entry {
	public int interval;
	public String itxname;
	public String partner;
	public int ppos;
	public int itxpos;
	public int count;
	public String orientation;
	public int paircount;
	public String outstr;
	
	public Entry (int interval, String itxname, int itxpos, String partner, int ppos,
								int count, String orientation, int paircount) {
		this.interval = interval;
		this.itxname = itxname;
		this.itxpos = itxpos;
		this.partner = partner;
		this.ppos = ppos;
		this.count = count;
		this.orientation = orientation;
		this.paircount = paircount;
	}
	
	public String toString() {
		return interval + "\t" + partner + "\t" + ppos + "\t" + itxname + "\t" + itxpos + "\t" + orientation + "\t" + count + "\t" + paircount;
	}
	
	/**
	 * Full ordering for sorting: group fields ascending, count and paircount descending, then
	 * positions ascending, so entries of one group sit next to each other.
	 */
	public static class CompEntry implements Comparator<Entry> {
		public int compare (Entry e1, Entry e2) {
			if (e1.interval != e2.interval) {
				return e1.interval - e2.interval;
			}
			if (e1.itxname.compareTo(e2.itxname) != 0) {
				return e1.itxname.compareTo(e2.itxname);
			}
			if (e1.partner.compareTo(e2.partner) != 0) {
				return e1.partner.compareTo(e2.partner);
			}
			if (e1.orientation.compareTo(e2.orientation) != 0) {
				return e1.orientation.compareTo(e2.orientation);
			}
			if (e1.count != e2.count) {
				return e2.count - e1.count;
			}
			if (e1.paircount != e2.paircount) {
				return e2.paircount - e1.paircount;
			}
			if (e1.itxpos != e2.itxpos) {
				return e1.itxpos - e2.itxpos;
			}
			if (e1.ppos != e2.ppos) {
				return e1.ppos - e2.ppos;
			}
			return 0;
			
		}
	}
	
	
	
	
	/**
	 * Treats two entries of the same interval, names and orientation as equal when both positions
	 * differ by at most 100 bases; fill applies it only to neighbours in the sorted list, and the
	 * 100 stays fixed whatever the stepsize.
	 */
	public static class CompSome implements Comparator<Entry> {
		public int compare (Entry e1, Entry e2) {
			if (e1.interval != e2.interval) {
				return e1.interval - e2.interval;
			}
			if (e1.itxname.compareTo(e2.itxname) != 0) {
				return e1.itxname.compareTo(e2.itxname);
			}
			if (e1.partner.compareTo(e2.partner) != 0) {
				return e1.partner.compareTo(e2.partner);
			}
			if (e1.orientation.compareTo(e2.orientation) != 0) {
				return e1.orientation.compareTo(e2.orientation);
			}
			
			if (e1.itxpos - e2.itxpos > 100) {
				return 1;
			} else if (e2.itxpos - e1.itxpos > 100) {
				return -1;
			}
			if (e1.ppos - e2.ppos > 100) {
				return 1;
			} else if (e2.ppos - e1.ppos > 100) {
				return -1;
			}
			return 0;
		}
	}
	
}
	/**
	 * Floors the read's start to a bin, unlike the rounding in fill, and returns true if any
	 * interval holds a bin under the read's reference closer than tol + tolerance; with stepsize
	 * 100, tol 2 and tolerance 1, a start of 1250 gives bin 12, which matches a stored 14 but not
	 * 15.
	 */
	public boolean matchesSingle(SAMRecord record, int tolerance) {
		int pos = record.getAlignmentStart()/stepsize;
		String partner = record.getReferenceName();
		boolean isIn = false;
		for (int k = 0; k < intervals.size(); k++) {
			if (qposmap.get(k).keySet().contains(partner)) {
				ArrayList<Integer> ps = qposmap.get(k).get(partner);
				for (int i = 0; i < ps.size(); i++) {
					if (Math.abs(pos - ps.get(i)) < (tol + tolerance)){
						isIn = true;
						break;
					}
				}
			}
		}
		return isIn;
	}	
	
	/**
	 * For each interval whose name is the read's or the mate's reference, the side on that
	 * interval supplies itxpos and the other side the partner bin, the read taking the interval
	 * side when both are on it; a partner bin and an interval bin must each lie closer than tol +
	 * tolerance, tested separately.
	 */
	public boolean matchesPair(SAMRecord record, ArrayList<Interval1> intervals, int tolerance) {
		boolean fragment = false;
		String partner;
		int pos;
		int itxpos;
		int partnerpos;
		// The count comes from the field while names come from the intervals argument, so the two
		// lists must line up index by index.
		for (int k = 0; k < this.intervals.size(); k++) {
			if (record.getReferenceName().equals(intervals.get(k).getName()) || record.getMateReferenceName().equals(intervals.get(k).getName())) {
				LinkedHashMap<String, ArrayList<Integer>> peakmap = qposmap.get(k);
				itxpos = 0;
				partnerpos = 0;
				partner = null;
				if (record.getReferenceName().equals(intervals.get(k).getName())) {
					itxpos = record.getAlignmentStart()/stepsize;
					partnerpos =  record.getMateAlignmentStart()/stepsize;
					partner = record.getMateReferenceName();
				} else {
					partnerpos =  record.getAlignmentStart()/stepsize;
					itxpos = record.getMateAlignmentStart()/stepsize;
					partner = record.getReferenceName();
				}
				if (peakmap.keySet().contains(partner)) {
					for (int j = 0; j < peakmap.get(partner).size(); j++) {
						if (Math.abs(peakmap.get(partner).get(j) - partnerpos) < tol + tolerance) {
							// This key is present whenever partner is, since fill adds both keys
							// together.
							for (int m = 0; m < peakmap.get(intervals.get(k).getName()).size(); m++) {
								pos = peakmap.get(intervals.get(k).getName()).get(m);
								if (Math.abs(pos - itxpos) < (tol + tolerance)){
									fragment = true;
									// break leaves only the peak loop; later partner bins are
									// still scanned, but fragment never returns to false.
									break;
								}
							}								
						}
					}
				}
			}
		}
		return fragment;							
	}	
}
