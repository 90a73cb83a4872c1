/*
 * Builds namespaced string keys of the form prefix.kind.id, using a class name or a given string
 * as the prefix. For example, forSuffix("p").extra("n") returns "p.extra.n", so keys of different
 * kinds for the same prefix and id always differ.
 */
package com.torritix.myetraining.utils;

public class KeyCreator {

    private final String prefix;

    public static KeyCreator forClass(Class<?> clazz) {
        return new KeyCreator(clazz.getName());
    }

    public static KeyCreator forSuffix(String suffix) {
        return new KeyCreator(suffix);
    }

    private KeyCreator(String prefix) {
        this.prefix = prefix;
    }

    public String tag(String id) {
        return String.format("%s.tag.%s", prefix, id);
    }

    public String argument(String id) {
        return String.format("%s.arg.%s", prefix, id);
    }

    public String key(String id) {
        return String.format("%s.key.%s", prefix, id);
    }

    public String extra(String id) {
        return String.format("%s.extra.%s", prefix, id);
    }

    public String action(String action) {
        return String.format("%s.action.%s", prefix, action);
    }

}
