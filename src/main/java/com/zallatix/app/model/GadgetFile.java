/*
 * Immutable value for one stored gadget. GadgetLibrary builds these from a version, an ABI, an
 * absolute path and the file's byte length.
 */
package com.zallatix.app.model;

/** 本地仓库里的一个 gadget：版本、ABI、文件路径与字节数。 */
public class GadgetFile {
    public final String version;
    public final String abi;
    public final String path;
    public final long size;

    public GadgetFile(String version, String abi, String path, long size) {
        this.version = version;
        this.abi = abi;
        this.path = path;
        this.size = size;
    }
}
