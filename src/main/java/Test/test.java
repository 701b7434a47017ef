/*
 * Command-line driver that uses its first argument to choose between two pipelines. TFIDF builds a
 * malicious-graph specification for each family from a training file, and later matches test
 * samples against them. SVM computes random-walk graph kernels, converts them into an SVM kernel
 * file, and then trains or predicts. Training files are read as labelled sections: a line starting
 * with "@" names a family, "@NegativeSet" opens the benign section, and every other line is a
 * sample. The static fileTrain field is shared state: the train and predict paths set it before
 * readPosName reads family names from it. The other helpers sweep parameter grids, merge
 * tab-separated files and time GPU matrix products.
 */
package Test;

import Algorithm.ComputeGraph;
import Algorithm.Detection;

import GraphKernel.RDWGraph;

import JcublasMatrix.JCublas2Matrix;
import JcublasMatrix.JCudaSamplesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class test {

	/**
	 * Default training file. SVMRun, TFIDF predict and ComputeMaliciousGraph overwrite it, and
	 * detectMaliciousBehavior always reads family names from its current value.
	 */
	static String fileTrain = "TrainSet-5425-Copy.txt";
	static String fileTest = "TestSet-5425-Copy.txt";
	/**
	 * args[0] chooses the pipeline, and getCommand strips it, so cmd[0] becomes the sub-command,
	 * such as "train" or "Test".
	 */
	public static void main(String[] args) {
		//Command: TFIDF (train, predict) ...
		//         SVM (Train, Test) ...
		String[] cmd = getCommand(args);
		if (args[0].compareTo("TFIDF") == 0){
			TFIDFRun(cmd);
		}
		else if (args[0].compareTo("SVM") == 0){
			SVMRun(cmd);
		}
		else{
			System.out.println("Commands: TFIDF or SVM");			
		}
		if (true){
			// Exits with status 0 as soon as the chosen pipeline returns.
			System.exit(0);
			long thoigian = System.currentTimeMillis();
			//for test
			int N = 15;
			runExtract("_NGA", "_DGA", N);
			System.out.println("Extracting time:" + (System.currentTimeMillis() - thoigian)*1.0/1000); 
			runDetect("_NGA", "_DGA", N);
			System.exit(0);
		}
		try{
			int n = 50;
			int wtype = 2;
			int ftype = 0;
			String filename = fileTrain;
			String posName = "@Email-Worm";
			String suffixNode = "_NGA", suffixEdge = "_DGA";
			ComputeGraph graph = new ComputeGraph(suffixNode, suffixEdge);
			graph.Initial(filename, posName, wtype, ftype);
			Detection d = new Detection(suffixNode, suffixEdge);
			int s = graph.S1(n, wtype, ftype);
			d.readSpecification("H:\\workspace\\TFIDF\\spec\\_NGA\\n"+n+"_S"+s+"_w"+wtype+"_f"+ftype+"_"+posName);
			s = graph.S2(n, wtype, ftype);
			d.readSpecification("H:\\workspace\\TFIDF\\spec\\_NGA\\n"+n+"_S"+s+"_w"+wtype+"_f"+ftype+"_"+posName);
			s = graph.S3(n, wtype, ftype);
			d.readSpecification("H:\\workspace\\TFIDF\\spec\\_NGA\\n"+n+"_S"+s+"_w"+wtype+"_f"+ftype+"_"+posName);
			int[] ret = d.readTest("H:\\workspace\\PCDataset\\DGAAug2017\\malDGA\\AllGroups\\Test\\VirusShare_3f3ac70456410e3db31bdad959cc490c");
			System.out.println(ret[0] + "\t" + ret[1]);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Expected layout is mode, fileTrain, type1, type2, output, lambda, T, fileTest, plus an
	 * optional start index. At least eight entries are required.
	 */
	static void SVMRun(String[] args){
		try{
		if (args.length < 8){
			System.out.println("fileTrain\t suffixNode\t suffixEdge\t outputFile\t lambda\t Len\t fileTest");
			System.exit(0);
		}
		
		//Command:
		//Step1: Train
		//Step2: Predict
		boolean opt = false;
		// opt starts false, so any mode other than "Train", and not only "Test", runs the
		// prediction branch.
		if (args[0].compareTo("Train") == 0)
			opt = true;
	    if (args[0].compareTo("Test") == 0)
	    	opt = false;
		
		fileTrain = args[1];
		String type1 = args[2], type2 = args[3];
		String output = args[4];
		float lambda = Float.parseFloat(args[5]);
		int T = Integer.parseInt(args[6]);
		
		RDWGraph RDWa = new RDWGraph(fileTrain, type1, type2);
		tempImpl impl = new tempImpl();		
		// The kernel file name is a plain concatenation. For example, output "K", type1 "_NGA",
		// lambda 0.5 and T 3 give "K_NGA0.53".
		String filename = output+type1+lambda+T;
        String outputTrain = "KernelFileSVM";
        // T also serves as the id suffix, so with T=3 training writes the SVM kernel to
        // KernelFileSVM3.
        int id = T; boolean svm = true;
		
		fileTest = args[7];
		// A ninth argument is parsed into RDWa.iStart before either kernel computation runs.
		if (args.length == 9)
		    RDWa.iStart = Integer.parseInt(args[8]);
		// Training runs three steps in order: compute the raw kernel over the training file,
		// convert it to SVM form, then train on that converted file.
		if (opt){
			RDWa.ComputeKernel(T, lambda, filename);
						
			impl.GenerateKernel(filename, id, svm, outputTrain+id);
			tempImpl.svmTraining(outputTrain+id);
		
		}
		else{
			filename = output+"Test"+type1+lambda+T;
		    String outputTest = "KernelFileSVMTest";
			RDWa.ComputeKernelTest(T, lambda, fileTest, filename);
			
			
			impl.GenerateKernel(filename, id, svm, outputTest+id);
			// impl.numTrain is read from the same impl after GenerateKernel has processed the test
			// kernel, and is passed to predict as a string together with the model name
			// "trainingModel".
			predict.main(new String[]{outputTest+id, "trainingModel", String.valueOf(impl.numTrain)});
		}
				
		}catch(IOException e1){
			e1.printStackTrace();						
		}
	}
	
	/**
	 * train needs eight entries: train, TrainingFile, OutputPath, GraphType, N, WeightType,
	 * FunctionType, Strategy. predict needs nine, because the training file comes first and
	 * supplies the family names.
	 */
	static void TFIDFRun(String[] args){
		if (args[0].compareTo("train") == 0){
			if (args.length < 8){
				System.out.println("TrainingFile\t OutputPath\t GraphType N WeightType FunctionType Strategy");
		        return;		
			}
			// <TrainingFile> [OutputPath] [GraphType] [N] [WeightType] [FunctionType] [Strategy]
			String filename = args[1];
			String output = args[2];
			// A GraphType of X becomes the suffixes "_XNode" and "_XEdge".
			String snode = "_"+args[3]+"Node";
			String sedge = "_"+args[3]+"Edge";
			int N = Integer.parseInt(args[4]);
			int wtype = Integer.parseInt(args[5]);
			int ftype = Integer.parseInt(args[6]);
			int strategy = Integer.parseInt(args[7]);	
			
			ComputeMaliciousGraph(filename, output, snode, sedge, N, wtype, ftype, strategy);
		}
		if (args[0].compareTo("predict") == 0){
			if (args.length < 9){
				System.out.println("TraingFile\t TestFile\t SpecificationPath\t GraphType N WeightType FunctionType Strategy");
		        return;		
			}
			
			fileTrain = args[1];
			String filename = args[2];
			String output = args[3];
			String snode = "_"+args[4]+"Node";
			String sedge = "_"+args[4]+"Edge";
			int N = Integer.parseInt(args[5]);
			int wtype = Integer.parseInt(args[6]);
			int ftype = Integer.parseInt(args[7]);
			int strategy = Integer.parseInt(args[8]);
			
			boolean dect = detectMaliciousBehavior(filename, output, snode, sedge, N, wtype, ftype, strategy);
			if (dect)
		        System.out.println("Malicious!");
			else
				System.out.println("Benign!");
		}

		
	}
	/**
	 * Sweeps strategies 1 to 3, weight types 1 to 2, function types 0 to 3 and n in steps of 5 up
	 * to N. Only the combination "n90_S3_w2_f2" is evaluated, so with N below 90 Output.txt is
	 * left empty.
	 */
	private static void runDetect(String snode, String sedge, int N){
		try{	  
		int wtype = 1;
		int ftype = 3;
		PrintWriter w = new PrintWriter("Output.txt");
		for (int s=1;s<4;s++){
			for (wtype=1;wtype<=2;wtype++){
				for (ftype=0;ftype<=3;ftype++){
					for (int n=5; n<=N; n+=5){
						String specification = "n"+n+"_S"+s+"_w"+wtype+"_f"+ftype;
						if (specification.compareTo("n90_S3_w2_f2") != 0)
							continue;
				        double time = System.currentTimeMillis();
						int[] results = ReadFileTest(fileTest, n, wtype, ftype, s, snode, sedge);
			        	time = (System.currentTimeMillis() - time) / 1000.0;
			        	// Each row holds the specification, true positives, true negatives,
			        	// positive count, negative count, and elapsed seconds.
			        	w.println(specification + "\t" + results[0] + "\t" + results[1] + "\t"+results[2]+"\t"+results[3]+"\t"+time);
					}
				}
			}
			System.out.println();
		}
		w.close();}catch(IOException e1){
			e1.printStackTrace();
		}
		
	}
	private static int[] ReadFileTest(String filename, int n, int wtype, int ftype, int s, String snode, String sedge) throws IOException{
		PrintWriter w = null;
		String path = "D:\\workspace\\temp\\spec\\"+snode+"\\";
		int[] ret = new int[4];
        FileReader r = new FileReader(filename);
        BufferedReader b = new BufferedReader(r);
        String l;
        int label = 1;
        while ((l=b.readLine())!=null){
        	if (l.isEmpty())
        		continue;
        	if (l.startsWith("@NegativeSet")){
        		label=-1;
        		continue;
        	}
        	if (l.startsWith("@")){
        		label = 1;
        		continue;
        	}
        	String specification = "n"+n+"_S"+s+"_w"+wtype+"_f"+ftype;        	        	
			// The strategy number s is passed through as the strategy argument, and specifications
			// are loaded from the fixed path built above.
			boolean v = detectMaliciousBehavior(l, path, snode, sedge, n, wtype, ftype, s);
			if (v && (label>0)) ret[0]++;
			if ((!v)&&(label<0)) ret[1]++;
			if (label>0) ret[2]++;
			if (label < 0) ret[3]++;
			// The output file is only created once the first sample line is reached, so an input
			// with only headers writes no file.
			if (w == null)
				w = new PrintWriter(specification+"_output.txt");
			if (v)
				w.println(l + "\tMalicious!");
			else 
				w.println(l + "\tBenign!");
        }
        r.close();
        if (w != null)
        	w.close();
        return ret;
	}
	/**
	 * For each family name in the training file, loads the specification file path +
	 * "n{n}_S{strategy}_w{wtype}_f{ftype}_{family}". The family name keeps its leading "@". An
	 * IOException ends the whole loop and the method returns false, so any families not yet
	 * checked are skipped.
	 */
	private static boolean detectMaliciousBehavior(String filename, String specPath, String snode, String sedge, int n, int wtype, int ftype, int strategy){
		try{
			String path = specPath + File.separator;
			Set<String> posName = readPosName(fileTrain);
			int[] results;
            // HashSet order is unspecified. It only affects which family is tested first, not the
            // final verdict when all files load.
            for (String name: posName){
            	  Detection d = new Detection(snode, sedge);
                  d.readSpecification(path + "n"+n+"_S"+strategy+"_w"+wtype+"_f"+ftype+"_"+name);
                  d.specification = "n"+n+"_S"+strategy+"_w"+wtype+"_f"+ftype;
                  
                  results = d.readTest(filename);
                  // malicious as soon as one family's specification matches
                  if (results[1] > 0)
                	  return true;
            }
		}catch(IOException e){
			 e.printStackTrace();						
		}
		return false;
	}
	private static Set<String> readPosName(String filename) throws IOException{
        Set<String> ret = new HashSet<String>();
		FileReader r = new FileReader(filename);
        BufferedReader b = new BufferedReader(r);
        String l;
        while ((l=b.readLine())!=null){
        	if ((l.startsWith("@"))&&(l.compareTo("@NegativeSet")!=0)){
        		ret.add(l);
        	}
        }
        r.close();
        return ret;
	}
	/**
	 * Builds one ComputeGraph for each family. A strategy outside 1 to 3 still runs Initial and
	 * setOutputPath but extracts nothing.
	 */
	static void ComputeMaliciousGraph(String filename, String output, String snode, String sedge, int N, int wtype, int ftype, int strategy){    	
        System.out.println("Compute malicious graph...");
        fileTrain = filename;
        try{
        	Set<String> posName = readPosName(filename);
        	
        	for (String name: posName){
        		//Step 1: Compute the malicious graph from the training set
        		ComputeGraph graph = new ComputeGraph(snode, sedge);
                graph.Initial(filename, name, wtype, ftype);
                graph.setOutputPath(output);
                
                switch (strategy){
                case 1: graph.S1(N, wtype, ftype);
                        break;
                case 2: graph.S2(N, wtype, ftype);
                    break;
                case 3: graph.S3(N, wtype, ftype);
                    break;
                }    	
        	}                                     
        }catch (IOException e){
            e.printStackTrace();            
        }
	}
	private static void runExtract(String snode, String sedge, int N){
		try{	  
			int wtype = 1;
			int ftype = 3;
			
			String filename = fileTrain;
			Set<String> posName = readPosName(filename);
				//Step 1: Compute the malicious graph from the training set
			System.out.println("#families:" + posName.size());
			for (String name: posName){
				System.out.print("\t" + name + " ");
				for (wtype=1;wtype<=2;wtype++){
					for (ftype=0;ftype<=3;ftype++){										
						ComputeGraph graph = new ComputeGraph(snode, sedge);
            			graph.Initial(filename, name, wtype, ftype);
            			// n starts at 105, so for N below 105 each weight and function type is
            			// initialised but no strategy runs.
            			for (int n=105; n<=N; n+=5){
            				System.out.print(n);
            				graph.S1(n, wtype, ftype);
            				System.out.print(".");
            				graph.S2(n, wtype, ftype);
            				System.out.print(".");
            				graph.S3(n, wtype, ftype);
            				System.out.print(".");
						}
					}
				}
				System.out.println();
			}		
		}catch(IOException e1){
			e1.printStackTrace();
		}
	}
	/**
	 * The first tab-separated field of each line is parsed as an integer id. Lines from f1 are
	 * copied up to, but not including, the first line whose id equals num. Lines from f2 are
	 * copied when their id is at least num. For example, with num 10, f1 ids 1 to 20 and f2 ids 5
	 * to 15, the output has ids 1 to 15.
	 */
	private static void CombineFile(String f1, int num, String f2, String fout){
		try{
			PrintWriter w = new PrintWriter(fout);
			FileReader r = new FileReader(f1);
        	BufferedReader b = new BufferedReader(r);
        	String l;
        	while ((l=b.readLine())!=null){
        		String[] sp = l.split("\t");
        		int i = Integer.parseInt(sp[0]);
        		if (i == num)
        			break;
        		w.println(l);
			}
        	r.close();
        	r = new FileReader(f2);
        	b = new BufferedReader(r);			
        	while ((l=b.readLine())!=null){
        		String[] sp = l.split("\t");
        		int i = Integer.parseInt(sp[0]);
        		if (i < num)
        			continue;
        		w.println(l);
			}
        	w.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts from a random sizem by sizem matrix and a uniform vector of 1/sizem. It accumulates,
	 * over ten steps, vector sums weighted by 0.7^(k+1): 0.7, 0.49, 0.343, and so on down to about
	 * 0.028.
	 */
	private static void TestMatrix(int sizem){
		float[] M, M0;
		float[] MQ, MQ0;
		M = JCudaSamplesUtils.createRandomFloatData(sizem * sizem);
        M0 = new float[sizem * sizem];
        JCublas2Matrix.copyVector(sizem, sizem, M, M0);

		MQ = new float[sizem];
        for (int i=0; i < sizem; i++)
        	MQ[i] = (float)1 / sizem;
        MQ0 = new float[sizem];
        JCublas2Matrix.copyVector(1, sizem, MQ, MQ0);
    
        float result = 0;
		float lambda = (float)0.7;
      	for (int k=0; k < 10; ++k){
			JCublas2Matrix.multiply(sizem, sizem, sizem, M0, M, M);
			JCublas2Matrix.multiply(sizem, 1, sizem, M, MQ0, MQ);
			float alpha = (float) Math.pow(lambda, k + 1);
			JCublas2Matrix.multScalarMatrix(sizem, alpha, MQ);
			result += JCublas2Matrix.sumVector(sizem, MQ);
		}  
      	System.out.println(sizem+"\tResult: " + result);
	}
	
	/**
	 * Setting user.dir changes what getAbsolutePath resolves against, so the second print shows
	 * the same relative "spec" under the new directory.
	 */
	private static void changeWorkingDirectory(){
		// Create a File object for current directory       
		File file = new File("spec");
		// Print current working directory
		System.out.println("Current Working Directory: " + file.getAbsolutePath());
		// Change user directory
		System.setProperty( "user.dir", "H:\\workspace\\temp");
		// Print new current working directory
		System.out.println("New Current Working Directory: " + file.getAbsolutePath());
	}
	
	/**
	 * Drops the first argument. For example, {"TFIDF","train","a.txt"} becomes {"train","a.txt"}.
	 */
	private static String[] getCommand(String[] args){
		String[] ret = new String[args.length-1];
		for (int i=1; i < args.length; i++)
			ret[i-1] = args[i];
		return ret;
	}
}
