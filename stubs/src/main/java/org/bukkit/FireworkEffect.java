// Stand-in for the game server's API: the burst a firework makes.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL_LARGE }

    private final List<Color> colors;
    private final Type type;

    private FireworkEffect(List<Color> colors, Type type) {
        this.colors = colors;
        this.type = type;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public String toString() { return type + " " + colors; }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();
        /**
         * This stub's builder starts at BALL_LARGE, its only type, while Bukkit's starts at BALL.
         */
        private Type type = Type.BALL_LARGE;

        public Builder withColor(Color color) { colors.add(color); return this; }

        public Builder with(Type effectType) { type = effectType; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("A firework effect needs a colour");
            return new FireworkEffect(List.copyOf(colors), type);
        }
    }
}
