/*
 * Holds a public, shared list of nine module name strings, which the static initializer fills in
 * this order when the class is first loaded.
 */
package com.qihoo.flexcloud.core.common;

import java.util.ArrayList;

/**
 * 这个类对外提供程序模块名字的引用
 *
 * */

public class ModuleNames {
    static public final ArrayList<String> moduleNames = new ArrayList<String>();
    static{
        moduleNames.add("error");
        moduleNames.add("httpf");
        moduleNames.add("srvice");
        moduleNames.add("performance");
        moduleNames.add("uploaderf");
        moduleNames.add("ContactManger");
        moduleNames.add("ContactAccessorSdk5");
        moduleNames.add("Light_Serious");
        moduleNames.add("AppManger");
    }
}
