/*
 * Translates & colour codes, and turns item stacks into Base64 text and back through Bukkit's
 * object streams; both item methods return null instead of throwing.
 */
package melnono.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class Utils {

    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Returns null when the stack can't be written, so callers can report the failure.
     */
    public static String itemTo64(ItemStack item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The try-with-resources closes the object stream before toByteArray is read, so any
            // bytes it buffered are flushed into bytes first.
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
                out.writeObject(item);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null for text that is not a stored stack.
     */
    public static ItemStack itemFrom64(String data) {
        // decode throws IllegalArgumentException for text that is not Base64, and a stored object
        // of another type fails the cast; both end up in the catch below.
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }
}
