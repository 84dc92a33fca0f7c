package com.calsatix.kinozaltv;

class GroupItems {

    String name;
    int id;
    int parent_id;
    int group;

    public GroupItems(int parent_id, int id, String name, int gr) {
        this.parent_id = parent_id;
        this.id = id;
        this.group = gr;
        // Removes "&nbsp;" and "|-" from the name so the label shows without those marks.
        this.name = name.replaceAll("&nbsp;", "").replace("|-", "");


    }

    void setGroup(int gr) {
        group = gr;
    }

    void setId(int id) {
        this.id = id;
    }

    public String toString() {
        return super.toString();
    }

    void setParent_id(int id) {
        parent_id = id;
    }

}
