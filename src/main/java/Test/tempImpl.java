/*
 * Turns RDWGraph kernel files into LIBSVM input and trains on them. GenerateKernel pivots the "i,
 * j, label, K_1 … K_T" lines into one row per sample i and records the column count in numTrain.
 * readProblem parses such rows into an svm_problem, and svmTraining feeds that to a
 * precomputed-kernel C-SVC.
 */
package Test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class tempImpl {
	/**Number of training samples (columns) of the kernel file GenerateKernel last read*/
	int numTrain;
	
	/**Write the kernel K_id of an RDWGraph kernel file in LIBSVM's precomputed-kernel format*/
	void GenerateKernel(String filename, int id, boolean svm, String output) throws IOException{
		// TreeMaps keep rows and columns in ascending index order, whatever order the file lists
		// them in; if a row appears more than once, the last label seen wins.
		Map<Integer, String> labels = new TreeMap<Integer, String>();
		Map<Integer, Map<Integer, String>> K = new TreeMap<Integer, Map<Integer, String>>();
		Set<Integer> cols = new HashSet<Integer>();
		FileReader r = new FileReader(filename);
		BufferedReader b = new BufferedReader(r);
		String l;
		while ((l=b.readLine())!=null){
			if (l.isEmpty())
				continue;
			String[] sp = l.split("\t");
			int i = Integer.parseInt(sp[0]), j = Integer.parseInt(sp[1]);
			labels.put(i, sp[2]);
			if (!K.containsKey(i))
				K.put(i, new TreeMap<Integer, String>());
			// Column 2 + id holds K_id, so id must lie in 1..T: id 1 picks K_1, the one-step walk
			// sum, and id T picks the last.
			K.get(i).put(j, sp[2 + id]);
			cols.add(j);
		}
		r.close();
		// The width is the number of distinct j values, so these must run from 0 to numTrain-1 for
		// the loop below to reach every cell; a file of 3 training samples against themselves
		// gives numTrain 3.
		numTrain = cols.size();
		PrintWriter w = new PrintWriter(output);
		for (int i: K.keySet()){
			l = labels.get(i);
			// LIBSVM's precomputed format wants index 0 to carry the row's 1-based serial number,
			// with the kernel values following at indices 1..numTrain.
			if (svm)
				l += " 0:" + (i + 1);
			for (int j=0; j < numTrain; j++)
				l += " " + (j + 1) + ":" + K.get(i).get(j);
			w.println(l);
		}
		w.close();
	}
	
	/**Read a LIBSVM file: a row a line, "label index:value ..."*/
	static svm_problem readProblem(String file) throws IOException{
		List<Double> y = new ArrayList<Double>();
		List<svm_node[]> x = new ArrayList<svm_node[]>();
		FileReader r = new FileReader(file);
		BufferedReader b = new BufferedReader(r);
		String l;
		while ((l=b.readLine())!=null){
			if (l.isEmpty())
				continue;
			// Fields must be separated by exactly one space; blanks at the ends are trimmed first,
			// and the first field is the label.
			String[] sp = l.trim().split(" ");
			y.add(Double.parseDouble(sp[0]));
			svm_node[] row = new svm_node[sp.length - 1];
			for (int i=1; i < sp.length; i++){
				String[] v = sp[i].split(":");
				row[i - 1] = new svm_node();
				row[i - 1].index = Integer.parseInt(v[0]);
				row[i - 1].value = Double.parseDouble(v[1]);
			}
			x.add(row);
		}
		r.close();
		// Copies the lists into the parallel y and x arrays that LIBSVM reads, prob.l rows long.
		svm_problem prob = new svm_problem();
		prob.l = y.size();
		prob.y = new double[prob.l];
		prob.x = new svm_node[prob.l][];
		for (int i=0; i < prob.l; i++){
			prob.y[i] = y.get(i);
			prob.x[i] = x.get(i);
		}
		return prob;
	}
	
	/**Train a C-SVC on a precomputed-kernel LIBSVM file, save the model as trainingModel*/
	static void svmTraining(String file) throws IOException{
		// Uses C 1, stopping tolerance 0.001 and a 100 MB kernel cache; the empty weight arrays
		// apply no per-class weighting, and the model file lands in the working directory.
		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.PRECOMPUTED;
		param.C = 1;
		param.eps = 0.001;
		param.cache_size = 100;
		param.weight_label = new int[0];
		param.weight = new double[0];
		svm_model model = svm.svm_train(readProblem(file), param);
		svm.svm_save_model("trainingModel", model);
	}
}
