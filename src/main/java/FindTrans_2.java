/*
 * Reads six command-line arguments, opens the BAM file and runs a TxFinder_2 through a fixed chain
 * of calls: sort, cluster with step 100 and tolerance 2, print, build the position map, then
 * either two single-end filters or a read dump. Any other argument count prints usage and exits
 * with status 1.
 */
import java.io.File;

import net.sf.samtools.SAMFileReader;

public class FindTrans_2 {
	

	
	public static void main (String args[]) throws Exception {
		SAMFileReader bam =null;
		String txfilter = null;
		boolean singleton = true;
		int minct = 1;
		String output_dir = null;
		int dist = 50000;
		switch (args.length) {
		case 6:
			// Only a round value of exactly 2 selects the paired branch; any other number keeps
			// the single-end branch, and a non-number throws.
			if (new Integer(args[5]) == 2)  {
				singleton=false;
			}
			output_dir = args[4];
			dist = new Integer(args[3]);
			minct = new Integer(args[2]);
			txfilter = args[1];
			bam = new SAMFileReader (new File (args[0]));
	
			break;
		default:
			System.err.println ("usage:\tjava FindTrans_2 input.bam interval_filter minct dist outdir round  \n");
			System.exit (1);
		}
		
		TxFinder_2 tx = new TxFinder_2 (bam, txfilter, minct, dist, output_dir, singleton);
	
		tx.sortInputSam();
		
		if (singleton) {
	
			int stepsize = 100;
			tx.getClusterMap (stepsize, 2);  // tol = 2
			tx.printClusterMap();
			
		
			tx.getQPosMap(stepsize);			
			tx.filterSingleEnds(true);
			tx.filterOtherSingleEnds();	
			
			
		} else {
	
			int stepsize = 100;
			int tol = 2;
			
			tx.getClusterMap (stepsize, tol);
			tx.printClusterMap();
			
		
			tx.getQPosMap(stepsize);
			
			
			tx.dumpReads(stepsize, tol);
		
		}
	}
}
