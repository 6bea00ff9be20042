/*
 * Describes one server category: its id, name, fields, and append, update and delete permissions.
 */
package si.calvovan;

class ServerCategory {
    public String id;
    public String name;
    public ServerCategoryField[] fields;
    public boolean expanded = false;
    public boolean append;
    public boolean update;
    public boolean delete; 
}
