package GraphKernel;

import Algorithm.ComputeGraph;

import JcublasMatrix.JCublas2Matrix;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walk kernel between the node and edge name graphs of the samples of a training list.
 */
public class RDWGraph {
	/**First training row ComputeKernel computes, to resume a stopped run*/
	public int iStart = 0;
	ComputeGraph reader;
	List<Integer> labels = new ArrayList<Integer>();
	List<Set<String>> nodes = new ArrayList<Set<String>>();
	List<Set<String>> edges = new ArrayList<Set<String>>();
	
	public RDWGraph(String fileTrain, String suffixNode, String suffixEdge) throws IOException{
		reader = new ComputeGraph(suffixNode, suffixEdge);
		readGraphs(fileTrain, labels, nodes, edges);
	}
	
	/**Read the samples of a list file: label +1 in a family, -1 in @NegativeSet, node names, edge names*/
	private void readGraphs(String filename, List<Integer> label, List<Set<String>> node, List<Set<String>> edge) throws IOException{
		for (String[] s: ComputeGraph.readList(filename)){
			// Any section but @NegativeSet, the empty one included, gives label +1.
			label.add(s[0].startsWith("@NegativeSet") ? -1 : 1);
			Set<String> n = new HashSet<String>(), e = new HashSet<String>();
			for (String[] sp: reader.readGraph(s[1], false))
				n.add(sp[0]);
			for (String[] sp: reader.readGraph(s[1], true))
				e.add(sp[0]);
			node.add(n);
			edge.add(e);
		}
	}
	
	/**Kernel of training samples i = iStart..n-1 against all training samples*/
	public void ComputeKernel(int T, float lambda, String filename) throws IOException{
		write(T, lambda, filename, iStart, labels, nodes, edges);
	}
	
	/**Kernel of the samples of fileTest against all training samples*/
	public void ComputeKernelTest(int T, float lambda, String fileTest, String filename) throws IOException{
		List<Integer> label = new ArrayList<Integer>();
		List<Set<String>> node = new ArrayList<Set<String>>(), edge = new ArrayList<Set<String>>();
		readGraphs(fileTest, label, node, edge);
		write(T, lambda, filename, 0, label, node, edge);
	}
	
	/**Lines: i, j, label_i, K_1 ... K_T*/
	private void write(int T, float lambda, String filename, int start, List<Integer> label, List<Set<String>> node, List<Set<String>> edge) throws IOException{
		PrintWriter w = new PrintWriter(filename);
		for (int i=start; i < label.size(); i++){
			// Columns are always the training samples, so test rows line up with the training
			// kernel.
			for (int j=0; j < labels.size(); j++){
				float[] K = kernel(T, lambda, node.get(i), edge.get(i), nodes.get(j), edges.get(j));
				String l = i + "\t" + j + "\t" + label.get(i);
				for (int t=0; t < T; t++)
					l += "\t" + K[t];
				w.println(l);
			}
		}
		w.close();
	}
	
	/**K_t = sum over s = 1..t of lambda^s * sum(W^s p), W the edges both graphs hold between 
	 * the m names both hold, p the vector of 1/m*/
	private float[] kernel(int T, float lambda, Set<String> n1, Set<String> e1, Set<String> n2, Set<String> e2){
		float[] K = new float[T];
		List<String> names = new ArrayList<String>(n1);
		// These are the names both graphs hold; their order follows n1's set and does not change
		// the sums.
		names.retainAll(n2);
		int m = names.size();
		if (m == 0)
			return K;
		float[] W = new float[m * m], M = new float[m * m];
		for (int a=0; a < m; a++)
			for (int b=0; b < m; b++){
				String e = names.get(a) + "-->" + names.get(b);
				if (e1.contains(e) && e2.contains(e))
					W[b * m + a] = 1;
			}
		float[] P = new float[m], Q = new float[m];
		for (int a=0; a < m; a++)
			P[a] = (float)1 / m;
		JCublas2Matrix.copyVector(m, m, W, M);
		float result = 0;
		// Example: two chains a-->b-->c, m 3, lambda 0.5. W p sums to 2/3, giving 1/3; W^2 p sums
		// to 1/3, giving 1/12. K is then 1/3 and 5/12.
		for (int s=0; s < T; s++){
			JCublas2Matrix.multiply(m, 1, m, M, P, Q);
			JCublas2Matrix.multScalarMatrix(m, (float)Math.pow(lambda, s + 1), Q);
			result += JCublas2Matrix.sumVector(m, Q);
			K[s] = result;
			// M becomes W^(s+2) for the next step; multiply may write into its own input.
			JCublas2Matrix.multiply(m, m, m, W, M, M);
		}
		return K;
	}
}
