/*
 * Holds the scan options for DocScannerTask: a path prefix, suffix args and a minimum size;
 * getMinSize never returns null.
 */
package com.example.xmy_read_file;

import com.alibaba.fastjson.JSONArray;

public class Term {
  private JSONArray args;
  private Integer minSize;
  private String path;

  public Term(String path, JSONArray args, Integer minSize) {
    this.path = path;
    this.args = args;
    this.minSize = minSize;
  }

  public Integer getMinSize() {
    if(minSize==null) {
      //若为空则赋予等于0的值
      return 0;
    }
    return minSize;
  }

  public JSONArray getArgs() {
    return args;
  }

  public String getPath() {
    return path;
  }
}
