package si.calvovan;

/**
 * A named location and its window text, read by Server.parse from the locations array.
 */
class ServerLocation {
    public String name;
    public String window;
}
