/*
 * Compares or merges two dictionary files made of blocks, where each block opens with a #START
 * line, closes with a #END line and holds a UUID= line. main turns the command-line arguments into
 * an options map and picks an action, and run dispatches to getDelta or mergeDictionaries. Both
 * actions check the files, truncate the output, then call processDict once per file with a
 * RuleToApply. The first file's rule fills the shared UUID map, and the second file's rule checks
 * against it. Delta appends each new or changed block of B as it is read; merge writes the whole
 * sorted set after both files are read.
 */
package com.bravetec.dharma.commons.repo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompareDictionaries {
   /**
    * name is the text matched case-insensitively against the --action value in main.
    */
   private enum ACTION {
   	DELTA("delta"), MERGE("merge");
   	public String name;
   	private ACTION(String vname) { this.name = vname; }
   }
   
   private final static Pattern REGEX_START = Pattern.compile("^#START.*");
   /**
    * Anchored at line start, so in processDict replaceFirst strips just this prefix and the rest
    * of the line becomes the UUID.
    */
   private final static Pattern REGEX_UUID = Pattern.compile("^UUID=");
   private final static Pattern REGEX_END = Pattern.compile("^#END");
   private ACTION m_action;
	private Map<String, String> m_options = null;
	private String m_output = null;
	/**
	 * Counts blocks written by delta; getDelta resets it before reading.
	 */
	private int m_diffCount=0;

	/**
	 * Blocks from the first file processed (A for delta, B for merge), keyed by UUID; a repeated
	 * UUID keeps the later block.
	 */
	private Map<String, ContentObject> m_UuidObjectsMap = new HashMap<String, ContentObject>();
	/**
	 * Used only by merge and ordered by ContentObject.compareTo, which also decides which blocks
	 * count as duplicates.
	 */
	private TreeSet<ContentObject> m_dictionary = new TreeSet<ContentObject>();
    private static final int PROGRESS_RANGE = 20;
    /**
     * Starts at PROGRESS_RANGE so the first reportProgress call prints a dot at once.
     */
    private int m_cur_iter = PROGRESS_RANGE;
	
	public static String usage() {
		return "Expected parameters:\n" + " --action [delta, merge] --a=dict.file.1.properties --b=dict.file.2.properties [--output=delta.properties]\n"
				+ "Where actions:\n" + "    delta ... extract from dictionary B blocks that do not exist in dictionary A or were modified\n"
				+ "    merge ... merge dictionary A into dictionary B\n" + "(e.g. --action=delta --a=Apollo.Mar.15.properties --b=Shuttle.Mar.15.properties --output=content.Apollo.101.Shuttle.1506.properties.txt) \n"
				+ "\n";
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		String key = null;
		final String EQUAL = "=";
		for (String arg : args) {
			if (arg.startsWith("--")) {
				// Leading dashes are stripped: "--a=x.txt" becomes "a=x.txt" and is split at the
				// first '=' into a -> x.txt, while "--action" alone stores null until a following
				// plain argument such as "merge" overwrites it.
				key = arg.replaceFirst("-*", "");
				int ind = key.indexOf(EQUAL);
				if (ind > 0) {
					options.put(key.substring(0, ind), key.substring(ind + 1));
				} else {
					options.put(key, null);
				}
			} else {
				// A plain argument with no option before it is stored under the null key.
				options.put(key, arg);
				key = null;
			}
		}
		log("Passed arguments:");
		for (String k : options.keySet()) {
			log("key={0}, value={1}", k, options.get(k));
		}
		ACTION action = null;
		try {
		   String actionName = options.get("action");
		   for (ACTION a: ACTION.values()) {
		   	  if (a.name.equalsIgnoreCase(actionName)) action = a;
		   }
		   // An unknown or missing action prints usage before the exception is rethrown.
		   if (null == action) throw new RuntimeException("Invalid action");
	   } catch (Exception e) {
	   	System.err.println(usage());
	   	throw e;
	   }
	   CompareDictionaries cdict = new CompareDictionaries(action, options);
	   cdict.run();
	}
	
	public CompareDictionaries(ACTION action, Map<String, String> options) {
	   m_action = action;
	   m_options = options;
   }

	public void run() throws FileNotFoundException, IOException {
	   switch (m_action) {
	   case DELTA: getDelta(); break;
	   case MERGE: mergeDictionaries(); break;
	   default:
	   	  throw new RuntimeException("Not supported Action " + m_action.name);
	   }
   }
	
	private void getDelta() throws FileNotFoundException, IOException {
		m_diffCount = 0;
		String dictA = m_options.get("a");
		String dictB = m_options.get("b");
		if (null != dictA && null != dictB) {
		   String resultFile = "content.properties";
		   if (m_options.containsKey("output")) {
		   	  resultFile = m_options.get("output");
		   }
		   File delta_file = new File(resultFile);
		   m_output = delta_file.getAbsolutePath();
		   validateFileAccessible(dictA);
		   validateFileAccessible(dictB);
		   // Truncates the output here because writeToOutputFile only appends.
		   validateOutputFile();
		   // A must be fully mapped before any block of B is compared against it.
		   processDict(dictA, new AddToMap());
		   processDict(dictB, new AddToDelta());
		   log("");
		   File outputFile = new File(m_output);
		   if (0 == m_diffCount) {
		   	  // With no differences the output file is still empty, so it is removed.
		   	  if (outputFile.exists()) outputFile.delete();
		   	  log("The dictionaries match each other");
		   } else {
		   	  log("The differences ({0}) were stored in {1}", ""+m_diffCount, outputFile.getAbsolutePath());
		   }
		} else {
			System.err.println("ERROR: Please provide the required parameters in the command line.");
			throw new RuntimeException("Invalid arguments");
		}
	}
	
	private void mergeDictionaries() throws FileNotFoundException, IOException {
		String dictA = m_options.get("a");
		String dictB = m_options.get("b");
		if (null != dictA && null != dictB) {
		   String resultFile = "content.properties";
		   if (m_options.containsKey("output")) {
		   	  resultFile = m_options.get("output");
		   }
		   File delta_file = new File(resultFile);
		   m_output = delta_file.getAbsolutePath();
		   validateFileAccessible(dictA);
		   validateFileAccessible(dictB);
		   validateOutputFile();
		   // B is read first so its blocks form the base that A's blocks then overwrite by UUID or
		   // join.
		   processDict(dictB, new AddToMapOrdered());
		   processDict(dictA, new AddToMerge());
		   // Blocks are appended in compareTo order to the output truncated above.
		   for (ContentObject obj: m_dictionary) {
		   	  writeToOutputFile(obj);
		   }
		} else {
			System.err.println("ERROR: Please provide the required parameters in the command line.");
			throw new RuntimeException("Invalid arguments");
		}
	}
	   
	private void processDict(String dictionary, RuleToApply rule) throws FileNotFoundException, IOException {
	   BufferedReader reader = null;
	   try {
		  reader = new BufferedReader(new FileReader(dictionary));
		  ContentObject obj = null;
		  String uuid = null;
		  String line = null;
		  String emptyS = "";
		  while ((line=reader.readLine()) != null) {
		  	 // Trailing whitespace is dropped so that block bodies still compare equal when only
		  	 // that whitespace differs.
		  	 line = line.replaceAll("\\s+$", emptyS);	// truncate trailing whitespaces
		  	 if (emptyS.equals(line)) continue;	// ignore empty lines
		     // The start line becomes the start tag and is not added to the body.
		     if (REGEX_START.matcher(line).find()) {
		        obj = new ContentObject(line);
		     } else if (REGEX_END.matcher(line).find()) {
		     	// uuid is not cleared between blocks, so a block with no UUID= line takes the last
		     	// UUID read.
		     	obj.setUUID(uuid);
		     	rule.apply(uuid, obj);
		     } else {
		     	// Every other line, the UUID= line included, goes into the body that delta
		     	// compares.
		     	obj.appendLine(line);
		        Matcher matcher = REGEX_UUID.matcher(line);
		        if (matcher.find()) {
		        	uuid = matcher.replaceFirst("");
		        }
		     }
		  }
	   } finally {
		  if (null != reader) {
		     try {
		        reader.close();
		     } catch (IOException e) {
		        e.printStackTrace();
		     }
		  }
	   }
   }
   
   private void validateFileAccessible(String filepath) throws IOException {
	   File dict1 = new File(filepath);
	   if (!dict1.exists() || !dict1.canRead()) {
		  throw new RuntimeException("Can not find or read file " + filepath);
	   }
   }
   
   private void validateOutputFile() throws IOException {
	   File outputFile = new File(m_output);
	   if (null != outputFile.getParentFile() && !outputFile.getParentFile().exists()) {
		  throw new RuntimeException("Please create the folder " + outputFile.getParentFile().getAbsolutePath());
	   }
	   // Opening without append creates or empties the file and fails early if it cannot be
	   // written.
	   FileWriter writer = new FileWriter(m_output);
	   writer.close();
   }
   
   private void writeToOutputFile(ContentObject obj) throws IOException {
	   String block = obj.asBlock();
	   Writer writer = null;
	   try {
	   	  // Opened in append mode and closed again for each block.
	   	  writer = new BufferedWriter(new FileWriter(m_output, true));
	   	  writer.write(block);
	   	  writer.write("\n");
	   } finally {
		   if (null != writer) {
			   try {
				   writer.close();
			   } catch (IOException e) {
		        e.printStackTrace();
			   }
		   }
	   }
   }
	   
   private class ContentObject implements Comparable<ContentObject> {
	private String m_startTag = null;
	private String m_uuid = "";
	private String m_library = null;
	private StringBuffer m_body = new StringBuffer(256);
	private static final String END_TAG = "#END";
	private static final String SEPARATOR = "/";
		
	public ContentObject(String startTag) {
		m_startTag = startTag;
	   	// The library is the text from the first '/' up to the second, e.g. "#START/lib/a/b" gives
	   	// "/lib", or the rest of the tag when only one '/' exists.
	   	int firstInd = m_startTag.indexOf(SEPARATOR);
	   	int ind = m_startTag.indexOf(SEPARATOR, firstInd + 1);
	   	if (ind != -1) {
		   m_library = m_startTag.substring(firstInd, ind);
		} else {
		    m_library = m_startTag.substring(firstInd);
		}
	 }
	 
	 public String getStartTag() {
	   	 return m_startTag;
	 }
	   
	 public void setUUID(String uuid) {
		 m_uuid  = uuid;
	 } 
	
	 public String getUUID() {
	   	 return m_uuid;
	 }
	
	 public void appendLine(String line) {
	   	m_body.append(line);
	   	m_body.append('\n');
	 }
		
	 public String getBody() {
		return m_body.toString();
	 }
		
	@Override
	public int compareTo(ContentObject o) {
		// Orders by library, then segment by segment with reversed order: "#START/lib/b" sorts
		// before "#START/lib/a", and "#START/lib/a" before "#START/lib/a/x" because shorter wins
		// when all shared segments match.
		int libraryCompare = m_library.compareTo(o.m_library);
		if (0 != libraryCompare) {
			return libraryCompare;
		}
		String[] parts = m_startTag.split(SEPARATOR, -1);
		String[] oParts = o.m_startTag.split(SEPARATOR, -1);
		for (int i = 0; i < parts.length && i < oParts.length; i++) {
			int res = parts[i].compareTo(oParts[i]);
			if (0 != res) {
				// inverse order for unrelated tags
				return -res;
			}
		}
		// a parent still sorts before its descendants
		return parts.length - oParts.length;
	}
   
	/**
	 * Takes o's start tag and shares o's body buffer, while UUID and library stay unchanged.
	 */
	public void update(ContentObject o) {
		m_startTag = o.m_startTag;
		m_body = o.m_body;
	}
		
	public String asBlock() {
		// Rebuilds the block as start tag, body and a closing #END line, the same layout
		// processDict reads.
		StringBuffer sb = new StringBuffer(m_body.length() + 256);
		sb.append(m_startTag);
		sb.append('\n');
		sb.append(m_body);
		sb.append(END_TAG);
		sb.append('\n');
		return sb.toString();
	}
   }
	
	private interface RuleToApply {
   	public void apply(String uuid, ContentObject obj) throws IOException; 
   }
	
	private class AddToMap implements RuleToApply {
		@Override
		public void apply(String uuid, ContentObject ojb) {
			m_UuidObjectsMap.put(uuid, ojb);
		}
	}
	
	private class AddToDelta implements RuleToApply {

        @Override
		public void apply(String uuid, ContentObject obj) throws IOException {
            reportProgress();
			boolean addToDelta = false;
			// A block of B is a difference when its UUID is absent from A or its body text
			// differs.
			if (m_UuidObjectsMap.containsKey(uuid)) {
				ContentObject old_obj = m_UuidObjectsMap.get(uuid);
				if (!old_obj.getBody().equals(obj.getBody())) addToDelta = true;
			} else {
				addToDelta = true;
			}
			if (addToDelta) {
				m_diffCount++;
				writeToOutputFile(obj);
			}
		}
		
	}
	
	private class AddToMapOrdered implements RuleToApply {
		@Override
		public void apply(String uuid, ContentObject ojb) {
			m_UuidObjectsMap.put(uuid, ojb);
			m_dictionary.add(ojb);
		}
	}
	
	private class AddToMerge implements RuleToApply {

        @Override
		public void apply(String uuid, ContentObject obj) throws IOException {
            reportProgress();
			// A UUID already in B updates that object in place, so the set gains nothing.
			if (m_UuidObjectsMap.containsKey(uuid)) {
				ContentObject oldObject =  m_UuidObjectsMap.get(uuid);
				oldObject.update(obj);
			} else {
				// add returns false when an element compares equal, meaning the same library and
				// the same tag segments; that element is then removed and obj takes its place.
				if (!m_dictionary.add(obj)) {
					log("There was a different version for the object \"{0}\" in the dictionary \"b\".\n" +
							"    The UUID in the dictionary \"a\" is UUID={1}\n" +
							"    The result will have the version from dictionary \"b\"", obj.getStartTag(), uuid);
					m_dictionary.remove(obj);
					m_dictionary.add(obj);
				}
			}
		}
		
	}
	
	private void reportProgress() {
		m_cur_iter++;
		// Prints one dot every PROGRESS_RANGE calls.
		if (m_cur_iter >= PROGRESS_RANGE) {
			m_cur_iter = 0; 
			System.out.print(".");
		}
		
	}
	
	private static void log(String pattern, Object... arguments) {
		// MessageFormat fills {0}, {1} from the arguments, and the line is prefixed with the
		// current date.
		String msg = MessageFormat.format(pattern, arguments);
		System.out.println(""+new Date()+" : "+msg);
	}
	  
}
