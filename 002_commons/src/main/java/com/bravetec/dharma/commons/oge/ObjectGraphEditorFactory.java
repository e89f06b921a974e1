/*
 * Returns a new IObjectGraphEditor on each call, with the implementation class chosen by which
 * factory method is called.
 */
package com.bravetec.dharma.commons.oge;

public class ObjectGraphEditorFactory
{
    public static IObjectGraphEditor createOGE(){
        return new DeepObjectGraphEditor();
    }

    public static IObjectGraphEditor createNoCopyOGE(){
        return new NoCopyObjectGraphEditor();
    }
}
