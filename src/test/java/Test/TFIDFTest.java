/*
 * Tests the TF-IDF specification path: training writes node and edge specification files for each
 * family, ComputeGraph's three strategies decide what enters them, and Detection reads them back
 * to label samples. Each test works in its own JUnit temporary folder. Helpers capture what a run
 * prints, and read files back either by lines or by first column. Expected names, weights and
 * counts depend on the sample graphs under example/.
 */
package Test;

import static org.junit.Assert.*;

import Algorithm.ComputeGraph;
import Algorithm.Detection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFIDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**What a run prints*/
	static String out(Runnable run){
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		// System.out is restored in finally, so output after a failing run still reaches the
		// console.
		try{
			run.run();
		}finally{
			System.setOut(old);
		}
		return b.toString();
	}

	static List<String> lines(File file) throws IOException{
		// Files.readAllLines decodes UTF-8 and throws on malformed input.
		return Files.readAllLines(file.toPath());
	}

	/**First column of each line of a specification file*/
	static List<String> names(File file) throws IOException{
		List<String> ret = new ArrayList<String>();
		for (String l: lines(file))
			ret.add(l.split("\t")[0]);
		return ret;
	}

	@Test
	public void trainThenPredict(){
		String spec = tmp.getRoot().getPath();
		String[] samples = {"trojan3", "worm3", "benign4", "benign5"};
		String[] answers = {"Malicious!", "Malicious!", "Benign!", "Benign!"};
		// Every strategy writes into the same folder, so files pile up: 2 families times 2 parts
		// gives 4, 8 and then 12 entries.
		for (int s=1; s <= 3; s++){
			String strategy = String.valueOf(s);
			out(() -> test.TFIDFRun(new String[]{"train", "example/train.txt", spec, "Api", "3", "1", "1", strategy}));
			for (String family: new String[]{"@Trojan", "@Worm"})
				for (String part: new String[]{"_Node.txt", "_Edge.txt"})
					assertTrue(new File(spec, "n3_S"+s+"_w1_f1_"+family+part).exists());
			assertEquals(4 * s, tmp.getRoot().list().length);
			for (int i=0; i < samples.length; i++){
				String sample = "example/" + samples[i];
				// The whole trimmed output is compared, so predict must print nothing but the
				// verdict.
				assertEquals(sample + " S" + s, answers[i], out(() -> test.TFIDFRun(new String[]{"predict", "example/train.txt", sample, spec, "Api", "3", "1", "1", strategy})).trim());
			}
		}
		// Given only the mode and the list file, the run must print text starting with
		// TrainingFile.
		assertTrue(out(() -> test.TFIDFRun(new String[]{"train", "example/train.txt"})).startsWith("TrainingFile"));
	}

	/**Detection with the Trojan specification that train writes at N 3, strategy 1, weight type 1, function type 1*/
	Detection trojanDetection() throws IOException{
		String spec = tmp.getRoot().getPath();
		out(() -> test.TFIDFRun(new String[]{"train", "example/train.txt", spec, "Api", "3", "1", "1", "1"}));
		Detection d = new Detection("_ApiNode", "_ApiEdge");
		// Passes the shared prefix of the _Node.txt and _Edge.txt files that train wrote for
		// @Trojan.
		d.readSpecification(spec + "/n3_S1_w1_f1_@Trojan");
		return d;
	}

	/**The Trojan's weights, specifications written to the temporary folder*/
	ComputeGraph trojanGraph(int ftype) throws IOException{
		ComputeGraph graph = new ComputeGraph("_ApiNode", "_ApiEdge");
		graph.setOutputPath(tmp.getRoot().getPath());
		// Weight type 1 counts each Trojan sample once per term, so with idf 1 a weight is the
		// number of Trojan samples that hold the term.
		graph.Initial("example/train.txt", "@Trojan", 1, ftype);
		return graph;
	}

	@Test
	public void readFileTestCountsAndOutput() throws IOException{
		String spec = tmp.getRoot().getPath();
		Detection d = trojanDetection();
		// With specification set to spec/trojan, readFileTest writes its verdicts to
		// trojan_output.txt, one line per test sample in list order.
		d.specification = spec + "/trojan";
		assertArrayEquals(new int[]{1, 2, 2, 2}, d.readFileTest("example/test.txt"));
		assertEquals(Arrays.asList("example/trojan3\tMalicious!", "example/worm3\tBenign!", "example/benign4\tBenign!", "example/benign5\tBenign!"),
				lines(new File(spec, "trojan_output.txt")));
	}

	@Test
	public void strategiesAndWeightsDecideTheSpecification() throws IOException{
		File spec = tmp.getRoot();
		ComputeGraph graph = trojanGraph(1);
		// S1 keeps the top 3 nodes and only the edges joining two of them; S2 keeps the top 3
		// edges; S3 ranks nodes and edges together, and only one edge reaches its top 3.
		graph.S1(3, 1, 1);
		graph.S2(3, 1, 1);
		graph.S3(3, 1, 1);
		// Names come back sorted because writeSpc walks a TreeSet.
		assertEquals(Arrays.asList("NtAllocateVirtualMemory-->NtWriteVirtualMemory", "NtWriteVirtualMemory-->NtCreateThreadEx"),
				names(new File(spec, "n3_S1_w1_f1_@Trojan_Edge.txt")));
		assertEquals(Arrays.asList("NtAllocateVirtualMemory-->NtWriteVirtualMemory", "NtOpenProcess-->NtAllocateVirtualMemory", "NtWriteVirtualMemory-->NtCreateThreadEx"),
				names(new File(spec, "n3_S2_w1_f1_@Trojan_Edge.txt")));
		assertEquals(Arrays.asList("NtAllocateVirtualMemory-->NtWriteVirtualMemory"),
				names(new File(spec, "n3_S3_w1_f1_@Trojan_Edge.txt")));
		assertEquals(Arrays.asList("NtAllocateVirtualMemory", "NtCreateThreadEx", "NtWriteVirtualMemory"),
				names(new File(spec, "n3_S1_w1_f1_@Trojan_Node.txt")));
		// Handle is in every sample: its idf is 0, it drops out and NtClose accepts any attributes
		graph.S1(5, 1, 1);
		// writeSpc lists an attribute only when its weight is above 0, so NtClose's line ends
		// after its own weight.
		assertTrue(lines(new File(spec, "n5_S1_w1_f1_@Trojan_Node.txt")).contains("NtClose\t0.0"));

		// without idf the names every sample holds weigh as much as the family's own
		trojanGraph(0).S1(3, 1, 0);
		// With ftype 0 the idf is 1, so each 2.0 means 2 Trojan samples hold that term or
		// attribute.
		assertEquals(Arrays.asList("NtAllocateVirtualMemory\t2.0\tPAGE_EXECUTE_READWRITE\t2.0", "NtClose\t2.0\tHandle\t2.0", "NtCreateThreadEx\t2.0\tRemoteThread\t2.0"),
				lines(new File(spec, "n3_S1_w1_f0_@Trojan_Node.txt")));
	}

	@Test
	public void detectionRefusesNodesWithoutTheSpecificationsAttributes() throws IOException{
		// Each readTest result is compared as a whole array: benign5 must give all zeros, while
		// trojan3 gives 3 and 1.
		Detection d = trojanDetection();
		// benign5 holds the family's calls and edges, with other attributes
		assertArrayEquals(new int[]{0, 0}, d.readTest("example/benign5"));
		assertArrayEquals(new int[]{3, 1}, d.readTest("example/trojan3"));
	}
}
