package si.calvovan;

/**
 * A link's display name and target text, read by Server.parse from the links array.
 */
class ServerLink {
    public String name;
    public String link;
}
