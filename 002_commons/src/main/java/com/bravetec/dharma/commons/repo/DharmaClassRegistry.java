/*
 * Keeps the process-wide maps from registered name and from Class to DharmaClassInfo. The shared
 * instance is built when this class loads. Its constructor scans a fixed list of model packages
 * plus a list of named classes, registering each one that carries @DharmaClass; classes that
 * cannot be loaded are logged and skipped. Later lookups by Class register annotated classes on
 * demand and remember unannotated ones, so those are not inspected again. DharmaClassInfo's static
 * helpers reach the registry through sharedInstance.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.util.ClassUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DharmaClassRegistry
{
    protected static final Log _logger = LogFactory.getLog(DharmaClassRegistry.class);
    /**
     * Maps a registered name or alias to its info; several names can point at infos for the same
     * class.
     */
    private Map<String,DharmaClassInfo> registry;
    /**
     * Maps a class to its most recently registered info, so an alias registration replaces the
     * entry made under the plain name.
     */
    private Map<Class<?>, DharmaClassInfo> registeredClasses;
    private Set<Class<?>> nonDharmaClasses;

    /**
     * Created eagerly in the static initializer, so the package scan runs when this class is first
     * used.
     */
    private static DharmaClassRegistry _sharedInstance = new DharmaClassRegistry();

    public static DharmaClassRegistry sharedInstance() {
        return _sharedInstance;
    }

    public DharmaClassRegistry()
    {
        initialize();
    }

    public DharmaClassInfo registerClass(Class<?> c)
    {
        return registerClass(c, null);
    }
    public DharmaClassInfo registerClass(Class<?> c, String alias)
    {
    	if (c==null) return null;
    	_logger.debug("Registering Class: "+c.getName()+(!StringUtils.isBlank(alias)?" under alias "+alias:""));
    	DharmaClassInfo dci = DharmaClassInfo.createInfo(c);
        if (dci==null) {
        	_logger.debug("No annotations available for Class: "+c.getName());
        	return null;
        }
        // An alias takes precedence over the annotation's registered name.
        String nameToUse = !StringUtils.isBlank(alias)?alias:dci.getName();
        DharmaClassInfo existing = registry.get(nameToUse);
        // A name already held by a different class is an error. Registering the same class again
        // just replaces its info, so overlapping package scans do not fail.
        if (existing!=null&&existing.getClazz()!=c)
        {
            throw new DharmaException(Dharma.msg("Dharma.repo.DharmaClassRegistry.ClassRegistrationError", nameToUse, existing.getClazz()));
        }
        registry.put(nameToUse, dci);
        registeredClasses.put(c, dci);
        return dci;
    }

    public void registerPackage(String pname)
    {
        // Each class found is passed to registerClass, which ignores classes without @DharmaClass.
        List<Class<?>> classes = ClassUtils.find(pname, IDharmaObject.class);
        for (Class<?> c : classes) registerClass(c, null);
    }

    void initialize()
    {
        // Starts from empty maps before registerTypes fills them; calling initialize again
        // discards every registration, including those made on demand.
        registry = new HashMap<String,DharmaClassInfo>();
        registeredClasses = new HashMap<Class<?>, DharmaClassInfo>();
        nonDharmaClasses = new HashSet<Class<?>>();
        registerTypes();
    }

    private void registerTypes()
    {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.operations.resultprocessing", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.operations.resultprocessing.evaluator", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.operations.resultprocessing.filters", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.operations.resultprocessing.regex", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.operations", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.configuration", IDharmaObject.class));
        Set<String> exclude = new HashSet<String>();
        // These two classes are passed as exclusions to the library-package scan.
        exclude.add("com.bravetec.dharma.model.library.LibraryTest");
        exclude.add("com.bravetec.dharma.model.library.SynchronizationRequestTest");
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.library", IDharmaObject.class, exclude));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.model.library.synch", IDharmaObject.class));
        classes.addAll(ClassUtils.find("com.bravetec.dharma.commons.properties", IDharmaObject.class));

        // Classes named directly here come back null from loadClass when absent, and those nulls
        // are skipped in the loop below.
        classes.add(loadClass("com.bravetec.dharma.commons.http.axis.ProxyInformation"));
        classes.add(loadClass("com.bravetec.dharma.security.DharmaIdentity"));
        classes.add(loadClass("com.bravetec.dharma.commons.security.DharmaSecurityToken"));
        classes.add(loadClass("com.bravetec.dharma.model.security.RCGroup"));
        classes.add(loadClass("com.bravetec.dharma.model.security.GroupPermissions"));

        classes.add(loadClass("com.bravetec.dharma.commons.repo.ObjectInfo"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.Version"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.Version$Revision"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.Repository"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.Checkouts"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.Checkout"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.DharmaObjectList"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.PathReferences"));
        classes.add(loadClass("com.bravetec.dharma.commons.repo.DharmaPathReference"));
        classes.add(loadClass("com.bravetec.dharma.services.discovery._CatalogRepoBean"));
        classes.add(loadClass("com.bravetec.dharma.services.discovery._TemplateCacheRepoBean"));

        for (Class<?> c : classes) {
        	if (c != null)
        		registerClass(c, null);
        }
        // register the security classes under their aliases too
        registerClass(loadClass("com.bravetec.dharma.model.security.RCGroup"), "role");
        // Runs after the plain registration, so the Class lookup for this class ends at the
        // rolePermissions info, whose getName() still returns the annotation name. A null from
        // loadClass makes registerClass return null.
        registerClass(loadClass("com.bravetec.dharma.model.security.GroupPermissions"), "rolePermissions");

    }
    public Class<?> loadClass(String className) {
    	try {
			// Class.forName also initializes the class; a missing class is logged as a warning and
			// null is returned.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			_logger.warn("Cannot register "+className);
		}
    	return null;
    }
    
    /**
     * Checks registered classes first, then the negative cache, then registers annotated classes
     * on demand. A plain String, for example, is inspected once and afterwards answered from
     * nonDharmaClasses.
     */
    public DharmaClassInfo getInfo(Class<?> c)
    {
        DharmaClassInfo dci = registeredClasses.get(c);
        if (dci!=null) return dci;
        if (nonDharmaClasses.contains(c)) return null;
        if (DharmaClassInfo.isDharmaAnnotated(c))
            dci = registerClass(c);
        else nonDharmaClasses.add(c);
        return dci;
    }
    /**
     * Returns the live name map, not a copy.
     */
    public Map<String,DharmaClassInfo> getResiteredClasses() {
        return registry;
    }

    public Set<String> getRegisteredNames()
    {
        return registry.keySet();
    }
    public Collection<DharmaClassInfo> getRegisteredClassInfos()
    {
        return registry.values();
    }
    public DharmaClassInfo getInfo(String name)
    {
    	DharmaClassInfo info = registry.get(name);
    	// A miss is logged as a warning and null is returned.
    	if (info==null)
    		_logger.warn("No mapping for registered name : "+name);
        return info;
    }
    public DharmaClassInfo getInfo(DharmaClass dc)
    {
        // Keys by the annotation's registeredName string as written, and logs nothing on a miss.
        return registry.get(dc.registeredName());
    }

}
