/*
 * Category entry whose id, name and fileTypeId are all fixed at construction and read through
 * getters only.
 */
package com.pelvomex.yidengtv.model;

public class SecondCategory {
    private int id;
    private String name;
    private int fileTypeId;

    public SecondCategory(int id, String name, int fileTypeId) {
        this.id = id;
        this.name = name;
        this.fileTypeId = fileTypeId;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public int getFileTypeId() { return fileTypeId; }
}
