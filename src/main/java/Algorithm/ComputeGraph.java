package Algorithm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds a family's specification: TF-IDF weighs the terms of a training list, then S1, S2 or S3
 * pick top nodes and edges and write them with their weighted attributes.
 */
public class ComputeGraph {
    String suffixNode;
    String suffixEdge;
    String outputPath = ".";
    String posName;
    
    /**TF-IDF weights of posName's terms: node names, edge names (Fr-->To) 
     * and attributes joined to their node's or edge's name by a tab*/
    Map<String, Double> weights = new HashMap<String, Double>();
    /**Nodes and edges of posName's samples with their attributes*/
    Map<String, Set<String>> nodes = new HashMap<String, Set<String>>();
    Map<String, Set<String>> edges = new HashMap<String, Set<String>>();
    
    public ComputeGraph(String suffixNode_, String suffixEdge_){
        this.suffixNode = suffixNode_;
        this.suffixEdge = suffixEdge_;
    }
    
    public void setOutputPath(String path){
        this.outputPath = path;
    }
    
    /**Read the samples of a list file: <section, sample> for each sample line, 
     * section is the last "@" line above it ("" if none)*/
    public static List<String[]> readList(String filename) throws IOException{
        List<String[]> ret = new ArrayList<String[]>();
        BufferedReader b = new BufferedReader(new FileReader(filename));
        String l, section = "";
        while((l = b.readLine())!=null){
            if(l.isEmpty()) continue;
            // The whole "@" line, marker included, becomes the section, so posName must be given
            // with its "@", as in "@Trojan".
            if(l.startsWith("@")) section = l;
            else ret.add(new String[]{section, l});
        }
        b.close();
        return ret;
    }
    
    /**Read the node (edge == false) or edge file of a sample: 
     * one line a node or edge, its name first, then its attributes*/
    public List<String[]> readGraph(String sample, boolean edge) throws IOException{
        List<String[]> ret = new ArrayList<String[]>();
        BufferedReader b = new BufferedReader(new FileReader(sample + (edge ? suffixEdge : suffixNode)));
        String l;
        while((l = b.readLine())!=null){
            if(l.isEmpty()) continue;
            String[] sp = l.split("\t");
            // Edge names join both end names with "-->", which S1 and write split on again.
            String name = edge ? cut(sp, 0, 2)+"-->"+cut(sp, 1, 3) : cut(sp, 0, 1);
            // Node lines drop their second and last columns, edge lines their first four:
            // "a_1*1\t1\t1" leaves node "a" with no attribute.
            int first = edge ? 4 : 2, last = edge ? sp.length : sp.length-1;
            List<String> line = new ArrayList<String>();
            line.add(name);
            for(int i=first; i<last; i++) line.add(sp[i]);
            ret.add(line.toArray(new String[0]));
        }
        b.close();
        return ret;
    }
    
    /**
     * The name is the column's text before "*", or with _EapiNode the column eapiCol; one not
     * starting with "_" keeps only what precedes its first "_", so "a_1*1" gives "a".
     */
    private String cut(String[] sp, int col, int eapiCol){
        String name = sp[col].split("\\*")[0];
        if(suffixNode.compareTo("_EapiNode")==0) name = sp[eapiCol];
        if(!name.startsWith("_")) name = name.split("_")[0];
        return name;
    }
    
    /**Weigh the terms of the family posName in the training list filename*/
    public void Initial(String filename, String posName_, int wtype, int ftype) throws IOException{
        posName = posName_;
        Map<String, Integer> df = new HashMap<String, Integer>();
        Map<String, Integer> tf = new HashMap<String, Integer>();
        List<String[]> samples = readList(filename);
        for(String[] s: samples){
            boolean pos = s[0].compareTo(posName)==0;
            // A set per sample, so df counts a sample once however often a term recurs in it.
            Set<String> terms = new HashSet<String>();
            for(int k=0; k<2; k++){
                for(String[] sp: readGraph(s[1], k==1)){
                    Set<String> line = new HashSet<String>();
                    line.add(sp[0]);
                    for(int i=1; i<sp.length; i++) line.add(sp[0]+"\t"+sp[i]);
                    terms.addAll(line);
                    // Only posName's samples feed nodes, edges and tf; the others count toward df
                    // alone.
                    if(!pos) continue;
                    Map<String, Set<String>> lst = k==1 ? edges : nodes;
                    if(!lst.containsKey(sp[0])) lst.put(sp[0], new TreeSet<String>());
                    for(int i=1; i<sp.length; i++) lst.get(sp[0]).add(sp[i]);
                    // With wtype 2, tf counts the lines holding a term; otherwise it counts the
                    // posName samples holding it.
                    if(wtype==2) count(tf, line);
                }
            }
            count(df, terms);
            if(pos&&wtype!=2) count(tf, terms);
        }
        // N counts every sample of the list, posName's and the others'.
        double N = samples.size();
        for(Map.Entry<String, Integer> e: tf.entrySet()){
            // Every tf term also went into df, so d is at least 1.
            double d = df.get(e.getKey());
            double idf = 1;
            // Example with N 4 and d 2: ftype 1 gives log 2 ≈ 0.69, ftype 2 log 3 ≈ 1.10, ftype 3
            // log 1 = 0. With d 4, ftypes 1 and 3 give 0. Any other ftype keeps idf 1.
            if(ftype==1) idf = Math.log(N/d);
            if(ftype==2) idf = Math.log(1+N/d);
            if(ftype==3) idf = Math.max(0, Math.log((N-d)/d));
            // weights holds only terms of posName's samples; weight() reads any other term as 0.
            weights.put(e.getKey(), e.getValue()*idf);
        }
    }
    
    private static void count(Map<String, Integer> lst, Set<String> terms){
        for(String t: terms){
            Integer c = lst.get(t);
            lst.put(t, c==null ? 1 : c+1);
        }
    }
    
    private double weight(String term){
        Double v = weights.get(term);
        return v==null ? 0 : v;
    }
    
    /**The n terms of highest weight, ties by name*/
    private List<String> top(Set<String> terms, int n){
        List<String> ret = new ArrayList<String>(terms);
        // Descending weight, ties by ascending name, so HashSet order never changes the choice.
        Collections.sort(ret, (a, c) -> weight(a)!=weight(c) ? Double.compare(weight(c), weight(a)) : a.compareTo(c));
        // An n above the number of terms returns them all; n must not be negative.
        return ret.subList(0, Math.min(n, ret.size()));
    }
    
    /**Strategy 1: the n top nodes and the edges between them*/
    public int S1(int n, int wtype, int ftype) throws IOException{
        Set<String> spcNodes = new HashSet<String>(top(nodes.keySet(), n));
        Set<String> spcEdges = new HashSet<String>();
        for(String e: edges.keySet()){
            String[] names = e.split("-->");
            // An edge stays only if both of its ends are among the top nodes.
            if(spcNodes.contains(names[0])&&spcNodes.contains(names[1])) spcEdges.add(e);
        }
        return write(1, n, wtype, ftype, spcNodes, spcEdges);
    }
    
    /**Strategy 2: the n top edges and the nodes at their ends*/
    public int S2(int n, int wtype, int ftype) throws IOException{
        // S2 starts with no node; write adds the two ends of each chosen edge.
        return write(2, n, wtype, ftype, new HashSet<String>(), new HashSet<String>(top(edges.keySet(), n)));
    }
    
    /**Strategy 3: the n top nodes and edges ranked together, and the nodes at the edges' ends*/
    public int S3(int n, int wtype, int ftype) throws IOException{
        Set<String> terms = new HashSet<String>(nodes.keySet());
        terms.addAll(edges.keySet());
        Set<String> spcNodes = new HashSet<String>();
        Set<String> spcEdges = new HashSet<String>();
        for(String t: top(terms, n)){
            // A term that is an edge name counts as an edge, any other as a node.
            if(edges.containsKey(t)) spcEdges.add(t);
            else spcNodes.add(t);
        }
        return write(3, n, wtype, ftype, spcNodes, spcEdges);
    }
    
    private int write(int s, int n, int wtype, int ftype, Set<String> spcNodes, Set<String> spcEdges) throws IOException{
        // Adds the ends of each edge to spcNodes, so every written edge has its nodes in the Node
        // file.
        for(String e: spcEdges){
            String[] names = e.split("-->");
            spcNodes.add(names[0]);
            spcNodes.add(names[1]);
        }
        new File(outputPath).mkdirs();
        String spec = outputPath + File.separator + "n"+n+"_S"+s+"_w"+wtype+"_f"+ftype+"_"+posName;
        writeSpc(spec+"_Node.txt", spcNodes, nodes);
        writeSpc(spec+"_Edge.txt", spcEdges, edges);
        return s;
    }
    
    /**One line a node or edge: name, weight, then each attribute of weight above 0 and its weight*/
    private void writeSpc(String file, Set<String> names, Map<String, Set<String>> lst) throws IOException{
        PrintWriter w = new PrintWriter(file);
        // Written in name order; an existing file is overwritten.
        for(String name: new TreeSet<String>(names)){
            String l = name+"\t"+weight(name);
            Set<String> attrs = lst.get(name);
            // A name that lst lacks is written with its own weight alone.
            for(String a: attrs==null ? new TreeSet<String>() : attrs){
                double v = weight(name+"\t"+a);
                // Attributes weighing 0 are left out, such as one that every sample holds under
                // ftype 1.
                if(v>0) l += "\t"+a+"\t"+v;
            }
            w.println(l);
        }
        w.close();
    }
}
