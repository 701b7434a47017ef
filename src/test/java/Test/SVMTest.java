/*
 * Tests the graph-kernel pipeline end to end on the example files, and checks RDWGraph's kernel
 * values on tiny hand-built graphs written to a JUnit temporary folder.
 */
package Test;

import static org.junit.Assert.*;

import GraphKernel.RDWGraph;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainThenTest(){
		// Deleting any old model first means the existence check below proves the Train run wrote
		// one.
		new File("trainingModel").delete();
		TFIDFTest.out(() -> test.SVMRun(new String[]{"Train", "example/train.txt", "_ApiNode", "_ApiEdge", "target/kernel", "0.5", "3", "example/test.txt"}));
		assertTrue(new File("trainingModel").exists());
		String out = TFIDFTest.out(() -> test.SVMRun(new String[]{"Test", "example/train.txt", "_ApiNode", "_ApiEdge", "target/kernel", "0.5", "3", "example/test.txt"}));
		// "\\R" matches any line break, so the comparison holds whatever the platform's line
		// separator.
		assertEquals(Arrays.asList("1\tMalicious!", "2\tMalicious!", "3\tBenign!", "4\tBenign!", "Accuracy = 100.0% (4/4)"),
				Arrays.asList(out.trim().split("\\R")));
	}

	/**
	 * Writes text verbatim into the temporary folder, which JUnit removes after each test.
	 */
	void write(String file, String text) throws IOException{
		PrintWriter w = new PrintWriter(new File(tmp.getRoot(), file));
		w.print(text);
		w.close();
	}

	@Test
	public void kernelOfTwoChains() throws IOException{
		String dir = tmp.getRoot().getPath() + File.separator;
		for (String g: new String[]{"g1", "g2"}){
			// The part before * is cut at its first underscore, so these lines reduce to nodes a,
			// b, c with edges a-->b and b-->c, the same chain in g1 and g2.
			write(g + "_N", "a_1*1\t1\t1\nb_2*1\t2\t1\nc_3*1\t3\t1\n");
			write(g + "_E", "a_1*1\tb_2*1\t1\t2\nb_2*1\tc_3*1\t2\t3\n");
		}
		write("g3_N", "x_1*1\t1\t1\ny_2*1\t2\t1\n");
		write("g3_E", "x_1*1\ty_2*1\t1\t2\n");
		// g3 follows @NegativeSet with no new section line, so it also gets label -1, and only g1
		// gets +1.
		write("list", "@A\n" + dir + "g1\n@NegativeSet\n" + dir + "g2\n" + dir + "g3\n");
		new RDWGraph(dir + "list", "_N", "_E").ComputeKernel(2, 0.5f, dir + "kernel");
		List<String> lines = TFIDFTest.lines(new File(dir + "kernel"));
		assertEquals(9, lines.size());
		String[] k01 = lines.get(1).split("\t");
		assertEquals("0\t1\t1", k01[0] + "\t" + k01[1] + "\t" + k01[2]);
		// m is 3, with two shared edges and p all 1/3, so sum(Wp) is 2/3, and times 0.5 that gives
		// 1/3; W² holds the single path a-->c, whose sum 1/3 times 0.25 is 1/12, so K_2 is 1/3 +
		// 1/12 = 5/12.
		assertEquals(1.0 / 3, Float.parseFloat(k01[3]), 1e-6);
		assertEquals(5.0 / 12, Float.parseFloat(k01[4]), 1e-6);
		// g2 and g3 share no names, so m is 0 and both sums stay 0.0.
		assertEquals("1\t2\t-1\t0.0\t0.0", lines.get(5));
	}
}
