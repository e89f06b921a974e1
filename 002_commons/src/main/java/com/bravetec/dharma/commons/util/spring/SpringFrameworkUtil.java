package com.bravetec.dharma.commons.util.spring;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * Serves the beans defined in dharma-beans.xml on the class path, loaded on first use. Bean
 * factory post-processors defined there (such as placeholder configurers) are applied.
 */
public class SpringFrameworkUtil {

    private static final String BEANS_FILE = "dharma-beans.xml";

    private static DefaultListableBeanFactory factory;

    private static synchronized DefaultListableBeanFactory getFactory() {
        if (factory == null) {
            DefaultListableBeanFactory f = new DefaultListableBeanFactory();
            new XmlBeanDefinitionReader(f).loadBeanDefinitions(
                new ClassPathResource(BEANS_FILE, SpringFrameworkUtil.class.getClassLoader()));
            for (String name : f.getBeanNamesForType(BeanFactoryPostProcessor.class, true, false))
                f.getBean(name, BeanFactoryPostProcessor.class).postProcessBeanFactory(f);
            factory = f;
        }
        return factory;
    }

    public static Object getBean(String name) {
        return getFactory().getBean(name);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return getFactory().getBean(name, type);
    }

    /**
     * Like getBean, but null when no bean has that name.
     */
    public static <T> T fetchBean(String name, Class<T> type) {
        try {
            return getBean(name, type);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }
}
