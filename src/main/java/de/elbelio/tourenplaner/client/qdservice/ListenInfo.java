/*
 * Holds one list record that Gson fills from the service's JSON by matching field names; the
 * getters only expose those values.
 */
package de.elbelio.tourenplaner.client.qdservice;

public class ListenInfo {

    private String name;
    private long id;
    private int group;
    private String from;
    private String to;

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getGroup() {
        return group;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

}
