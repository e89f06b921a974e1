package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.BeanUtils;

/**
 * A Factory implementation that constructs the objects by invoking their
 * constructors
 * 
 */
public class DefaultDharmaObjectFactory implements IDharmaFactory {
    
    @Override
    public IDharmaObject create(Class<?> cls) {
        // A class that does not implement IDharmaObject fails here with ClassCastException.
        return (IDharmaObject) BeanUtils.invokeConstructor(cls);
    }
    
    @Override
    public IDharmaObject create(Class<?> cls, Object[] ctorArguments) {
        // ctorArguments select the constructor to invoke. The same cast applies to the result.
        return (IDharmaObject) BeanUtils.invokeConstructor(cls, ctorArguments);
    }
}
