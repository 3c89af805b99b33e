/*
 * Serializable holder for a file's hash, size and path, plus a separate real hash and real size
 * and a compression value that the constructor starts at 0.
 */
package com.qihoo.flexcloud.core.beans;

import java.io.Serializable;

/**
 * 简单的Node
 */
public class SimpleNode implements Serializable {
	
    private static final long serialVersionUID = 1444833309502882752L;

    public SimpleNode() {
        photoCompress = 0;
    }
    
	public String fhash;
	
	public String real_fhash;
	
	public long fsize;
	
	public long real_fsize;
	
	public int photoCompress;
	
	public String path;
}
