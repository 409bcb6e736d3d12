// Stand-in for the game server's API: an RGB colour.
package org.bukkit;

public final class Color {

    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour out of range: " + red + "," + green + "," + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }

    /**
     * This stub's rgb(r,g,b) text is its own format, not Bukkit's.
     */
    @Override
    public String toString() { return "rgb(" + red + "," + green + "," + blue + ")"; }
}
