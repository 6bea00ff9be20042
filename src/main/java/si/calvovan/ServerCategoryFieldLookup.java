package si.calvovan;

/**
 * Parses one lookup entry of the form id=name after stripping surrounding double quotes; toString
 * returns the name, which stays null when no equals sign appears.
 */
class ServerCategoryFieldLookup {
    public String id;
    public String name;
    
    public ServerCategoryFieldLookup(String s) {
        if ((s.startsWith("\"") && (s.endsWith("\""))))
            s = s.substring(1, s.length() - 1);
        String[] arr = s.split("=");
        id = arr[0];
        if (arr.length > 1)
            name = arr[1];
    }
    
    @Override
    public String toString() {
        return this.name;
    }
}
