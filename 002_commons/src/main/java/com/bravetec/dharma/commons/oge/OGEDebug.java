/*
 * Tracks how deeply deep copy passes are nested, how long each takes and how many were started or
 * skipped, and writes indented log4j debug lines describing fields, field copies and association
 * edits. Calls to goingDeeper and goingShallower must be paired and nested. goingDeeper pushes a
 * start time and raises the depth, and goingShallower lowers the depth, pops that time and logs
 * the elapsed seconds along with the running counters. Every logged line is indented with one tab
 * per current depth. When DIFFABLE_DEBUG is set, hash codes and default Object.toString text are
 * replaced with fixed text, so the output does not vary from run to run.
 */
package com.bravetec.dharma.commons.oge;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.Identity;
import com.bravetec.dharma.commons.oge.annotations.SuppressCopy;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.oge.annotations.ToOne;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public class OGEDebug 
{
	/**
	 * The integer digit is optional, so 1,234,567 ns (0.001234567 s) prints as ".0012".
	 */
	static DecimalFormat TIME_FORMAT = new DecimalFormat("#.0000");
	/**
	 * Read by describeField, toString and OGEUtilities.describeRef to choose between fixed
	 * placeholder text and real hash codes or toString output.
	 */
	static boolean DIFFABLE_DEBUG = true;

    static boolean ENABLE_DEBUG = false;

    private static final Logger _log = Logger.getLogger(OGEDebug.class);
    /**
     * Current nesting level, which is also the number of tabs that tabDepth writes before each
     * line.
     */
    private int deepCopyDepth = 0;
    /**
     * maxDepth, numDeepCopies and copiesSkipped build up for the whole life of the instance and
     * are never reset here.
     */
    private int maxDepth = 0;
    private int numDeepCopies = 0;
    /**
     * Holds one start time for each goingDeeper not yet matched; a goingShallower without a
     * matching goingDeeper pops an empty stack and throws EmptyStackException.
     */
    private Stack<Long> deepCopyStartTimes = new Stack<Long>();
    private long copiesSkipped = 0;

	public void goingDeeper(String msg)
	{
		// Both lines are logged before the increment, so the header sits at the parent's
		// indentation.
		debug("");
		debug(msg + " - depth = " + deepCopyDepth);
    	deepCopyStartTimes.push(System.nanoTime());
    	deepCopyDepth++;
    	numDeepCopies++;
    	if(deepCopyDepth > maxDepth){
    		maxDepth = deepCopyDepth;
    	}
	}

	public void goingShallower(CloneMap map)
	{
    	// The depth is lowered before the report, so the "finished" lines line up with the header
    	// that goingDeeper wrote for the same pass.
    	deepCopyDepth--;
    	// map must not be null, because the report reads the size of its cloneOriginalMap.
    	debugDeepCopyTime(map);
	}

	public void debug(String msg) {
        StringBuffer tabbedMsg = new StringBuffer();
        tabDepth(tabbedMsg);
        tabbedMsg.append(msg);
        // Logged at debug level, so nothing appears unless this logger is enabled for debug.
        _log.debug(tabbedMsg.toString());
    }

    public void describeFieldsAction(String msg, Object dest, Object orig, Map<Field, Annotation> fieldMap){
    	debug(msg + " : " + OGEUtilities.describeRef(dest)  + "<--" + OGEUtilities.describeRef(orig) + describeFields(fieldMap));
    }

    public void describeCopyField(String msg, Field f, Object dest, Object origFieldValue, Object copyFieldValue) {
        // The copied value is printed before the original value, on either side of "->".
        debug("copyFields " + msg + " [ " + describeField(f, dest) + " ] : " + toString(copyFieldValue) + " -> " + toString(origFieldValue));
    }

    public void describeApplyField(String msg, Field f, Object dest, Object changedFieldValue){
    	debug("applyFields applied " + msg + " field [ " + describeField(f, dest) + ") ] : " + toString(changedFieldValue));    	
    }

    public void describeProcessing(Field f){
    	debug("Processing " + describeField(f));
    }

    /**
     * Null edits print only the header and footer lines; each of the inserted, deleted and
     * modified sections is left out when it is null.
     */
    public void describeAssociationEdits(IObjectGraphEditor.AssociationEdits edits){
    	StringBuffer buf = new StringBuffer("\n");
    	tabDepth(buf);
		buf.append("-------ASSOCIATION EDITS------------\n");
		if(edits != null){
			Iterator<Object> i = null;
			if(edits.inserted != null){
				tabDepth(buf);
				buf.append("  ").append("INSERTED=\n");
	    		i = edits.inserted.iterator();
	    		while(i.hasNext()){
					tabDepth(buf);
	        		buf.append("\t").append(OGEUtilities.describeRef(i.next())).append("\n");
	        	}
			}
			if(edits.deleted != null){
				tabDepth(buf);
				buf.append("  ").append("DELETED=\n");
	    		i = edits.deleted.iterator();
	    		while(i.hasNext()){
					tabDepth(buf);
	        		buf.append("\t").append(OGEUtilities.describeRef(i.next())).append("\n");
	        	}
			}
			if(edits.modified != null){
				tabDepth(buf);
				buf.append("  ").append("MODIFIED=\n");
	    		// Only the keys of modified are listed; a key that is itself a Map.Entry is shown
	    		// by that entry's key.
	    		i = edits.modified.keySet().iterator();
	    		while(i.hasNext()){
	    			Object mod = i.next();
		        	tabDepth(buf);
		        	if(mod instanceof Map.Entry){
		    			buf.append("\t").append(OGEUtilities.describeRef(((Map.Entry<?,?>)mod).getKey())).append("\n");
		        	}else{
		        		buf.append("\t").append(OGEUtilities.describeRef(mod)).append("\n");
		        	}
		        }
			}
		}
		tabDepth(buf);
		buf.append("------------END ASSOCIATION EDITS-----------\n");
		debug(buf.toString());
    }

    private String describeField(Field f){
    	// A null field prints as "?field"; otherwise the name is followed by the declaring class's
    	// toString, e.g. "name(class com.x.Foo)".
    	return f == null ? "?field" : f.getName() + "(" + f.getDeclaringClass() + ")";
    }

    private String describeField(Field f, Object ref){
    	StringBuffer buf = new StringBuffer(describeField(f)).append("(");
		if(ref == null){
    		buf.append("?ref");
    	}else{
    		if(OGEDebug.DIFFABLE_DEBUG){
    			buf.append("hashcode repressed");
    		}else{
    			buf.append(ref.hashCode());
    		}
    		
    	}
    	buf.append(")");
    	return buf.toString();
    }
    
    private String describeFields(Map<Field, Annotation> fieldMap){
    	// A null map adds nothing to the message rather than failing.
    	if(fieldMap == null){
    		return "";
    	}
    	Iterator<Map.Entry<Field, Annotation>> i = fieldMap.entrySet().iterator();
    	Map.Entry<Field, Annotation> entry = null;
    	Field f = null;
    	Annotation a = null;
    	StringBuffer buf = new StringBuffer("\n");
    	tabDepth(buf);
		buf.append("------------FIELDS-----------\n");
    	while(i.hasNext()){
    		entry = i.next();
    		f = entry.getKey();
    		a = entry.getValue();
    		tabDepth(buf);
        	// A field mapped to OGEUtilities.DEFAULT_ANNOTATION has a null annotationType, which
        	// getAnnotationAlias shows as "?".
        	buf.append("  ").append(getAnnotationAlias(a.annotationType()) + " " + describeField(f)).append("\n");
        }
    	tabDepth(buf);
    	buf.append("------------END FIELDS-----------\n");
    	return buf.toString();
    }

    private void tabDepth(StringBuffer msg){
    	for(int i = 0; i < deepCopyDepth; i++){
    		msg.append('\t');
    	}
    }

    /**
     * Converts nanoseconds to seconds: 2,500,000,000 ns becomes 2.5 and prints as "2.5000".
     */
    private void debugDeepCopyTime(CloneMap map){
    	long endTime = System.nanoTime();
    	long startTime = deepCopyStartTimes.pop();
    	long nanoTime = endTime - startTime;
    	debug(">finished (" + deepCopyDepth + ")");
    	debug("    " + TIME_FORMAT.format(nanoTime / 1000.0 / 1000.0 / 1000.0) + " s");
    	debug("    max depth = " + maxDepth);
    	debug("    num deep copies = " + numDeepCopies);
    	debug("    num mapped objects = " + map.cloneOriginalMap.size());
    	debug("    copies skipped = " + copiesSkipped);
    }

    private String toString(Object o){
    	if(o == null){
    		return "<null>";
    	}
    	// With diffable output off, the object's own toString is used, even the default one that
    	// contains a hash code.
    	if(!OGEDebug.DIFFABLE_DEBUG){
    		return o.toString();
    	}
    	try {
			// A null parameter-type array asks for the no-argument toString; getMethod also finds
			// inherited public methods, so the declaring class shows whether the object's class
			// overrides toString.
			Method m = o.getClass().getMethod("toString", (Class<?>[])null);
			if(m.getDeclaringClass().getSimpleName().equals("Object")){
				// Default Object.toString text such as "Foo@1b6d3586" is replaced by "Foo".
				return o.getClass().getSimpleName();
			}else{
				return o.toString();
			}
		}catch (Exception e) {
			// If the reflective lookup fails, the simple class name is used rather than letting
			// the exception escape.
			return o.getClass().getSimpleName();
		} 
    }

    private String getAnnotationAlias(Class<?> k){
    	if(k == EntityAttribute.class){
    		return "@dharma.attribute";
    	}else if(k == ToOne.class){
    		return "@dharma.toOne";
    	}else if(k == ToMany.class){
    		return "@dharma.toMany";
    	}else if(k == Identity.class){
    		return "@dharma.identity";
    	}else if(k == SuppressCopy.class){
    		return "@dharma.suppressCopy";
    	}else{
    		// Any other annotation type, and a null type, is shown as "?".
    		return "?";
    	}
    }

    public void skippedCopy(){
    	// Only counted here; the total is reported in each goingShallower report.
    	copiesSkipped++;
    }
    
}
