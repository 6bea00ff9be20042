package si.calvovan;

/**
 * One category field as parsed by Server.parse; lookupx keeps the raw text from which lookup is
 * split.
 */
class ServerCategoryField {
    public String id;
    public String name;
    public String type;
    public String subtype;
    public boolean edit;
    public boolean multiple;
    public boolean sorted;
    public String lookupx;
    public ServerCategoryFieldLookup[] lookup;
}
