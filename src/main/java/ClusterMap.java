import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.samtools.SAMRecord;

/**
 * Bins reads per interval by partner reference and the quantized position of their mate. A bin
 * exists only where enough distinct positions fell.
 */
public class ClusterMap {
	private ArrayList<LinkedHashMap<String,LinkedHashMap<Integer, ArrayList<SAMRecord>>>> clusmap = null;  // per interval: partner reference -> quantized position -> reads
	private int stepsize = 0;
	private int tol = 0;
	private int minct = 2;

	public ClusterMap(){
	}


	
	public ClusterMap(ArrayList<ArrayList<SAMRecord>> reads,
			ArrayList<LinkedHashMap<String, 
						  LinkedHashSet<Integer>>> positions,
			int stepsize,
			int tol,
			int minct, 
			ArrayList<LinkedHashMap<String,
									LinkedHashSet<String>>> mateNames) {
		
		this.tol = tol;
		this.stepsize = stepsize;
		this.minct = minct;
		
		clusmap = new ArrayList<LinkedHashMap<String, LinkedHashMap<Integer,ArrayList<SAMRecord>>>>();
		for (int j = 0; j < reads.size(); j++) {  // one for each interval
			
			// map quantized reference position to array of reads that are here
			// one for each interval
			clusmap.add(new LinkedHashMap<String, LinkedHashMap<Integer,ArrayList<SAMRecord>>>());
				//  initialize one set of posiitons for each reference name, only among reads for interval j
				//  this is to avoid degenerate positions ("holes") in the discretized position array
			
			LinkedHashMap<String, LinkedHashSet<Integer>> posmap = positions.get(j);
			for (String ref : posmap.keySet()) {
				LinkedHashMap<Integer,Integer> qposmap = new LinkedHashMap<Integer,Integer>();
				ArrayList<Integer> pos = new ArrayList<Integer>(posmap.get(ref));
				// Positions come from a set, so each distinct position counts once. With stepsize
				// 100, position 180 gives 1.8 and rounds to bin 2.
				for (int i = 0; i < pos.size(); i++) {
					
					double tmppos = pos.get(i);
					tmppos /= this.stepsize;
					
					int qpos = Math.round( (float) (tmppos));
					// Only when a bin is first created, an existing neighbour bin on the other
					// side of the fraction also gets one count. Position 180 credits bin 1 if bin
					// 1 already exists.
					if (!qposmap.containsKey(qpos)) {
						// this is here so that if only a read at the edge of two qpos's are here, they're both placed in the hash
						int underqpos = (int) Math.floor(tmppos);
						int overqpos = (int) Math.ceil(tmppos);
						if (qpos == underqpos && qposmap.containsKey(overqpos)) {
							qposmap.put(overqpos, qposmap.get(overqpos) + 1);
						} else if (qpos == overqpos && qposmap.containsKey(underqpos)) {
							qposmap.put(underqpos, qposmap.get(underqpos) + 1);
						}
						// The new bin is put only now, so a position on an exact multiple of
						// stepsize, whose floor and ceiling are its own bin, does not credit itself.
						qposmap.put(qpos, 0);
					}
					qposmap.put(qpos, qposmap.get(qpos) + 1);
				}
				// Bins below minct are never created, so fill has nowhere to put reads that would
				// land there.
				for (Integer q : qposmap.keySet()) {
					if (qposmap.get(q) >= this.minct) {
						
						if (!clusmap.get(j).containsKey(ref)) {
							clusmap.get(j).put(ref, new LinkedHashMap<Integer,ArrayList<SAMRecord>>());
						}
						if (!clusmap.get(j).get(ref).containsKey(q)) {
							clusmap.get(j).get(ref).put(q,new ArrayList<SAMRecord>());
						}
					}
				}
			}
		}
		
		fill (reads, mateNames);
	}
	
	
	public void fill (ArrayList<ArrayList<SAMRecord>> reads,
					  ArrayList<LinkedHashMap<String,
							  				  LinkedHashSet<String>>> mateNames){
		for (int iref = 0; iref < reads.size(); iref++) {
			System.out.println(iref);
			ArrayList<SAMRecord> tmp = reads.get(iref);
			LinkedHashMap<String, LinkedHashSet<String>> mates = mateNames.get(iref);
			
			for (int mnum = 0; mnum < tmp.size(); mnum++) {  // mate num
				SAMRecord record = tmp.get(mnum);
				String mateName = record.getMateReferenceName();
				
				// Reads whose mate reference has no surviving bins are skipped.
				if (!clusmap.get(iref).containsKey(mateName)) {
					continue;
				}
			
				float qmpos = (float) (record.getMateAlignmentStart()) / stepsize;
				int qmateAlignmentStart = Math.round(qmpos);
					
				if (!clusmap.get(iref).get(mateName).containsKey(qmateAlignmentStart)) {
					// This is a widening search. At each step w the nearer of ceil(qmpos+w) and
					// floor(qmpos-w) wins, and ties go to the ceiling. The first hit ends the
					// search, and tol 0 means no search.
					for (int w = 0; w < this.tol; w++) {
						int ceilpos = (int) Math.ceil(qmpos + w);
						int floorpos = (int) Math.floor(qmpos - w);
						int equal = -99;
						double diffpos = 99.0;
						if (clusmap.get(iref).get(mateName).containsKey(ceilpos)) {
							diffpos = ceilpos - qmpos;
							equal = ceilpos;
						}
						if (clusmap.get(iref).get(mateName).containsKey(floorpos)) {
							if (qmpos - floorpos < diffpos) {
								diffpos = qmpos - floorpos;
								equal = floorpos;
							}
						}
						// if ceil or floor of qmate position equals any binned position
						if (equal > -1) {
							// A read goes into a bin only if its name is listed under its mate
							// reference for this interval, so bins can stay empty.
							if (mates.containsKey(mateName) && mates.get(mateName).contains(record.getReadName())) {
								// add this record
								clusmap.get(iref).get(mateName).get(equal).add(record);
							}
							break;
						}
					}
		
				} else {
					if (mates.containsKey(mateName) && mates.get(mateName).contains(record.getReadName())) {
						clusmap.get(iref).get(mateName).get(qmateAlignmentStart).add(record);
					}
				}
			} // end iterate through all mates
		} // end iterate through each interval (iref)
	}
	
	
	
	
	public int getTol(){
		return tol;
	}
	
	public int getStepsize() {
		return stepsize;
	}

	public void print() {
		for (int j = 0; j < clusmap.size(); j++) {
			for (String ref : clusmap.get(j).keySet()) {
				for (Integer q : clusmap.get(j).get(ref).keySet()) {
					System.out.println(j + "\t" + ref + "\t" + q + "\t" + clusmap.get(j).get(ref).get(q).size());
				}
			}
		}
	}

	
	public ArrayList<LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<SAMRecord>>>> getMap(){
		return clusmap;
	}
}
