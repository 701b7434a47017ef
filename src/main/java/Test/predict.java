/*
 * Runs a saved LIBSVM model over every row of a LIBSVM file, printing each row's 1-based number
 * with a verdict, then the accuracy.
 */
package Test;

import java.io.IOException;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_problem;

public class predict {
	/**args: LIBSVM file, model file, numTrain*/
	public static void main(String[] args) throws IOException{
		svm_problem prob = tempImpl.readProblem(args[0]);
		svm_model model = svm.svm_load_model(args[1]);
		int correct = 0;
		for (int i=0; i < prob.l; i++){
			double v = svm.svm_predict(model, prob.x[i]);
			// The prediction must equal the file's label exactly, so the file has to use the label
			// values the model was trained on, such as +1 and -1.
			if (v == prob.y[i])
				correct++;
			// A positive prediction counts as Malicious! and anything else, including 0, as
			// Benign!.
			System.out.println((i + 1) + (v > 0 ? "\tMalicious!" : "\tBenign!"));
		}
		System.out.println("Accuracy = " + (100.0 * correct / prob.l) + "% (" + correct + "/" + prob.l + ")");
	}
}
