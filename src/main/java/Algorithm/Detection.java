/*
 * Checks test samples against a control-flow specification of named nodes and "source-->target"
 * edges, each with weighted attributes. readSpecification loads the node file and then the edge
 * file, filling the spec maps and the shared start and end sets. readTest needs those maps to
 * filter a sample's node and edge files. A sample is flagged when a depth-first walk over its kept
 * edges leads from a start node to a different end node. readFileTest runs this over a list of
 * samples grouped by "@" headers, counts correct verdicts per label and writes one verdict line
 * per sample.
 */
package Algorithm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Detection {
    /**Control Flow Specification*/
    Map<String, Map<String, Double>> spcNodes = null;
    /**
     * Keyed by "source-->target"; each value maps an attribute to the largest weight seen for it
     * in the spec file.
     */
    Map<String, Map<String, Double>> spcEdges = null;
    /**
     * Every spec node starts here; readspcEdge then drops each node that is the target of an edge
     * with no reverse edge. readTest begins its search only from these nodes.
     */
    Set<String> startNode;
    /**
     * Filled like startNode, but a node is dropped when it is the source of an edge with no
     * reverse edge; FindEdge ends a successful path on these.
     */
    Set<String> endNode;
    
    /**
     * Appended to a sample path to name its node file; the exact value "_EapiNode" also makes
     * readNode and readEdge take names from other columns.
     */
    String suffixNode;
    String suffixEdge;
    
    /**Specification name, used as prefix of the output file*/
    public String specification = "n35_S1_w2_f0";
    
    public Detection(String suffixNode_, String suffixEdge_){
        this.suffixNode = suffixNode_;
        this.suffixEdge = suffixEdge_;
        startNode = new HashSet<String>();
        endNode = new HashSet<String>();
    }

    /**Read control-flow specification from files*/
    public void readSpecification(String specFile) throws IOException{
        // Nodes must be read first: readspcNode adds every node to the start and end sets, and
        // readspcEdge only removes from them.
        spcNodes = readspcNode(specFile+"_Node.txt", spcNodes, startNode); 
        spcEdges = readspcEdge(specFile+"_Edge.txt", spcEdges, startNode);
    }
    
    /**Check a test sample against the control-flow specification*/
    public int[] readTest(String testfile)throws IOException{
        /**Read nodes/edges of the test graph. */
        Map<String, Map<String, Double>> lstNodes = readNode(testfile+this.suffixNode);
        Map<String, Map<String, Double>> lstEdges = readEdge(testfile+this.suffixEdge);
        
        /**Check edges in a sequence*/
        Iterator<String> it = startNode.iterator();
        // Set to 1 as soon as any start node reaches an end node; the remaining start nodes are
        // then not tried.
        int detect = 0;
        while(it.hasNext()){//search from each start node present in the test graph
            String name = it.next();
            // A start node that the spec filter removed from the sample, or that the sample lacks,
            // cannot begin a path.
            if(!lstNodes.containsKey(name)) continue;
            Set<String> lstNode = new HashSet<String>();
            lstNode.add(name);
            name = FindEdge(name, lstEdges, lstNode);
            if(name != null){
                detect = 1;
                break;
            }
        }
        
        // Index 0 is how many of the sample's nodes passed the spec filter; index 1 is the 0/1
        // detection flag.
        return new int[]{lstNodes.size(), detect};
    }

    /**
     * Extends the path held in lstNode along edges whose source is name, and removes each target
     * again when backtracking so sibling branches see the path as it was. It returns the end node
     * reached, or null. The size check needs at least one edge, so a node that is both start and
     * end does not match on its own. Example: start A, edges A-->B and B-->C, C an end node: the
     * path grows {A}, {A,B}, {A,B,C}, and C is returned.
     */
    private String FindEdge(String name, Map<String, Map<String, Double>> lst, Set<String> lstNode) {
        if(endNode.contains(name)&&lstNode.size()>1) return name;
        //forward search
        Iterator<Map.Entry<String,Map<String,Double>>> it = lst.entrySet().iterator();
        while(it.hasNext()){
            String n = it.next().getKey();
            String[] sp = n.split("-->");
            // Skipping targets already on the path keeps cycles such as A-->B, B-->A from
            // recursing forever.
            if(lstNode.contains(sp[1]))continue;
            if(name.compareTo(sp[0])==0){
                lstNode.add(sp[1]);
                String ret = FindEdge(sp[1], lst, lstNode);
                if(ret != null){
                    return ret;
                }
                lstNode.remove(sp[1]);
            }
        }
        return null;
    }

    public int[] readFileTest(String testfile)throws IOException{
        PrintWriter w = null;
        int[] ret = new int[4];
        
        //Testing...
        FileReader r = new FileReader(testfile);
        BufferedReader b = new BufferedReader(r);
        String l;
        // Samples before any header count as positive; "@NegativeSet" switches to negative and any
        // other "@" line switches back to positive.
        int label = 1;
        /**Detection results: 
         * ret[0], ret[2] are true positives and all positive samples, 
         * ret[1], ret[3] are true negatives and all negative samples*/
        while((l = b.readLine())!=null){
            if(l.isEmpty()) continue;
            if(l.startsWith("@NegativeSet")){
                label = -1;
                continue;
            }else if(l.startsWith("@")){
                label = 1;
                continue;
            }
            int[] v = readTest(l);
            // A positive sample counts as a true positive only if it also kept at least one spec
            // node.
            if(v[0]>0&&v[1]>0&&label>0){
                ret[0]++;
            }
            if(v[1]==0&&label<0){
                ret[1]++;
            }
            if(label>0)ret[2]++;
            if(label<0)ret[3]++;
            
            // The output file is opened at the first sample, so a list with no samples writes no
            // file. Opening by name replaces any earlier file of that name.
            if(w==null)w = new PrintWriter(this.specification+"_output.txt");
            if(v[1]>0){
                w.println(l+"\tMalicious!");
            }else{
                w.println(l+"\tBenign!");
            }
        }
        r.close();
        if(w!=null)w.close();
        return ret;
    }    

    private Map<String, Map<String, Double>> readEdge(String file) throws IOException {
        /**Map<String, Map<String, Double>> returned by readspcEdge is:
         * <Fr-->To, (<Arr, weight>...)>*/
        Map<String, Map<String, Double>> lst = new HashMap<String, Map<String, Double>>();
        //read file
        FileReader r = new FileReader(file);
        BufferedReader b = new BufferedReader(r);
        String l;
        while((l = b.readLine())!=null){
            if(l.isEmpty())continue;
            String[] sp = l.split("\t");
            // The name is the text before the first '*', cut at the first '_' unless it begins
            // with '_'; for example "foo_2*x" gives "foo".
            String n1 = sp[0].split("\\*")[0];
                      if(suffixNode.compareTo("_EapiNode")==0){
                          n1 = sp[2];
                      }
            if(!n1.startsWith("_")){
                n1 = n1.split("_")[0];
            }
            String n2 = sp[1].split("\\*")[0];
                    if(suffixNode.compareTo("_EapiNode")==0){
                        n2 = sp[3];
                    }
            if(!n2.startsWith("_")){
                n2 = n2.split("_")[0];
            }
            // Built in the same "source-->target" form as the spec edge keys, so the lookup below
            // matches them.
            String name = n1+"-->"+n2;
            //edge must be in the specification
            Map<String, Double> specEntries = spcEdges.get(name);
            if(specEntries==null) continue;
            // Lines that share a key merge their matched attributes into one map.
            Map<String, Double> entries = lst.get(name);
            if(entries==null)entries = new HashMap<String, Double>();
            // Columns from index 4 on are attribute names. Each name the spec edge knows is copied
            // with the spec's weight, and the loop is skipped when the spec edge lists no
            // attributes.
            for(int i=4; i<sp.length&&!specEntries.isEmpty(); i++){
                Double v = specEntries.get(sp[i]);
                if(v!=null){
                    entries.put(sp[i], v);
                }
            }
            if(specEntries.isEmpty()||!entries.isEmpty()){
                //empty specification entries accept any edge
                lst.put(name, entries);
            }
        }        
        r.close();
        return lst;
    }
    
    private Map<String, Map<String, Double>> readNode(String file)
    throws NumberFormatException, IOException
    {
        /**Map<String, Map<String, Double>> returned by readspcNode is:
         * <Fr>, (<Arr, weight>...)>*/
        Map<String, Map<String, Double>> lst = new HashMap<String, Map<String, Double>>();
        //read file
        FileReader r = new FileReader(file);
        BufferedReader b = new BufferedReader(r);
        String l;
        while((l = b.readLine())!=null){
            if(l.isEmpty())continue;
            String[] sp = l.split("\t");
            // Same naming rule as for edges, with column 1 used in "_EapiNode" mode.
            String name = sp[0].split("\\*")[0];
            if(suffixNode.compareTo("_EapiNode")==0){
                name = sp[1];
            }
            if(!name.startsWith("_")){
                name = name.split("_")[0];
            }
            Map<String, Double> specEntries = spcNodes.get(name);
            if(specEntries==null) continue;
            Map<String, Double> entries = lst.get(name);
            if(entries==null)entries = new HashMap<String, Double>();
            // Attribute columns run from index 2 up to, but not including, the last column.
            for(int i=2; i<sp.length-1&&!specEntries.isEmpty(); i++){
                Double v = specEntries.get(sp[i]);
                if(v!=null){
                    entries.put(sp[i], v);
                }
            }
            if(specEntries.isEmpty()||!entries.isEmpty()){
                //empty specification entries accept any node
                lst.put(name, entries);
            }
        }
        r.close();
        return lst;
    }
    
    /**Get a list of edges from *_Edge.txt*/
    private Map<String, Map<String, Double>> readspcEdge(
            String file,
            Map<String, Map<String, Double>> lst,
            Set<String> start
    ) throws IOException {
        //read file
        FileReader r = new FileReader(file);
        if(lst==null){
            lst = new HashMap<String, Map<String, Double>>();
        }
        BufferedReader b = new BufferedReader(r);
        String l;
        while((l = b.readLine())!=null){
            if(l.isEmpty())continue;
            String[] sp = l.split("\t");
            // Column 0 is the edge key and column 1 is not read; from index 2 on, the columns come
            // in attribute/weight pairs.
            String name = sp[0];
            Map<String, Double> entries = lst.get(name);
            if(entries==null)entries = new HashMap<String, Double>();
            //Select the maximum of all weights
            for(int i=2; i<sp.length; i+=2){
                // Repeated attributes keep the larger weight. For example, weights 0.2 and then
                // 0.5 for attribute k store 0.5, and a later 0.3 leaves 0.5.
                double v = Double.parseDouble(sp[i+1]);
                Double e = entries.get(sp[i]);
                if(e==null)e = v;
                if(e<v)e = v;
                entries.put(sp[i], e);
            }
            lst.put(name, entries);
        }
        r.close();
        //without a reverse edge, an edge's target cannot start and its source cannot end a sequence
        Iterator<Map.Entry<String,Map<String,Double>>> it = lst.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Map<String,Double>> thisEntry = it.next();
            String[] names =  thisEntry.getKey().split("-->");
            // With spec edges A-->B and B-->A, both nodes keep their roles. With A-->B alone, B
            // can no longer start a path and A can no longer end one.
            if(!lst.containsKey(names[1]+"-->"+names[0])){
                if(start!=null)start.remove(names[1]);
                if(endNode!=null)endNode.remove(names[0]);
            }
        }
        return lst;
    }
    
    private Map<String, Map<String, Double>> readspcNode(String file, 
            Map<String, Map<String, Double>> lst, Set<String> start) 
    throws IOException{
        if(lst==null){
            lst = new HashMap<String, Map<String, Double>>();
        }
        //read file
        FileReader r = new FileReader(file);
        BufferedReader b = new BufferedReader(r);
        String l;
        while((l = b.readLine())!=null){
            if(l.isEmpty())continue;
            String[] sp = l.split("\t");
            // Column 0 is the node name and column 1 is not read; attribute/weight pairs follow,
            // merged with the maximum as for edges.
            Map<String, Double> entries = lst.get(sp[0]);
            if(entries==null)entries = new HashMap<String, Double>();
            //Select the maximum of all weights
            for(int i=2; i<sp.length; i+=2){
                double v = Double.parseDouble(sp[i+1]);
                Double e = entries.get(sp[i]);
                if(e==null)e = v;
                if(e<v)e = v;
                entries.put(sp[i], e);
            }
            lst.put(sp[0], entries);
            // Every spec node is first marked as both a possible start and a possible end;
            // readspcEdge narrows these afterwards.
            if(start!=null) start.add(sp[0]);
            if(endNode!=null) endNode.add(sp[0]);
        }
        r.close();
        return lst;
    }
}
